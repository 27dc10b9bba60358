package vellavex.mdf.filesupport.importexport;

import vellavex.mdf.filesupport.IMDFResource;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.jallezo.mdf.ext.MDFFile;

/**
 * What an import of files and rich texts into the local database found missing.
 */
public class FilesImportInformation
{
	/**
	 * A resource whose content was missing.
	 */
	public static class MissingFileInformation
	{
		private final IMDFResource _resource;

		public MissingFileInformation(final IMDFResource resource)
		{
			_resource = resource;
		}

		public IMDFResource getResource()
		{
			return _resource;
		}
	}

	/**
	 * There is no add method. Entries go in through the list that getMissingFileInformation
	 * returns.
	 */
	private final List<MissingFileInformation> _missingFileInformation = new ArrayList<>();

	/**
	 * Keyed by file object, the reverse of the result classes. Insertion order is kept, and the
	 * same file object again replaces its local file.
	 */
	private final Map<MDFFile, File> _filesImported = new LinkedHashMap<>();

	/**
	 * Records the local file of a file object that was imported.
	 */
	public void addFilesImported(final MDFFile file, final File localFile)
	{
		_filesImported.put(file, localFile);
	}

	public Map<MDFFile, File> getFilesImported()
	{
		return _filesImported;
	}

	public List<MissingFileInformation> getMissingFileInformation()
	{
		return _missingFileInformation;
	}
}
