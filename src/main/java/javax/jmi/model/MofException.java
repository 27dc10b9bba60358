package javax.jmi.model;

/**
 * An exception that operations can raise (metaclass "Exception").
 */
public interface MofException extends BehavioralFeature
{
}
