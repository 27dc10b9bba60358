package javax.jmi.reflect;

/**
 * Thrown when a reflective call does not apply to the object it is made on, e.g. a feature or
 * operation that the object does not have.
 */
public class InvalidCallException extends JmiException
{
	private static final long serialVersionUID = 1L;

	/**
	 * No element is given, so getElementInError returns null for exceptions built this way.
	 */
	public InvalidCallException(Object objectInError)
	{
		super(objectInError, null);
	}

	public InvalidCallException(Object objectInError, RefObject elementInError)
	{
		super(objectInError, elementInError);
	}

	public InvalidCallException(Object objectInError, RefObject elementInError, String msg)
	{
		super(objectInError, elementInError, msg);
	}
}
