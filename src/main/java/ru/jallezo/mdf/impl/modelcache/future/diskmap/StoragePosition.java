/*
 * Holds a block's byte offset and length, and packs both into one long, with the offset in the
 * high 32 bits and the length in the low 32.
 */
package ru.jallezo.mdf.impl.modelcache.future.diskmap;

class StoragePosition {
	private int _position;
	private int _length;
	
	public StoragePosition( int position, int length ) {
		_position = position;
		_length = length;
	}

	public void setLength( int length ) {
		_length = length;
	}

	public int getLength() {
		return _length;
	}
	
	public int getPosition() {
		return _position;
	}
	
	public static int size() {
		return Integer.BYTES + Integer.BYTES;
	}

	public static StoragePosition fromLong( long value ) {
		int position = (int)(value >> 32);
		int length = (int)value;
		
		return new StoragePosition( position, length );
	}

	public long toLong() {
		return toLong( _position, _length );
	}

	public static long toLong( int position, int length ) {
		// Masking stops the length's sign spreading; position 4, length 16 packs to
		// 0x0000000400000010.
		return ((long)position << 32) | (length & 0xffffffffL);
	}
	
	
}
