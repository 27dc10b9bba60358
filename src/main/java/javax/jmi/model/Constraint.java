package javax.jmi.model;

import java.util.Collection;

/**
 * A condition on model elements, held as an expression in a language.
 */
public interface Constraint extends ModelElement
{
    String getExpression();
    void setExpression(String newValue);
    String getLanguage();
    void setLanguage(String newValue);
    EvaluationKind getEvaluationPolicy();
    void setEvaluationPolicy(EvaluationKind newValue);
    /**
     * There is no setter here; the Constrains association has add and remove for constrained
     * elements.
     */
    Collection getConstrainedElements();
}
