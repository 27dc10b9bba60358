package vellavex.mdf.xmisynchronize;

/**
 * Thrown when an XMI model file cannot be read.
 */
public class MDFXMIReaderException extends Exception
{
	/**
	 * The class adds no fields, so its serialized form is that of Exception.
	 */
	private static final long serialVersionUID = 1L;

	public MDFXMIReaderException(final String message)
	{
		super(message);
	}

	public MDFXMIReaderException(final String message, final Throwable cause)
	{
		super(message, cause);
	}
}
