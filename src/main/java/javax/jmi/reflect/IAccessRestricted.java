package javax.jmi.reflect;

import com.elredor.generalStore.model.IPersistable;

/**
 * An object whose read and write access can be restricted by the rights management. The access
 * cache keeps the read and write rights of the object in its status flags. Such objects are the
 * persistent model objects, so the access filters can be asked about them too.
 */
public interface IAccessRestricted extends IPersistable
{
	/**
	 * @return the status flags of this object (a bit set)
	 */
	int getObjectStatusFlags();

	/**
	 * Sets or clears a status flag without notifying anybody.
	 */
	void setFlag(int flag, boolean value);

	/**
	 * Sets or clears a status flag and notifies the flag change listeners if the flag changed.
	 */
	void handleFlagSetAndNotifyListener(int flag, boolean value);

	/**
	 * @return true if the current user may read this object
	 */
	boolean hasReadAccess();

	/**
	 * @return true if the current user may change this object
	 */
	boolean hasWriteAccess();

	/**
	 * @return true if the current user may change the named feature of this object
	 */
	boolean hasWriteAccess(String featureName);

	/**
	 * Drops the cached access rights of this object, so they are asked for again.
	 */
	void invalidateRightsManagementCache();
}
