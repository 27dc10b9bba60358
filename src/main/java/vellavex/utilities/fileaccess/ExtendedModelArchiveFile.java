package vellavex.utilities.fileaccess;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A model archive: a zip file that holds the model as XMI (the first entry whose name ends with
 * ".xmi") and may hold a serialized cache of the model (the first entry whose name ends with
 * ".cache") besides the attached files and rich texts.
 */
public class ExtendedModelArchiveFile
{
	private static final String MODEL_SUFFIX = ".xmi";

	private static final String CACHE_SUFFIX = ".cache";

	private final ZipFile _zipFile;

	private final ZipEntry _modelEntry;

	private final ZipEntry _cacheEntry;

	private IReader _modelReader;

	/**
	 * @throws IOException if the file is no zip archive or holds no model
	 */
	public ExtendedModelArchiveFile(final File file) throws IOException
	{
		_zipFile = new ZipFile(file);
		ZipEntry model = null;
		ZipEntry cache = null;
		for (Enumeration<? extends ZipEntry> entries = _zipFile.entries(); entries.hasMoreElements();)
		{
			final ZipEntry entry = entries.nextElement();
			// Lower-cased with the root locale, so "MODEL.XMI" matches and the result does not
			// depend on the default locale.
			final String name = entry.getName().toLowerCase(Locale.ROOT);
			// Only the first matching entry in archive order is kept; later model or cache entries
			// are ignored.
			if (model == null && !entry.isDirectory() && name.endsWith(MODEL_SUFFIX))
			{
				model = entry;
			}
			else if (cache == null && !entry.isDirectory() && name.endsWith(CACHE_SUFFIX))
			{
				cache = entry;
			}
		}
		if (model == null)
		{
			// Closed before throwing, because the caller gets no object through which it could
			// close the archive.
			_zipFile.close();
			throw new IOException("no model (" + MODEL_SUFFIX + ") in archive " + file);
		}
		_modelEntry = model;
		_cacheEntry = cache;
	}

	/**
	 * @return a reader over the model XMI; closing it closes the archive
	 */
	public IReader getModelReader()
	{
		if (_modelReader == null)
		{
			_modelReader = new IReader()
			{
				private Reader _reader;

				@Override
				public Reader getReader() throws IOException
				{
					if (_reader == null)
					{
						// Opened on first use and always decoded as UTF-8.
						_reader = new BufferedReader(new InputStreamReader(_zipFile.getInputStream(_modelEntry), StandardCharsets.UTF_8));
					}
					return _reader;
				}

				@Override
				public void closeReader() throws IOException
				{
					if (_reader != null)
					{
						_reader.close();
						_reader = null;
					}
					// The archive is closed even if the reader was never opened. After this,
					// neither getReader nor getCacheFileInputStream can be used.
					_zipFile.close();
				}

				@Override
				public void close() throws IOException
				{
					closeReader();
				}
			};
		}
		return _modelReader;
	}

	/**
	 * @return the serialized cache of the model, or <code>null</code> if the archive has none
	 */
	public InputStream getCacheFileInputStream() throws IOException
	{
		return _cacheEntry != null ? _zipFile.getInputStream(_cacheEntry) : null;
	}
}
