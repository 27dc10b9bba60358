package javax.jmi.model;

import javax.jmi.reflect.RefEnum;

/**
 * Direction of a parameter. Its literals are the constants of DirectionKindEnum.
 */
public interface DirectionKind extends RefEnum
{
}
