/*
 * Reads the primitives of DataInput straight from a ByteBuffer, advancing its position in the
 * buffer's own byte order. Buffer overruns come from ByteBuffer itself. readUTF decodes the
 * modified UTF-8 format of DataInputStream: an unsigned short byte count, then one- to three-byte
 * sequences decoded into a char array that the instance reuses across calls.
 */
package ru.jallezo.mdf.impl.modelcache.persistence.file;

import java.io.DataInput;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.nio.ByteBuffer;

/**
 * Adapter von einem {@link ByteBuffer} zu einem {@link DataInput}
 *
 * readUnsignedByte, readChar und readLine werden nicht unterstützt.
 */
public class ByteBufferDataInput implements DataInput {

	/**
	 * The position is shared with whoever else holds this buffer, and every read moves it forward.
	 */
	protected final ByteBuffer _buf;
	/**
	 * Char-Array, als globaler temporärer Speicher genutzt
	 */
	private char[] _chararr = new char[80];

	/**
	 * Konstruktor
	 *
	 * @param buf
	 */
	public ByteBufferDataInput(final ByteBuffer buf) {
		_buf = buf;
	}

	@Override
	public void readFully(byte b[]) {
		_buf.get(b);
	}

	@Override
	public void readFully(byte b[], int off, int len) {
		_buf.get(b, off, len);
	}

	@Override
	public int skipBytes(int n) {
		// Moves the position by n and always reports n as skipped; ByteBuffer.position rejects a
		// target beyond the limit.
		_buf.position(_buf.position() + n);
		return n;
	}

	@Override
	public boolean readBoolean() {
		if (_buf.get() > 0) {
			return true;
		}

		return false;
	}

	@Override
	public byte readByte() {
		return _buf.get();
	}

	@Override
	public int readUnsignedByte() {
		throw new UnsupportedOperationException();
	}

	@Override
	public short readShort() {
		return _buf.getShort();
	}

	@Override
	public int readUnsignedShort() {
		final int data = _buf.getShort();
		// Masking removes the sign extension, so the bytes 0xFFFF give 65535 rather than -1.
		return data & 0xffff;
	}

	@Override
	public char readChar() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int readInt() {
		return _buf.getInt();
	}

	@Override
	public long readLong() {
		return _buf.getLong();
	}

	@Override
	public float readFloat() {
		return _buf.getFloat();
	}

	@Override
	public double readDouble() {
		return _buf.getDouble();
	}

	@Override
	public String readLine() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String readUTF() throws IOException {
		return internalReadUTF();
	}

	private final String internalReadUTF() throws IOException {
		// utflen counts encoded bytes, not chars, so it bounds both loops below.
		int utflen = readUnsignedShort();
		char[] chararr = getCharArray(utflen);

		int c, char2, char3;
		int count = 0;
		int chararr_count = 0;

		while (count < utflen) {
			c = readByte() & 0xff;
			if (c > 127) {
				// Steps back one byte so the general loop below re-reads this non-ASCII byte.
				_buf.position(_buf.position() - 1);
				break;
			}
			count++;
			chararr[chararr_count++] = (char) c;
		}

		while (count < utflen) {
			c = readByte() & 0xff;
			// The high nibble selects the sequence length. For example, 0xC3 0xA9 gives ((0x03) <<
			// 6) | 0x29 = 0xE9.
			switch (c >> 4) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
					/* 0xxxxxxx */
					count++;
					chararr[chararr_count++] = (char) c;
					break;
				case 12:
				case 13:
					/* 110x xxxx 10xx xxxx */
					count += 2;
					// Checked before reading, so a sequence that would run past utflen fails
					// without consuming its trailing bytes.
					if (count > utflen) {
						throw new UTFDataFormatException("malformed input: partial character at end");
					}
					char2 = readByte();
					if ((char2 & 0xC0) != 0x80) {
						throw new UTFDataFormatException("malformed input around byte " + count);
					}
					chararr[chararr_count++] = (char) (((c & 0x1F) << 6) | (char2 & 0x3F));
					break;
				case 14:
					/* 1110 xxxx 10xx xxxx 10xx xxxx */
					count += 3;
					if (count > utflen) {
						throw new UTFDataFormatException("malformed input: partial character at end");
					}
					char2 = readByte();
					char3 = readByte();
					if (((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80)) {
						throw new UTFDataFormatException("malformed input around byte " + (count - 1));
					}
					chararr[chararr_count++] =
					(char) (((c & 0x0F) << 12) | ((char2 & 0x3F) << 6) | (char3 & 0x3F));
					break;
				default:
					/* 10xx xxxx, 1111 xxxx */
					throw new UTFDataFormatException("malformed input around byte " + count);
			}
		}
		// The number of chars produced may be less than utflen
		return new String(chararr, 0, chararr_count);
	}

	/**
	 * Grows to twice utflen when too small, so a 100-byte string gets a 200-char array that later
	 * calls reuse.
	 */
	private char[] getCharArray(int utflen) {
		char[] chararr = _chararr;
		if (chararr.length < utflen) {
			_chararr = new char[utflen * 2];
			chararr = _chararr;
		}
		return chararr;
	}
}
