package vellavex.utilities;

import vellavex.utilities.fileaccess.IReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Access to the basic services of the utilities, such as the factory of file readers.
 */
public final class UtilitiesAccess
{
	/**
	 * Creates readers over text files.
	 */
	public interface IFileReaderFactory
	{
		/**
		 * @param file the file, read as UTF-8
		 * @param buffered read through a buffer
		 */
		IReader createFileReader(File file, boolean buffered) throws IOException;
	}

	/**
	 * Reads files in UTF-8, the encoding of the model files.
	 */
	private static final class FileReaderFactory implements IFileReaderFactory
	{
		@Override
		public IReader createFileReader(final File file, final boolean buffered) throws IOException
		{
			// A missing file fails here, at creation; a file removed later fails only at the first
			// getReader.
			if (!file.isFile())
			{
				throw new IOException("not a readable file: " + file);
			}
			return new IReader()
			{
				private Reader _reader;

				@Override
				public Reader getReader() throws IOException
				{
					// The file is opened on the first getReader; later calls return the same
					// reader, so all callers share one read position.
					if (_reader == null)
					{
						final Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
						// Closing the BufferedReader also closes the stream reader and file stream
						// beneath it.
						_reader = buffered ? new BufferedReader(reader) : reader;
					}
					return _reader;
				}

				@Override
				public void closeReader() throws IOException
				{
					if (_reader != null)
					{
						_reader.close();
						// Reset so that a later getReader opens the file anew from the start, and
						// a second close does nothing.
						_reader = null;
					}
				}

				@Override
				public void close() throws IOException
				{
					closeReader();
				}
			};
		}
	}

	private static final IFileReaderFactory FILE_READER_FACTORY = new FileReaderFactory();

	private UtilitiesAccess()
	{
	}

	public static IFileReaderFactory getFileReaderFactory()
	{
		return FILE_READER_FACTORY;
	}
}
