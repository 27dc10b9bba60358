/*
 * Implements the class proxy for MOF Feature, which answers class-level reflective calls instead
 * of standing for one feature. Value access and reference collection go straight to MDFClassImpl.
 * The metadata identifies the proxy by the MOF name Feature, the instance interface Feature and
 * the proxy interface FeatureClass. refAllOfType gathers the proxies of Feature and of its
 * subtypes into one collection. The package accessors look up the MofModelPackage metaobject once
 * and cache it.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.jmi.model.AttributeClass;
import javax.jmi.model.BehavioralFeatureClass;
import javax.jmi.model.Feature;
import javax.jmi.model.FeatureClass;
import javax.jmi.model.MofExceptionClass;
import javax.jmi.model.OperationClass;
import javax.jmi.model.ReferenceClass;
import javax.jmi.model.StructuralFeatureClass;
import javax.jmi.reflect.RefEnum;
import javax.jmi.reflect.RefObject;
import javax.jmi.reflect.RefPackage;
import javax.jmi.reflect.RefStruct;
import javax.jmi.reflect.TypeMismatchException;

import ru.jallezo.mdf.impl.MDFAllTypeCollection;
import ru.jallezo.mdf.impl.MDFClassImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

public class MOFFeatureClassImpl extends MDFClassImpl implements FeatureClass {


    public MOFFeatureClassImpl(MDFOutermostPackageImpl outermostPackage) {
        super(outermostPackage);
    }

    /**
     * None of the value methods here add features of their own, so each feature name or RefObject
     * is handled by MDFClassImpl.
     */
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


    public void mdfGetReferences(Map theElements) {

        super.mdfGetReferences(theElements);
    }

    public void mdfRemoveValue(String feature, Object existingValue) {

        super.mdfRemoveValue(feature, existingValue);
    }


    public Object refGetValue(RefObject feature) {

        return super.refGetValue(feature);
    }

    public Object refGetValue(String feature) {
        // The String overloads route through the mdf methods, while the RefObject overloads call
        // the superclass's ref methods directly.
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

    public RefObject refCreateInstance(List args) {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    public RefStruct refCreateStruct(String structName, List args) {
        // The null check comes first, so a null name gives NullPointerException and any non-null
        // name gives TypeMismatchException; this proxy creates no structs.
        if (structName == null) {

            throw new NullPointerException();
        }

        throw new TypeMismatchException(null, null, null);
    }

    public RefStruct refCreateStruct(RefObject dataType, List args) {
        if (dataType == null) {

            throw new NullPointerException();
        }

        throw new TypeMismatchException(null, null, null);
    }

    /**
     * Enum creation follows the same rule: NullPointerException for a null argument,
     * TypeMismatchException otherwise.
     */
    public RefEnum refCreateEnum(String enumName, String literalName) {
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

    private ru.jallezo.mdf.ext.MofModelPackage mdfOutermostPackage = null;

    /**
     * Both the outermost and the immediate package are the MofModelPackage metaobject, looked up
     * lazily and kept in separate fields.
     */
    public RefPackage refOutermostPackage() {

        if (mdfOutermostPackage == null) {
            mdfOutermostPackage = (ru.jallezo.mdf.ext.MofModelPackage) repository.getMetaObject(ru.jallezo.mdf.ext.MofModelPackage.class);
        }

        return mdfOutermostPackage;
    }

    private ru.jallezo.mdf.ext.MofModelPackage mdfImmediatePackage = null;

    public RefPackage refImmediatePackage() {

        if (mdfImmediatePackage == null) {
            mdfImmediatePackage = (ru.jallezo.mdf.ext.MofModelPackage) repository.getMetaObject(ru.jallezo.mdf.ext.MofModelPackage.class);
        }

        return mdfImmediatePackage;
    }

    public String mdfGetMofName() {
        return "Feature";
    }

    public String refMofId() {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }


    /**
     * Feature is the interface that instances of this proxy implement; mdfGetInterfaceClass below
     * names the proxy's own interface, FeatureClass.
     */
    public Class mdfGetInstanceInterfaceClass() {
        return Feature.class;
    }

    public void mdfAddValueBefore(String feature, Object value, Object beforeValue) {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    public void mdfModifyValue(String feature, Object oldValue, Object newValue) {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    public Object mdfInvokeOperation(String feature, List args) {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    public Class mdfGetInterfaceClass() {
        return FeatureClass.class;
    }

    /**
     * Built on the first call to refAllOfType and then reused, so its list of proxies is fixed at
     * that point.
     */
    private Collection allOfType__ = null;

    public Collection refAllOfType() {
        // Collects seven proxies: FeatureClass itself plus those for Operation, StructuralFeature,
        // MofException, Attribute, BehavioralFeature and Reference, the MOF types that specialize
        // Feature. They are handed to MDFAllTypeCollection as a single list.
        if (allOfType__ == null) {
            java.util.List proxies = new ArrayList();
            proxies.add(repository.getMetaObject(OperationClass.class));
            proxies.add(repository.getMetaObject(FeatureClass.class));
            proxies.add(repository.getMetaObject(StructuralFeatureClass.class));
            proxies.add(repository.getMetaObject(MofExceptionClass.class));
            proxies.add(repository.getMetaObject(AttributeClass.class));
            proxies.add(repository.getMetaObject(BehavioralFeatureClass.class));
            proxies.add(repository.getMetaObject(ReferenceClass.class));

            allOfType__ = new MDFAllTypeCollection(proxies);
        }

        return allOfType__;
    }


}
