/*
 * Factory for Constraint instances; the full overload takes the expression, its language and an
 * EvaluationKindEnum literal.
 */
package javax.jmi.model;

import javax.jmi.reflect.RefClass;

/**
 * Class proxy for Constraint.
 */
public interface ConstraintClass extends RefClass
{
    Constraint createConstraint();

    Constraint createConstraint(String name, String annotation, String expression, String language, EvaluationKind evaluationPolicy);
}
