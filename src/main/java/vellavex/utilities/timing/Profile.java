package vellavex.utilities.timing;

/**
 * Switch for extra profiling and debug output, set by the system property "vellavex.profile.debug".
 */
public final class Profile
{
	/**
	 * True if extra debug output is written.
	 */
	public static final boolean DEBUG = Boolean.getBoolean("vellavex.profile.debug");

	/**
	 * There are no instances. DEBUG is read once when the class loads, so setting the property
	 * later changes nothing; only "true", in any case, turns it on.
	 */
	private Profile()
	{
	}
}
