/*
 * Stand-in for the maker's outside library vi.info (the information view service); not the
 * original code.
 */
package vi.info.model;

/**
 * Information posted into the information view: a title with a log level and its entries.
 */
public interface IInformation
{
    void addChildInformationEntry(IInformationEntry entry);
}
