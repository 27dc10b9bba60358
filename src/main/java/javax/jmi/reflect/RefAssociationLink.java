package javax.jmi.reflect;

/**
 * One link of an association: the pair of the objects at its two ends.
 */
public interface RefAssociationLink
{
	/**
	 * Each end is a plain RefObject, and a link always has exactly these two ends.
	 */
	RefObject refFirstEnd();

	RefObject refSecondEnd();
}
