package ru.jallezo.mdf.ext;

/**
 * The old and the new value of one changed attribute, kept under the attribute's name. The new
 * value follows later changes while the old value stays the one before the first change.
 */
public class AttributeValue implements IAttributeValue
{
	/**
	 * This stays final so that later changes through setAttributeNewValue never lose the value
	 * from before the first change.
	 */
	private final Object _attributeOldValue;

	private Object _attributeNewValue;

	public AttributeValue(final Object attributeOldValue, final Object attributeNewValue)
	{
		_attributeOldValue = attributeOldValue;
		_attributeNewValue = attributeNewValue;
	}

	/**
	 * The name is the key under which this value is kept, so the value itself does not hold it.
	 * 
	 * @return <code>null</code>
	 */
	@Override
	public String getAttributeName()
	{
		return null;
	}

	@Override
	public Object getAttributeOldValue()
	{
		return _attributeOldValue;
	}

	@Override
	public Object getAttributeNewValue()
	{
		return _attributeNewValue;
	}

	/**
	 * Only the new value moves on a repeated change of the same attribute.
	 */
	public void setAttributeNewValue(final Object attributeNewValue)
	{
		_attributeNewValue = attributeNewValue;
	}
}
