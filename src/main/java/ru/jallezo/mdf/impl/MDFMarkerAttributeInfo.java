package ru.jallezo.mdf.impl;

import java.util.Collections;

import javax.jmi.model.AttributeKindEnum;

import ru.jallezo.mdf.ext.MarkerAttributeTag;

/**
 * Ein Marker-Attribut (boolesch), das zu einem anderen Feature gehoert, z.B. DefaultMarker oder
 * ChangedMarker; {@link #getMarkerIdentifier()} beschreibt den Marker.
 */
public class MDFMarkerAttributeInfo extends MDFAttributeInfo {

	private final MarkerAttributeTag _markerIdentifier;

	public MDFMarkerAttributeInfo(int flags, String name, String ownerName, Object initialValue,
			AttributeKindEnum attributeKind, MarkerAttributeTag markerIdentifier) {
		// The marker flag is always added to the caller's flags, and the value type is fixed to
		// Boolean whatever initial value is passed in.
		super(flags | MARKER_ATTRIBUTE, name, ownerName, initialValue, Boolean.class, attributeKind, null,
				Collections.emptySet());
		_markerIdentifier = markerIdentifier;
	}

	public MarkerAttributeTag getMarkerIdentifier() {
		return _markerIdentifier;
	}
}
