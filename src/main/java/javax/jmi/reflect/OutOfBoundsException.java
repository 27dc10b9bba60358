package javax.jmi.reflect;

/**
 * Thrown when an index into an ordered feature value lies outside the values present.
 */
public class OutOfBoundsException extends JmiException
{
	private static final long serialVersionUID = 1L;

	private final int index;

	private final int size;

	public OutOfBoundsException(int index, int size, RefObject elementInError)
	{
		// The index is also kept boxed as the object in error. With index 5 and size 3 the message
		// reads "index 5 out of bounds for size 3".
		super(Integer.valueOf(index), elementInError, "index " + index + " out of bounds for size " + size);
		this.index = index;
		this.size = size;
	}

	public int getIndex()
	{
		return index;
	}

	public int getSize()
	{
		return size;
	}
}
