package vi.mdf.nodsl.modeling.conditions;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * A condition that the values of an attribute of a class must meet (length, pattern ...).
 */
public interface MDFCondition
{
	/** True if attributeValue (null meaning not set) meets the condition for mdfObject. */
	boolean validate(MDFObject mdfObject, String attributeValue);

	/**
	 * Primitive values cannot be null, so an unset value reaches a condition only through the
	 * String overload.
	 */
	boolean validate(MDFObject mdfObject, double attributeValue);

	boolean validate(MDFObject mdfObject, float attributeValue);

	boolean validate(MDFObject mdfObject, int attributeValue);

	boolean validate(MDFObject mdfObject, long attributeValue);

	boolean validate(MDFObject mdfObject, short attributeValue);
}
