package vellavex.mdf.exception;

/**
 * Thrown when a class proxy meets a class it does not know.
 */
public class MDFUnkownClassException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Carries only a message; no cause is kept.
	 */
	public MDFUnkownClassException(final String message)
	{
		super(message);
	}
}
