package ru.jallezo.mdf.ext.event;

import java.util.EventObject;
import java.util.Locale;

import javax.jmi.model.AttributeKindEnum;

import ru.jallezo.mdf.ext.MDFFeatured;
import ru.jallezo.mdf.impl.MDFAttributeInfo;
import ru.jallezo.mdf.impl.MDFFeatureInfo;
import ru.jallezo.mdf.impl.MDFRelationInfo;

/**
 * Ein Aenderungsereignis eines Modellobjekts (erzeugt, entfernt, Attribut gesetzt, Element einer
 * Relation hinzugefuegt/entfernt/ersetzt). Der Typ bestimmt, welche Methode der
 * {@link MDFFeatureListener} erhaelt.
 */
public class MDFFeatureEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public static final int ELEMENT_REMOVED = 0;
	public static final int ELEMENT_CREATED = 1;
	public static final int PROPERTY_SET = 2;
	public static final int ITEM_ADDED = 5;
	public static final int ITEM_ADDED_AT = 6;
	public static final int ITEM_REMOVED = 7;
	public static final int ITEM_REMOVED_AT = 8;
	public static final int ITEM_SET_AT = 10;

	private final String _featureName;
	private final int _type;
	private final Object _removedValue;
	private final Object _addedValue;
	private int _position = -1;
	private MDFFeatureInfo _featureInfo;
	private Locale _locale;
	private String _removedUUID;
	private String _removedXMIID;
	private boolean _causedByUndo;
	private boolean _causedByRedo;
	private boolean _causedByMerging;
	private boolean _causedByReload;
	private boolean _causedByUnload;
	private boolean _prohibitedModelChange;

	public MDFFeatureEvent(MDFFeatured source, String featureName, int type, Object removedValue, Object addedValue) {
		super(source);
		_featureName = featureName;
		_type = type;
		_removedValue = removedValue;
		_addedValue = addedValue;
	}

	/** An event without feature (creation or removal of the element). */
	public MDFFeatureEvent(MDFFeatured source, int type) {
		this(source, (String) null, type, null, null);
	}

	public MDFFeatureEvent(MDFFeatured source, MDFFeatureInfo featureInfo, int type, Object removedValue, Object addedValue) {
		this(source, featureInfo.getName(), type, removedValue, addedValue);
		_featureInfo = featureInfo;
	}

	public static MDFFeatureEvent elementCreated(MDFFeatured element) {
		return new MDFFeatureEvent(element, ELEMENT_CREATED);
	}

	public static MDFFeatureEvent elementRemoved(MDFFeatured element, String uuid, String xmiid) {
		MDFFeatureEvent event = new MDFFeatureEvent(element, ELEMENT_REMOVED);
		event._removedUUID = uuid;
		event._removedXMIID = xmiid;
		return event;
	}

	public static MDFFeatureEvent propertySet(MDFFeatured element, MDFFeatureInfo feature, Object oldValue, Object newValue) {
		return new MDFFeatureEvent(element, feature, PROPERTY_SET, oldValue, newValue);
	}

	public static MDFFeatureEvent localizedPropertySet(MDFFeatured element, MDFAttributeInfo attribute, Object oldValue,
			Object newValue, Locale locale) {
		MDFFeatureEvent event = new MDFFeatureEvent(element, attribute, PROPERTY_SET, oldValue, newValue);
		event._locale = locale;
		return event;
	}

	public static MDFFeatureEvent itemAdded(MDFFeatured element, MDFRelationInfo relation, Object item) {
		return new MDFFeatureEvent(element, relation, ITEM_ADDED, null, item);
	}

	public static MDFFeatureEvent itemAddedAt(MDFFeatured element, MDFRelationInfo relation, Object item, int position) {
		MDFFeatureEvent event = new MDFFeatureEvent(element, relation, ITEM_ADDED_AT, null, item);
		event._position = position;
		return event;
	}

	public static MDFFeatureEvent itemRemoved(MDFFeatured element, MDFRelationInfo relation, Object item) {
		return new MDFFeatureEvent(element, relation, ITEM_REMOVED, item, null);
	}

	public static MDFFeatureEvent itemRemovedAt(MDFFeatured element, MDFRelationInfo relation, Object item, int position) {
		MDFFeatureEvent event = new MDFFeatureEvent(element, relation, ITEM_REMOVED_AT, item, null);
		event._position = position;
		return event;
	}

	public static MDFFeatureEvent itemSetAt(MDFFeatured element, MDFRelationInfo relation, Object newItem, Object oldItem, int position) {
		MDFFeatureEvent event = new MDFFeatureEvent(element, relation, ITEM_SET_AT, oldItem, newItem);
		event._position = position;
		return event;
	}

	@Override
	public MDFFeatured getSource() {
		return (MDFFeatured) super.getSource();
	}

	public int getType() {
		return _type;
	}

	public int getEventType() {
		return _type;
	}

	public String getFeatureName() {
		return _featureName;
	}

	/** The feature info, if the event was built from one (else null). */
	public MDFFeatureInfo getFeatureInfo() {
		return _featureInfo;
	}

	/** The kind of the attribute set, or null for other events. */
	public AttributeKindEnum getAttributeKind() {
		return _featureInfo instanceof MDFAttributeInfo ? ((MDFAttributeInfo) _featureInfo).getAttributeKind() : null;
	}

	public Object getRemovedValue() {
		return _removedValue;
	}

	public Object getAddedValue() {
		return _addedValue;
	}

	/** The position in an ordered relation, -1 if none. */
	public int getPosition() {
		return _position;
	}

	/** The locale of a localized value, else null. */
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

	public void setCausedByUndo(boolean causedByUndo) {
		_causedByUndo = causedByUndo;
	}

	public boolean isCausedByRedo() {
		return _causedByRedo;
	}

	public void setCausedByRedo(boolean causedByRedo) {
		_causedByRedo = causedByRedo;
	}

	public boolean isCausedByMerging() {
		return _causedByMerging;
	}

	public void setCausedByMerging(boolean causedByMerging) {
		_causedByMerging = causedByMerging;
	}

	public boolean isCausedByReload() {
		return _causedByReload;
	}

	public void setCausedByReload(boolean causedByReload) {
		_causedByReload = causedByReload;
	}

	public boolean isCausedByUnload() {
		return _causedByUnload;
	}

	public void setCausedByUnload(boolean causedByUnload) {
		_causedByUnload = causedByUnload;
	}

	/** Whether the change was made while model changes were prohibited. */
	public boolean isProhibitedModelChange() {
		return _prohibitedModelChange;
	}

	public void setProhibitedModelChange(boolean prohibitedModelChange) {
		_prohibitedModelChange = prohibitedModelChange;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[type=" + _type + ", feature=" + _featureName + ", source=" + getSource()
				+ ", removed=" + _removedValue + ", added=" + _addedValue + "]";
	}
}
