package javax.jmi.reflect;

/**
 * Thrown when a change would make an element a (transitive) part of itself.
 */
public class CompositionCycleException extends ClosureViolationException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Subclass of ClosureViolationException, so catching that also catches cycles.
	 */
	public CompositionCycleException(Object objectInError, RefObject elementInError)
	{
		super(objectInError, elementInError);
	}

	public CompositionCycleException(Object objectInError, RefObject elementInError, String msg)
	{
		super(objectInError, elementInError, msg);
	}
}
