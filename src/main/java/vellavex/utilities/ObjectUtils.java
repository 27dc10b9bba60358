package vellavex.utilities;

/**
 * Null-safe comparisons.
 */
public final class ObjectUtils
{
	private ObjectUtils()
	{
	}

	/**
	 * True if both are null or the first equals the second.
	 */
	public static boolean equalsSafely(Object o1, Object o2)
	{
		// Also covers both being null.
		if (o1 == o2)
		{
			return true;
		}
		if (o1 == null || o2 == null)
		{
			return false;
		}
		return o1.equals(o2);
	}

	/**
	 * Like {@link #equalsSafely(Object, Object)}, but a null value counts as the given default
	 * value, e.g. with "" a null and an empty string are equal.
	 */
	public static boolean equalsWithDefaultValue(Object o1, Object o2, Object defaultValue)
	{
		// Only null is replaced. For example, with "" as default, null and "" are equal, and two
		// nulls are always equal.
		return equalsSafely(o1 == null ? defaultValue : o1, o2 == null ? defaultValue : o2);
	}
}
