/*
 * Plain holder for one artifact's metadata record, filled by MetaDataReader.read; any field whose
 * bit is missing from the reader's hint keeps its previous value.
 */
package ru.jallezo.mdf.impl.modelcache;

public class MetaData {
	
	protected int _xmiId;
	protected short _metaClassKey;
	protected int _parentXmiId;
	protected int _uuidHash;
	protected int _versionIdHash;
	protected byte _scopeFlags;
	protected int _length;

	public int getLength() {
		return _length;
	}
	
	public byte getScopeFlags() {
		return _scopeFlags;
	}
	
	public int getVersionIdHash() {
		return _versionIdHash;
	}
	
	public int getUuidHash() {
		return _uuidHash;
	}
	
	public int getParentXmiId() {
		return _parentXmiId;
	}
	
	public short getMetaClassKey() {
		return _metaClassKey;
	}
	
	public int getXmiId() {
		return _xmiId;
	}

}
