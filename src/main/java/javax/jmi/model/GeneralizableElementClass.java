package javax.jmi.model;

import javax.jmi.reflect.RefClass;

/**
 * Class proxy for GeneralizableElement (abstract: no instances of its own).
 */
public interface GeneralizableElementClass extends RefClass
{
}
