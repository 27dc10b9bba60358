package javax.jmi.model;

import javax.jmi.reflect.RefEnum;

/**
 * Aggregation of an association end. Its literals are the constants of AggregationKindEnum.
 */
public interface AggregationKind extends RefEnum
{
}
