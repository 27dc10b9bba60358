package vellavex.mdf.scope;

import java.util.Collections;
import java.util.Set;

/**
 * The XMI ids of the roots of the active scope.
 */
public class ActiveScopeRoots
{
	private final Set<String> _scopeRoots;

	public ActiveScopeRoots(final Set<String> scopeRoots)
	{
		// A null argument becomes an immutable empty set, so getScopeRoots never returns null.
		_scopeRoots = scopeRoots != null ? scopeRoots : Collections.emptySet();
	}

	public Set<String> getScopeRoots()
	{
		return _scopeRoots;
	}
}
