package vellavex.utilities.collections;

import java.util.Objects;

/**
 * Three values kept together.
 * 
 * @param <V1> type of the first value
 * @param <V2> type of the second value
 * @param <V3> type of the third value
 */
public class Triple<V1, V2, V3>
{
	private final V1 _value1;

	private final V2 _value2;

	private final V3 _value3;

	public Triple(final V1 value1, final V2 value2, final V3 value3)
	{
		_value1 = value1;
		_value2 = value2;
		_value3 = value3;
	}

	public V1 getValue1()
	{
		return _value1;
	}

	public V2 getValue2()
	{
		return _value2;
	}

	public V3 getValue3()
	{
		return _value3;
	}

	@Override
	public boolean equals(final Object obj)
	{
		// null gives false; an instance of any Triple subclass with equal values is equal.
		if (!(obj instanceof Triple))
		{
			return false;
		}
		final Triple<?, ?, ?> other = (Triple<?, ?, ?>) obj;
		return Objects.equals(_value1, other._value1) && Objects.equals(_value2, other._value2)
				&& Objects.equals(_value3, other._value3);
	}

	@Override
	public int hashCode()
	{
		// Objects.hash accepts nulls, matching equals. The values may be mutable, and the hash
		// follows them.
		return Objects.hash(_value1, _value2, _value3);
	}

	@Override
	public String toString()
	{
		// Nulls print as "null", e.g. "(1, null, x)".
		return "(" + _value1 + ", " + _value2 + ", " + _value3 + ")";
	}
}
