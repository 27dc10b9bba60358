/*
 * Metaclass interface for elements that have supertypes, with generalization flags and visibility.
 */
package javax.jmi.model;

import java.util.Collection;
import java.util.List;

/**
 * A namespace that can have supertypes.
 */
public interface GeneralizableElement extends Namespace
{
    boolean isRoot();
    void setRoot(boolean newValue);
    boolean isLeaf();
    void setLeaf(boolean newValue);
    boolean isAbstract();
    void setAbstract(boolean newValue);
    VisibilityKind getVisibility();
    void setVisibility(VisibilityKind newValue);
    /**
     * Supertypes come as an ordered List and subtypes as an unordered Collection, as in
     * Generalizes.
     */
    List getSupertypes();
    Collection getSubtypes();
}
