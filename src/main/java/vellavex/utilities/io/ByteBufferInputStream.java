package vellavex.utilities.io;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Reads the remaining bytes of a byte buffer; reading moves the position of the buffer.
 */
public class ByteBufferInputStream extends InputStream {

	private final ByteBuffer _buffer;

	public ByteBufferInputStream(ByteBuffer buffer) {
		_buffer = buffer;
	}

	@Override
	public int read() {
		// Masked to 0..255 so that the byte 0xFF is not returned as -1, which means end of stream.
		return _buffer.hasRemaining() ? _buffer.get() & 0xFF : -1;
	}

	@Override
	public int read(byte[] bytes, int offset, int length) {
		// A zero length returns 0 even at the end of the buffer, as InputStream requires.
		if (length == 0) {
			return 0;
		}
		if (!_buffer.hasRemaining()) {
			return -1;
		}
		int count = Math.min(length, _buffer.remaining());
		_buffer.get(bytes, offset, count);
		return count;
	}

	@Override
	public int available() {
		return _buffer.remaining();
	}
}
