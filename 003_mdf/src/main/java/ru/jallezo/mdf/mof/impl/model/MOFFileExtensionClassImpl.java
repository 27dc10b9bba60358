/*
 * Acts as the class proxy for FileExtension metaobjects. It builds new FileExtension instances
 * through the inherited repository, reports the MOF name and the two JMI interfaces involved, and
 * passes reflective feature access on to MDFClassImpl. The package lookups and the all-of-type
 * collection are fetched from the repository on first use and kept in fields, so later calls
 * return the same objects. Struct and enum creation reject every argument.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.ArrayList;
import java.util.Map;

import javax.jmi.model.FileExtension;
import javax.jmi.model.FileExtensionClass;
import javax.jmi.model.ModelPackage;
import javax.jmi.reflect.RefObject;
import javax.jmi.reflect.RefPackage;

import ru.jallezo.mdf.impl.MDFAllTypeCollection;

public class MOFFileExtensionClassImpl
        extends ru.jallezo.mdf.impl.MDFClassImpl
        implements javax.jmi.model.FileExtensionClass {
    /** Creates an instance of javax.jmi.model.FileExtension */
    @Override
    public FileExtension createFileExtension() {
        // The repository builds the object, and the cast expects that object to be a
        // MOFFileExtensionImpl; any other implementation causes a ClassCastException.
        return (MOFFileExtensionImpl) repository.create(FileExtension.class);
    }

    /** Creates an instance of javax.jmi.model.FileExtension */
    @Override
    public FileExtension createFileExtension(String name, String annotation, String extension, String mimeType) {
        // Each value goes through its own setter. setExtension and setMimeType each log undo and
        // fire an event only when their value changes, so a new instance populated here produces
        // those records after whatever setName and setAnnotation do.
        MOFFileExtensionImpl instance = (MOFFileExtensionImpl) repository.create(FileExtension.class);
        instance.setName(name);
        instance.setAnnotation(annotation);
        instance.setExtension(extension);
        instance.setMimeType(mimeType);
        return instance;
    }

    /**
     * The parent is passed up to MDFClassImpl, and the repository field used throughout this class
     * is inherited from there.
     */
    public MOFFileExtensionClassImpl(ru.jallezo.mdf.impl.MDFOutermostPackageImpl parent) {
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
        // The name-based form is routed through this class's mdfGetValue rather than the
        // superclass, so feature handling placed in mdfGetValue also applies here. The RefObject
        // form above goes straight to the superclass.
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
        // A null name fails with NullPointerException before any type check. Every other name is
        // rejected with TypeMismatchException, and the three struct and enum factories below
        // follow the same pattern.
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
     * Null until refOutermostPackage first runs, and after that it holds the ModelPackage fetched
     * from the repository.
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
        // Resolves the same ModelPackage meta object as refOutermostPackage, so both methods hand
        // back one object that is cached in two fields.
        if (immediatePackage == null)
            immediatePackage = (ModelPackage) repository.getMetaObject(ModelPackage.class);
        return immediatePackage;
    }


    @Override
    public String mdfGetMofName() {
        return "FileExtension";
    }

    @Override
    public String refMofId() {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    @Override
    public Class mdfGetInstanceInterfaceClass() {
        // This is the interface of the instances this proxy creates, while mdfGetInterfaceClass
        // returns the proxy's own interface.
        return FileExtension.class;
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
        return FileExtensionClass.class;
    }

    private java.util.Collection allOfType = null;

    @Override
    public java.util.Collection refAllOfType() {
        // Built once and then reused, so meta objects registered with the repository after the
        // first call never appear in it.
        if (allOfType == null) {
            java.util.List allOfTypeList = new ArrayList();
            // The list holds a single entry, this metaclass's own proxy, with no other class
            // proxies beside it.
            allOfTypeList.add(repository.getMetaObject(FileExtensionClass.class));
            allOfType = new MDFAllTypeCollection(allOfTypeList);
        }
        return allOfType;
    }


}
