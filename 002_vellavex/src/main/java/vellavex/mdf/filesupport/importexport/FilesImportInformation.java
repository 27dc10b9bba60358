package vellavex.mdf.filesupport.importexport;

import vellavex.mdf.filesupport.IMDFResource;

import java.util.ArrayList;
import java.util.List;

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

	private final List<MissingFileInformation> _missingFileInformation = new ArrayList<>();

	public List<MissingFileInformation> getMissingFileInformation()
	{
		return _missingFileInformation;
	}
}
