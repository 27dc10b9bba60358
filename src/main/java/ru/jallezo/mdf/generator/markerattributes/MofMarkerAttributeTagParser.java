/*
 * Adapts JMI Tags to the inherited marker-attribute parsing: parseTag lazily creates one shared
 * parser and passes each Tag to parseMarkerAttributeTag, which reads the tag ID and values through
 * the overrides below.
 */
package ru.jallezo.mdf.generator.markerattributes;

import java.util.Collection;

import javax.jmi.model.Tag;

/**
 * Parser, creating {@link GenMarkerAttributeTag} for JMI {@link Tag}s.
 *
 */
public class MofMarkerAttributeTagParser extends AbstractMarkerAttributesTagParser<Tag, Object> {

    private static MofMarkerAttributeTagParser instance;

    public static GenMarkerAttributeTag<Tag> parseTag(final Tag mofTag) {
        if (instance == null) {
            instance = new MofMarkerAttributeTagParser();
        }
        return instance.parseMarkerAttributeTag(mofTag);
    }

    @Override
    protected String getTagID(final Tag tag) {
        return tag.getTagId();
    }

    @Override
    protected Collection<Object> getTagValues(final Tag mofTag) {
        return mofTag.getValues();
    }

    @Override
    protected String getName(final Object value) {
        // Each tag value is cast to String, so a value of another type throws ClassCastException.
        return (String) value;
    }

}
