/*
 * Stand-in for the maker's outside library vi.info (the information view service); not the
 * original code.
 */
package vi.info.service;

import vi.info.model.IColumn;
import vi.info.model.IDetailCell;
import vi.info.model.IDetailEntry;
import vi.info.model.IDetailPage;
import vi.info.model.IInformation;
import vi.info.model.IInformationEntry;
import vi.info.model.LogLevel;

/**
 * Creates the parts of an information and adds them to their parents.
 */
public interface IInfoModelFactory
{
    IInformation createInformation(String title, LogLevel logLevel);

    IInformationEntry createInformationEntry(String title, LogLevel logLevel);

    IDetailPage createAndAddDetailPage(IInformationEntry entry, boolean show);

    IColumn createAndAddColumn(IDetailPage page, String title, int width);

    IDetailEntry createAndAddDetailEntry(IDetailPage page);

    IDetailCell createAndAddTextDetailCell(String text, IDetailEntry entry, IColumn column);
}
