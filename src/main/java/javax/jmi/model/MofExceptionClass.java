/*
 * Factory for MofException instances; the full overload sets scope and visibility, both inherited
 * from Feature.
 */
package javax.jmi.model;

import javax.jmi.reflect.RefClass;

/**
 * Class proxy for MofException.
 */
public interface MofExceptionClass extends RefClass
{
    MofException createMofException();

    MofException createMofException(String name, String annotation, ScopeKind scope, VisibilityKind visibility);
}
