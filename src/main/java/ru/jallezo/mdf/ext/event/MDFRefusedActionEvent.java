package ru.jallezo.mdf.ext.event;

/**
 * An action on the model that was refused, e.g. a change of an object that is not checked out.
 * The subclasses name the kind of action; the source is the element the action was meant for,
 * the feature name the attribute or relation (null for an action on the whole element).
 */
public abstract class MDFRefusedActionEvent
{
	private final Object _source;

	private final String _featureName;

	protected MDFRefusedActionEvent(Object source)
	{
		this(source, null);
	}

	protected MDFRefusedActionEvent(Object source, String featureName)
	{
		_source = source;
		_featureName = featureName;
	}

	/**
	 * @return the element that the refused action was meant for
	 */
	public Object getSource()
	{
		return _source;
	}

	/**
	 * @return the attribute or relation of the refused action, or null
	 */
	public String getFeatureName()
	{
		return _featureName;
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "[" + _source + (_featureName != null ? ", " + _featureName : "") + "]";
	}
}
