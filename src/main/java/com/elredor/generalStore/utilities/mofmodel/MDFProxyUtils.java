package com.elredor.generalStore.utilities.mofmodel;

/**
 * Helpers for the invocation handlers of the dynamic MDF proxies.
 */
public class MDFProxyUtils
	{
	/** Returns the Java default value of the given type: false, zero of the primitive type, or null
	 * for void and every reference type. Lets a proxy answer a method it does not handle.
	 *
	 * @param type the return type of the method
	 * @return the default value for that type
	 */
	public static Object returnJavaDefaultValuePerClassType(Class<?> type)
	{
	// Comparisons are by identity, so wrapper classes such as Integer.class are reference types
	// and get null.
	if (type == boolean.class)
		return Boolean.FALSE;
	if (type == char.class)
		return Character.valueOf((char) 0);
	if (type == byte.class)
		return Byte.valueOf((byte) 0);
	if (type == short.class)
		return Short.valueOf((short) 0);
	if (type == int.class)
		return Integer.valueOf(0);
	if (type == long.class)
		return Long.valueOf(0L);
	if (type == float.class)
		return Float.valueOf(0f);
	if (type == double.class)
		return Double.valueOf(0d);
	// Null is only right for non-primitive types; a proxy that returns null for a primitive return
	// type fails with NullPointerException.
	return null;
	}
	}
