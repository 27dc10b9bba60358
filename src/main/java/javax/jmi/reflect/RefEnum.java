package javax.jmi.reflect;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;

/**
 * A literal of a modelled enumeration. {@link #toString()} gives the literal name.
 */
public interface RefEnum extends Serializable
{
	/**
	 * @return the qualified name of the enumeration type, one element per name part
	 */
	List<?> refTypeName();

	/**
	 * @return the literal name
	 */
	@Override
	String toString();

	@Override
	boolean equals(Object other);

	@Override
	int hashCode();

	/**
	 * Finds the constant of a Java enum implementing RefEnum whose literal name (toString) is the
	 * given one.
	 * 
	 * @param enumClass the enum class
	 * @param literalName the literal name
	 * @return the constant, or an empty Optional if the class has no such literal
	 */
	static <T extends RefEnum> Optional<T> findValueOf(Class<T> enumClass, String literalName)
	{
		// getEnumConstants returns null for a class that is not an enum type, so such a class
		// yields an empty Optional rather than an exception.
		final T[] constants = enumClass.getEnumConstants();
		if (constants != null)
		{
			for (T constant : constants)
			{
				// The match is exact and case sensitive, and a null literalName matches nothing.
				// The first constant with the name wins.
				if (constant.toString().equals(literalName))
				{
					return Optional.of(constant);
				}
			}
		}
		return Optional.empty();
	}
}
