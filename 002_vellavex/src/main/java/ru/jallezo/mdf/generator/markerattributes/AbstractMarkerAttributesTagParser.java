package ru.jallezo.mdf.generator.markerattributes;

import java.util.Collection;
import java.util.Iterator;

import ru.jallezo.mdf.ext.MDFTag;

/**
 * Builds {@link GenMarkerAttributeTag}s from the marker attribute tags of a model. The first
 * value of the tag names the marker (e.g. "ChangedMarker"); further values are "key=value":
 * "initialValue=true|false" (the value of the marker before the marked feature changes),
 * "propagateToParent=true|false" (setting the marker also marks the parent) and
 * "nls.&lt;locale&gt;=text" (the display name of the marker).
 *
 * @param <T_Tag> type of the model tag
 * @param <T_Value> type of the values of the model tag
 */
public abstract class AbstractMarkerAttributesTagParser<T_Tag, T_Value>
{
	private static final String INITIAL_VALUE = "initialValue";
	private static final String PROPAGATE_TO_PARENT = "propagateToParent";
	private static final String NLS_PREFIX = "nls.";

	/**
	 * @return the marker attribute tag described by the model tag
	 * @throws IllegalArgumentException if the tag is no marker attribute tag or names no marker
	 */
	public GenMarkerAttributeTag<T_Tag> parseMarkerAttributeTag(final T_Tag tag)
	{
		if (!MDFTag.MARKER_ATTRIBUTE.getTagName().equals(getTagID(tag)))
		{
			throw new IllegalArgumentException("no marker attribute tag: " + getTagID(tag));
		}
		Iterator<T_Value> values = getTagValues(tag).iterator();
		if (!values.hasNext())
		{
			throw new IllegalArgumentException("marker attribute tag without marker");
		}
		GenMarkerAttributeTag<T_Tag> result = new GenMarkerAttributeTag<T_Tag>(getName(values.next()).trim());
		result.setMofTag(tag);
		while (values.hasNext())
		{
			String entry = getName(values.next());
			int separator = entry.indexOf('=');
			if (separator < 0)
			{
				continue;
			}
			String key = entry.substring(0, separator).trim();
			String value = entry.substring(separator + 1).trim();
			if (INITIAL_VALUE.equals(key))
			{
				result.setInitialValue(Boolean.parseBoolean(value));
			}
			else if (PROPAGATE_TO_PARENT.equals(key))
			{
				result.setPropagateToParent(Boolean.parseBoolean(value));
			}
			else if (key.startsWith(NLS_PREFIX))
			{
				result.addNLS(key.substring(NLS_PREFIX.length()), value);
			}
		}
		return result;
	}

	/**
	 * @return the id of the model tag
	 */
	protected abstract String getTagID(T_Tag tag);

	/**
	 * @return the values of the model tag
	 */
	protected abstract Collection<T_Value> getTagValues(T_Tag tag);

	/**
	 * @return the text of a value of the model tag
	 */
	protected abstract String getName(T_Value value);
}
