package javax.jmi.model;

import javax.jmi.reflect.RefEnum;

/**
 * Kind of an attribute for versioning and configuration (an extension of the MOF model). Its literals are the constants of AttributeKindEnum.
 */
public interface AttributeKind extends RefEnum
{
}
