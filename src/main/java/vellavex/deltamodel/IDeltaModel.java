package vellavex.deltamodel;

import java.util.Set;

/**
 * Die lokal noch nicht uebertragenen Aenderungen eines Modells.
 */
public interface IDeltaModel {

	/** The xmi ids of the objects deleted locally. */
	Set<String> collectXMIIDsOfDeletedObjects();
}
