/*
 * Acts as the class proxy for the GeneralizableElement metaclass. It reports that metaclass's MOF
 * name and interfaces, passes reflective feature access to MDFClassImpl, and rejects struct and
 * enum creation. It offers no typed factory methods. Its one substantial piece of logic is
 * refAllOfType, which gathers the class proxies it lists from the repository into one collection
 * that is built on first call and then reused.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.ArrayList;
import java.util.Map;

import javax.jmi.model.AliasTypeClass;
import javax.jmi.model.AssociationClass;
import javax.jmi.model.ClassifierClass;
import javax.jmi.model.CollectionTypeClass;
import javax.jmi.model.DataTypeClass;
import javax.jmi.model.EnumerationTypeClass;
import javax.jmi.model.GeneralizableElement;
import javax.jmi.model.GeneralizableElementClass;
import javax.jmi.model.ModelPackage;
import javax.jmi.model.MofClassClass;
import javax.jmi.model.MofPackageClass;
import javax.jmi.model.PrimitiveTypeClass;
import javax.jmi.model.StructureTypeClass;
import javax.jmi.reflect.RefObject;
import javax.jmi.reflect.RefPackage;

import ru.jallezo.mdf.impl.MDFAllTypeCollection;

public class MOFGeneralizableElementClassImpl
        extends ru.jallezo.mdf.impl.MDFClassImpl
        implements javax.jmi.model.GeneralizableElementClass {
    /**
     * The parent goes to MDFClassImpl, which supplies the repository field used by the lookups
     * below.
     */
    public MOFGeneralizableElementClassImpl(ru.jallezo.mdf.impl.MDFOutermostPackageImpl parent) {
        super(parent);
    }

    @Override
    public void mdfSetValue(String feature, Object value) {
        super.mdfSetValue(feature, value);
    }

    @Override
    public void mdfSetValueByID(int id, Object value) {
    }

    @Override
    public java.lang.Class mdfGetFeatureElementType(String feature) {
        return super.mdfGetFeatureElementType(feature);
    }

    @Override
    public java.lang.Class mdfGetFeatureType(String feature) {
        return super.mdfGetFeatureType(feature);
    }

    @Override
    public Object mdfGetValue(String feature) {
        return super.mdfGetValue(feature);
    }

    @Override
    public void mdfGetReferences(Map refs) {
        super.mdfGetReferences(refs);
    }

    @Override
    public void mdfRemoveValue(String feature, Object value) {
        super.mdfRemoveValue(feature, value);
    }

    @Override
    public Object refGetValue(RefObject feat) {
        return super.refGetValue(feat);
    }

    @Override
    public Object refGetValue(String feature) {
        // Routes through this class's mdfGetValue, so handling placed there also serves name-based
        // reflective reads; refSetValue(String) below works the same way through mdfSetValue.
        return mdfGetValue(feature);
    }

    @Override
    public void refSetValue(RefObject feat, Object value) {
        super.refSetValue(feat, value);
    }

    @Override
    public void refSetValue(String feature, Object value) {
        mdfSetValue(feature, value);
    }

    @Override
    public Object refInvokeOperation(RefObject op, java.util.List args) {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    @Override
    public Object refInvokeOperation(String op, java.util.List args) {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    @Override
    public javax.jmi.reflect.RefObject refCreateInstance(java.util.List list) {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    @Override
    public javax.jmi.reflect.RefStruct refCreateStruct(String typeName,
                                                       java.util.List contents) {
        // Null input raises NullPointerException first, and any other name raises
        // TypeMismatchException. The remaining struct and enum factories apply the same two-step
        // rule.
        if (typeName == null) {
            throw new NullPointerException();
        }
        throw new javax.jmi.reflect.TypeMismatchException(null, null, null);
    }

    @Override
    public javax.jmi.reflect.RefStruct refCreateStruct(RefObject type,
                                                       java.util.List contents) {
        if (type == null) {
            throw new NullPointerException();
        }
        throw new javax.jmi.reflect.TypeMismatchException(null, null, null);
    }

    @Override
    public javax.jmi.reflect.RefEnum refCreateEnum(String typeName, String literalName) {
        if (typeName == null) {
            throw new NullPointerException();
        }
        throw new javax.jmi.reflect.TypeMismatchException(null, null, null);
    }

    @Override
    public javax.jmi.reflect.RefEnum refCreateEnum(RefObject type, String literalName) {
        if (type == null) {
            throw new NullPointerException();
        }
        throw new javax.jmi.reflect.TypeMismatchException(null, null, null);
    }

    /**
     * Holds the ModelPackage after the first refOutermostPackage call, and stays null before then.
     */
    private ModelPackage outermostPackage = null;

    @Override
    public RefPackage refOutermostPackage() {
        if (outermostPackage == null)
            outermostPackage = (ModelPackage) repository.getMetaObject(ModelPackage.class);
        return outermostPackage;
    }

    private ModelPackage immediatePackage = null;

    @Override
    public RefPackage refImmediatePackage() {
        // Looks up the same ModelPackage as refOutermostPackage but caches it in its own field, so
        // both methods return one object.
        if (immediatePackage == null)
            immediatePackage = (ModelPackage) repository.getMetaObject(ModelPackage.class);
        return immediatePackage;
    }


    @Override
    public String mdfGetMofName() {
        // Plain MOF name with no package prefix.
        return "GeneralizableElement";
    }

    @Override
    public String refMofId() {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    @Override
    public Class mdfGetInstanceInterfaceClass() {
        // This is the interface implemented by the metaobjects this proxy stands for, while
        // mdfGetInterfaceClass below names the proxy's own interface.
        return GeneralizableElement.class;
    }

    @Override
    public void mdfAddValueBefore(String feature, Object value, Object beforeValue) {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    @Override
    public void mdfModifyValue(String feature, Object oldValue, Object newValue) {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    @Override
    public Object mdfInvokeOperation(String operation, java.util.List params) {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");

    }

    @Override
    public Class mdfGetInterfaceClass() {
        return GeneralizableElementClass.class;
    }

    private java.util.Collection allOfType = null;

    @Override
    public java.util.Collection refAllOfType() {
        // Eleven proxies are fetched on the first call only. A metaclass added to this list
        // affects only proxies whose collection has not been built yet.
        if (allOfType == null) {
            java.util.List allOfTypeList = new ArrayList();
            allOfTypeList.add(repository.getMetaObject(CollectionTypeClass.class));
            allOfTypeList.add(repository.getMetaObject(MofClassClass.class));
            allOfTypeList.add(repository.getMetaObject(PrimitiveTypeClass.class));
            allOfTypeList.add(repository.getMetaObject(DataTypeClass.class));
            allOfTypeList.add(repository.getMetaObject(AliasTypeClass.class));
            allOfTypeList.add(repository.getMetaObject(EnumerationTypeClass.class));
            allOfTypeList.add(repository.getMetaObject(ClassifierClass.class));
            // The GeneralizableElement proxy itself sits among the others, so its position in the
            // list is not first.
            allOfTypeList.add(repository.getMetaObject(GeneralizableElementClass.class));
            allOfTypeList.add(repository.getMetaObject(StructureTypeClass.class));
            allOfTypeList.add(repository.getMetaObject(AssociationClass.class));
            allOfTypeList.add(repository.getMetaObject(MofPackageClass.class));
            // MDFAllTypeCollection wraps the finished list, and the same wrapper is returned on
            // every later call.
            allOfType = new MDFAllTypeCollection(allOfTypeList);
        }
        return allOfType;
    }


}
