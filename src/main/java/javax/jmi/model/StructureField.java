package javax.jmi.model;

/**
 * A named and typed field of a structure type.
 */
public interface StructureField extends TypedElement
{
}
