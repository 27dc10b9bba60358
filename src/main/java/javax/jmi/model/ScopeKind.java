package javax.jmi.model;

import javax.jmi.reflect.RefEnum;

/**
 * Whether a feature belongs to each instance or to the classifier. Its literals are the constants of ScopeKindEnum.
 */
public interface ScopeKind extends RefEnum
{
}
