package ru.jallezo.mdf.generator.markerattributes;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import ru.jallezo.mdf.ext.MarkerAttributeTag;

/**
 * Marker Attribute tag, based on a model tag.
 *
 * @param <T> type of the model tag it was built from
 */
public class GenMarkerAttributeTag<T> extends MarkerAttributeTag {

    private T mofTag;
    private Map<String, String> nls = new HashMap<String, String>();

    public GenMarkerAttributeTag(final String name) {
        super(name);
    }

    public T getMofTag() {
        return this.mofTag;
    }

    public void setMofTag(final T mofTag) {
        this.mofTag = mofTag;
    }

    /**
     * Adding an existing key replaces its earlier value; null keys and values are accepted by the
     * backing HashMap.
     */
    public void addNLS(final String key, final String value) {
        this.nls.put(key, value);
    }

    public Map<String, String> getNLS() {
        // Returns a read-only view rather than a copy, so later addNLS calls show through it and
        // callers cannot modify the map directly.
        return Collections.unmodifiableMap(this.nls);
    }

}
