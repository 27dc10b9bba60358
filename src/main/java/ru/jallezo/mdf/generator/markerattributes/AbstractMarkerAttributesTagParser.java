package ru.jallezo.mdf.generator.markerattributes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.jallezo.mdf.ext.MDFTag;

/**
 * Parses marker attribute tags of a metamodel into {@link GenMarkerAttributeTag}s. The values of
 * such a tag are texts: the one without a colon names the marker; the others are
 * <code>key:value</code> settings, namely <code>initialValue</code>, <code>propagateToParent</code>
 * and <code>resetOnNew</code> (each <code>true</code> or <code>false</code>), and
 * <code>nls.&lt;key&gt;</code> for a localized text of the marker.
 * 
 * @param <T_Tag> the type of the metamodel's tags
 * @param <T_Value> the type of the tags' values
 */
public abstract class AbstractMarkerAttributesTagParser<T_Tag, T_Value>
{
	private static final String INITIAL_VALUE = "initialValue";

	private static final String PROPAGATE_TO_PARENT = "propagateToParent";

	private static final String RESET_ON_NEW = "resetOnNew";

	private static final String NLS_PREFIX = "nls.";

	/**
	 * @return the id of the tag
	 */
	protected abstract String getTagID(T_Tag tag);

	/**
	 * @return the values of the tag
	 */
	protected abstract Collection<T_Value> getTagValues(T_Tag tag);

	/**
	 * @return the text of a tag value
	 */
	protected abstract String getName(T_Value value);

	/**
	 * @return the marker attribute tag described by the given tag
	 * @throws IllegalArgumentException if the tag is no marker attribute tag or names no marker
	 */
	public GenMarkerAttributeTag<T_Tag> parseMarkerAttributeTag(final T_Tag tag)
	{
		// equals is called on the constant, so a null tag id counts as a mismatch and is rejected.
		if (!MDFTag.MARKER_ATTRIBUTE.getTagName().equals(getTagID(tag)))
		{
			throw new IllegalArgumentException("no marker attribute tag: " + getTagID(tag));
		}
		String marker = null;
		final List<String[]> settings = new ArrayList<>();
		for (T_Value value : getTagValues(tag))
		{
			final String text = getName(value);
			// Values without text are skipped rather than rejected.
			if (text == null)
			{
				continue;
			}
			// The split is at the first colon only, so a value may itself contain colons:
			// "nls.de:a:b" gives key "nls.de" and value "a:b".
			final int colon = text.indexOf(':');
			if (colon < 0)
			{
				// A later colon-free value replaces an earlier one, so the last one names the
				// marker.
				marker = text.trim();
			}
			else
			{
				// Settings are collected first and applied once the marker is known, because the
				// result is built from the marker name. They may therefore appear before the
				// marker text.
				settings.add(new String[] { text.substring(0, colon).trim(), text.substring(colon + 1).trim() });
			}
		}
		// The check runs after trimming, so a marker made only of blanks is rejected too.
		if (marker == null || marker.isEmpty())
		{
			throw new IllegalArgumentException("marker attribute tag names no marker");
		}
		final GenMarkerAttributeTag<T_Tag> result = new GenMarkerAttributeTag<>(marker);
		result.setMofTag(tag);
		for (String[] setting : settings)
		{
			final String key = setting[0];
			final String value = setting[1];
			if (INITIAL_VALUE.equals(key))
			{
				// parseBoolean yields true only for "true", ignoring case. "yes", "1" or an empty
				// value give false.
				result.setInitialValue(Boolean.parseBoolean(value));
			}
			else if (PROPAGATE_TO_PARENT.equals(key))
			{
				result.setPropagateToParent(Boolean.parseBoolean(value));
			}
			else if (RESET_ON_NEW.equals(key))
			{
				result.setResetOnNew(Boolean.parseBoolean(value));
			}
			else if (key.startsWith(NLS_PREFIX))
			{
				// "nls.de" with value "Text" becomes addNLS("de", "Text"). Keys matching none of
				// the branches are ignored, and settings are applied in tag order.
				result.addNLS(key.substring(NLS_PREFIX.length()), value);
			}
		}
		return result;
	}
}
