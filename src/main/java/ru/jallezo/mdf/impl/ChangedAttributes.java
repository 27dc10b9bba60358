package ru.jallezo.mdf.impl;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import ru.jallezo.mdf.ext.AttributeValue;
import ru.jallezo.mdf.ext.IAttributeValue;
import ru.jallezo.mdf.ext.IChangedAttributes;
import ru.jallezo.mdf.ext.MDFObject;

/**
 * Tracks and stores attribute change information for modified objects, identified by their XMI IDs.
 * This class provides mechanisms to record attribute value changes, retrieve recorded changes, and 
 * represent the recorded information in a human-readable format.
 * 
 * <p>Use this class to manage modifications to object attributes, maintaining a log of old and new values
 * for each attribute. It allows retrieval of all changes for a specific object or all recorded modifications.</p>
 */
public class ChangedAttributes implements IChangedAttributes {
    /**
     * Keyed by XMI ID, then attribute name; each entry pairs the first old value with the latest
     * new value.
     */
    private final Map<String /* xmiid */, Map<String /* attribute */, AttributeValue>> _map = new HashMap<String, Map<String, AttributeValue>>();

    @Override
    public Map<String, IAttributeValue> changedAttributesOf(final String xmiid) {
        final Map<String, AttributeValue> attrs = _map.get(xmiid);
        if (attrs != null) {
            return Collections.unmodifiableMap(attrs);
        }
        return Collections.emptyMap();
    }

    /**
     * Records a change to a specific attribute of an object.
     *
     * @param artifact the {@link MDFObject} that owns the attribute
     * @param attribute the name of the attribute that was changed
     * @param oldValue the previous value of the attribute
     * @param newValue the new value of the attribute
     */
    public void putChange(final MDFObject artifact, final String attribute, Object oldValue, Object newValue) {

        // A null XMI ID becomes an ordinary HashMap key, and all such artifacts share one entry.
        Map<String, AttributeValue> changes = _map.computeIfAbsent(artifact.getXMIID(), (key) -> new HashMap<String, AttributeValue>());
        AttributeValue existingChange = changes.get(attribute);
        if (existingChange != null) {
            /* Keep the old value of the first change since that is the oldValue we are interested in */
            existingChange.setAttributeNewValue(newValue);
        } else {
            // The first change for an attribute fixes the old value. Example: A to B, then B to C,
            // is stored as A --> C.
            changes.put(attribute, new AttributeValue(oldValue, newValue));
        }
    }

    @Override
    public void print(final StringBuilder builder) {
        // Order follows HashMap iteration and is not stable between runs.
        for (final Map.Entry<String, Map<String, AttributeValue>> entry : _map.entrySet()) {
            builder.append(entry.getKey())
                    .append(System.lineSeparator());
            entry.getValue().forEach((attribute, value) -> builder.append("\t\\-").append(attribute)
                    .append(": ")
                    .append(value.getAttributeOldValue())
                    .append(" --> ")
                    .append(value.getAttributeNewValue())
                    .append(System.lineSeparator()));

        }
    }
}
