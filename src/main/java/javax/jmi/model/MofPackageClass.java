/*
 * Factory for MofPackage instances; the full overload omits nsURI, which is set through
 * MofPackage.setNsURI.
 */
package javax.jmi.model;

import javax.jmi.reflect.RefClass;

/**
 * Class proxy for MofPackage.
 */
public interface MofPackageClass extends RefClass
{
    MofPackage createMofPackage();

    MofPackage createMofPackage(String name, String annotation, boolean isRoot, boolean isLeaf, boolean isAbstract, VisibilityKind visibility);
}
