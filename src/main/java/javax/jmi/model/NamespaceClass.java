package javax.jmi.model;

import javax.jmi.reflect.RefClass;

/**
 * Class proxy for Namespace (abstract: no instances of its own).
 */
public interface NamespaceClass extends RefClass
{
}
