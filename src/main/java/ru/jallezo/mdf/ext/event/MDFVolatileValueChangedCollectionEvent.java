package ru.jallezo.mdf.ext.event;

import ru.jallezo.mdf.ext.MDFFeatured;
import ru.jallezo.mdf.impl.MDFAttributeInfo;

/**
 * Ein fluechtiges Attribut hat sich fuer alle Objekte eines Typs auf einmal geaendert (ein
 * Ereignis fuer die ganze Sammlung statt eines je Objekt).
 */
public class MDFVolatileValueChangedCollectionEvent extends MDFVolatileFeatureEvent {

	private static final long serialVersionUID = 1L;

	public MDFVolatileValueChangedCollectionEvent(MDFFeatured source, MDFAttributeInfo attribute, int type, Object oldValue,
			Object newValue) {
		super(source, attribute, type, oldValue, newValue);
	}
}
