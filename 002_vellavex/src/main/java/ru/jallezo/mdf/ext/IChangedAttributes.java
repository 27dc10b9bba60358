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
	 * Appends a readable listing of all changes.
	 */
	void print(StringBuilder builder);
}
