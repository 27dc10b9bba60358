/*
 * Writes one artifact's metadata into a ByteBuffer in the order MetaDataReader reads it. The xmiid
 * and length are written when their bits are in the hint. The metaclass key, parent, uuid hash and
 * version id hash come from the index and are written only when the hint equals ALL_META_DATA.
 */
package ru.jallezo.mdf.impl.modelcache;

import java.nio.ByteBuffer;

import ru.jallezo.mdf.impl.modelcache.index.IRamcIndex;

public class MetaDataCreator {
	private IRamcIndex _index;
	private byte _metaDataHint;

	public MetaDataCreator(byte metaDataHint, IRamcIndex index) {
		_index = index;
		_metaDataHint = metaDataHint;
	}

	public void putMetaData(ByteBuffer buffer, int xmiId, int length) {
		if (MetaDataReader.contains(_metaDataHint, MetaDataReader.XMIID)) {
			buffer.putInt(xmiId);
		}

		if (MetaDataReader.contains(_metaDataHint, MetaDataReader.LENGTH)) {
			buffer.putInt(length);
		}

		if (_metaDataHint == MetaDataReader.ALL_META_DATA) {
			buffer.putShort(_index.getMetaClassKey(xmiId));
			buffer.putInt(_index.getParent(xmiId));
			buffer.putInt(_index.getUuidHash(xmiId));
			buffer.putInt(_index.getVersionIdHash(xmiId));
		}
	}

	public int getMetaDataSize() {
		if (_metaDataHint == MetaDataReader.ALL_META_DATA) {
			// Counts only the index fields, 2 + 4 + 4 + 4 = 14 bytes; the xmiid and length are not
			// included.
			return 2 + 4 + 4 + 4;
		}
		return 0;
	}
}
