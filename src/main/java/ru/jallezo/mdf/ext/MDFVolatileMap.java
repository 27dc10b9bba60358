package ru.jallezo.mdf.ext;

/**
 * Values of one volatile (not stored) attribute, by object.
 */
public interface MDFVolatileMap
{
	/**
	 * @return the value of the object, or <code>null</code>
	 */
	Object get(MDFObject mdfObject);

	/**
	 * Sets the value of the object and fires a change event.
	 * 
	 * @return the previous value
	 */
	Object put(MDFObject mdfObject, Object newValue);

	/**
	 * Removes the value of the object.
	 * 
	 * @return the previous value
	 */
	Object remove(MDFObject mdfObject);

	/**
	 * Drops all values and the listeners of this map.
	 */
	void dispose();
}
