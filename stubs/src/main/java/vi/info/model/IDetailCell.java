/*
 * Stand-in for the maker's outside library vi.info (the information view service); not the
 * original code.
 */
package vi.info.model;

/**
 * Cell of a detail entry, in one column of the detail page.
 */
public interface IDetailCell
{
}
