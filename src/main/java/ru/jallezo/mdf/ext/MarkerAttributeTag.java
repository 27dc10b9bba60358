package ru.jallezo.mdf.ext;

/**
 * A marker attribute tag: marks an attribute as the marker (e.g. "ChangedMarker") of another
 * feature. It names the marker, the value the marker attribute starts with, and whether setting
 * the marker is propagated to the parent object.
 */
public class MarkerAttributeTag
{
	/**
	 * Only the marker name is fixed at construction; the three flags can change and start as
	 * false.
	 */
	private final String _marker;

	private boolean _initialValue;

	private boolean _propagateToParent;

	/**
	 * When this is set, marker attributes are reset on objects that are new in the model,
	 * according to isResetOnNew.
	 */
	private boolean _resetOnNew;

	public MarkerAttributeTag(final String marker)
	{
		_marker = marker;
	}

	/**
	 * @return the name of the marker
	 */
	public String getMarker()
	{
		return _marker;
	}

	/**
	 * @return the value the marker attribute has before the marked feature is changed
	 */
	public boolean getInitialValue()
	{
		return _initialValue;
	}

	public void setInitialValue(final boolean initialValue)
	{
		_initialValue = initialValue;
	}

	/**
	 * @return true if setting the marker also marks the parent object
	 */
	public boolean isPropagateToParent()
	{
		return _propagateToParent;
	}

	public void setPropagateToParent(final boolean propagateToParent)
	{
		_propagateToParent = propagateToParent;
	}

	/**
	 * @return true if the marker attributes are reset on objects that are new in the model
	 */
	public boolean isResetOnNew()
	{
		return _resetOnNew;
	}

	public void setResetOnNew(final boolean resetOnNew)
	{
		_resetOnNew = resetOnNew;
	}
}
