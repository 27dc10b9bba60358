package com.elredor.generalStore.model;

public class GIllegalModelAccessException extends MDFRuntimeException {

	private static final long serialVersionUID = 1L;

	private final transient Object _artifact;

	public GIllegalModelAccessException(String message, Object artifact) {
		super(message);
		_artifact = artifact;
	}

	/** The artifact whose access was refused. */
	public Object getArtifact() {
		return _artifact;
	}
}
