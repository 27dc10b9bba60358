package vellavex.mdf.filesupport.richtext.operations;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * An operation that transfers rich texts between the local rich text database and the store. A
 * transfer cannot be undone; redoing it transfers again.
 */
public abstract class RichTextTransferOperation extends AbstractOperation
{
	protected RichTextTransferOperation(final String label)
	{
		super(label);
	}

	@Override
	public boolean canUndo()
	{
		// Undo is never offered; if undo is called anyway it returns CANCEL_STATUS.
		return false;
	}

	@Override
	public IStatus redo(final IProgressMonitor monitor, final IAdaptable info) throws ExecutionException
	{
		// Redo runs the transfer again with the same inputs instead of restoring an earlier state.
		return execute(monitor, info);
	}

	@Override
	public IStatus undo(final IProgressMonitor monitor, final IAdaptable info) throws ExecutionException
	{
		return Status.CANCEL_STATUS;
	}
}
