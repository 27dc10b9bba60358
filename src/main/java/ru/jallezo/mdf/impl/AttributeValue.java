/*
 * Immutable holder pairing an attribute name with its old and new values, read through the
 * IAttributeValue getters.
 */
package ru.jallezo.mdf.impl;

import ru.jallezo.mdf.ext.IAttributeValue;

/**
 *  final class for passing the attribute, value (old and new)
 */
public final class AttributeValue implements IAttributeValue {

	private final String _attributeName;
	private final Object _attributeOldValue;
	private final Object _attributeNewValue;

	/**
	 * Constructor
	 * @param attributeName
	 * @param attributeOldValue
	 * @param attributeNewValue
	 */
	public AttributeValue(String attributeName, Object attributeOldValue,
			Object attributeNewValue) {
		super();
		_attributeName = attributeName;
		_attributeOldValue = attributeOldValue;
		_attributeNewValue = attributeNewValue;
	}

	@Override
	public String getAttributeName() {
		return _attributeName;
	}

	@Override
	public Object getAttributeOldValue() {
		return _attributeOldValue;
	}

	@Override
	public Object getAttributeNewValue() {
        return _attributeNewValue;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
        // Hash and equality use only the name, so two instances for the same attribute are equal
        // whatever their values; a null name throws NullPointerException here.
        return _attributeName.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// instanceof is false for null, so equals(null) returns false.
		if (obj instanceof AttributeValue) {
			return ((AttributeValue)obj)._attributeName.equals(this._attributeName);
		}	
		return false;
	}

	
	

}
