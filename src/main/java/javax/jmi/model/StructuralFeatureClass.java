package javax.jmi.model;

import javax.jmi.reflect.RefClass;

/**
 * Class proxy for StructuralFeature (abstract: no instances of its own).
 */
public interface StructuralFeatureClass extends RefClass
{
}
