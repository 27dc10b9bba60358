package javax.jmi.model;

/**
 * A data type for collections of values of its type.
 */
public interface CollectionType extends DataType, TypedElement
{
    /**
     * The multiplicity belongs to the collection; its element type comes from TypedElement.
     */
    MultiplicityType getMultiplicity();
    void setMultiplicity(MultiplicityType newValue);
}
