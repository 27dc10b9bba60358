/*
 * Factory for EnumerationType instances.
 */
package javax.jmi.model;

import java.util.List;
import javax.jmi.reflect.RefClass;

/**
 * Class proxy for EnumerationType.
 */
public interface EnumerationTypeClass extends RefClass
{
    EnumerationType createEnumerationType();

    /**
     * Labels is a raw List; EnumerationType declares getLabels but no setter.
     */
    EnumerationType createEnumerationType(String name, String annotation, boolean isRoot, boolean isLeaf, boolean isAbstract, VisibilityKind visibility, List labels);
}
