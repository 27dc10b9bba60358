package javax.jmi.reflect;

/**
 * Thrown when a looked-up element (a link, an XMI element name, ...) does not exist.
 */
public class NotFoundException extends JmiException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Passes the missing object and the element it was looked up on straight to JmiException, with
	 * no message text.
	 */
	public NotFoundException(Object objectInError, RefObject elementInError)
	{
		super(objectInError, elementInError);
	}

	public NotFoundException(Object objectInError, RefObject elementInError, String msg)
	{
		super(objectInError, elementInError, msg);
	}
}
