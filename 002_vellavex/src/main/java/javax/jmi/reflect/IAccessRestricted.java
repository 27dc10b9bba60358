package javax.jmi.reflect;

/**
 * An object whose read and write access can be restricted by the rights management. The access
 * cache keeps the read and write rights of the object in its status flags.
 */
public interface IAccessRestricted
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
}
