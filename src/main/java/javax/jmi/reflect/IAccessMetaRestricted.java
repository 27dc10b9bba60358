package javax.jmi.reflect;

/**
 * A meta object (class proxy) whose access can be restricted by the rights management: the rights
 * to read its instances, to create them and to change their features.
 */
public interface IAccessMetaRestricted
{
	/**
	 * @return true if the current user may read instances of this class
	 */
	boolean hasReadAccess();

	/**
	 * @return true if the current user may create and change instances of this class
	 */
	boolean hasWriteAccess();

	/**
	 * @return true if the current user may change the named feature of instances of this class
	 */
	boolean hasWriteAccess(String featureName);

	/**
	 * @return true if the named feature may be changed as long as nothing is locked
	 */
	boolean hasWriteAccessIfNothingLocked(String featureName);

	/**
	 * Drops the cached access rights of this class, so they are asked for again.
	 */
	void invalidateRightsManagementCache();
}
