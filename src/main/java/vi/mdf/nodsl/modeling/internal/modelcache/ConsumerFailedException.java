package vi.mdf.nodsl.modeling.internal.modelcache;

/**
 * A stage of a bulk consumer chain has failed; the cause is the failure of that stage.
 */
public class ConsumerFailedException extends Exception
{
	/**
	 * Fixed serial version; change it only when the serialized form of this exception changes.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The message is always the same; what the failing stage threw is kept as the cause.
	 */
	public ConsumerFailedException(Throwable cause)
	{
		super("Bulk consumer failed", cause);
	}
}
