package ru.jallezo.mdf.ext.event;

import almeRel.MDFObjectStateFlags;

/**
 * Listener on the status flags of model objects.
 */
public interface IFlagChangeListener
{
	/**
	 * A status flag of an object was set or cleared.
	 *
	 * @param flagHandler the object whose flag changed
	 * @param flag the flag
	 * @param oldStatus the value of the flag before
	 * @param newStatus the value of the flag now
	 */
	void notifyFlagSet(MDFObjectStateFlags flagHandler, int flag, boolean oldStatus, boolean newStatus);
}
