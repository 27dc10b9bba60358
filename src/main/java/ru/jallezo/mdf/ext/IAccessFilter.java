package ru.jallezo.mdf.ext;

import javax.jmi.reflect.RefObject;

/**
 * Hides objects from the user in addition to the access rights.
 */
public interface IAccessFilter
{
	/**
	 * @return the object if it stays visible, or <code>null</code> if the filter hides it
	 */
	RefObject filter(RefObject object);
}
