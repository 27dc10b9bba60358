package vellavex.utilities.collections;

/**
 * A mutable holder of one value, e.g. to let a lambda or inner class hand a value out.
 * 
 * @param <T> value type
 */
public class Ref<T>
{
	/**
	 * Neither volatile nor locked: across threads, the value needs other synchronization.
	 */
	private T _value;

	public Ref()
	{
		this(null);
	}

	public Ref(final T value)
	{
		_value = value;
	}

	public T getValue()
	{
		return _value;
	}

	public void setValue(final T value)
	{
		_value = value;
	}
}
