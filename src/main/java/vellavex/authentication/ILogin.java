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

	/**
	 * @return <code>true</code> for the login of a local, file based model
	 */
	boolean isFileBased();

	/**
	 * @return the name of the data store logged in to, <code>null</code> for a file based model
	 */
	String getDataStoreName();
}
