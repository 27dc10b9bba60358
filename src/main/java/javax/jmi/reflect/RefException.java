package javax.jmi.reflect;

/**
 * Checked exception that a modelled operation may raise (see
 * {@link RefFeatured#refInvokeOperation(RefObject, java.util.List)}).
 */
public class RefException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * This is the form without a message, so the message and the cause are both null.
	 */
	public RefException()
	{
		super();
	}

	public RefException(String msg)
	{
		super(msg);
	}
}
