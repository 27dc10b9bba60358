package ru.jallezo.mdf.ext;

import javax.jmi.reflect.DirectionEnum;
import javax.jmi.reflect.RefBaseObject;
import javax.jmi.reflect.RefEnum;

/**
 * Base of all MDF objects, class proxies and packages: knows its outermost package, the Java
 * interface it stands for and the localized names of its features and enum literals.
 */
public interface MDFBaseObject extends RefBaseObject
{
	/**
	 * @return the outermost package this object lives in
	 */
	MDFOutermostPackage mdfGetOutermostPackage();

	/**
	 * @return the generated Java interface of this object's type
	 */
	Class mdfGetInterfaceClass();

	/**
	 * @return the localized name of the given feature
	 */
	String refNLSName(String featureName);

	/**
	 * @return the localized name of the given enum literal
	 */
	String refNLSName(RefEnum enumValue);

	/**
	 * @return the localized name of the given enum literal read in the given direction
	 */
	String refNLSName(RefEnum enumValue, DirectionEnum direction);

	/**
	 * @return the localized name of the given feature read in the given direction
	 */
	String refNLSName(String featureName, DirectionEnum direction);
}
