/*
 * Factory for Operation instances; the full overload sets scope, visibility and whether it is a
 * query.
 */
package javax.jmi.model;

import javax.jmi.reflect.RefClass;

/**
 * Class proxy for Operation.
 */
public interface OperationClass extends RefClass
{
    Operation createOperation();

    Operation createOperation(String name, String annotation, ScopeKind scope, VisibilityKind visibility, boolean isQuery);
}
