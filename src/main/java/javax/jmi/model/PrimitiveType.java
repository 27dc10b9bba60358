package javax.jmi.model;

/**
 * A built-in data type such as Boolean, Integer or String.
 */
public interface PrimitiveType extends DataType
{
}
