package vellavex.mdf.exception;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Thrown when an object is changed whose children the current user cannot all see.
 */
public class InvisibleChildrenException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so a serialized copy arrives with a null artifact; only the message text
	 * survives.
	 */
	private final transient MDFObject _artifact;

	public InvisibleChildrenException(final MDFObject artifact)
	{
		// String.valueOf lets a null artifact give the message "null" instead of throwing.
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
