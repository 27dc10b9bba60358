package javax.jmi.reflect;

/**
 * Reflective access to the links of one association.
 */
public interface RefAssociation extends RefBaseObject
{
}
