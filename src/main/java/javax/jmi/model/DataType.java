package javax.jmi.model;

/**
 * A classifier for values without identity.
 */
public interface DataType extends Classifier
{
}
