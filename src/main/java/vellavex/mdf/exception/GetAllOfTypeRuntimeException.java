package vellavex.mdf.exception;

/**
 * Thrown when the instances of a type cannot be listed, e.g. because loading them failed.
 */
public class GetAllOfTypeRuntimeException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Keeps the original failure as cause so its stack trace is not lost.
	 */
	public GetAllOfTypeRuntimeException(final String message, final Throwable cause)
	{
		super(message, cause);
	}
}
