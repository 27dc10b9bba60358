package javax.jmi.model;

import javax.jmi.reflect.RefClass;

/**
 * Class proxy for BehavioralFeature (abstract: no instances of its own).
 */
public interface BehavioralFeatureClass extends RefClass
{
}
