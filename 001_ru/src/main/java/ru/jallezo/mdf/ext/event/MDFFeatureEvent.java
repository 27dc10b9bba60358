package ru.jallezo.mdf.ext.event;

import java.util.Locale;

import javax.jmi.model.AttributeKindEnum;

import ru.jallezo.mdf.ext.MDFFeatured;
import ru.jallezo.mdf.impl.MDFAttributeInfo;
import ru.jallezo.mdf.impl.MDFFeatureInfo;
import ru.jallezo.mdf.impl.MDFRelationInfo;

/**
 * Aenderung an einem Element: entfernt (Typ 0), erzeugt (1), Eigenschaft gesetzt (2), Element einer
 * Liste hinzugefuegt (5), entfernt (6), an Position hinzugefuegt (7), an Position entfernt (8), an
 * Position ersetzt (10) oder lokalisierte Eigenschaft gesetzt (13). Das Repository vermerkt beim
 * Einplanen, ob die Aenderung aus Undo, Redo, Merge, Reload oder Unload stammt.
 */
public class MDFFeatureEvent {

	public static final int ELEMENT_REMOVED = 0;
	public static final int ELEMENT_CREATED = 1;
	public static final int PROPERTY_SET = 2;
	public static final int ITEM_ADDED = 5;
	public static final int ITEM_REMOVED = 6;
	public static final int ITEM_ADDED_AT = 7;
	public static final int ITEM_REMOVED_AT = 8;
	public static final int ITEM_SET_AT = 10;
	public static final int LOCALIZED_PROPERTY_SET = 13;

	private final MDFFeatured _source;
	private final int _type;
	private final MDFFeatureInfo _feature;
	private final String _featureName;
	private final Object _removedValue;
	private final Object _addedValue;
	private int _position = -1;
	private Locale _locale;
	private String _removedUUID;
	private String _removedXMIID;

	private boolean _causedByUndo;
	private boolean _causedByRedo;
	private boolean _causedByMerging;
	private boolean _causedByReload;
	private boolean _causedByUnload;
	private boolean _prohibitedModelChange;

	public MDFFeatureEvent(final MDFFeatured source, final int type) {
		this(source, null, null, type, null, null);
	}

	public MDFFeatureEvent(final MDFFeatured source, final String featureName, final int type, final Object removedValue,
			final Object addedValue) {
		this(source, null, featureName, type, removedValue, addedValue);
	}

	public MDFFeatureEvent(final MDFFeatured source, final MDFFeatureInfo feature, final int type, final Object removedValue,
			final Object addedValue) {
		this(source, feature, feature != null ? feature.getName() : null, type, removedValue, addedValue);
	}

	private MDFFeatureEvent(final MDFFeatured source, final MDFFeatureInfo feature, final String featureName, final int type,
			final Object removedValue, final Object addedValue) {
		_source = source;
		_feature = feature;
		_featureName = featureName;
		_type = type;
		_removedValue = removedValue;
		_addedValue = addedValue;
	}

	public static MDFFeatureEvent elementCreated(final MDFFeatured source) {
		return new MDFFeatureEvent(source, ELEMENT_CREATED);
	}

	public static MDFFeatureEvent elementRemoved(final MDFFeatured source, final String uuid, final String xmiid) {
		final MDFFeatureEvent event = new MDFFeatureEvent(source, ELEMENT_REMOVED);
		event._removedUUID = uuid;
		event._removedXMIID = xmiid;
		return event;
	}

	public static MDFFeatureEvent propertySet(final MDFFeatured source, final MDFFeatureInfo feature, final Object oldValue,
			final Object newValue) {
		return new MDFFeatureEvent(source, feature, PROPERTY_SET, oldValue, newValue);
	}

	public static MDFFeatureEvent localizedPropertySet(final MDFFeatured source, final MDFAttributeInfo attribute,
			final Object oldValue, final Object newValue, final Locale locale) {
		final MDFFeatureEvent event = new MDFFeatureEvent(source, attribute, LOCALIZED_PROPERTY_SET, oldValue, newValue);
		event._locale = locale;
		return event;
	}

	public static MDFFeatureEvent itemAdded(final MDFFeatured source, final MDFRelationInfo feature, final Object item) {
		return new MDFFeatureEvent(source, feature, ITEM_ADDED, null, item);
	}

	public static MDFFeatureEvent itemRemoved(final MDFFeatured source, final MDFRelationInfo feature, final Object item) {
		return new MDFFeatureEvent(source, feature, ITEM_REMOVED, item, null);
	}

	public static MDFFeatureEvent itemAddedAt(final MDFFeatured source, final MDFRelationInfo feature, final Object item,
			final int position) {
		final MDFFeatureEvent event = new MDFFeatureEvent(source, feature, ITEM_ADDED_AT, null, item);
		event._position = position;
		return event;
	}

	public static MDFFeatureEvent itemRemovedAt(final MDFFeatured source, final MDFRelationInfo feature, final Object item,
			final int position) {
		final MDFFeatureEvent event = new MDFFeatureEvent(source, feature, ITEM_REMOVED_AT, item, null);
		event._position = position;
		return event;
	}

	public static MDFFeatureEvent itemSetAt(final MDFFeatured source, final MDFRelationInfo feature, final Object newValue,
			final Object oldValue, final int position) {
		final MDFFeatureEvent event = new MDFFeatureEvent(source, feature, ITEM_SET_AT, oldValue, newValue);
		event._position = position;
		return event;
	}

	public MDFFeatured getSource() {
		return _source;
	}

	public int getType() {
		return _type;
	}

	/** Same as {@link #getType()}. */
	public int getEventType() {
		return _type;
	}

	public String getFeatureName() {
		return _featureName;
	}

	/** The kind of the changed attribute, or null when the change is not one of an attribute. */
	public AttributeKindEnum getAttributeKind() {
		return _feature instanceof MDFAttributeInfo ? ((MDFAttributeInfo) _feature).getAttributeKind() : null;
	}

	public Object getRemovedValue() {
		return _removedValue;
	}

	public Object getAddedValue() {
		return _addedValue;
	}

	public int getPosition() {
		return _position;
	}

	public Locale getLocale() {
		return _locale;
	}

	public String getRemovedUUID() {
		return _removedUUID;
	}

	public String getRemovedXMIID() {
		return _removedXMIID;
	}

	public boolean isCausedByUndo() {
		return _causedByUndo;
	}

	public void setCausedByUndo(final boolean causedByUndo) {
		_causedByUndo = causedByUndo;
	}

	public boolean isCausedByRedo() {
		return _causedByRedo;
	}

	public void setCausedByRedo(final boolean causedByRedo) {
		_causedByRedo = causedByRedo;
	}

	public boolean isCausedByMerging() {
		return _causedByMerging;
	}

	public void setCausedByMerging(final boolean causedByMerging) {
		_causedByMerging = causedByMerging;
	}

	public boolean isCausedByReload() {
		return _causedByReload;
	}

	public void setCausedByReload(final boolean causedByReload) {
		_causedByReload = causedByReload;
	}

	public boolean isCausedByUnload() {
		return _causedByUnload;
	}

	public void setCausedByUnload(final boolean causedByUnload) {
		_causedByUnload = causedByUnload;
	}

	public boolean isProhibitedModelChange() {
		return _prohibitedModelChange;
	}

	public void setProhibitedModelChange(final boolean prohibitedModelChange) {
		_prohibitedModelChange = prohibitedModelChange;
	}
}
