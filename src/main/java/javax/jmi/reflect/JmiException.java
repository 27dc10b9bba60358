package javax.jmi.reflect;

/**
 * Base of the runtime exceptions of the reflective interfaces. It carries the object that caused
 * the error and the model element (feature, class, ...) that was being worked on.
 */
public class JmiException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Both fields are final and may be null. Every constructor ends in the three-argument one.
	 */
	private final Object objectInError;

	/**
	 * A RefObject, so only reflective objects can be the element in error.
	 */
	private final RefObject elementInError;

	public JmiException()
	{
		this(null, null, null);
	}

	public JmiException(String msg)
	{
		this(null, null, msg);
	}

	public JmiException(RefObject elementInError)
	{
		this(null, elementInError, null);
	}

	public JmiException(RefObject elementInError, String msg)
	{
		this(null, elementInError, msg);
	}

	public JmiException(Object objectInError, RefObject elementInError)
	{
		this(objectInError, elementInError, null);
	}

	public JmiException(Object objectInError, RefObject elementInError, String msg)
	{
		// A null msg leaves getMessage returning null.
		super(msg);
		this.objectInError = objectInError;
		this.elementInError = elementInError;
	}

	/**
	 * @return the object that caused the error, or <code>null</code>
	 */
	public Object getObjectInError()
	{
		return objectInError;
	}

	/**
	 * @return the model element that was being worked on, or <code>null</code>
	 */
	public RefObject getElementInError()
	{
		return elementInError;
	}
}
