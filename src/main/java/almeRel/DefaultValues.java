package almeRel;

/**
 * Utility class to query default values for primitive types
 * 
 * 
 */
public class DefaultValues
{
	/**
	 * Hidden constructor
	 */
	DefaultValues()
	{
	}

	/**
	 * Get Java default value for primitive types (and generally {@link Void}/<code>void</code>.
	 * 
	 * @param type type to get the default value for
	 * @return alwas <code>null</code> for other types than primitive types
	 */
	public static Object defaultValueOf(final Class<?> type)
	{
		// void has no value, so it maps to null just like reference types.
		if (type == void.class)
		{
			return null;
		}
		else if (type == boolean.class)
		{
			return false;
		}
		else if (type == byte.class)
		{
			return (byte) 0;
		}
		else if (type == char.class)
		{
			// Returns the NUL char, not the digit '0'.
			return (char) 0;
		}
		else if (type == short.class)
		{
			return (short) 0;
		}
		else if (type == int.class)
		{
			return 0;
		}
		else if (type == long.class)
		{
			return 0L;
		}
		else if (type == float.class)
		{
			return 0.0f;
		}
		else if (type == double.class)
		{
			return 0.0;
		}
		// Wrapper classes such as Integer also land here and get null, not zero.
		return null;
	}
}
