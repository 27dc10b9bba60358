package javax.jmi.model;

/**
 * A typed element holding a fixed value, written as a string.
 */
public interface Constant extends TypedElement
{
    /**
     * The value is a string whatever type the constant has.
     */
    String getValue();
    void setValue(String newValue);
}
