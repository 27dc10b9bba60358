package com.elredor.generalStore.model;

/**
 * Thrown when an artifact is to be reused (cloned as reuse) but its type does not support reuse.
 */
public class UnsupportedReuseException extends MDFRuntimeException {

	private static final long serialVersionUID = 1L;

	private final transient Object _artifact;

	public UnsupportedReuseException(Object artifact) {
		// The message is built from the artifact's toString at construction, so it survives
		// serialization while the transient artifact does not.
		super("Reuse is not supported for " + artifact);
		_artifact = artifact;
	}

	public UnsupportedReuseException(Object artifact, Throwable cause) {
		super("Reuse is not supported for " + artifact, cause);
		_artifact = artifact;
	}

	public Object getArtifact() {
		return _artifact;
	}
}
