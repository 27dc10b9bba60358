package vellavex.authentication;

/**
 * The login of the user at a model database.
 */
public interface ILogin
{
	/**
	 * @return the kind of login; the callers tell 0 and 1 apart
	 */
	int getType();

	/** Whether the login is one to a local file rather than to a data store. */
	boolean isFileBased();

	/** The name of the data store logged in to, or null for a file based login. */
	String getDataStoreName();
}
