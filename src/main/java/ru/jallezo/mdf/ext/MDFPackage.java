package ru.jallezo.mdf.ext;

import javax.jmi.reflect.RefBaseObject;
import javax.jmi.reflect.RefPackage;

/**
 * A package of a generated metamodel.
 */
public interface MDFPackage extends RefPackage, MDFBaseObject
{
	/**
	 * @return the MOF name of this package
	 */
	String mdfGetMofName();

	/**
	 * @return the meta object (class proxy, association or package) registered for the given
	 *         interface
	 */
	MDFBaseObject getMetaObject(Class<? extends RefBaseObject> clazz);
}
