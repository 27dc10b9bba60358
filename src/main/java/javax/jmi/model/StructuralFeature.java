package javax.jmi.model;

/**
 * A feature that holds values: an attribute or a reference.
 */
public interface StructuralFeature extends Feature, TypedElement
{
    /**
     * The bounds, order and uniqueness of the values this feature holds.
     */
    MultiplicityType getMultiplicity();
    void setMultiplicity(MultiplicityType newValue);
    boolean isChangeable();
    void setChangeable(boolean newValue);
}
