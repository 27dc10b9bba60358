package vellavex.mdf.exception;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Thrown when an object is changed that is a reuse the current user cannot see.
 */
public class InvisibleReuseException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Transient: lost on serialization, while the message keeps its string form.
	 */
	private final transient MDFObject _artifact;

	public InvisibleReuseException(final MDFObject artifact)
	{
		// String.valueOf keeps a null artifact from throwing here.
		super(String.valueOf(artifact));
		_artifact = artifact;
	}

	/**
	 * @return the object that could not be changed
	 */
	public MDFObject getArtifact()
	{
		return _artifact;
	}
}
