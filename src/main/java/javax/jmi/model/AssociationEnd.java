/*
 * Metaclass interface for one end of an association, with a getter and setter pair for each
 * attribute.
 */
package javax.jmi.model;

/**
 * One end of an association.
 */
public interface AssociationEnd extends TypedElement
{
    boolean isNavigable();
    void setNavigable(boolean newValue);
    AggregationKind getAggregation();
    void setAggregation(AggregationKind newValue);
    MultiplicityType getMultiplicity();
    void setMultiplicity(MultiplicityType newValue);
    boolean isChangeable();
    void setChangeable(boolean newValue);
    /**
     * otherEnd has no setter; it is a query.
     */
    AssociationEnd otherEnd();
}
