package javax.jmi.model;

/**
 * A structural feature that makes an association end navigable from a class.
 */
public interface Reference extends StructuralFeature
{
    /**
     * The referenced end and the exposed end are separate; RefersTo and Exposes link each one.
     */
    AssociationEnd getReferencedEnd();
    void setReferencedEnd(AssociationEnd newValue);
    AssociationEnd getExposedEnd();
    void setExposedEnd(AssociationEnd newValue);
}
