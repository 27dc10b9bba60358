package vellavex.utilities.io;

import vellavex.utilities.Pair;
import vellavex.utilities.status.IResultStatus;
import vellavex.utilities.status.ResultStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Zip helpers on java.util.zip, for archives that the zip64 reader (see {@link Zip64Util}) cannot
 * read.
 */
public final class ZIPUtil
{
	/**
	 * Takes over entries of an archive before they are written as files, e.g. entries of an
	 * older format that are converted.
	 */
	public interface IZipEntryHandler
	{
		/**
		 * @return the file the handler wrote for the entry, or <code>null</code> if it did not take the entry, so that
		 *         it is written as a file
		 */
		File handleEntry(ZipEntry entry, InputStream content) throws IOException;
	}

	private static final int ZIP_MAGIC = 0x04034b50;

	private ZIPUtil()
	{
	}

	/**
	 * @return true if the file starts like a zip archive
	 */
	public static boolean isZipArchive(final File file) throws IOException
	{
		if (!file.isFile())
		{
			return false;
		}
		try (InputStream in = new FileInputStream(file))
		{
			return startsWithZipMagic(in);
		}
	}

	/**
	 * @return true if the content at the URL starts like a zip archive
	 */
	public static boolean isZipArchive(final URL url) throws IOException
	{
		try (InputStream in = url.openStream())
		{
			return startsWithZipMagic(in);
		}
	}

	private static boolean startsWithZipMagic(final InputStream in) throws IOException
	{
		final byte[] head = in.readNBytes(4);
		// A file shorter than four bytes is no archive.
		if (head.length < 4)
		{
			return false;
		}
		// The header is little-endian: the bytes 50 4B 03 04 give 0x04034b50.
		final int magic = (head[0] & 0xff) | (head[1] & 0xff) << 8 | (head[2] & 0xff) << 16 | (head[3] & 0xff) << 24;
		return magic == ZIP_MAGIC;
	}

	/**
	 * Writes the entries of the archive that the environment names into their destination folders.
	 * 
	 * @return a status whose result lists the entries that failed, with the error
	 */
	public static IResultStatus<List<Pair<String, Throwable>>> unzipEntries(final ZipFile zipFile, final UnzipEnvironment environment,
			final IProgressMonitor monitor)
	{
		final List<Pair<String, Throwable>> errors = new ArrayList<>();
		// The archive is closed on return, even though the caller passed it in.
		try (ZipFile zip = zipFile)
		{
			// Cancel is checked between entries. A canceled run returns only the errors so far and
			// may still report OK.
			for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements() && !monitor.isCanceled();)
			{
				final ZipEntry entry = entries.nextElement();
				if (entry.isDirectory())
				{
					continue;
				}
				for (String destination : environment.getDestinations(entry.getName()))
				{
					// A new stream is opened per destination, because a stream can be read only
					// once.
					try (InputStream in = zip.getInputStream(entry))
					{
						write(in, new File(destination, UnzipEnvironment.fileNameOf(entry.getName())));
					}
					catch (IOException e)
					{
						errors.add(new Pair<>(entry.getName(), e));
					}
				}
			}
		}
		catch (IOException e)
		{
			// An error of the archive itself is listed under the archive's name.
			errors.add(new Pair<>(zipFile.getName(), e));
		}
		return result(errors);
	}

	/**
	 * Writes the entries of the stream into the destination folder: only entries whose first path
	 * segment is one of the given UUIDs (all entries if the set is <code>null</code>), and none
	 * whose first path segment is to be ignored. The handler may take over an entry.
	 * 
	 * @param overwrite replace files that exist
	 * @param keepFolders write entries under their full path; otherwise under their file name
	 * @return a status whose result lists the entries that failed, with the error
	 */
	public static IResultStatus<List<Pair<String, Throwable>>> unzipEntries(final ZipInputStream zin, final Set<String> uuidsToImport,
			final Set<String> ignoreEntries, final File destination, final boolean overwrite, final boolean keepFolders,
			final IZipEntryHandler handler, final IProgressMonitor monitor)
	{
		final List<Pair<String, Throwable>> errors = new ArrayList<>();
		// The caller's stream is closed on return.
		try (ZipInputStream in = zin)
		{
			for (ZipEntry entry = in.getNextEntry(); entry != null && !monitor.isCanceled(); entry = in.getNextEntry())
			{
				final String name = entry.getName();
				final int slash = name.indexOf('/');
				final String firstSegment = slash < 0 ? name : name.substring(0, slash);
				// ignoreEntries must not be null; uuidsToImport may be. For a top-level file the
				// first segment is its whole name.
				if (entry.isDirectory() || ignoreEntries.contains(firstSegment) || (uuidsToImport != null && !uuidsToImport.contains(firstSegment)))
				{
					continue;
				}
				try
				{
					// The handler reads from the shared stream positioned at this entry. If it
					// returns null, the entry is then written from the same stream, so the handler
					// must leave it unread.
					if (handler != null && handler.handleEntry(entry, in) != null)
					{
						continue;
					}
					final File target = keepFolders ? new File(destination, name) : new File(destination, UnzipEnvironment.fileNameOf(name));
					// Rejects names such as "../x" that resolve outside the destination. Both
					// sides are canonical, so ".." and links are resolved before comparing.
					if (!target.getCanonicalFile().toPath().startsWith(destination.getCanonicalFile().toPath()))
					{
						throw new IOException("Entry lies outside the destination folder: " + name);
					}
					// A file that is kept is skipped; the stream still moves on to the next entry.
					if (overwrite || !target.exists())
					{
						write(in, target);
					}
				}
				catch (IOException e)
				{
					errors.add(new Pair<>(name, e));
				}
			}
		}
		catch (IOException e)
		{
			errors.add(new Pair<>(destination.getPath(), e));
		}
		return result(errors);
	}

	static void write(final InputStream in, final File target) throws IOException
	{
		final File folder = target.getParentFile();
		if (folder != null)
		{
			// The result of mkdirs is ignored; a folder that cannot be made surfaces as an error
			// of Files.copy.
			folder.mkdirs();
		}
		Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	static IResultStatus<List<Pair<String, Throwable>>> result(final List<Pair<String, Throwable>> errors)
	{
		if (errors.isEmpty())
		{
			return ResultStatus.createOK(errors);
		}
		// The error list stays the result, so callers can show each failing entry.
		return new ResultStatus<>(new Status(IStatus.ERROR, "vellavex.mdf", errors.size() + " zip entries failed"), errors);
	}
}
