package vellavex.mdf.filesupport.importexport;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A local file that is zipped under a root folder of the archive.
 */
public class ZipEntryWrapper
{
	private String _rootFolder;

	private File _file;

	public String getRootFolder()
	{
		return _rootFolder;
	}

	public void setRootFolder(final String rootFolder)
	{
		_rootFolder = rootFolder;
	}

	public File getFile()
	{
		return _file;
	}

	public void setFile(final File file)
	{
		_file = file;
	}

	/**
	 * @return the name of the entry in the archive: root folder and file name
	 */
	public String getEntryName()
	{
		// A null or empty root folder gives the bare name, e.g. root "r" and file "x.pdf" give
		// "r/x.pdf", root "" gives "x.pdf".
		return (_rootFolder == null || _rootFolder.isEmpty() ? "" : _rootFolder + "/") + _file.getName();
	}

	/**
	 * Adds the entry to the entries to zip, together with the files related to it: the files of
	 * the same folder with the same base name (the name without extension), unless their extension
	 * is ignored.
	 */
	public static void mergeZipEntriesAndRelatedFiles(final ZipEntryWrapper entry, final List<String> ignoringExtensions,
			final Map<String, ZipEntryWrapper> entries)
	{
		// Replaces an earlier wrapper with the same name. Related files below use putIfAbsent and
		// never replace an entry already present.
		entries.put(entry.getEntryName(), entry);
		final File folder = entry.getFile().getParentFile();
		// listFiles gives null for a non-directory or on an I/O error. Then only the entry itself
		// is added.
		final File[] siblings = folder != null ? folder.listFiles() : null;
		if (siblings == null)
		{
			return;
		}
		final String baseName = baseName(entry.getFile().getName());
		for (File sibling : siblings)
		{
			// Skips folders and the entry's own file.
			if (sibling.isFile() && !sibling.equals(entry.getFile()) && baseName.equals(baseName(sibling.getName()))
					&& !isIgnored(sibling.getName(), ignoringExtensions))
			{
				final ZipEntryWrapper related = new ZipEntryWrapper();
				related.setRootFolder(entry.getRootFolder());
				related.setFile(sibling);
				entries.putIfAbsent(related.getEntryName(), related);
			}
		}
	}

	private static String baseName(final String fileName)
	{
		// Cuts at the first dot, so "report.v2.pdf" has base "report" and is related to
		// "report.txt".
		final int dot = fileName.indexOf('.');
		return dot < 0 ? fileName : fileName.substring(0, dot);
	}

	private static boolean isIgnored(final String fileName, final List<String> ignoringExtensions)
	{
		// A null list ignores nothing.
		if (ignoringExtensions == null)
		{
			return false;
		}
		final String lower = fileName.toLowerCase(Locale.ROOT);
		for (String extension : ignoringExtensions)
		{
			// Extensions are given without the dot and compared case-insensitively, e.g. "tmp"
			// ignores "a.TMP".
			if (lower.endsWith("." + extension.toLowerCase(Locale.ROOT)))
			{
				return true;
			}
		}
		return false;
	}
}
