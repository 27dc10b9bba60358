package ru.jallezo.mdf.impl;

import java.time.Instant;

/**
 * Die Kopfdaten eines gespeicherten Modells (auch im Modell-Cache): Formatversionen, Zeitpunkt,
 * Modellname, -version und -UUID, Delta-Id, naechste freie numerische Id und Schalter.
 */
public class MDFSerializedModelInfo {

	private long _serializationFormatVersion;
	private long _serialVersionID;
	private Instant _serializationDate;
	private long _nextNumericId;
	private String _modelName;
	private String _modelVersion;
	private String _modelUUID;
	private String _deltaId;
	private boolean _disableUuids;
	private boolean _dynamicLoadActive;
	private boolean _loadStoInstances;

	public long getSerializationFormatVersion() {
		return _serializationFormatVersion;
	}

	public void setSerializationFormatVersion(final long serializationFormatVersion) {
		_serializationFormatVersion = serializationFormatVersion;
	}

	public long getSerialVersionID() {
		return _serialVersionID;
	}

	public void setSerialVersionID(final long serialVersionID) {
		_serialVersionID = serialVersionID;
	}

	public Instant getSerializationDate() {
		return _serializationDate;
	}

	public void setSerializationDate(final Instant serializationDate) {
		_serializationDate = serializationDate;
	}

	public long getNextNumericId() {
		return _nextNumericId;
	}

	public void setNextNumericId(final long nextNumericId) {
		_nextNumericId = nextNumericId;
	}

	public String getModelName() {
		return _modelName;
	}

	public void setModelName(final String modelName) {
		_modelName = modelName;
	}

	public String getModelVersion() {
		return _modelVersion;
	}

	public void setModelVersion(final String modelVersion) {
		_modelVersion = modelVersion;
	}

	public String getModelUUID() {
		return _modelUUID;
	}

	public void setModelUUID(final String modelUUID) {
		_modelUUID = modelUUID;
	}

	public String getDeltaId() {
		return _deltaId;
	}

	public void setDeltaId(final String deltaId) {
		_deltaId = deltaId;
	}

	public boolean isDisableUuids() {
		return _disableUuids;
	}

	public void setDisableUuids(final boolean disableUuids) {
		_disableUuids = disableUuids;
	}

	public boolean isDynamicLoadActive() {
		return _dynamicLoadActive;
	}

	public void setDynamicLoadActive(final boolean dynamicLoadActive) {
		_dynamicLoadActive = dynamicLoadActive;
	}

	public boolean isLoadStoInstances() {
		return _loadStoInstances;
	}

	public void setLoadStoInstances(final boolean loadStoInstances) {
		_loadStoInstances = loadStoInstances;
	}
}
