package javax.jmi.model;

/**
 * A generalizable element that can be the type of typed elements.
 */
public interface Classifier extends GeneralizableElement
{
}
