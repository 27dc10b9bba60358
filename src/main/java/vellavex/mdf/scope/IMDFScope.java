package vellavex.mdf.scope;

import java.util.Set;

/**
 * A scope: the part of a model that is loaded and worked on.
 */
public interface IMDFScope
{
	/**
	 * Identifies the scope; the handler's scope map is keyed by scope uuid.
	 */
	String getScopeUUID();

	/**
	 * @return the XMI ids of the elements that are in the scope only for now
	 */
	Set<String> getTemporaryScopeElementXmiids();

	/**
	 * @return true if the scope comes from a predefined scope definition
	 */
	boolean isPredefined();
}
