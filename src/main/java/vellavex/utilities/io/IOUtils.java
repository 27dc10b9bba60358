package vellavex.utilities.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Copying of streams.
 */
public final class IOUtils {

	private static final int BUFFER_SIZE = 8192;

	private IOUtils() {
	}

	/**
	 * Copies the input to the output.
	 *
	 * @param closeInput  whether the input is closed afterwards
	 * @param closeOutput whether the output is closed afterwards
	 * @param monitor     reports one unit of work per block copied (may be null); a cancel stops
	 *                    the copy
	 * @return the number of bytes copied
	 */
	public static long copy(InputStream input, OutputStream output, boolean closeInput, boolean closeOutput,
			IProgressMonitor monitor) throws IOException {
		long copied = 0;
		try {
			byte[] buffer = new byte[BUFFER_SIZE];
			int read;
			while ((read = input.read(buffer)) >= 0) {
				// Checked after the read, so a canceled copy has read one block that it never
				// writes.
				if (monitor != null && monitor.isCanceled()) {
					break;
				}
				output.write(buffer, 0, read);
				copied += read;
				if (monitor != null) {
					// One unit per block of at most 8192 bytes; e.g. a 20000-byte copy reports at
					// least 3 units.
					monitor.worked(1);
				}
			}
			output.flush();
		} finally {
			if (closeInput) {
				input.close();
			}
			if (closeOutput) {
				output.close();
			}
		}
		return copied;
	}

	/** Copies exactly {@code length} bytes; throws EOFException if the input ends before. */
	public static void copy(DataInputStream input, DataOutputStream output, long length) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		long remaining = length;
		while (remaining > 0) {
			// The cast cannot overflow, because the minimum is at most 8192.
			int read = input.read(buffer, 0, (int) Math.min(buffer.length, remaining));
			if (read < 0) {
				throw new EOFException("Stream ended " + remaining + " bytes before the expected length " + length);
			}
			output.write(buffer, 0, read);
			// read may return fewer bytes than asked for, so the loop runs until exactly length
			// bytes are written.
			remaining -= read;
		}
	}
}
