package vellavex.mdf.mmregistry;

/**
 * The default value of a volatile attribute.
 */
public interface IVolatileConfig {

	/**
	 * The value returned for the volatile attribute instead of a stored one.
	 */
	Object getDefaultValue();

	/** Whether a change of the default sends one event for all objects instead of one per object. */
	boolean shallOneCollectionEventBeSend();
}
