package ru.jallezo.mdf.ext.event;

import ru.jallezo.mdf.ext.MDFFeatured;
import ru.jallezo.mdf.impl.MDFAttributeInfo;

/**
 * Aenderung eines fluechtigen Attributs, dessen Wert eine Sammlung ist.
 */
public class MDFVolatileValueChangedCollectionEvent extends MDFVolatileFeatureEvent {

	public MDFVolatileValueChangedCollectionEvent(final MDFFeatured source, final MDFAttributeInfo attribute,
			final int type, final Object oldValue, final Object newValue) {
		super(source, attribute, type, oldValue, newValue);
	}
}
