/*
 * Factory for CollectionType instances.
 */
package javax.jmi.model;

import javax.jmi.reflect.RefClass;

/**
 * Class proxy for CollectionType.
 */
public interface CollectionTypeClass extends RefClass
{
    CollectionType createCollectionType();

    /**
     * Besides the generalization flags, this overload takes the multiplicity of the collection.
     */
    CollectionType createCollectionType(String name, String annotation, boolean isRoot, boolean isLeaf, boolean isAbstract, VisibilityKind visibility, MultiplicityType multiplicity);
}
