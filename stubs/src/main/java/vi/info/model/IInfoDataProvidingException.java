/*
 * Stand-in for the maker's outside library vi.info (the information view service); not the
 * original code.
 */
package vi.info.model;

import java.util.Collection;

/**
 * Exception that supplies the data to show it in the information view.
 */
public interface IInfoDataProvidingException
{
    String getTitle();

    String getDescription();

    Collection<IDetailCell> getDetailCells();
}
