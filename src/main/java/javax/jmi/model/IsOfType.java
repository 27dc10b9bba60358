/*
 * Association proxy between classifiers and the typed elements they type.
 */
package javax.jmi.model;

import java.util.Collection;
import javax.jmi.reflect.RefAssociation;

/**
 * Links a typed element to its type.
 */
public interface IsOfType extends RefAssociation
{
    boolean exists(Classifier type, TypedElement typedElements);

    /**
     * Each typed element has one type, while a classifier may type many elements.
     */
    Classifier getType(TypedElement typedElements);

    Collection getTypedElements(Classifier type);

    void add(Classifier type, TypedElement typedElements);

    void remove(Classifier type, TypedElement typedElements);
}
