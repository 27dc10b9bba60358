/*
 * Factory for Association instances.
 */
package javax.jmi.model;

import javax.jmi.reflect.RefClass;

/**
 * Class proxy for Association.
 */
public interface AssociationClass extends RefClass
{
    Association createAssociation();

    /**
     * The full overload also sets isDerived, the flag Association adds to the Classifier
     * attributes.
     */
    Association createAssociation(String name, String annotation, boolean isRoot, boolean isLeaf, boolean isAbstract, VisibilityKind visibility, boolean isDerived);
}
