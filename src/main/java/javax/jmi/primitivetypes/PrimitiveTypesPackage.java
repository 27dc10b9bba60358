package javax.jmi.primitivetypes;

import javax.jmi.reflect.RefPackage;

/**
 * Package proxy of the PrimitiveTypes package (Boolean, Integer, Long, Float, Double, String).
 */
public interface PrimitiveTypesPackage extends RefPackage
{
}
