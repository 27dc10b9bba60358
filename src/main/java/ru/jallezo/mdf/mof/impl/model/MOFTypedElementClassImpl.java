/*
 * Acts as the class proxy for the abstract TypedElement, so it has no factory methods and
 * refCreateInstance yields no object. Its one piece of real logic is refAllOfType, which gathers
 * ten class proxies from the repository into an MDFAllTypeCollection on first use and keeps it.
 * The two package accessors likewise fetch MofModelPackage from the repository on first call and
 * cache it in separate fields. The struct and enum methods reject every request with
 * NullPointerException or TypeMismatchException. The remaining reflective members delegate to
 * MDFClassImpl or route the String forms through mdfGetValue and mdfSetValue.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.jmi.model.AliasTypeClass;
import javax.jmi.model.AssociationEndClass;
import javax.jmi.model.AttributeClass;
import javax.jmi.model.CollectionTypeClass;
import javax.jmi.model.ConstantClass;
import javax.jmi.model.ParameterClass;
import javax.jmi.model.ReferenceClass;
import javax.jmi.model.StructuralFeatureClass;
import javax.jmi.model.StructureFieldClass;
import javax.jmi.model.TypedElement;
import javax.jmi.model.TypedElementClass;
import javax.jmi.reflect.RefEnum;
import javax.jmi.reflect.RefObject;
import javax.jmi.reflect.RefPackage;
import javax.jmi.reflect.RefStruct;
import javax.jmi.reflect.TypeMismatchException;

import ru.jallezo.mdf.ext.MofModelPackage;
import ru.jallezo.mdf.impl.MDFAllTypeCollection;
import ru.jallezo.mdf.impl.MDFClassImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Class proxy for TypedElement, which is abstract: it creates no instances, and its extent covers the
 * instances of its subclasses.
 */
public class MOFTypedElementClassImpl extends MDFClassImpl implements TypedElementClass {

    /**
     * Binds the proxy to its outermost package through MDFClassImpl; no other state is set up
     * until the lazy lookups run.
     */
    public MOFTypedElementClassImpl(MDFOutermostPackageImpl outermostPackage) {
        super(outermostPackage);
    }

    public void mdfSetValue(String feature, Object value) {
        super.mdfSetValue(feature, value);
    }

    // Class proxies keep no ID-addressed collections, so this is intentionally a no-op.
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

    public void mdfGetReferences(Map theElements) {
        super.mdfGetReferences(theElements);
    }

    public void mdfRemoveValue(String feature, Object existingValue) {
        super.mdfRemoveValue(feature, existingValue);
    }

    public Object refGetValue(RefObject feature) {
        return super.refGetValue(feature);
    }

    /**
     * Name-based reads and writes route through mdfGetValue and mdfSetValue, which here delegate
     * to the superclass.
     */
    public Object refGetValue(String feature) {
        return mdfGetValue(feature);
    }

    public void refSetValue(RefObject feature, Object value) {
        super.refSetValue(feature, value);
    }

    public void refSetValue(String feature, Object value) {
        mdfSetValue(feature, value);
    }

    public Object refInvokeOperation(RefObject requestedOperation, List args) {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    public Object refInvokeOperation(String requestedOperation, List args) {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    /**
     * TypedElement is abstract, so no instance can be created.
     */
    public RefObject refCreateInstance(List args) {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    public RefStruct refCreateStruct(String structName, List args) {
        // No struct type is defined here, so every non-null name is a type mismatch.
        if (structName == null) {
            throw new NullPointerException();
        }
        throw new TypeMismatchException(null, null, null);
    }

    /**
     * Same rule as the name form: null gives NullPointerException, any other data type
     * TypeMismatchException, and args is not read.
     */
    public RefStruct refCreateStruct(RefObject dataType, List args) {
        if (dataType == null) {
            throw new NullPointerException();
        }
        throw new TypeMismatchException(null, null, null);
    }

    public RefEnum refCreateEnum(String enumName, String literalName) {
        // Enum requests are refused the same way; literalName is not examined.
        if (enumName == null) {
            throw new NullPointerException();
        }
        throw new TypeMismatchException(null, null, null);
    }

    public RefEnum refCreateEnum(RefObject metaEnum, String literalName) {
        if (metaEnum == null) {
            throw new NullPointerException();
        }
        throw new TypeMismatchException(null, null, null);
    }

    private MofModelPackage mdfOutermostPackage = null;

    public RefPackage refOutermostPackage() {
        // Looked up once and cached; the immediate package below is the same MofModelPackage.
        if (mdfOutermostPackage == null) {
            mdfOutermostPackage = (MofModelPackage) repository.getMetaObject(MofModelPackage.class);
        }
        return mdfOutermostPackage;
    }

    /**
     * A separate cache from mdfOutermostPackage: each accessor does its own first lookup of the
     * same MofModelPackage.
     */
    private MofModelPackage mdfImmediatePackage = null;

    public RefPackage refImmediatePackage() {
        if (mdfImmediatePackage == null) {
            mdfImmediatePackage = (MofModelPackage) repository.getMetaObject(MofModelPackage.class);
        }
        return mdfImmediatePackage;
    }

    /**
     * The MOF name of the modelled class, distinct from the Java interfaces reported by the two
     * interface-class methods.
     */
    public String mdfGetMofName() {
        return "TypedElement";
    }

    public String refMofId() {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    /**
     * The instance interface is TypedElement, while the proxy reports TypedElementClass from
     * mdfGetInterfaceClass.
     */
    public Class mdfGetInstanceInterfaceClass() {
        return TypedElement.class;
    }

    public void mdfAddValueBefore(String feature, Object value, Object before) {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    public void mdfModifyValue(String feature, Object oldValue, Object newValue) {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    public Object mdfInvokeOperation(String feature, List args) {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    public Class mdfGetInterfaceClass() {
        return TypedElementClass.class;
    }

    /**
     * Null until refAllOfType first runs; from then on each call returns this same collection.
     */
    private Collection allOfType__ = null;

    /**
     * Built on the first call and reused. It covers this proxy and the proxies of all subclasses of
     * TypedElement.
     */
    public Collection refAllOfType() {
        if (allOfType__ == null) {
            List proxies = new ArrayList();
            // The list begins with the repository's TypedElementClass proxy and then adds nine
            // subclass proxies; a subclass proxy not added here is not among those handed to
            // MDFAllTypeCollection.
            proxies.add(repository.getMetaObject(TypedElementClass.class));
            proxies.add(repository.getMetaObject(CollectionTypeClass.class));
            proxies.add(repository.getMetaObject(AliasTypeClass.class));
            proxies.add(repository.getMetaObject(StructureFieldClass.class));
            proxies.add(repository.getMetaObject(StructuralFeatureClass.class));
            proxies.add(repository.getMetaObject(AttributeClass.class));
            proxies.add(repository.getMetaObject(ReferenceClass.class));
            proxies.add(repository.getMetaObject(AssociationEndClass.class));
            proxies.add(repository.getMetaObject(ParameterClass.class));
            proxies.add(repository.getMetaObject(ConstantClass.class));
            // Proxies are fetched at this first call only, so the collection keeps whatever
            // objects getMetaObject returned then.
            allOfType__ = new MDFAllTypeCollection(proxies);
        }
        return allOfType__;
    }
}
