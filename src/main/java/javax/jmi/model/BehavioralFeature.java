package javax.jmi.model;

/**
 * A feature with behaviour; it contains its parameters.
 */
public interface BehavioralFeature extends Feature, Namespace
{
}
