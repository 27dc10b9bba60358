package ru.jallezo.mdf.ext.event;

import ru.jallezo.mdf.ext.MDFFeatured;
import ru.jallezo.mdf.impl.MDFAttributeInfo;

/**
 * Aenderung eines fluechtigen (nicht gespeicherten) Attributs.
 */
public class MDFVolatileFeatureEvent extends MDFFeatureEvent {

	public MDFVolatileFeatureEvent(final MDFFeatured source, final MDFAttributeInfo attribute, final int type,
			final Object oldValue, final Object newValue) {
		super(source, attribute, type, oldValue, newValue);
	}
}
