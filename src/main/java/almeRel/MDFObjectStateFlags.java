package almeRel;

/**
 * The state flags of a model object (scope, version, removal, reuse visibility), with the
 * setters the outermost package uses on them. Model objects implement it through their flag
 * holding base class.
 */
public interface MDFObjectStateFlags extends Scopable, ScopedObject, VersionedElement
{
	/**
	 * Scopable and ScopedObject both declare isInScope, isInScopeBoundary and
	 * isOutOfScopeNavigable, so one implementation serves both.
	 */
	boolean isScheduledForRemove();

	void setScheduledForRemove(boolean scheduledForRemove);

	/**
	 * Marks the object as a reuse that the current user may not see.
	 */
	void setInvisibleReuse(boolean invisibleReuse);

	/**
	 * Sets or clears a status flag.
	 */
	void setFlag(int flag, boolean value);
}
