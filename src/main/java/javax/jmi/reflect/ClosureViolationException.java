package javax.jmi.reflect;

/**
 * Thrown when a change would break a closure rule, e.g. a composition across two outermost
 * packages or an element that already has another parent.
 */
public class ClosureViolationException extends JmiException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Without msg, getMessage returns null. Both causes stay in the JmiException fields.
	 */
	public ClosureViolationException(Object objectInError, RefObject elementInError)
	{
		super(objectInError, elementInError);
	}

	public ClosureViolationException(Object objectInError, RefObject elementInError, String msg)
	{
		super(objectInError, elementInError, msg);
	}
}
