package vellavex.mdf;

/**
 * Beschreibt, was die Datenhaltung hinter einem Modell unterstuetzt.
 */
public interface IModelAccessSupportKnowledge {

	/**
	 * Each flag is independent, so check the specific capability instead of inferring it from
	 * isServerConnection.
	 */
	boolean isServerConnection();

	boolean hasCommitSupport();

	boolean hasLockSupport();

	boolean hasRevisionSupport();

	boolean hasBranchSupport();

	boolean hasMarkerAttributeSupport();

	boolean hasDeltaMofModel();

	/** Whether objects are loaded on demand from the data store. */
	boolean isDynamicLoadActivated();

	/** Whether reuses with a relative revision may be created. */
	boolean isRelativeRevisionReuseAllowed();
}
