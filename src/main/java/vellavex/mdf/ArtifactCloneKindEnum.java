package vellavex.mdf;

/**
 * How an artifact is taken over when cloning.
 */
public enum ArtifactCloneKindEnum {
	/** The artifact is copied. */
	COPY,
	/** The artifact is reused (a new instance of its container) instead of copied. */
	REUSE,
	/** The artifact is left out. */
	NONE
}
