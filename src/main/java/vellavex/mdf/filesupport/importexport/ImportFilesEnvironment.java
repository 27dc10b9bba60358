package vellavex.mdf.filesupport.importexport;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import ru.jallezo.mdf.ext.MDFFile;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * What an import of attached files from an archive is asked to do.
 */
public class ImportFilesEnvironment
{
	private final MDFOutermostPackage _outermostPackage;

	private final File _inputFile;

	private final Collection<MDFFile> _files;

	/**
	 * All flags are false until set.
	 */
	private boolean _showOverwrittenFiles;

	private boolean _overwriteLockedFiles;

	private boolean _confirmImportOfManagedFiles;

	private boolean _importFromBackup;

	private boolean _importFromInitModel;

	/**
	 * Starts as an immutable empty map. Lookups then find nothing, and putting into it throws
	 * UnsupportedOperationException.
	 */
	private Map<String, String> _newUuid2OldUuidMapping = Collections.emptyMap();

	/**
	 * @param outermostPackage the model the files belong to
	 * @param inputFile the archive to import from
	 * @param files the file objects whose files are imported
	 */
	public ImportFilesEnvironment(final MDFOutermostPackage outermostPackage, final File inputFile, final Collection<MDFFile> files)
	{
		_outermostPackage = outermostPackage;
		_inputFile = inputFile;
		// The collection is kept, not copied, so later changes by the caller show through
		// getFiles.
		_files = files;
	}

	public MDFOutermostPackage getOutermostPacakge()
	{
		return _outermostPackage;
	}

	public File getInputFile()
	{
		return _inputFile;
	}

	public Collection<MDFFile> getFiles()
	{
		return _files;
	}

	public boolean isShowOverwrittenFiles()
	{
		return _showOverwrittenFiles;
	}

	public void setShowOverwrittenFiles(final boolean showOverwrittenFiles)
	{
		_showOverwrittenFiles = showOverwrittenFiles;
	}

	public boolean isOverwriteLockedFiles()
	{
		return _overwriteLockedFiles;
	}

	public void setOverwriteLockedFiles(final boolean overwriteLockedFiles)
	{
		_overwriteLockedFiles = overwriteLockedFiles;
	}

	/**
	 * @return true if the user confirms the import of managed files
	 */
	public boolean isConfirmImportOfManagedFiles()
	{
		return _confirmImportOfManagedFiles;
	}

	public void setConfirmImportOfManagedFiles(final boolean confirmImportOfManagedFiles)
	{
		_confirmImportOfManagedFiles = confirmImportOfManagedFiles;
	}

	public boolean isImportFromBackup()
	{
		return _importFromBackup;
	}

	public void setImportFromBackup(final boolean importFromBackup)
	{
		_importFromBackup = importFromBackup;
	}

	/**
	 * @return true if the files are imported while the model is initialized
	 */
	public boolean isImportFromInitModel()
	{
		return _importFromInitModel;
	}

	public void setImportFromInitModel(final boolean importFromInitModel)
	{
		_importFromInitModel = importFromInitModel;
	}

	/**
	 * @return the old UUID of each object whose UUID was changed by the import, by new UUID
	 */
	public Map<String, String> getNewUuid2OldUuidMapping()
	{
		return _newUuid2OldUuidMapping;
	}

	public void setNewUuid2OldUuidMapping(final Map<String, String> newUuid2OldUuidMapping)
	{
		// The map is stored as given. Null is not replaced, so the getter can then return null.
		_newUuid2OldUuidMapping = newUuid2OldUuidMapping;
	}
}
