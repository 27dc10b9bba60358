/*
 * Callbacks for elements entering or leaving a scope or its boundary.
 */
package vellavex.mdf.scope;

public interface IScopeChangeVisitor {
	void addedToScopeBoundary(Object element);

	void addedToScope(Object element);

	void removedFromScope(Object element);

	void removeFromBoundary(Object element);
}
