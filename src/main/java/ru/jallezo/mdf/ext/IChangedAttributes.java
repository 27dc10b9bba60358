package ru.jallezo.mdf.ext;

import java.util.Map;

/**
 * The attribute changes recorded per object (by XMI id).
 */
public interface IChangedAttributes
{
	/**
	 * @return the changes of the object with the given XMI id, by attribute name
	 */
	Map<String, IAttributeValue> changedAttributesOf(String xmiid);

	/**
	 * Records a change of the attribute of the object; for an attribute changed before, the first
	 * old value is kept.
	 */
	void putChange(MDFObject artifact, String attribute, Object oldValue, Object newValue);

	/**
	 * Appends a readable listing of all changes.
	 */
	void print(StringBuilder builder);
}
