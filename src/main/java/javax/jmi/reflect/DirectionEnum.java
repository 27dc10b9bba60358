package javax.jmi.reflect;

/**
 * Reading direction of a two-way NLS text (an association or a relation name that reads
 * differently forwards and backwards). Such a text holds both readings, the forward one first,
 * split by {@link #DIRECTION_SEPARATOR}.
 */
public enum DirectionEnum
{
	/**
	 * Forward is the text before the separator and backward the text after it.
	 */
	FORWARD,
	BACKWARD;

	/**
	 * Separator between the forward and the backward reading of a two-way NLS text.
	 */
	public static final String DIRECTION_SEPARATOR = "$$$";
}
