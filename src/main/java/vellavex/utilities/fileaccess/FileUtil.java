package vellavex.utilities.fileaccess;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File and directory helpers.
 */
public final class FileUtil
{
	private FileUtil()
	{
	}

	/**
	 * @return a buffered stream over the file; the caller closes it
	 */
	public static InputStream createBufferedFileInputStream(File file) throws FileNotFoundException
	{
		return new BufferedInputStream(new FileInputStream(file));
	}

	/**
	 * Deletes a directory with everything in it, or a single file. A missing file is no error.
	 *
	 * @return true if nothing is left at the path
	 */
	public static boolean deleteDir(File dir)
	{
		if (dir == null || !dir.exists())
		{
			return true;
		}
		// listFiles returns null for a plain file or on an I/O error; in that case only the path
		// itself is deleted.
		File[] children = dir.listFiles();
		if (children != null)
		{
			for (File child : children)
			{
				// Failures of children are not returned here. They show up in the final delete,
				// which fails on a directory that is not empty.
				deleteDir(child);
			}
		}
		return dir.delete();
	}

	/**
	 * A file is locked when it exists and cannot be written.
	 */
	public static boolean isFileLocked(File file)
	{
		return file.exists() && !file.canWrite();
	}

	/**
	 * Copies the content of a directory into another one, sub directories included. The target is
	 * created if missing.
	 *
	 * @param overwrite whether files that already stand in the target are replaced
	 */
	public static void copyDir(File source, File target, boolean overwrite) throws IOException
	{
		// exists() comes first because mkdirs returns false for a directory that is already there.
		if (!target.exists() && !target.mkdirs())
		{
			throw new IOException("Could not create directory " + target);
		}
		File[] children = source.listFiles();
		if (children == null)
		{
			throw new IOException("Could not list directory " + source);
		}
		for (File child : children)
		{
			File childTarget = new File(target, child.getName());
			if (child.isDirectory())
			{
				copyDir(child, childTarget, overwrite);
			}
			else if (overwrite)
			{
				Files.copy(child.toPath(), childTarget.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			else if (!childTarget.exists())
			{
				Files.copy(child.toPath(), childTarget.toPath());
			}
		}
	}

	/**
	 * @return the local file of a "file" URL; for other URLs a temporary file with the content
	 *         that the URL delivers
	 */
	public static File getFile(URL url) throws IOException
	{
		if ("file".equals(url.getProtocol()))
		{
			try
			{
				return new File(url.toURI());
			}
			catch (URISyntaxException | IllegalArgumentException e)
			{
				// The fallback takes the raw path, which leaves percent escapes such as %20
				// undecoded.
				return new File(url.getPath());
			}
		}
		String name = new File(url.getPath()).getName();
		// The suffix keeps the URL's file name, e.g. "_model.zip", so checks on the extension
		// still work. A null suffix gives the default ".tmp".
		File temp = File.createTempFile("url", name.isEmpty() ? null : "_" + name);
		// Deleted when the JVM exits; until then the file belongs to the caller.
		temp.deleteOnExit();
		try (InputStream in = url.openStream())
		{
			Files.copy(in, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return temp;
	}
}
