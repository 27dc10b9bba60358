package javax.jmi.model;

import java.util.Collection;
import java.util.List;

/**
 * A model element that contains other model elements.
 */
public interface Namespace extends ModelElement
{
    /**
     * Contents are an ordered List; importers are an unordered Collection.
     */
    List getContents();
    Collection getImporter();
}
