/*
 * Holds the header data of a stored model as a plain mutable bean. Each field is written and read
 * only through its own setter and getter, with no validation, copying or cross-field checks, and
 * toString gives a short summary for logs.
 */
package ru.jallezo.mdf.impl;

/**
 * Die Kopfdaten eines gespeicherten Modells (Name, Uuid, Version, Serialisierungsformat und
 * -datum, naechste numerische Id) und wie es gespeichert wurde.
 */
public class MDFSerializedModelInfo {

	/**
	 * The string fields, including the delta id, stay null until set; the long fields start at 0
	 * and the boolean flags at false.
	 */
	private String _modelName;
	private String _modelUUID;
	private String _modelVersion;
	/**
	 * Taken exactly as given: nothing here checks it against ids already in use or keeps it from
	 * being zero or negative.
	 */
	private long _nextNumericId;
	private long _serialVersionID;
	/**
	 * Null until set, in which case toString prints date=null.
	 */
	private java.time.Instant _serializationDate;
	private long _serializationFormatVersion;
	private boolean _disableUuids;
	private boolean _dynamicLoadActive;
	private boolean _loadStoInstances;
	private String _deltaId;

	public String getModelName() {
		return _modelName;
	}

	public void setModelName(String modelName) {
		_modelName = modelName;
	}

	public String getModelUUID() {
		return _modelUUID;
	}

	public void setModelUUID(String modelUUID) {
		_modelUUID = modelUUID;
	}

	public String getModelVersion() {
		return _modelVersion;
	}

	public void setModelVersion(String modelVersion) {
		_modelVersion = modelVersion;
	}

	public long getNextNumericId() {
		return _nextNumericId;
	}

	public void setNextNumericId(long nextNumericId) {
		_nextNumericId = nextNumericId;
	}

	public long getSerialVersionID() {
		return _serialVersionID;
	}

	public void setSerialVersionID(long serialVersionID) {
		_serialVersionID = serialVersionID;
	}

	public java.time.Instant getSerializationDate() {
		return _serializationDate;
	}

	public void setSerializationDate(java.time.Instant serializationDate) {
		_serializationDate = serializationDate;
	}

	public long getSerializationFormatVersion() {
		return _serializationFormatVersion;
	}

	public void setSerializationFormatVersion(long serializationFormatVersion) {
		_serializationFormatVersion = serializationFormatVersion;
	}

	public boolean isDisableUuids() {
		return _disableUuids;
	}

	public void setDisableUuids(boolean disableUuids) {
		_disableUuids = disableUuids;
	}

	public boolean isDynamicLoadActive() {
		return _dynamicLoadActive;
	}

	public void setDynamicLoadActive(boolean dynamicLoadActive) {
		_dynamicLoadActive = dynamicLoadActive;
	}

	public boolean isLoadStoInstances() {
		return _loadStoInstances;
	}

	public void setLoadStoInstances(boolean loadStoInstances) {
		_loadStoInstances = loadStoInstances;
	}

	public String getDeltaId() {
		return _deltaId;
	}

	public void setDeltaId(String deltaId) {
		_deltaId = deltaId;
	}

	@Override
	public String toString() {
		// Includes only the name, uuid, version, format version and date. The next id, serial
		// version id, the three flags and the delta id are left out, so two headers that differ
		// only in those print the same.
		return "MDFSerializedModelInfo[model=" + _modelName + ", uuid=" + _modelUUID + ", version=" + _modelVersion
				+ ", format=" + _serializationFormatVersion + ", date=" + _serializationDate + "]";
	}
}
