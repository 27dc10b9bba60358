package javax.jmi.model;

/**
 * A classifier that links instances through its two association ends.
 */
public interface Association extends Classifier
{
    /**
     * Boolean properties use is/set accessors, so this property is named derived.
     */
    boolean isDerived();
    void setDerived(boolean newValue);
    MofContainer getMofContainerOfExcluded();
    void setMofContainerOfExcluded(MofContainer newValue);
}
