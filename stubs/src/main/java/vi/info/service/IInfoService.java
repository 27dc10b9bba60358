/*
 * Stand-in for the maker's outside library vi.info (the information view service); not the
 * original code.
 */
package vi.info.service;

import vi.info.model.IInformation;

/**
 * Service of the information view: takes informations to show.
 */
public interface IInfoService
{
    /**
     * @param information the information to show
     * @param show whether the information view is brought to front
     */
    void postInformation(IInformation information, boolean show);
}
