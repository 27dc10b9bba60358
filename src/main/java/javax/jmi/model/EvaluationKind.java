package javax.jmi.model;

import javax.jmi.reflect.RefEnum;

/**
 * When a constraint is evaluated. Its literals are the constants of EvaluationKindEnum.
 */
public interface EvaluationKind extends RefEnum
{
}
