package vellavex.mdf.filesupport.importexport;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFFile;

/**
 * A file object whose file is unzipped from an archive into a destination folder. The entry lies
 * in the folder of the file's original UUID (see
 * {@link FileExportImportHelper#getFolderNameInZip(String)}) under the file's original name.
 */
public class UnzipEntryWrapper
{
	private final MDFFile _file;

	private final String _destinationDirectory;

	private final boolean _oldNonCommittedEntry;

	private final String _originalUuid;

	/**
	 * @param file the file object
	 * @param destinationDirectory the folder the file is written into
	 * @param oldNonCommittedEntry true if the archive holds the file under a non-committed file id
	 *            of an older archive format
	 * @param originalUuid the UUID the file object had when the archive was written
	 */
	public UnzipEntryWrapper(final MDFFile file, final String destinationDirectory, final boolean oldNonCommittedEntry,
			final String originalUuid)
	{
		_file = file;
		_destinationDirectory = destinationDirectory;
		_oldNonCommittedEntry = oldNonCommittedEntry;
		_originalUuid = originalUuid;
	}

	public MDFFile getFile()
	{
		return _file;
	}

	public boolean isOldNonCommittedEntry()
	{
		return _oldNonCommittedEntry;
	}

	/**
	 * @return the name of the entry in the archive
	 */
	public String getEntryName()
	{
		// Built from the UUID the object had when the archive was written, so an object whose UUID
		// changed still finds its entry. The "/" separator matches zip entry names on every
		// platform, e.g. folder "f" and name "a.pdf" give "f/a.pdf".
		return FileExportImportHelper.getFolderNameInZip(_originalUuid) + "/" + _file.mdfGetOrigFileName();
	}

	/**
	 * @return the path the file is written to
	 */
	public Path getDestFilePath()
	{
		// Uses the platform separator. Two file objects with the same original name and
		// destination folder get the same path.
		return Paths.get(_destinationDirectory, _file.mdfGetOrigFileName());
	}

	/**
	 * Registers the entry with its destination folder; the files related to it in the archive go
	 * into the same folder when unzipped (see {@link vellavex.utilities.io.UnzipEnvironment}).
	 */
	public static void mergeUnzipEntryAndRelatedFiles(final UnzipEntryWrapper entry, final Map<String, Set<String>> zipEntryToDestinationDirectory)
	{
		// File objects that share an entry name collect their folders in one set. The set keeps
		// first-seen order and holds a repeated folder only once.
		zipEntryToDestinationDirectory.computeIfAbsent(entry.getEntryName(), key -> new LinkedHashSet<>()).add(entry._destinationDirectory);
	}
}
