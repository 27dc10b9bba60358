package javax.jmi.reflect;

/**
 * A meta object (class proxy) whose instances' access can be restricted by the rights
 * management.
 */
public interface IAccessMetaRestricted
{
}
