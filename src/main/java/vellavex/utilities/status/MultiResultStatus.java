package vellavex.utilities.status;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;

/**
 * Multi status that also carries a result, e.g. the root of a model that was read with
 * warnings. Its severity is the worst of its own and its children's.
 *
 * @param <T> result type
 */
public class MultiResultStatus<T> extends MultiStatus implements IResultStatus<T>
{
	private static final String PLUGIN_ID = "vellavex.mdf";

	private final T _result;

	protected MultiResultStatus(int severity, String message, Throwable exception, T result)
	{
		// The status code is always 0. MultiStatus begins at OK, so the starting severity is set
		// afterwards. Adding a worse child later raises it, and adding a child never lowers it.
		super(PLUGIN_ID, 0, message, exception);
		setSeverity(severity);
		_result = result;
	}

	/**
	 * @return a status of severity OK with the result; children added later may raise it
	 */
	public static <T> MultiResultStatus<T> create(String message, T result)
	{
		return new MultiResultStatus<T>(IStatus.OK, message, null, result);
	}

	/**
	 * @return a status of severity ERROR with the result (which may be null)
	 */
	public static <T> MultiResultStatus<T> createError(T result, String message, Throwable exception)
	{
		// The exception and the result may both be null.
		return new MultiResultStatus<T>(IStatus.ERROR, message, exception, result);
	}

	@Override
	public T getResult()
	{
		return _result;
	}
}
