package javax.jmi.model;

/**
 * A parameter of a behavioural feature.
 */
public interface Parameter extends TypedElement
{
    DirectionKind getDirection();
    void setDirection(DirectionKind newValue);
    /**
     * An upper bound of -1 allows any number of values, as in MultiplicityType.
     */
    MultiplicityType getMultiplicity();
    void setMultiplicity(MultiplicityType newValue);
}
