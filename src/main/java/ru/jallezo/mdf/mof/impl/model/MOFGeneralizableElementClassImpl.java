/*
 * Serves as the class proxy for GeneralizableElement in the MOF model repository, answering
 * reflective questions about that metaclass and its extent. Feature access by name goes to the
 * MDFClassImpl base class. The package proxies are looked up once through repository.getMetaObject
 * and then cached in fields. The extent is built from the class proxy of GeneralizableElement and
 * those of ten other metaclasses, so refAllOfType spans several kinds of model element, not just
 * one.
 */
package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.GeneralizableElementClass;

import ru.jallezo.mdf.ext.MofModelPackage;
import ru.jallezo.mdf.impl.MDFClassImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Implementation of class GeneralizableElement
 */
public class MOFGeneralizableElementClassImpl extends MDFClassImpl
		implements GeneralizableElementClass {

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

	public MOFGeneralizableElementClassImpl(MDFOutermostPackageImpl outermostPackage) {
		super(outermostPackage);
	}

	public Object refGetValue(javax.jmi.reflect.RefObject feature) {
		return super.refGetValue(feature);
	}

	/**
	 * Reads by feature name go to mdfGetValue, which only delegates to the base class.
	 */
	public Object refGetValue(String feature) {
		return mdfGetValue(feature);
	}

	public void refSetValue(javax.jmi.reflect.RefObject feature, Object value) {
		super.refSetValue(feature, value);
	}

	/**
	 * Writes by feature name go to mdfSetValue, which only delegates to the base class.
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
	 * TypeMismatchException whose details are null. The struct and enum overloads below follow the
	 * same pattern.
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
	 * Null until refOutermostPackage first runs; after that it holds the looked-up proxy.
	 */
	private MofModelPackage mdfOutermostPackage = null;

	/**
	 * Resolves the MofModelPackage proxy on the first call and then returns the cached value. The
	 * cast fails if the repository returns another type.
	 */
	public javax.jmi.reflect.RefPackage refOutermostPackage() {
		if (mdfOutermostPackage == null) {
			mdfOutermostPackage = (MofModelPackage) repository.getMetaObject(MofModelPackage.class);
		}
		return mdfOutermostPackage;
	}

	private MofModelPackage mdfImmediatePackage = null;

	/**
	 * Uses the same lookup as refOutermostPackage but its own cache field, so both methods return
	 * the repository's MofModelPackage proxy.
	 */
	public javax.jmi.reflect.RefPackage refImmediatePackage() {
		if (mdfImmediatePackage == null) {
			mdfImmediatePackage = (MofModelPackage) repository.getMetaObject(MofModelPackage.class);
		}
		return mdfImmediatePackage;
	}

	public String mdfGetMofName() {
		return "GeneralizableElement";
	}

	public String refMofId() {
		throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
	}

	/**
	 * Names the interface of GeneralizableElement instances, unlike mdfGetInterfaceClass, which
	 * names this proxy's own interface.
	 */
	public Class mdfGetInstanceInterfaceClass() {
		return javax.jmi.model.GeneralizableElement.class;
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
		return javax.jmi.model.GeneralizableElementClass.class;
	}

	/**
	 * Caches the extent collection; null means refAllOfType has not yet built it.
	 */
	private java.util.Collection allOfType = null;

	/**
	 * Built on the first call and cached in allOfType, so later calls return the same collection.
	 * The list holds eleven class proxies, covering GeneralizableElement and ten other metaclasses
	 * such as MofClass, DataType, Association and MofPackage. MDFAllTypeCollection receives only
	 * the proxies listed here.
	 */
	public java.util.Collection refAllOfType() {
		if (allOfType != null)
			return allOfType;

		java.util.List proxies = new java.util.ArrayList();
		proxies.add(repository.getMetaObject(javax.jmi.model.CollectionTypeClass.class));
		proxies.add(repository.getMetaObject(javax.jmi.model.MofClassClass.class));
		proxies.add(repository.getMetaObject(javax.jmi.model.PrimitiveTypeClass.class));
		proxies.add(repository.getMetaObject(javax.jmi.model.DataTypeClass.class));
		proxies.add(repository.getMetaObject(javax.jmi.model.AliasTypeClass.class));
		proxies.add(repository.getMetaObject(javax.jmi.model.EnumerationTypeClass.class));
		proxies.add(repository.getMetaObject(javax.jmi.model.ClassifierClass.class));
		// The proxy for GeneralizableElementClass is itself one of the eleven, so the extent
		// covers this class as well as the others.
		proxies.add(repository
				.getMetaObject(javax.jmi.model.GeneralizableElementClass.class));
		proxies.add(repository.getMetaObject(javax.jmi.model.StructureTypeClass.class));
		proxies.add(repository.getMetaObject(javax.jmi.model.AssociationClass.class));
		proxies.add(repository.getMetaObject(javax.jmi.model.MofPackageClass.class));

		allOfType = new ru.jallezo.mdf.impl.MDFAllTypeCollection(proxies);

		return allOfType;
	}

}
