package vellavex.mdf.filesupport.richtext.operations;

import vellavex.mdf.filesupport.IMDFFileManager;
import vellavex.mdf.filesupport.MDFFileManagerRegistry;
import vellavex.mdf.filesupport.PutRichTextsEnvironment;
import vellavex.mdf.filesupport.richtext.StorableRichText;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.RestoredRichTextData;

/**
 * Stores rich texts from the local rich text database into the store. With an outermost package
 * the texts replace the current data of that model and its file manager is used; without one the
 * default file manager is used.
 */
public class RichTextStoreTransferOperation extends RichTextTransferOperation
{
	private final Collection<StorableRichText> _toStore;

	private final boolean _keepFileId;

	private final boolean _replaceCurrentData;

	private final MDFOutermostPackage _outermostPackage;

	/**
	 * Empty until execute has run; each execute or redo replaces it.
	 */
	private Map<String, Map<String, RestoredRichTextData>> _fromPlainTextRestoredRichTexts = Collections.emptyMap();

	/**
	 * @param outermostPackage the model whose current data is replaced, or <code>null</code>
	 */
	public RichTextStoreTransferOperation(final String label, final Collection<StorableRichText> toStore, final boolean keepFileId,
			final boolean replaceCurrentData, final MDFOutermostPackage outermostPackage)
	{
		super(label);
		_toStore = toStore;
		_keepFileId = keepFileId;
		_replaceCurrentData = replaceCurrentData;
		_outermostPackage = outermostPackage;
	}

	@Override
	public IStatus execute(final IProgressMonitor monitor, final IAdaptable info) throws ExecutionException
	{
		// With an outermost package, its file manager is used even when the current data is not
		// replaced.
		final IMDFFileManager fileManager = _outermostPackage != null ? _outermostPackage.getFileManager()
				: MDFFileManagerRegistry.getFileManager(MDFFileManagerRegistry.FILE_MANAGER);
		if (fileManager == null)
		{
			return new Status(IStatus.ERROR, "vellavex.mdf", "no file manager to store rich texts");
		}
		final PutRichTextsEnvironment environment = new PutRichTextsEnvironment(_toStore);
		environment.setKeepFileId(_keepFileId);
		if (_replaceCurrentData)
		{
			// The package is handed to the environment only when the current data is replaced;
			// otherwise the environment does not get it.
			environment.setOutermostPackage(_outermostPackage);
		}
		final IStatus status = fileManager.putRichTexts(environment, monitor);
		// Taken after putRichTexts whatever the status, so it is also set after an error status.
		_fromPlainTextRestoredRichTexts = environment.getFromPlainTextRestoredRichTexts();
		return status;
	}

	/**
	 * @return the rich texts that were restored from their plain text while storing, by UUID
	 */
	public Map<String, Map<String, RestoredRichTextData>> getFromPlainTextRestoredRichTexts()
	{
		// The map the environment returned, not a copy; before execute it is an empty map.
		return _fromPlainTextRestoredRichTexts;
	}
}
