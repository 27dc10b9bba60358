package vellavex.mdf.filesupport.importexport;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.jallezo.mdf.ext.MDFFile;

/**
 * Result of an export of attached files into an archive.
 */
public class FileExportResult
{
	/**
	 * Appending does not check for duplicates, so a file object recorded twice shows up twice.
	 */
	private final List<MDFFile> _invalidElements = new ArrayList<>();

	/**
	 * Keeps export order. Putting the same local file again replaces its file object.
	 */
	private final Map<File, MDFFile> _files = new LinkedHashMap<>();

	private Exception _exception;

	/**
	 * Records a file that could not be exported (no content, not downloaded).
	 */
	public void addInvalidElement(final MDFFile file)
	{
		_invalidElements.add(file);
	}

	/**
	 * Records the local file that is exported for the file object.
	 */
	public void addFileToMDFFile(final File file, final MDFFile mdfFile)
	{
		_files.put(file, mdfFile);
	}

	/**
	 * @return the exported local files with their file objects
	 */
	public Map<File, MDFFile> getFiles()
	{
		// Returns the field itself, so changes by the caller change this result.
		return _files;
	}

	public List<MDFFile> getInvalidElements()
	{
		return _invalidElements;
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
		// Prints the invalid file objects themselves, not just their count.
		return "exported=" + _files.size() + ", invalid=" + _invalidElements + (_exception != null ? ", exception=" + _exception : "");
	}
}
