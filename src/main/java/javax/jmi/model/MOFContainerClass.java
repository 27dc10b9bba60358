/*
 * Factory for MofContainer instances.
 */
package javax.jmi.model;

import javax.jmi.reflect.RefClass;

/**
 * Class proxy for MofContainer.
 */
public interface MOFContainerClass extends RefClass
{
    MofContainer createMofContainer();

    /**
     * The full overload sets the same flags as GeneralizableElement, though MofContainer extends
     * only Namespace.
     */
    MofContainer createMofContainer(String name, String annotation, boolean isRoot, boolean isLeaf, boolean isAbstract, VisibilityKind visibility);
}
