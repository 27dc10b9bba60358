package almeRel;

/**
 * Scope view of an object used by the scope handler: whether it is in scope and whether it may be
 * navigated to from outside the scope.
 */
public interface ScopedObject
{
	boolean isInScope();

	boolean isInScopeBoundary();

	boolean isOutOfScopeNavigable();

	/**
	 * The only setter here. The other scope flags are set through Scopable.
	 */
	void setOutOfScopeNavigable(boolean outOfScopeNavigable);
}
