package vellavex.utilities.status;

import org.eclipse.core.runtime.IStatus;

/**
 * A status that also carries the result of the operation it reports on.
 * 
 * @param <T> result type
 */
public interface IResultStatus<T> extends IStatus
{
	/**
	 * @return the result; may be <code>null</code>, especially when the status is not OK
	 */
	T getResult();
}
