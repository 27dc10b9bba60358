/*
 * Factory for MofFile instances, taking the same creation arguments as MofClassClass; file
 * extensions are not among them.
 */
package javax.jmi.model;

import javax.jmi.reflect.RefClass;

/**
 * Class proxy for MofFile.
 */
public interface MofFileClass extends RefClass
{
    MofFile createMofFile();

    MofFile createMofFile(String name, String annotation, boolean isRoot, boolean isLeaf, boolean isAbstract, VisibilityKind visibility, boolean isSingleton);
}
