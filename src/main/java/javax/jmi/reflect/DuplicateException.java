package javax.jmi.reflect;

/**
 * Thrown when a value is added a second time to a unique collection (attribute or association
 * end).
 */
public class DuplicateException extends JmiException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Both causes are kept; the message stays null unless msg is passed.
	 */
	public DuplicateException(Object objectInError, RefObject elementInError)
	{
		super(objectInError, elementInError);
	}

	public DuplicateException(Object objectInError, RefObject elementInError, String msg)
	{
		super(objectInError, elementInError, msg);
	}
}
