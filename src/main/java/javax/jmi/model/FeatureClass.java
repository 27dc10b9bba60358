package javax.jmi.model;

import javax.jmi.reflect.RefClass;

/**
 * Class proxy for Feature (abstract: no instances of its own).
 */
public interface FeatureClass extends RefClass
{
}
