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
}
