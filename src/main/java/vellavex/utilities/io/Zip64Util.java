package vellavex.utilities.io;

import vellavex.mdf.filesupport.importexport.ZipEntryWrapper;
import vellavex.utilities.Pair;
import vellavex.utilities.status.IResultStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

import de.schlichtherle.io.archive.zip.ZipEntry;
import de.schlichtherle.io.archive.zip.ZipInputArchive;
import de.schlichtherle.io.archive.zip.ZipOutputArchive;
import de.schlichtherle.io.rof.ReadOnlyFile;

/**
 * Zip helpers on the zip64 capable archives of TrueZIP.
 */
public final class Zip64Util
{
	/**
	 * A zip input archive that can be used in try-with-resources.
	 */
	public static class ExtendedZipInputArchive extends ZipInputArchive implements AutoCloseable
	{
		/**
		 * @param file the archive
		 * @param charset the charset of the entry names
		 * @param preambled whether the archive may have a preamble
		 * @param postambled whether the archive may have a postamble
		 */
		public ExtendedZipInputArchive(final ReadOnlyFile file, final String charset, final boolean preambled, final boolean postambled)
				throws UnsupportedEncodingException, IOException
		{
			super(file, charset, preambled, postambled);
		}
	}

	private Zip64Util()
	{
	}

	/**
	 * Zips a file, or a folder with all files below it. The entry name of a file is its absolute
	 * path without the first <code>prefixLength</code> characters (with '/' as separator), below
	 * the given folder of the archive.
	 * 
	 * @param folderInZip the folder of the archive, or <code>null</code> for the root
	 * @param extensionsToIgnore file extensions (without dot) that are not zipped, or
	 *            <code>null</code>
	 * @param writtenEntries the entries written so far, to skip doubles, or <code>null</code>
	 * @param errors receives the files that could not be read, with the error
	 * @param monitor the monitor, or <code>null</code>
	 * @throws IOException if the archive cannot be written
	 */
	public static void addFileRecursively(final ZipOutputArchive zos, final String folderInZip, final File file, final int prefixLength,
			final Collection<String> extensionsToIgnore, final Set<String> writtenEntries, final List<Pair<String, Throwable>> errors,
			final IProgressMonitor monitor) throws IOException
	{
		// Cancel stops before the next file; entries written so far stay in the archive.
		if (monitor != null && monitor.isCanceled())
		{
			return;
		}
		if (file.isDirectory())
		{
			// listFiles returns null for an unreadable folder, whose files are then left out
			// without any error entry.
			final File[] children = file.listFiles();
			if (children != null)
			{
				for (File child : children)
				{
					addFileRecursively(zos, folderInZip, child, prefixLength, extensionsToIgnore, writtenEntries, errors, monitor);
				}
			}
			return;
		}
		if (isIgnored(file.getName(), extensionsToIgnore))
		{
			return;
		}
		// Math.min keeps a prefix longer than the path from throwing. Separators become '/', as
		// zip entry names require.
		final String relative = file.getAbsolutePath().substring(Math.min(prefixLength, file.getAbsolutePath().length())).replace(File.separatorChar, '/');
		final String entryName = (folderInZip == null || folderInZip.isEmpty() ? "" : folderInZip + "/") + relative;
		// add returns false for a name already written, so the first file with a given name wins
		// across all calls that share the set.
		if (writtenEntries != null && !writtenEntries.add(entryName))
		{
			return;
		}
		final InputStream in;
		try
		{
			in = new FileInputStream(file);
		}
		catch (IOException e)
		{
			// a file that cannot be read is listed; a failing archive ends the zipping
			errors.add(new Pair<>(entryName, e));
			return;
		}
		// An exception while writing is thrown, not listed, because the archive itself may be
		// broken by then.
		try (in)
		{
			zos.putNextEntry(new ZipEntry(entryName));
			in.transferTo(zos);
			zos.closeEntry();
		}
	}

	/**
	 * Zips the entries of the environment; a file lies under its root folder by its name.
	 * 
	 * @return a status whose result lists the entries that failed, with the error
	 */
	public static IResultStatus<List<Pair<String, Throwable>>> zipEntries(final ZipOutputArchive zos, final ZipEnvirnoment environment,
			final IProgressMonitor monitor)
	{
		final List<Pair<String, Throwable>> errors = new ArrayList<>();
		final Set<String> written = new HashSet<>();
		for (ZipEntryWrapper entry : environment.getZipEntries().values())
		{
			final File parent = entry.getFile().getAbsoluteFile().getParentFile();
			// The +1 drops the separator after the parent. Example: for /data/in the parent /data
			// gives 6, so /data/in/a.txt becomes in/a.txt.
			final int prefixLength = parent != null ? parent.getAbsolutePath().length() + 1 : 0;
			try
			{
				addFileRecursively(zos, entry.getRootFolder(), entry.getFile(), prefixLength, environment.getEntriesToIgnore(), written, errors,
						monitor);
			}
			catch (IOException e)
			{
				errors.add(new Pair<>(entry.getFile().getPath(), e));
				// After an archive error, the remaining entries are not zipped.
				break;
			}
		}
		return ZIPUtil.result(errors);
	}

	/**
	 * Writes the entries of the archive that the environment names into their destination folders.
	 * 
	 * @return a status whose result lists the entries that failed, with the error
	 */
	public static IResultStatus<List<Pair<String, Throwable>>> unzipEntries(final ExtendedZipInputArchive archive,
			final UnzipEnvironment environment, final IProgressMonitor monitor)
	{
		final List<Pair<String, Throwable>> errors = new ArrayList<>();
		// The monitor must not be null here. The archive stays open; the caller closes it.
		for (Enumeration<?> entries = archive.entries(); entries.hasMoreElements() && !monitor.isCanceled();)
		{
			final de.schlichtherle.util.zip.ZipEntry entry = (de.schlichtherle.util.zip.ZipEntry) entries.nextElement();
			if (entry.isDirectory())
			{
				continue;
			}
			for (String destination : environment.getDestinations(entry.getName()))
			{
				try (InputStream in = archive.getInputStream(entry))
				{
					ZIPUtil.write(in, new File(destination, UnzipEnvironment.fileNameOf(entry.getName())));
				}
				catch (IOException e)
				{
					errors.add(new Pair<>(entry.getName(), e));
				}
			}
		}
		return ZIPUtil.result(errors);
	}

	private static boolean isIgnored(final String fileName, final Collection<String> extensionsToIgnore)
	{
		if (extensionsToIgnore == null)
		{
			return false;
		}
		// Compared case-insensitively and only at the end, so "A.TMP" is ignored for "tmp" and
		// "a.tar.gz" is ignored for "gz".
		final String lower = fileName.toLowerCase(Locale.ROOT);
		for (String extension : extensionsToIgnore)
		{
			if (lower.endsWith("." + extension.toLowerCase(Locale.ROOT)))
			{
				return true;
			}
		}
		return false;
	}
}
