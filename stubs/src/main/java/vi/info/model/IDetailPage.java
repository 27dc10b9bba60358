/*
 * Stand-in for the maker's outside library vi.info (the information view service); not the
 * original code.
 */
package vi.info.model;

/**
 * Table of details (columns and rows) that belongs to an information entry.
 */
public interface IDetailPage
{
}
