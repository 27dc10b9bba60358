package vellavex.mdf.dblayer;

/**
 * Hint for the dynamic load service how much to load with a requested object.
 */
public enum StrategyHint
{
	/** Load the requested objects. */
	LoadObjects,
	/** Load the requested objects with their whole composite trees. */
	LOAD_COMPOSITE_TREE;

	/**
	 * System property that makes the client load the whole scope at once (instead of lazily) when
	 * dynamic load is on.
	 */
	public static final String FORCE_LOAD_ENTIRE_SCOPE_PROPERTY = "vellavex.mdf.forceLoadEntireScope";

	/**
	 * @return true if the whole scope is to be loaded at once
	 */
	public static boolean isForceLoadEntireScope()
	{
		// Boolean.getBoolean is true only when the property holds "true" in any case; an unset
		// property or any other text gives false.
		return Boolean.getBoolean(FORCE_LOAD_ENTIRE_SCOPE_PROPERTY);
	}
}
