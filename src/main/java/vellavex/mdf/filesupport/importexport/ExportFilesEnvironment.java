package vellavex.mdf.filesupport.importexport;

import java.util.Set;

import ru.jallezo.mdf.ext.MDFFile;

/**
 * What an export of attached files into an archive is asked to do.
 */
public class ExportFilesEnvironment
{
	/**
	 * Kept as given. exportFiles returns null when it is empty.
	 */
	private final Set<MDFFile> _files;

	private final boolean _exportForBackup;

	private final boolean _onlyManagedFiles;

	/**
	 * -1 stands for the current version. downloadFiles passes the number on only when it is 0 or
	 * more.
	 */
	private final long _pvSuccNumberForFiles;

	/**
	 * @param files the file objects to export
	 * @param exportForBackup export the files of a backup
	 * @param onlyManagedFiles export only managed files
	 * @param pvSuccNumberForFiles the successor number of the model version whose files are
	 *            exported, or -1 for the current one
	 */
	public ExportFilesEnvironment(final Set<MDFFile> files, final boolean exportForBackup, final boolean onlyManagedFiles,
			final long pvSuccNumberForFiles)
	{
		_files = files;
		_exportForBackup = exportForBackup;
		_onlyManagedFiles = onlyManagedFiles;
		_pvSuccNumberForFiles = pvSuccNumberForFiles;
	}

	public Set<MDFFile> getFiles()
	{
		return _files;
	}

	public boolean isExportForBackup()
	{
		return _exportForBackup;
	}

	public boolean isOnlyManagedFiles()
	{
		return _onlyManagedFiles;
	}

	public long getPvSuccNumberForFiles()
	{
		return _pvSuccNumberForFiles;
	}
}
