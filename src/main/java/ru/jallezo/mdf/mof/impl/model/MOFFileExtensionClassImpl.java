/*
 * Serves as the class proxy for FileExtension objects in the MOF model repository. It creates
 * instances, answers reflective questions about the metaclass, and supplies the proxies that make
 * up the FileExtension extent. New objects come from repository.create or from the newInstance
 * factories, which build MOFFileExtensionImpl objects bound to the same repository. Package and
 * extent lookups call repository.getMetaObject once and are cached in fields, so later calls
 * return the same objects. Feature access by name goes to the MDFClassImpl base class.
 */
package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.FileExtension;
import javax.jmi.model.FileExtensionClass;

import ru.jallezo.mdf.ext.MofModelPackage;
import ru.jallezo.mdf.impl.MDFClassImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Implementation of class FileExtension
 */
public class MOFFileExtensionClassImpl extends MDFClassImpl implements FileExtensionClass {

	/**
	 * The repository builds the instance. The cast requires repository.create to return a
	 * MOFFileExtensionImpl for FileExtension.class; otherwise a ClassCastException is thrown.
	 */
	public FileExtension createFileExtension() {
		return (MOFFileExtensionImpl) repository.create(FileExtension.class);
	}

	/**
	 * Creates an instance and then fills in its four values one setter at a time, so each
	 * assignment passes through that setter's own existence check and undo logging. For example,
	 * createFileExtension("xml", null, "xml", "text/xml") returns an object whose getExtension()
	 * is "xml" and whose getMimeType() is "text/xml".
	 */
	public FileExtension createFileExtension(String name, String annotation,
											 String extension, String mimeType) {
		MOFFileExtensionImpl o = (MOFFileExtensionImpl) repository
				.create(FileExtension.class);
		o.setName(name);
		o.setAnnotation(annotation);
		o.setExtension(extension);
		o.setMimeType(mimeType);
		return o;
	}

	public void mdfSetValue(String feature, Object value) {
		super.mdfSetValue(feature, value);
	}

	public void mdfSetValueByID(int collectionId, Object value) {

	}

	public Class mdfGetFeatureElementType(String feature) {
		return super.mdfGetFeatureElementType(feature);
	}

	public Class mdfGetFeatureType(String feature) {
		return super.mdfGetFeatureType(feature);
	}

	public Object mdfGetValue(String feature) {
		return super.mdfGetValue(feature);
	}

	public void mdfGetReferences(java.util.Map theElements) {
		super.mdfGetReferences(theElements);
	}

	public void mdfRemoveValue(String feature, Object existingValue) {
		super.mdfRemoveValue(feature, existingValue);
	}

	public MOFFileExtensionClassImpl(MDFOutermostPackageImpl outermostPackage) {
		super(outermostPackage);
	}

	/**
	 * Builds an instance that carries the given uuid and xmiid, using the protected three-argument
	 * constructor.
	 */
	@Override
	public ru.jallezo.mdf.impl.MDFObjectImpl newInstance(String uuid, String xmiid) {
	    return new MOFFileExtensionImpl(repository, uuid, xmiid);
	}

	public Object refGetValue(javax.jmi.reflect.RefObject feature) {
		return super.refGetValue(feature);
	}

	/**
	 * Reads by feature name go to mdfGetValue, which here only delegates to the base class, so
	 * both refGetValue overloads end up in MDFClassImpl.
	 */
	public Object refGetValue(String feature) {
		return mdfGetValue(feature);
	}

	public void refSetValue(javax.jmi.reflect.RefObject feature, Object value) {
		super.refSetValue(feature, value);
	}

	/**
	 * Writes by feature name go through mdfSetValue, which here only delegates to the base class.
	 */
	public void refSetValue(String feature, Object value) {
		mdfSetValue(feature, value);
	}

	public Object refInvokeOperation(javax.jmi.reflect.RefObject requestedOperation,
									 java.util.List args) {
		throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");

	}

	public Object refInvokeOperation(String requestedOperation, java.util.List args) {
		throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
	}

