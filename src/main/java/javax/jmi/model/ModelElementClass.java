package javax.jmi.model;

import javax.jmi.reflect.RefClass;

/**
 * Class proxy for ModelElement (abstract: no instances of its own).
 */
public interface ModelElementClass extends RefClass
{
}
