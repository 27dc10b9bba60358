package vellavex.mdf.scope;

import java.util.Collections;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Tells the scope change listeners what happened to a scope: artifacts added or removed,
 * activated, deactivated or loaded.
 */
public class MDFScopeChangeEvent
{
	/**
	 * The kinds of scope change.
	 */
	public enum MDFScopeChangeEventType
	{
		ARTIFACTS_ADDED,
		ARTIFACTS_REMOVED,
		SCOPE_ACTIVATED,
		SCOPE_PRE_DEACTIVATE,
		SCOPE_DEACTIVATED,
		SCOPE_LOADED
	}

	private final String _scopeUUID;

	private final MDFScopeChangeEventType _scopeChangeEventType;

	private final Set<Object> _artifacts;

	private final Set<Object> _treeOrTemporaryArtifacts;

	private final boolean _activeScope;

	private final MDFOutermostPackage _outermostPackage;

	/**
	 * @param scopeUUID the scope that changed
	 * @param type the kind of change
	 * @param artifacts the artifacts added or removed (persistent part), or <code>null</code>
	 * @param treeOrTemporaryArtifacts the artifacts added with their whole tree, or removed from the
	 *            temporary part, or <code>null</code>
	 * @param activeScope true if the changed scope is the active one
	 * @param outermostPackage the outermost package of the scope
	 */
	public MDFScopeChangeEvent(final String scopeUUID, final MDFScopeChangeEventType type, final Set<Object> artifacts,
			final Set<Object> treeOrTemporaryArtifacts, final boolean activeScope, final MDFOutermostPackage outermostPackage)
	{
		_scopeUUID = scopeUUID;
		_scopeChangeEventType = type;
		// A null argument becomes an immutable empty set, so listeners can iterate without a null
		// check; a non-null set is kept by reference and not copied.
		_artifacts = artifacts != null ? artifacts : Collections.emptySet();
		// Same rule as for the artifacts: null becomes an immutable empty set, and a given set is
		// kept by reference.
		_treeOrTemporaryArtifacts = treeOrTemporaryArtifacts != null ? treeOrTemporaryArtifacts : Collections.emptySet();
		_activeScope = activeScope;
		_outermostPackage = outermostPackage;
	}

	public String getScopeUUID()
	{
		return _scopeUUID;
	}

	public MDFScopeChangeEventType getScopeChangeEventType()
	{
		return _scopeChangeEventType;
	}

	public Set<Object> getArtifacts()
	{
		return _artifacts;
	}

	public Set<Object> getTreeOrTemporaryArtifacts()
	{
		return _treeOrTemporaryArtifacts;
	}

	public boolean isActiveScope()
	{
		return _activeScope;
	}

	public MDFOutermostPackage getOutermostPackage()
	{
		return _outermostPackage;
	}
}
