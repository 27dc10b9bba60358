package vellavex.mdf.scope;

import java.util.Collection;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;

/**
 * The scope handler of a client outermost package, as seen by the model cache readers.
 */
public interface IMDFClientScopeHandler
{
	/**
	 * Adds roots that are in scope in addition to the active scope's roots.
	 */
	void addAdditionalScopeRoots(Collection<String> xmiIds);

	/**
	 * Switches the scope off for the current thread until the result is closed.
	 */
	MDFAutoCloseable execWithDisabledScope();

	/**
	 * @return the roots of the active scope
	 */
	ActiveScopeRoots getActiveScopeRootXmiids();
}
