package javax.jmi.reflect;

/**
 * Thrown when a value does not have the type that the feature, argument or name expects.
 */
public class TypeMismatchException extends JmiException
{
	private static final long serialVersionUID = 1L;

	/**
	 * This may be null; the object and element in error are kept by JmiException.
	 */
	private final Class expectedType;

	public TypeMismatchException(Class expectedType, Object objectInError, RefObject elementInError)
	{
		// Delegates with a null message, so JmiException gets no message text.
		this(expectedType, objectInError, elementInError, null);
	}

	public TypeMismatchException(Class expectedType, Object objectInError, RefObject elementInError, String msg)
	{
		super(objectInError, elementInError, msg);
		this.expectedType = expectedType;
	}

	/**
	 * @return the type that was expected, or <code>null</code>
	 */
	public Class getExpectedType()
	{
		return expectedType;
	}
}
