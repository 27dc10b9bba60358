/*
 * Stand-in for the maker's outside library vi.info (the information view service); not the
 * original code.
 */
package vi.info.model;

/**
 * Entry of an information, which may carry a detail page.
 */
public interface IInformationEntry
{
}
