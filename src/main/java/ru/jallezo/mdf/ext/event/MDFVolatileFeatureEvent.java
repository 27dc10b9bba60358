package ru.jallezo.mdf.ext.event;

import ru.jallezo.mdf.ext.MDFFeatured;
import ru.jallezo.mdf.impl.MDFAttributeInfo;

/**
 * Ereignis zu einem fluechtigen (nicht gespeicherten) Attribut.
 */
public class MDFVolatileFeatureEvent extends MDFFeatureEvent {

	private static final long serialVersionUID = 1L;

	public MDFVolatileFeatureEvent(MDFFeatured source, MDFAttributeInfo attribute, int type, Object oldValue, Object newValue) {
		super(source, attribute, type, oldValue, newValue);
	}
}
