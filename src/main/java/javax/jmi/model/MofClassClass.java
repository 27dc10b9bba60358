/*
 * Factory for MofClass instances.
 */
package javax.jmi.model;

import javax.jmi.reflect.RefClass;

/**
 * Class proxy for MofClass.
 */
public interface MofClassClass extends RefClass
{
    MofClass createMofClass();

    /**
     * The full overload sets isSingleton but not isAttribute; set that afterwards through
     * setAttribute.
     */
    MofClass createMofClass(String name, String annotation, boolean isRoot, boolean isLeaf, boolean isAbstract, VisibilityKind visibility, boolean isSingleton);
}
