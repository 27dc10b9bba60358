package com.elredor.generalStore.model;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

public class GIllegalModelAccessException extends MDFRuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so both fields are null after the exception is deserialized.
	 */
	private final transient Object _artifact;
	private final transient MDFOutermostPackage _outermostPackage;

	public GIllegalModelAccessException(String message, Object artifact) {
		// The outermost package is left null.
		this(message, null, artifact);
	}

	/** For an artifact (e.g. a proxy without read access) of the given outermost package. */
	public GIllegalModelAccessException(String message, MDFOutermostPackage outermostPackage, Object artifact) {
		super(message);
		_outermostPackage = outermostPackage;
		_artifact = artifact;
	}

	/** The outermost package of the artifact, or null if not given. */
	public MDFOutermostPackage getOutermostPackage() {
		return _outermostPackage;
	}

	/** The artifact whose access was refused. */
	public Object getArtifact() {
		return _artifact;
	}
}
