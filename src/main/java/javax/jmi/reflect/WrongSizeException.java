package javax.jmi.reflect;

/**
 * Thrown when a list of values (e.g. the arguments of a create call) has the wrong number of
 * elements.
 */
public class WrongSizeException extends JmiException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Unlike the other constructors of JmiException subclasses here, this passes no object in
	 * error, only the element.
	 */
	public WrongSizeException(RefObject elementInError)
	{
		super(elementInError);
	}

	public WrongSizeException(RefObject elementInError, String msg)
	{
		super(elementInError, msg);
	}
}
