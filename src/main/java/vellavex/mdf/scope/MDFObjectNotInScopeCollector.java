/*
 * Records the XMI ids of model objects that a scope change adds to the scope boundary; the other
 * visitor callbacks do nothing.
 */
package vellavex.mdf.scope;

import java.util.HashSet;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFObject;

public class MDFObjectNotInScopeCollector implements IScopeChangeVisitor {

	private Set<String> boundaryXmiids = new HashSet<>();

	@Override
	public void addedToScope(Object object) {
	}

	@Override
	public void addedToScopeBoundary(Object object) {
		if (object instanceof MDFObject) {
			boundaryXmiids.add(((MDFObject) object).getXMIID());
		}
	}

	@Override
	public void removedFromScope(Object object) {
	}

	@Override
	public void removeFromBoundary(Object object) {
	}

	/**
	 * Returns the collecting set itself, so later visits keep adding to a set the caller already
	 * holds.
	 */
	public Set<String> getAddedToBoundary() {
		return boundaryXmiids;
	}

}
