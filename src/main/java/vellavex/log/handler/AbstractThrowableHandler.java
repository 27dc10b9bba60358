package vellavex.log.handler;

/**
 * Base of throwable handlers: handles a throwable if it can.
 */
public abstract class AbstractThrowableHandler implements IThrowableHandler
{
	/**
	 * Handles the throwable if this handler can.
	 * 
	 * @return true if it was handled
	 */
	public boolean handleIfPossible(final Throwable throwable)
	{
		// canHandleThrowable is asked first, and handleThrowable runs only if it answers true.
		if (canHandleThrowable(throwable))
		{
			handleThrowable(throwable);
			return true;
		}
		return false;
	}
}
