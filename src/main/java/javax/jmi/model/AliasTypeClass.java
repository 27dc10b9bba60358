/*
 * Factory for AliasType instances; the long overload sets name, annotation and the generalization
 * flags.
 */
package javax.jmi.model;

import javax.jmi.reflect.RefClass;

/**
 * Class proxy for AliasType.
 */
public interface AliasTypeClass extends RefClass
{
    AliasType createAliasType();

    AliasType createAliasType(String name, String annotation, boolean isRoot, boolean isLeaf, boolean isAbstract, VisibilityKind visibility);
}
