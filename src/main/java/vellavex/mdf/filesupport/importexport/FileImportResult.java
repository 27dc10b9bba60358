package vellavex.mdf.filesupport.importexport;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.jallezo.mdf.ext.MDFFile;

/**
 * Result of an import of attached files from an archive or the store.
 */
public class FileImportResult
{
	private final Map<File, MDFFile> _files = new LinkedHashMap<>();

	/**
	 * There is no add method. Entries go in through the map that getFilesNotInZip returns.
	 */
	private final Map<MDFFile, String> _filesNotInZip = new LinkedHashMap<>();

	private final Map<MDFFile, String> _notDownloadedFiles = new LinkedHashMap<>();

	/**
	 * Keyed by file object, so recording the same file again replaces its location.
	 */
	private final Map<MDFFile, String> _lockedFiles = new LinkedHashMap<>();

	private final Map<MDFFile, String> _overwrittenFiles = new LinkedHashMap<>();

	private final List<MDFFile> _invalidElements = new ArrayList<>();

	private final List<MDFFile> _invalidDestinationFolders = new ArrayList<>();

	/**
	 * Never null: it starts empty and setZipErrors turns null into an empty list, so toString can
	 * call size().
	 */
	private List<?> _zipErrors = new ArrayList<>();

	/**
	 * False until it is set.
	 */
	private boolean _importCanceled;

	private Exception _exception;

	/**
	 * Records the local file that was imported for the file object.
	 */
	public void addFileToMDFFile(final File file, final MDFFile mdfFile)
	{
		_files.put(file, mdfFile);
	}

	/**
	 * @return the imported local files with their file objects
	 */
	public Map<File, MDFFile> getFiles()
	{
		return _files;
	}

	/**
	 * @return the file objects whose content was not in the archive, with a reason
	 */
	public Map<MDFFile, String> getFilesNotInZip()
	{
		return _filesNotInZip;
	}

	public void addNotDownloadedFiles(final MDFFile file, final String reason)
	{
		_notDownloadedFiles.put(file, reason);
	}

	public Map<MDFFile, String> getNotDownloadedFiles()
	{
		return _notDownloadedFiles;
	}

	/**
	 * @return the files that were not overwritten because they are locked, with their location
	 */
	/**
	 * Records a file that was not overwritten because it is locked, with its location.
	 */
	public void addLockedFile(final MDFFile file, final String location)
	{
		_lockedFiles.put(file, location);
	}

	public Map<MDFFile, String> getLockedFiles()
	{
		return _lockedFiles;
	}

	public void addOverwrittenFile(final MDFFile file, final String location)
	{
		_overwrittenFiles.put(file, location);
	}

	public Map<MDFFile, String> getOverwrittenFiles()
	{
		return _overwrittenFiles;
	}

	public void addInvalidElement(final MDFFile file)
	{
		_invalidElements.add(file);
	}

	public List<MDFFile> getInvalidElements()
	{
		return _invalidElements;
	}

	/**
	 * Records a file whose destination folder is not valid.
	 */
	public void addInvalidDestionationFolder(final MDFFile file)
	{
		_invalidDestinationFolders.add(file);
	}

	public List<MDFFile> getInvalidDestinationFolders()
	{
		return _invalidDestinationFolders;
	}

	public List<?> getZipErrors()
	{
		return _zipErrors;
	}

	/**
	 * @param zipErrors the errors of unzipping, or <code>null</code> for none
	 */
	public void setZipErrors(final List<?> zipErrors)
	{
		// The given list is kept as is, not copied. Null becomes a new empty list.
		_zipErrors = zipErrors != null ? zipErrors : new ArrayList<>();
	}

	public boolean isImportCanceled()
	{
		return _importCanceled;
	}

	public void setImportCanceled(final boolean importCanceled)
	{
		_importCanceled = importCanceled;
	}

	public Exception getException()
	{
		return _exception;
	}

	public void setException(final Exception exception)
	{
		_exception = exception;
	}

	@Override
	public String toString()
	{
		// Gives only counts, so the text stays short however many files were handled.
		return "imported=" + _files.size() + ", notInZip=" + _filesNotInZip.size() + ", notDownloaded=" + _notDownloadedFiles.size()
				+ ", locked=" + _lockedFiles.size() + ", overwritten=" + _overwrittenFiles.size() + ", invalid=" + _invalidElements.size()
				+ ", invalidFolders=" + _invalidDestinationFolders.size() + ", zipErrors=" + _zipErrors.size()
				+ (_importCanceled ? ", canceled" : "") + (_exception != null ? ", exception=" + _exception : "");
	}
}
