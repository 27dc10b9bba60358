package javax.jmi.model;

/**
 * A model element that defines a property or behaviour of a classifier.
 */
public interface Feature extends ModelElement
{
    ScopeKind getScope();
    void setScope(ScopeKind newValue);
    /**
     * Visibility takes VisibilityKindEnum literals and scope takes ScopeKindEnum literals.
     */
    VisibilityKind getVisibility();
    void setVisibility(VisibilityKind newValue);
}
