package vellavex.mdf;

/**
 * Switches of the core, set by system properties at start.
 */
public final class CommonCoreConstants {

	/** Whether hidden artifacts are shown (system property vellavex.showHiddenArtefacts). */
	public static final boolean SHOW_HIDDEN_ARTEFACTS = Boolean.getBoolean("vellavex.showHiddenArtefacts");

	/**
	 * Holds only static constants. The flag is read once when the class loads, so later changes to
	 * the property have no effect.
	 */
	private CommonCoreConstants() {
	}
}
