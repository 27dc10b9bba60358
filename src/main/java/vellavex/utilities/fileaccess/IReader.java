package vellavex.utilities.fileaccess;

import java.io.IOException;
import java.io.Reader;

/**
 * Gives a reader over a text file (or an archive entry) and closes it again.
 */
public interface IReader extends AutoCloseable
{
	/**
	 * @return the reader; the same reader on every call until it is closed
	 */
	Reader getReader() throws IOException;

	/**
	 * Closes the reader if it was opened.
	 */
	void closeReader() throws IOException;

	/**
	 * Same as {@link #closeReader()}.
	 */
	@Override
	void close() throws IOException;
}
