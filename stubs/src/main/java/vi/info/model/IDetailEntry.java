/*
 * Stand-in for the maker's outside library vi.info (the information view service); not the
 * original code.
 */
package vi.info.model;

/**
 * Row of a detail page.
 */
public interface IDetailEntry
{
}
