package javax.jmi.model;

/**
 * A data type that renames another type.
 */
public interface AliasType extends DataType, TypedElement
{
}
