package javax.jmi.reflect;

/**
 * Thrown when an object that has been deleted is used.
 */
public class InvalidObjectException extends JmiException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Only the deleted element is kept; objectInError is always null here.
	 */
	public InvalidObjectException(RefObject elementInError)
	{
		super(elementInError);
	}

	public InvalidObjectException(RefObject elementInError, String msg)
	{
		super(elementInError, msg);
	}
}
