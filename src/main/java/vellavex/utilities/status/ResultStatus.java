package vellavex.utilities.status;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * A status with a result: wraps a plain {@link IStatus} and adds the result.
 * 
 * @param <T> result type
 */
public class ResultStatus<T> implements IResultStatus<T>
{
	private static final String PLUGIN_ID = "vellavex.mdf";

	/**
	 * Every IStatus method below passes through to this status. The result is held apart and never
	 * reaches it.
	 */
	private final IStatus _status;

	private final T _result;

	/**
	 * A status without result.
	 */
	public ResultStatus(final IStatus status)
	{
		this(status, null);
	}

	public ResultStatus(final IStatus status, final T result)
	{
		_status = status;
		_result = result;
	}

	/**
	 * @return an OK status with the result
	 */
	public static <T> ResultStatus<T> createOK(final T result)
	{
		return new ResultStatus<T>(Status.OK_STATUS, result);
	}

	/**
	 * @return an error status with the message and no result
	 */
	public static <T> ResultStatus<T> createError(final String message)
	{
		// Only this overload and createWarning fix the severity.
		return new ResultStatus<T>(new Status(IStatus.ERROR, PLUGIN_ID, message));
	}

	/**
	 * @return a status of the given severity with the message and the result
	 */
	public static <T> ResultStatus<T> createError(final String message, final T result, final int severity)
	{
		// The severity is used as given, so this also builds OK, INFO or WARNING statuses with a
		// result.
		return new ResultStatus<T>(new Status(severity, PLUGIN_ID, message), result);
	}

	/**
	 * @return a warning status with the message and no result
	 */
	public static <T> ResultStatus<T> createWarning(final String message)
	{
		return new ResultStatus<T>(new Status(IStatus.WARNING, PLUGIN_ID, message));
	}

	/**
	 * @return a cancel status with the message (or the plain cancel status if there is none)
	 */
	public static <T> ResultStatus<T> createCancel(final String message)
	{
		// Without a message the shared Status.CANCEL_STATUS is used, and its plugin id is not
		// PLUGIN_ID.
		return new ResultStatus<T>(message == null ? Status.CANCEL_STATUS : new Status(IStatus.CANCEL, PLUGIN_ID, message));
	}

	/**
	 * @return a status with the severity, message and exception of the given one but without its
	 *         result, e.g. to pass a failure on as a status of another result type
	 */
	public static <T> ResultStatus<T> createResultStatus(final IStatus status)
	{
		// Only one level of wrapping is removed: a ResultStatus gives up its inner status, so the
		// new one has no result. Any other status, a MultiResultStatus too, is wrapped whole.
		return new ResultStatus<T>(status instanceof ResultStatus ? ((ResultStatus<?>) status)._status : status);
	}

	@Override
	public T getResult()
	{
		return _result;
	}

	@Override
	public IStatus[] getChildren()
	{
		// Children come from the wrapped status as they are and carry no results of this type.
		return _status.getChildren();
	}

	@Override
	public int getCode()
	{
		return _status.getCode();
	}

	@Override
	public Throwable getException()
	{
		return _status.getException();
	}

	@Override
	public String getMessage()
	{
		return _status.getMessage();
	}

	@Override
	public String getPlugin()
	{
		return _status.getPlugin();
	}

	@Override
	public int getSeverity()
	{
		return _status.getSeverity();
	}

	@Override
	public boolean isMultiStatus()
	{
		return _status.isMultiStatus();
	}

	@Override
	public boolean isOK()
	{
		return _status.isOK();
	}

	@Override
	public boolean matches(final int severityMask)
	{
		return _status.matches(severityMask);
	}

	@Override
	public String toString()
	{
		// This shows both the wrapped status and the result, since the message alone does not show
		// the result.
		return "ResultStatus[" + _status + ", result=" + _result + "]";
	}
}
