package ru.jallezo.mdf.impl;

import javax.jmi.model.MofClass;
import javax.jmi.model.StructuralFeature;
import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.MDFBaseObject;
import ru.jallezo.mdf.mof.StructuralFeatureGetter;

/**
 * Metadaten eines Features (Attribut oder Relation) einer Metaklasse.
 */
public abstract class MDFFeatureInfo {

	/**
	 * It has zero length, so one instance can be shared by all features.
	 */
	private static final MDFMarkerAttributeInfo[] NO_MARKER_ATTRIBUTES = new MDFMarkerAttributeInfo[0];

	private final String _name;
	private MDFMarkerAttributeInfo[] _markerAttributes;

	protected MDFFeatureInfo(String name, MDFMarkerAttributeInfo[] markerAttributes) {
		_name = name;
		// A null array becomes the shared empty array, so getMarkerAttributes never returns null.
		_markerAttributes = markerAttributes == null ? NO_MARKER_ATTRIBUTES : markerAttributes;
	}

	/** Name of the feature (the role name for relations). */
	public String getName() {
		return _name;
	}

	/** Type of the feature's values (the attribute type, or the type at the other end of a relation). */
	public abstract Class<?> getFeatureType();

	/** The marker attributes (e.g. DefaultMarker, ChangedMarker) belonging to this feature. */
	public MDFMarkerAttributeInfo[] getMarkerAttributes() {
		return _markerAttributes;
	}

	public void setMarkerAttributes(MDFMarkerAttributeInfo[] markerAttributes) {
		// Same null rule as the constructor. The given array itself is stored, not copied.
		_markerAttributes = markerAttributes == null ? NO_MARKER_ATTRIBUTES : markerAttributes;
	}

	/**
	 * The MOF feature (attribute or reference) of this name in the metaclass of the object (an
	 * instance or a class proxy), searched in its supertypes too; null if there is none.
	 */
	public StructuralFeature getStructuralFeature(MDFBaseObject baseObject) {
		RefObject metaObject = baseObject.refMetaObject();
		// Only a MofClass meta object is searched. Any other kind gives null.
		if (metaObject instanceof MofClass) {
			return StructuralFeatureGetter.getStructuralFeatureRecursive((MofClass) metaObject, _name);
		}
		return null;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + _name + "]";
	}
}
