package vellavex.utilities.database;

/**
 * Whether objects of server models are loaded on demand (system property
 * vellavex.dynamicLoad, on unless set to false).
 */
public final class DynamicLoadInfo {

	public static final String DYNAMIC_LOAD_PROPERTY = "vellavex.dynamicLoad";

	private DynamicLoadInfo() {
	}

	public static boolean isDynamicLoadEnabled() {
		// The property is read on every call. Unset, or any value other than "false" in any case,
		// means enabled.
		return !"false".equalsIgnoreCase(System.getProperty(DYNAMIC_LOAD_PROPERTY));
	}
}
