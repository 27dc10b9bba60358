/*
 * Metaclass interface for containers: generalization flags and supertypes as in
 * GeneralizableElement, plus typed lists of contained elements, excluded associations, owners and
 * nested containers.
 */
package javax.jmi.model;

import java.util.Collection;
import java.util.List;

/**
 * A container of model elements: it has supertypes, a root class, owners, contained containers and excluded associations.
 */
public interface MofContainer extends Namespace
{
    /**
     * These members repeat those of GeneralizableElement, but MofContainer extends only Namespace,
     * so it cannot go where a GeneralizableElement is expected, such as Generalizes.add.
     */
    boolean isRoot();
    void setRoot(boolean newValue);
    boolean isLeaf();
    void setLeaf(boolean newValue);
    boolean isAbstract();
    void setAbstract(boolean newValue);
    VisibilityKind getVisibility();
    void setVisibility(VisibilityKind newValue);
    List getSupertypes();
    Collection getSubtypes();
    MofContainer allSupertypes();
    ModelElement lookupElementExtended(String name);
    ModelElement findElementsByTypeExtended(MofClass ofType, Boolean includeSubtypes);
    /**
     * These are generic lists, unlike the raw List from getSupertypes.
     */
    List<MofContainerElement> getMofContainedElement();
    List<Association> getMofExcludedElement();
    MofClass getMofContainerRoot();
    void setMofContainerRoot(MofClass newValue);
    List<MofContainer> getMofContainerOwner();
    List<MofContainer> getContainedMofContainers();
}
