/*
 * Value key that pairs a container type id with a context id; equals and hashCode both compare the
 * two ids null-tolerantly, so equal pairs reach the same map entry.
 */
package vellavex.core.mm.container.lrs;

import java.util.Objects;

/**
 * The key of local reuse sequences: a container type in a context.
 */
final class LRSContext {

	private final String _containerTypeID;
	private final String _contextID;

	LRSContext(String containerTypeID, String contextID) {
		_containerTypeID = containerTypeID;
		_contextID = contextID;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof LRSContext)) {
			return false;
		}
		LRSContext other = (LRSContext) obj;
		return Objects.equals(_containerTypeID, other._containerTypeID) && Objects.equals(_contextID, other._contextID);
	}

	@Override
	public int hashCode() {
		return Objects.hash(_containerTypeID, _contextID);
	}

	@Override
	public String toString() {
		// Renders as typeId@contextId, e.g. T1@C2; a null id prints as null.
		return _containerTypeID + "@" + _contextID;
	}
}
