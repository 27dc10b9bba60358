package com.elredor.generalStore.model;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFFeatureInfo;

/**
 * A change of a feature that is tagged with a feature change callback: the source, the feature,
 * the old and new value and the tag value naming the callback.
 */
public class FeatureChangeEvent {

	/**
	 * All fields except the read-only marker are fixed at construction.
	 */
	private final MDFObject _source;
	private final MDFFeatureInfo _featureInfo;
	private final Object _oldValue;
	private final Object _newValue;
	private final String _tagName;
	/**
	 * False until setReadOnlyEvent is called.
	 */
	private boolean _readOnlyEvent;

	/**
	 * Values are stored as given, and null old or new values are kept.
	 */
	public FeatureChangeEvent(MDFObject source, MDFFeatureInfo featureInfo, Object oldValue, Object newValue, String tagName) {
		_source = source;
		_featureInfo = featureInfo;
		_oldValue = oldValue;
		_newValue = newValue;
		_tagName = tagName;
	}

	public MDFObject getSource() {
		return _source;
	}

	public MDFFeatureInfo getFeatureInfo() {
		return _featureInfo;
	}

	public Object getOldValue() {
		return _oldValue;
	}

	public Object getNewValue() {
		return _newValue;
	}

	/** The tag value that names the callback. */
	public String getTagName() {
		return _tagName;
	}

	/** Whether the change happened where the callback must not change the model (undo, reload ...). */
	public boolean isReadOnlyEvent() {
		return _readOnlyEvent;
	}

	public void setReadOnlyEvent(boolean readOnlyEvent) {
		_readOnlyEvent = readOnlyEvent;
	}
}
