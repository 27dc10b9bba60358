package javax.jmi.model;

/**
 * Makes the contents of another namespace visible in the importing namespace.
 */
public interface Import extends ModelElement
{
    VisibilityKind getVisibility();
    void setVisibility(VisibilityKind newValue);
    boolean isClustered();
    void setClustered(boolean newValue);
    /**
     * Its contents become visible in the namespace holding this import.
     */
    Namespace getImportedNamespace();
    void setImportedNamespace(Namespace newValue);
}
