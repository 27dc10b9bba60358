/*
 * Stand-in for the maker's outside library vi.info (the information view service); not the
 * original code.
 */
package vi.info.service;

/**
 * Information view service for the model framework.
 */
public interface IMDFInfoService extends IInfoService
{
}
