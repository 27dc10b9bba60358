package javax.jmi.model;

import javax.jmi.reflect.RefEnum;

/**
 * Visibility of a feature or element. Its literals are the constants of VisibilityKindEnum.
 */
public interface VisibilityKind extends RefEnum
{
}
