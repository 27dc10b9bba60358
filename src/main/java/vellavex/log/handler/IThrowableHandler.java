package vellavex.log.handler;

/**
 * Shows throwables of certain kinds to the user, e.g. in the information view. Registered as a
 * service; the logging asks each handler whether it can handle a throwable.
 */
public interface IThrowableHandler
{
	/**
	 * Asked before handleThrowable. The answer decides whether this handler takes the throwable.
	 */
	boolean canHandleThrowable(Throwable throwable);

	void handleThrowable(Throwable throwable);
}
