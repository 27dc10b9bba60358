package com.elredor.generalStore.utilities.mofmodel;

public class MDFDynamicJavaBeanUtil
	{
	public static final String MDF_NOT_SET = "CanBeNotSet";
	
	/** Generates the method access of an MDF-Bean by prefixing the bean key with the given access prefix.
	 *
	 * @param beanKey the bean key
	 * @param access the access prefix
	 * @return the access prefix followed by the bean key
	 */
	public static String getMDFBeanMethodAccess(String beanKey, String access)
	{
	StringBuilder sbBeanMethodAccess = new StringBuilder(access);
	sbBeanMethodAccess.append(beanKey);
	return sbBeanMethodAccess.toString();
	}
	}