	public javax.jmi.reflect.RefObject refCreateInstance(java.util.List args) {
		throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
	}

	/**
	 * A null struct name raises NullPointerException. Any other name is rejected with a
	 * TypeMismatchException whose three details are null. Both refCreateEnum overloads below
	 * follow the same pattern.
	 */
	public javax.jmi.reflect.RefStruct refCreateStruct(String structName,
													   java.util.List args) {
		if (structName == null)
			throw new NullPointerException();
		throw new javax.jmi.reflect.TypeMismatchException(null, null, null);

	}

	public javax.jmi.reflect.RefStruct refCreateStruct(javax.jmi.reflect.RefObject dataType,
													   java.util.List args) {
		if (dataType == null)
			throw new NullPointerException();
		throw new javax.jmi.reflect.TypeMismatchException(null, null, null);

	}

	public javax.jmi.reflect.RefEnum refCreateEnum(String enumName, String literalName) {
		if (enumName == null)
			throw new NullPointerException();
		throw new javax.jmi.reflect.TypeMismatchException(null, null, null);

	}

	public javax.jmi.reflect.RefEnum refCreateEnum(javax.jmi.reflect.RefObject metaEnum,
												   String literalName) {
		if (metaEnum == null)
			throw new NullPointerException();
		throw new javax.jmi.reflect.TypeMismatchException(null, null, null);

	}

	/**
	 * Filled on the first call to refOutermostPackage; null means the lookup has not happened yet.
	 */
	private MofModelPackage mdfOutermostPackage = null;

	/**
	 * Resolves the MofModelPackage proxy from the repository on the first call and returns the
	 * cached value after that. The cast fails if the repository returns another type.
	 */
	public javax.jmi.reflect.RefPackage refOutermostPackage() {
		if (mdfOutermostPackage == null) {
			mdfOutermostPackage = (MofModelPackage) repository.getMetaObject(MofModelPackage.class);
		}
		return mdfOutermostPackage;
	}

	private MofModelPackage mdfImmediatePackage = null;

	/**
	 * Uses the same lookup as refOutermostPackage but keeps its own cache field. Both methods
	 * therefore return the proxy the repository holds for MofModelPackage.
	 */
	public javax.jmi.reflect.RefPackage refImmediatePackage() {
		if (mdfImmediatePackage == null) {
			mdfImmediatePackage = (MofModelPackage) repository.getMetaObject(MofModelPackage.class);
		}
		return mdfImmediatePackage;
	}

	public String mdfGetMofName() {
		return "FileExtension";
	}

	public String refMofId() {
		throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
	}

	/**
	 * Names the interface of the instances this proxy creates, unlike mdfGetInterfaceClass, which
	 * names the proxy's own interface.
	 */
	public Class mdfGetInstanceInterfaceClass() {
		return javax.jmi.model.FileExtension.class;
	}

	public void mdfAddValueBefore(String feature, Object beforeValue, Object newValue) {
		throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
	}

	public void mdfModifyValue(String feature, Object existingValue, Object newValue) {
		throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
	}

	public Object mdfInvokeOperation(String operation, java.util.List args) {
		throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
	}

	public Class mdfGetInterfaceClass() {
		return javax.jmi.model.FileExtensionClass.class;
	}

	private java.util.Collection allOfType = null;

	/**
	 * Built once and then cached. The collection wraps a list that holds a single proxy, the
	 * FileExtensionClass meta object, so only that one class proxy feeds the extent.
	 */
	public java.util.Collection refAllOfType() {
		if (allOfType != null)
			return allOfType;

		java.util.List proxies = new java.util.ArrayList();
		proxies.add(repository.getMetaObject(javax.jmi.model.FileExtensionClass.class));

		allOfType = new ru.jallezo.mdf.impl.MDFAllTypeCollection(proxies);

		return allOfType;
	}

	/**
	 * Plain factory with no preset identifiers; it uses the public one-argument constructor.
	 */
	public ru.jallezo.mdf.ext.MDFObject newInstance() {
		return new MOFFileExtensionImpl(repository);
	}

}
