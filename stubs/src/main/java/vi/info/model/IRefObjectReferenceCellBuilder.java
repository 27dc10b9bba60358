/*
 * Stand-in for the maker's outside library vi.info (the information view service); not the
 * original code.
 */
package vi.info.model;

/**
 * Service that builds a detail cell referring to a model object.
 */
public interface IRefObjectReferenceCellBuilder
{
    IDetailCell buildDetailCell(Object refObject);
}
