/*
 * Association proxy between namespaces and the model elements they contain.
 */
package javax.jmi.model;

import java.util.List;
import javax.jmi.reflect.RefAssociation;

/**
 * Links a namespace to the elements it contains.
 */
public interface Contains extends RefAssociation
{
    boolean exists(Namespace container, ModelElement containedElement);

    /**
     * An element has a single container, while the contents of a container are an ordered List.
     */
    Namespace getContainer(ModelElement containedElement);

    List getContainedElement(Namespace container);

    void add(Namespace container, ModelElement containedElement);

    void remove(Namespace container, ModelElement containedElement);
}
