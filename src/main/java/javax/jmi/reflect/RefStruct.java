package javax.jmi.reflect;

import java.io.Serializable;
import java.util.List;

/**
 * A value of a modelled structure type.
 */
public interface RefStruct extends Serializable
{
	/**
	 * @return the value of the field described by the given meta member
	 */
	Object refGetValue(RefObject metaMember);

	/**
	 * @return the value of the named field
	 */
	Object refGetValue(String fieldName);

	/**
	 * @return the qualified name of the structure type, one element per name part
	 */
	List refTypeName();

	/**
	 * Restated so implementations define equals and hashCode together. Equal structs must give
	 * equal hash codes.
	 */
	@Override
	boolean equals(Object other);

	@Override
	int hashCode();
}
