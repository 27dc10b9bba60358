package javax.jmi.model;

/**
 * A structural feature holding values of a data type or class.
 */
public interface Attribute extends StructuralFeature
{
    boolean isDerived();
    void setDerived(boolean newValue);
    /**
     * The initial value is held as a string, not as a typed value.
     */
    String getInitialValue();
    void setInitialValue(String newValue);
    int getPlacementOrder();
    void setPlacementOrder(int newValue);
    /**
     * Attribute kind is an extension of the MOF model; see AttributeKindEnum.
     */
    AttributeKind getAttributeKind();
    void setAttributeKind(AttributeKind newValue);
    boolean isVolatile();
    void setVolatile(boolean newValue);
}
