package ru.jallezo.mdf.ext;

import ru.jallezo.mdf.impl.MDFFeatureInfo;

/**
 * Propagates markers (e.g. "changed") from a feature to other objects and tells whether a
 * feature carries a marker by propagation.
 */
public interface IMDFMarkerPropagation
{
	/**
	 * Called after the marker of the given attribute was set on the object.
	 */
	void propagate(MDFObject object, String attributeName, MarkerAttributeTag markerTag);

	/**
	 * @return true if a marker was propagated to the given feature of the object
	 */
	boolean hasPropagatedMarker(MDFObject object, MDFFeatureInfo feature);
}
