package javax.jmi.model;

import javax.jmi.reflect.RefClass;

/**
 * Class proxy for TypedElement (abstract: no instances of its own).
 */
public interface TypedElementClass extends RefClass
{
}
