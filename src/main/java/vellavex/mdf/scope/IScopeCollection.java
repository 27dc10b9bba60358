package vellavex.mdf.scope;

import java.util.Collection;

/**
 * The scope state of the artifacts of a model, by numeric XMI id, as the model cache keeps it.
 */
public interface IScopeCollection
{
	boolean isInScope(int xmiId);

	/**
	 * Separate from isInScope; the handler marks out-of-scope composite parents navigable, never
	 * in-scope ones.
	 */
	boolean isOutOfScopeNavigable(int xmiId);

	/**
	 * @return the XMI ids of the roots that are in scope in addition to the scope's own roots
	 */
	Collection<String> getAdditionalScopeRoots();
}
