/*
 * Decodes artifact metadata records whose fields are selected by a bit hint, with each bit adding
 * one fixed-size field. Fields are read back to back in a fixed order with no markers, so the same
 * hint has to be used for writing and reading. initialize lets one reader be reused for another
 * hint.
 */
package ru.jallezo.mdf.impl.modelcache;

import java.io.DataInput;
import java.io.IOException;
import java.nio.ByteBuffer;

public class MetaDataReader {

	public static final int XMIID = 1;
	public static final int LENGTH = 2;
	public static final int META_CLASS = 4;
	public static final int PARENT_XMIID = 8;
	public static final int UUID_HASH = 16;
	public static final int VERSION_ID_HASH = 32;

	/**
	 * 127 sets the bits 1 through 64; bit 64 has no field here, so this hint reads and sizes the
	 * same as 63.
	 */
	public static final byte ALL_META_DATA = 127;
	/**
	 * XMIID | LENGTH, which is 3.
	 */
	public static final byte MANDATORY = LENGTH + XMIID;
	public static final byte NONE = 0;

	private byte _metaData;
	/**
	 * -1 means the size is not computed yet. initialize resets it, so the size is recomputed for the
	 * new metadata bits.
	 */
	private int _length = -1;

	public MetaDataReader() {

	}
	
	public MetaDataReader(byte metaDataHint) {
		_metaData = metaDataHint;
	}

	public void initialize(byte metaData) {
		_metaData = metaData;
		_length = -1;
	}

	public int getMetaDataSize() {
		if (_length < 0) {
			_length = calcLength(_metaData);
		}
		return _length;
	}

	/**
	 * Fields come in the order xmiid, length, meta class, parent, uuid hash, version id hash, and
	 * each read advances the buffer position; a buffer with too few remaining bytes throws
	 * BufferUnderflowException.
	 */
	void read(ByteBuffer buffer, MetaData metaData) {

		if (contains(_metaData, XMIID)) {
			metaData._xmiId = buffer.getInt();
		}

		if (contains(_metaData, LENGTH)) {
			metaData._length = buffer.getInt();
		}

		if (contains(_metaData, META_CLASS)) {
			metaData._metaClassKey = buffer.getShort();
		}

		if (contains(_metaData, PARENT_XMIID)) {
			metaData._parentXmiId = buffer.getInt();
		}

		if (contains(_metaData, UUID_HASH)) {
			metaData._uuidHash = buffer.getInt();
		}

		if (contains(_metaData, VERSION_ID_HASH)) {
			metaData._versionIdHash = buffer.getInt();
		}

	}

	/**
	 * Uses the same field order as the buffer version; a stream that ends early throws
	 * EOFException.
	 */
	public void read(DataInput data, MetaData metaData) throws IOException {
		if (contains(_metaData, XMIID)) {
			metaData._xmiId = data.readInt();
		}

		if (contains(_metaData, LENGTH)) {
			metaData._length = data.readInt();
		}

		if (contains(_metaData, META_CLASS)) {
			metaData._metaClassKey = data.readShort();
		}

		if (contains(_metaData, PARENT_XMIID)) {
			metaData._parentXmiId = data.readInt();
		}

		if (contains(_metaData, UUID_HASH)) {
			metaData._uuidHash = data.readInt();
		}

		if (contains(_metaData, VERSION_ID_HASH)) {
			metaData._versionIdHash = data.readInt();
		}

	}

	/**
	 * True if any bit of key is set in the hint, so a key with several bits needs only one match;
	 * containsAll checks every bit.
	 */
	public static boolean contains(byte metaDataHint, int key) {
		if ((metaDataHint & key) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Every bit set in keys must also be set in the hint. For example, containsAll(127, MANDATORY)
	 * is true and containsAll(MANDATORY, 4) is false; keys of 0 give true.
	 */
	public static boolean containsAll(byte metaDataHint, byte keys) {
		// checks each of the 8 bits of the byte
		for (int i = 0; i < 8; i++) {
			if (contains(keys, 1 << i)) {
				if (!contains(metaDataHint, 1 << i)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Adds 4 bytes for each int field and 2 for the meta class: MANDATORY gives 4 + 4 = 8, and
	 * ALL_META_DATA gives 22.
	 */
	public static int calcLength(byte metaDataHint) {
		int result = 0;

		if (MetaDataReader.contains(metaDataHint, MetaDataReader.XMIID)) {
			result += 4;
		}

		if (MetaDataReader.contains(metaDataHint, MetaDataReader.META_CLASS)) {
			result += 2;
		}

		if (MetaDataReader.contains(metaDataHint, MetaDataReader.PARENT_XMIID)) {
			result += 4;
		}

		if (MetaDataReader.contains(metaDataHint, MetaDataReader.UUID_HASH)) {
			result += 4;
		}

		if (MetaDataReader.contains(metaDataHint, MetaDataReader.VERSION_ID_HASH)) {
			result += 4;
		}

		if (MetaDataReader.contains(metaDataHint, MetaDataReader.LENGTH)) {
			result += 4;
		}
		
		return result;
	}
}
