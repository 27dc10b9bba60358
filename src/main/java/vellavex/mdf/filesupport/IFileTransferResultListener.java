package vellavex.mdf.filesupport;

import org.eclipse.core.runtime.IStatus;

/**
 * Told when a transfer of files to or from the store has finished.
 */
public interface IFileTransferResultListener
{
	/**
	 * Receives the status of the finished transfer, which can report an error as well as success.
	 */
	void transferFinished(IStatus result);
}
