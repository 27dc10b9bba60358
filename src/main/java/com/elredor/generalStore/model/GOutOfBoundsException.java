package com.elredor.generalStore.model;

/**
 * Thrown when a multi-valued feature of an artifact would exceed its upper limit.
 */
public class GOutOfBoundsException extends MDFRuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient: after deserialization getArtifact returns null, while the upper limit is kept.
	 */
	private final transient Object _artifact;
	private final int _upperLimit;

	public GOutOfBoundsException(String message, Object artifact, int upperLimit) {
		super(message);
		_artifact = artifact;
		_upperLimit = upperLimit;
	}

	public Object getArtifact() {
		return _artifact;
	}

	public int getUpperLimit() {
		return _upperLimit;
	}
}
