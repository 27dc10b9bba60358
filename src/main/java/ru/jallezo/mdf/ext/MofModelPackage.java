package ru.jallezo.mdf.ext;

import javax.jmi.model.ModelPackage;

/**
 * The outermost package of the MOF model itself: holds the metamodel elements (classes,
 * attributes, associations, ...) of a metamodel.
 */
public interface MofModelPackage extends MDFOutermostPackage, ModelPackage
{
	/**
	 * @return the name of the metamodel described by this package
	 */
	String mdfGetMetaModelName();

	/**
	 * @return the version of the metamodel described by this package
	 */
	String mdfGetMetaModelVersion();
}
