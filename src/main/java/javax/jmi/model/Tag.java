package javax.jmi.model;

import java.util.Collection;
import java.util.List;

/**
 * A named list of values attached to model elements.
 */
public interface Tag extends ModelElement
{
    String getTagId();
    void setTagId(String newValue);
    /**
     * Values are an ordered List; tagged elements are an unordered Collection.
     */
    List getValues();
    Collection getElements();
}
