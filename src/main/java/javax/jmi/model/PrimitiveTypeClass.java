/*
 * Proxy for obtaining PrimitiveType objects, either bare or with their initial values set.
 */
package javax.jmi.model;

import javax.jmi.reflect.RefClass;

/**
 * Class proxy for PrimitiveType.
 */
public interface PrimitiveTypeClass extends RefClass
{
    PrimitiveType createPrimitiveType();

    /**
     * The three booleans come in the order isRoot, isLeaf, isAbstract, and swapped arguments still
     * compile.
     */
    PrimitiveType createPrimitiveType(String name, String annotation, boolean isRoot, boolean isLeaf, boolean isAbstract, VisibilityKind visibility);
}
