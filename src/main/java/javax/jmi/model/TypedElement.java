package javax.jmi.model;

/**
 * A model element whose values are of a classifier type.
 */
public interface TypedElement extends ModelElement
{
    Classifier getType();
    /**
     * The type is linked through IsOfType, one type per typed element.
     */
    void setType(Classifier newValue);
}
