package ru.jallezo.mdf.ext;

import java.util.List;

/**
 * Supplies marker attributes and their default values for model objects.
 */
public interface IMarkerService
{
	/**
	 * Returns the markers for the specified {@link MDFObject}.
	 */
	List<String> getMarkers(MDFObject mdfObject, Object obj);

	Object getDefaultValue(MDFObject mdfObject, Object obj);

	/**
	 * Returns the marker attribute name.
	 * 
	 * @return
	 */
	String getRoleName(MDFObject mdfObject);

	/**
	 * Tells whether the named attribute has a default value for the given object.
	 */
	boolean hasAttributeDefaultValue(MDFObject mdfObject, String attributeName);
}
