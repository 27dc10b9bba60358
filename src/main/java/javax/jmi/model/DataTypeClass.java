package javax.jmi.model;

import javax.jmi.reflect.RefClass;

/**
 * Class proxy for DataType (abstract: no instances of its own).
 */
public interface DataTypeClass extends RefClass
{
}
