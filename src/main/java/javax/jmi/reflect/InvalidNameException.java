package javax.jmi.reflect;

/**
 * Thrown when a name passed to a reflective call names no feature, operation, enum or struct.
 */
public class InvalidNameException extends JmiException
{
	private static final long serialVersionUID = 1L;

	private final String invalidName;

	public InvalidNameException(String invalidName)
	{
		this(invalidName, null);
	}

	public InvalidNameException(String invalidName, String msg)
	{
		// A null msg makes the invalid name the message; objectInError and elementInError are
		// always null.
		super(msg != null ? msg : invalidName);
		this.invalidName = invalidName;
	}

	/**
	 * @return the name that was not found
	 */
	public String getInvalidName()
	{
		return invalidName;
	}
}
