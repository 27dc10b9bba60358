package vellavex.log.handler;

/**
 * Service that reports a throwable to the user (or the log of an application).
 */
public interface IThrowableProcessor {

	/**
	 * Unlike IThrowableHandler, there is no check first. The throwable is passed directly.
	 */
	void handleThrowable(Throwable throwable);
}
