package javax.jmi.model;

import java.util.Collection;
import java.util.List;
import javax.jmi.reflect.RefAssociation;

/**
 * Links tags to the model elements they are attached to.
 */
public interface AttachesTo extends RefAssociation
{
    boolean exists(ModelElement modelElement, Tag tag);

    Collection getModelElement(Tag tag);

    /**
     * A model element's tags come back as an ordered List, but a tag's model elements as a
     * Collection.
     */
    List getTag(ModelElement modelElement);

    void add(ModelElement modelElement, Tag tag);

    void remove(ModelElement modelElement, Tag tag);
}
