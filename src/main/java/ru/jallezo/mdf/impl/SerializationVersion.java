package ru.jallezo.mdf.impl;

/**
 * The versions a serialized model is written with: the format version and the serial version id
 * of the metamodel.
 */
public class SerializationVersion {

	/**
	 * Both versions are set once in the constructor and never change, since the class has no
	 * setters.
	 */
	private final long _serializationFormatVersion;
	private final long _serialVersionId;

	public SerializationVersion(long serializationFormatVersion, long serialVersionId) {
		_serializationFormatVersion = serializationFormatVersion;
		_serialVersionId = serialVersionId;
	}

	public long getSeralizationFormatVersion() {
		return _serializationFormatVersion;
	}

	public long getSerialVersionId() {
		return _serialVersionId;
	}
}
