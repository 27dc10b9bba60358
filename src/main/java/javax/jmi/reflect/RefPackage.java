package javax.jmi.reflect;

/**
 * A package of a metamodel: gives the class proxies, associations and nested packages it holds
 * and creates its structs and enum literals.
 */
public interface RefPackage extends RefBaseObject
{
}
