package ru.jallezo.mdf.ext;

import java.util.List;
import java.util.Map;

import javax.jmi.reflect.RefFeatured;

import ru.jallezo.mdf.ext.event.MDFFeatureListener;

/**
 * An MDF object or class proxy with features: reads and writes feature values by name and keeps
 * the listeners registered on this element.
 */
public interface MDFFeatured extends MDFBaseObject, RefFeatured
{
	/**
	 * @return the value of the named feature
	 */
	Object mdfGetValue(String featureName);

	/**
	 * Sets the value of the named feature.
	 */
	void mdfSetValue(String featureName, Object value);

	/**
	 * MDFObject redeclares these accessors with its own javadoc.
	 */
	String mdfGetUUID();

	void mdfSetUUID(String uuid);

	/**
	 * There is no XMI id getter at this level. MDFObject adds mdfGetXMIID.
	 */
	void mdfSetXmiId(String xmiId);

	/**
	 * Generates a new XMI id for this element.
	 * 
	 * @return the new XMI id
	 */
	String mdfGenXmiId();

	/**
	 * @return the Java type of the named feature
	 */
	Class<?> mdfGetFeatureType(String featureName);

	/**
	 * @return the Java type of the elements of the named multi-valued feature
	 */
	Class<?> mdfGetFeatureElementType(String featureName);

	/**
	 * Puts the references of this element into the given map, keyed by role name.
	 */
	void mdfGetReferences(Map<?, ?> theElements);

	/**
	 * @return the feature listeners registered on this element, or <code>null</code> if none
	 */
	List<MDFFeatureListener> mdfGetElementListeners();
}
