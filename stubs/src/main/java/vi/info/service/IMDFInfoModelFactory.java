/*
 * Stand-in for the maker's outside library vi.info (the information view service); not the
 * original code.
 */
package vi.info.service;

import vi.info.model.IColumn;
import vi.info.model.IDetailCell;
import vi.info.model.IDetailEntry;

/**
 * Info model factory for the model framework; adds cells that refer to model objects.
 */
public interface IMDFInfoModelFactory extends IInfoModelFactory
{
    IDetailCell createAndAddRefObjectReferenceCell(Object refObject, IDetailEntry entry, IColumn column);
}
