package vellavex.mdf.filesupport.richtext.operations;

import vellavex.mdf.filesupport.GetFilesAndRichTextsEnvironment;
import vellavex.mdf.filesupport.IMDFFileManager;
import vellavex.mdf.filesupport.IMDFResource;
import vellavex.mdf.filesupport.MDFFileManagerRegistry;
import vellavex.mdf.filesupport.richtext.IRichTextResource;

import java.util.Set;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Loads the contents of rich texts from the store into the local rich text database, in the
 * calling thread, through the default file manager.
 */
public class RichTextLoadTransferOperation extends RichTextTransferOperation
{
	private final Set<IRichTextResource> _resources;

	public RichTextLoadTransferOperation(final String label, final Set<IRichTextResource> resources)
	{
		super(label);
		_resources = resources;
	}

	@SuppressWarnings("unchecked")
	@Override
	public IStatus execute(final IProgressMonitor monitor, final IAdaptable info) throws ExecutionException
	{
		// Always the default file manager, unlike the store operation, which uses the model's own
		// when it has one.
		final IMDFFileManager fileManager = MDFFileManagerRegistry.getFileManager(MDFFileManagerRegistry.FILE_MANAGER);
		if (fileManager == null)
		{
			// A missing file manager gives an ERROR status instead of an exception.
			return new Status(IStatus.ERROR, "vellavex.mdf", "no file manager to load rich texts");
		}
		// rich text resources are the resources of rich texts in the store
		final GetFilesAndRichTextsEnvironment environment = new GetFilesAndRichTextsEnvironment((Set<? extends IMDFResource>) (Set<?>) _resources);
		// Synchronous execution makes the returned status the final result of the load, not the
		// start of a background job.
		environment.setExecAsJob(GetFilesAndRichTextsEnvironment.EXEC_AS.SYNC);
		environment.setCheckNumberOfFiles(false);
		return fileManager.getFiles(environment, monitor);
	}
}
