package almeRel;

/**
 * An object that belongs to a scope or lies on its boundary, as kept in its status flags.
 */
public interface Scopable
{
	boolean isInScope();

	/**
	 * Setters only for these two flags. Navigability is set through ScopedObject.
	 */
	void setInScope(boolean inScope);

	boolean isInScopeBoundary();

	void setInScopeBoundary(boolean inScopeBoundary);

	/**
	 * @return true if the object may be navigated to although it is out of scope
	 */
	boolean isOutOfScopeNavigable();
}
