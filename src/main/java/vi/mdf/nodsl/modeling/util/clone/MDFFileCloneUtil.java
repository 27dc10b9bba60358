package vi.mdf.nodsl.modeling.util.clone;

import java.util.Iterator;
import java.util.Map;

import ru.jallezo.mdf.ext.MDFFile;
import ru.jallezo.mdf.ext.MDFFile2;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.CloneEnvironment;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import vellavex.mdf.filesupport.IMDFFileManager;

/**
 * The attached files of cloned file objects: after a clone the clones get the files of their
 * originals attached.
 */
public final class MDFFileCloneUtil
{
	private MDFFileCloneUtil()
	{
	}

	/**
	 * Attaches the file of original to attachTo, when both are file objects. With
	 * skipImExportConfiguration, model im-/export configuration files without parent are left as
	 * they are. fileManager may be null; then the file manager of original's model decides.
	 */
	public static void reattach(MDFObject original, MDFObject attachTo, MDFObject parent, IMDFFileManager fileManager,
			boolean skipImExportConfiguration)
	{
		// Nothing happens unless both are file objects.
		if (!(original instanceof MDFFile) || !(attachTo instanceof MDFFile))
		{
			return;
		}
		// An explicit fileManager takes precedence; if both are null, the configuration check is
		// skipped.
		IMDFFileManager manager = fileManager != null ? fileManager : original.mdfGetOutermostPackage().getFileManager();
		if (skipImExportConfiguration && parent == null && manager != null && manager.isModelImExportConfigurationFile((MDFFile) attachTo))
		{
			return;
		}
		((MDFFile) attachTo).mdfReattachFile(((MDFFile) original).getFile().getFile());
	}

	/**
	 * Attaches the files of the cloned file objects of environment from their originals, where the
	 * clone has no local copy yet. Pairs whose original then has a local copy are taken out of the
	 * environment.
	 */
	public static void postProcessFilesAfterClone(CloneEnvironment environment)
	{
		// With reattaching on, every pair is processed, even for a foreign destination.
		boolean toReattach = environment.isReattachFiles();

		// Without reattaching, a foreign destination with file cloning strategy none needs no file
		// processing at all.
		if (!toReattach && environment.isforeignDestinationOutermostPackage()
				&& environment._fileCloningStrategy == CloneEnvironment.FileCloningStrategy.none)
		{
			return;
		}

		// An iterator is needed because pairs are removed while the map is walked.
		Iterator<Map.Entry<MDFFile2, MDFFile2>> cloneNodePairIt = environment.getOriginalFileToClone().entrySet().iterator();
		IMDFFileManager fileManager = null;
		while (cloneNodePairIt.hasNext())
		{
			Map.Entry<MDFFile2, MDFFile2> pair = cloneNodePairIt.next();
			MDFFile2 original = pair.getKey();
			MDFFile2 onlyCloned = pair.getValue();
			// Incomplete pairs stay in the map but are not processed.
			if (original == null || onlyCloned == null)
			{
				continue;
			}

			// The file manager is taken from the first cloned file and used for every later pair.
			MDFObject parent = onlyCloned.refImmediateComposite();
			if (fileManager == null)
			{
				// If that package has no file manager, the lookup is repeated for the next pair.
				fileManager = onlyCloned.mdfGetOutermostPackage().getFileManager();
			}
			// model im-/export configuration files are not touched
			if (parent == null && fileManager != null && fileManager.isModelImExportConfigurationFile(onlyCloned))
			{
				continue;
			}
			// without reattaching, files with an inferred identity are skipped
			if (!toReattach && onlyCloned.getInferredIdentity() != null)
			{
				continue;
			}
			// files without a file object or already holding a local copy are not copied again
			if (onlyCloned.getFile() == null || onlyCloned.getFile().hasLocalCopy())
			{
				continue;
			}

			((MDFObjectImpl) original).reattachFiles(onlyCloned);
			if (original.getFile().hasLocalCopy())
			{
				// Removing through the iterator avoids a ConcurrentModificationException; pairs
				// whose original has no local copy stay in the map.
				cloneNodePairIt.remove();
			}
		}
	}
}
