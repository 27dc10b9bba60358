/*
 * Proxy for obtaining StructureType objects; the full variant takes the same arguments as
 * createPrimitiveType.
 */
package javax.jmi.model;

import javax.jmi.reflect.RefClass;

/**
 * Class proxy for StructureType.
 */
public interface StructureTypeClass extends RefClass
{
    StructureType createStructureType();

    StructureType createStructureType(String name, String annotation, boolean isRoot, boolean isLeaf, boolean isAbstract, VisibilityKind visibility);
}
