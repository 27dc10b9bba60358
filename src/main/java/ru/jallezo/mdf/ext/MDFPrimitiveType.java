package ru.jallezo.mdf.ext;

/**
 * Primitive types of the metamodel, used as attribute types where no generated Java class stands
 * behind the attribute.
 */
public enum MDFPrimitiveType
{
	/**
	 * BOOLEAN is the only primitive type this enum defines.
	 */
	BOOLEAN
}
