package javax.jmi.model;

/**
 * A data type made of structure fields.
 */
public interface StructureType extends DataType
{
}
