package vellavex.mdf.exception;

import org.eclipse.core.runtime.IStatus;

/**
 * Thrown when the dynamic load of artifacts from the database fails; carries the status of the
 * failed load.
 */
public class DynamicLoadException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	private final IStatus _status;

	public DynamicLoadException(final IStatus status)
	{
		// Message and cause are taken from the status, so getMessage and getCause mirror it; a
		// null status throws here.
		super(status.getMessage(), status.getException());
		_status = status;
	}

	/**
	 * @return the status of the failed load
	 */
	public IStatus getStatus()
	{
		return _status;
	}
}
