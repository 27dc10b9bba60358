package ru.jallezo.mdf.ext;

/**
 * A recorded attribute change: the attribute with its old and new value.
 */
public interface IAttributeValue
{
	/**
	 * This may be null where the name is the key the value is kept under, as in AttributeValue.
	 */
	String getAttributeName();

	Object getAttributeOldValue();

	Object getAttributeNewValue();
}
