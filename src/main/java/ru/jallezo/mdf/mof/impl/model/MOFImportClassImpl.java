/*
 * Serves as the class proxy for MOF Import objects. It creates MOFImportImpl instances either bare
 * or with name, annotation, visibility and isClustered set. refCreateInstance checks a reflective
 * argument list and hands it to the typed createImport overloads, which call repository.create
 * with the Import interface class. Class objects are loaded by name on first need and cached in
 * static fields shared by every proxy. The immediate package, the meta-object and the all-of-type
 * collection are cached per proxy instance. Operations, enums and structs are not supported, so
 * those reflective calls always throw.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.ArrayList;
import java.util.List;

import javax.jmi.model.ImportClass;
import javax.jmi.model.ModelPackage;
import javax.jmi.reflect.InvalidCallException;
import javax.jmi.reflect.InvalidNameException;
import javax.jmi.reflect.JmiException;
import javax.jmi.reflect.RefEnum;
import javax.jmi.reflect.RefObject;
import javax.jmi.reflect.RefPackage;
import javax.jmi.reflect.RefStruct;
import javax.jmi.reflect.TypeMismatchException;
import javax.jmi.reflect.WrongSizeException;

import ru.jallezo.mdf.impl.MDFAllTypeCollection;
import ru.jallezo.mdf.impl.MDFClassImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Gets the repository field and the generic feature machinery from MDFClassImpl, and adds
 * Import-specific creation and metadata on top.
 */
public class MOFImportClassImpl extends MDFClassImpl implements ImportClass {
    public Class mdfGetFeatureElementType(String feature) {
        return super.mdfGetFeatureElementType(feature);
    }

    public Class mdfGetFeatureType(String feature) {
        return super.mdfGetFeatureType(feature);
    }

    public MOFImportClassImpl(MDFOutermostPackageImpl impl) {
        super(impl);
    }

    @Override
    public ru.jallezo.mdf.impl.MDFObjectImpl newInstance(String uuid, String xmiid) {
        // Used for objects that come with known identifiers. It reaches the protected
        // three-argument constructor because both classes share a package.
        return new MOFImportImpl(repository, uuid, xmiid);
    }

    /**
     * Cached result of refImmediatePackage. It is null until the first call.
     */
    private ModelPackage mdfImmediatePackage = null;
    public final javax.jmi.model.Import createImport() throws JmiException {
        // The ternary loads and caches the Import Class on first use. The cast relies on
        // repository.create returning an Import for that class.
        return (javax.jmi.model.Import) this.repository.create(importType==null? importType=loadClass("javax.jmi.model.Import"):importType);
    }


    public final javax.jmi.model.Import createImport(java.lang.String name, java.lang.String annotation, javax.jmi.model.VisibilityKind visibility, boolean isClustered) throws JmiException {
        // The setters run in the order name, annotation, visibility, isClustered. setVisibility
        // and setClustered each log undo and fire an event separately when those are enabled.
        MOFImportImpl obj = (MOFImportImpl) this.repository.create(importType==null? importType=loadClass("javax.jmi.model.Import"):importType);
        obj.setName(name);
        obj.setAnnotation(annotation);
        obj.setVisibility(visibility);
        obj.setClustered(isClustered);
        return obj;
    }


    /**
     * Collection returned by refAllOfType. It is built once and kept for the life of this proxy.
     */
    private java.util.Collection allOfType__ = null;
    /**
     * Filled lazily by refMetaObject.
     */
    private RefObject metaobject = null;
    public Object refGetValue(String feature) throws JmiException {
        // A string-named feature goes to the inherited mdfGetValue, not to super.refGetValue.
        return mdfGetValue(feature);
    }


    public Object refGetValue(RefObject feature) throws JmiException {
        return super.refGetValue(feature);
    }


    public void refSetValue(RefObject feature, Object value) throws JmiException {
        super.refSetValue(feature, value);
    }


    public void refSetValue(String feature, Object value) throws JmiException {
        mdfSetValue(feature, value);
    }


    /**
     * Import has no operations callable through this proxy, so every invocation is rejected.
     */
    public Object refInvokeOperation(RefObject requestedOperation, List args) throws JmiException {throw new InvalidCallException(requestedOperation, this.refMetaObject());}


    public Object refInvokeOperation(String requestedOperation, List args) throws JmiException {throw new InvalidNameException(requestedOperation);}


    public javax.jmi.reflect.RefObject refCreateInstance(java.util.List args) throws JmiException {
        // A null list is refused with a localized message instead of being treated as empty.
        if (args == null) {
            String s = "";
                s = ru.jallezo.mdf.impl.Messages.getString("MDFClassImpl_NullInstanceArgs");
            throw new NullPointerException(s);
        }
        // An empty list gives a bare Import with default attribute values.
        if (args.size() == 0)
            return this.createImport();

        // Any size other than 0 or 4 is rejected, so three arguments throw WrongSizeException.
        if (args.size() != 4)
            throw new WrongSizeException(this.refMetaObject());

        java.lang.String name;
        java.lang.String annotation;
        javax.jmi.model.VisibilityKind visibility;
        boolean isClustered;
        {
            // Arguments are positional: 0 name, 1 annotation, 2 visibility, 3 isClustered. A null
            // in any slot fails instanceof and throws TypeMismatchException.
            Object o = args.get(0);
            if (o instanceof java.lang.String)
                name = (java.lang.String) o;
            else
                throw new TypeMismatchException((stringType==null? stringType=loadClass("java.lang.String"):stringType), o, this.refMetaObject());
        }

        {
            Object o = args.get(1);
            if (o instanceof java.lang.String)
                annotation = (java.lang.String) o;
            else
                throw new TypeMismatchException((stringType==null? stringType=loadClass("java.lang.String"):stringType), o, this.refMetaObject());
        }

        {
            Object o = args.get(2);
            if (o instanceof javax.jmi.model.VisibilityKind)
                visibility = (javax.jmi.model.VisibilityKind) o;
            else
                throw new TypeMismatchException((visibilityKindType==null? visibilityKindType=loadClass("javax.jmi.model.VisibilityKind"):visibilityKindType), o, this.refMetaObject());
        }

        {
            // isClustered must be passed boxed as a Boolean. Boolean.TRUE becomes true, while the
            // String "true" throws TypeMismatchException.
            Object o = args.get(3);
            if (o instanceof java.lang.Boolean)
                isClustered = ((java.lang.Boolean) o).booleanValue();
            else
                throw new TypeMismatchException((booleanType==null? booleanType=loadClass("java.lang.Boolean"):booleanType), o, this.refMetaObject());
        }

        return this.createImport(name, annotation, visibility, isClustered);
    }


    /**
     * A null metaEnum gets NullPointerException, and any other value gets InvalidCallException.
     */
    public RefEnum refCreateEnum(RefObject metaEnum, java.lang.String literalName) throws JmiException {
        if (metaEnum == null)
            throw new NullPointerException();
        else
            throw new InvalidCallException(metaEnum, this.refMetaObject());
    }


    public RefEnum refCreateEnum(String qualifiedEnumName, String literalName) throws JmiException {
        if (qualifiedEnumName == null)
            throw new NullPointerException();
        else
            throw new InvalidNameException(qualifiedEnumName);
    }


    /**
     * A null name gets a NullPointerException with a localized message. Any other name is rejected
     * as unknown.
     */
    public javax.jmi.reflect.RefStruct refCreateStruct(String qualifiedStructureTypeName, List args) throws JmiException {
        if (qualifiedStructureTypeName == null) {
            String s = "";
                s = ru.jallezo.mdf.impl.Messages.getString("MDFClassImpl_NullStructClass");
            throw new NullPointerException(s);
        }
        throw new InvalidNameException(qualifiedStructureTypeName);
    }


    public RefStruct refCreateStruct(RefObject metaStruct, List args) throws JmiException {
        if (metaStruct == null) {
            String s = "";
                s = ru.jallezo.mdf.impl.Messages.getString("MDFClassImpl_NullEnumClass");
            throw new NullPointerException(s);
        }
        // Any non-null meta object is rejected, and no name is passed to the exception.
        throw new InvalidNameException(null);
    }



    public RefPackage refImmediatePackage()
    {
      // Looked up by the ru.jallezo.mdf.ext.MofModelPackage class and cast to ModelPackage. Later
      // calls return the cached value.
      if (mdfImmediatePackage==null)
        mdfImmediatePackage = (ModelPackage)repository.getMetaObject(modelPackageType==null? modelPackageType=loadClass("ru.jallezo.mdf.ext.MofModelPackage"):modelPackageType);
      return mdfImmediatePackage;
    }


    /**
     * The MOF model package is both the immediate and the outermost package of this proxy.
     */
    public RefPackage refOutermostPackage()
    {
      return refImmediatePackage();
    }


    public String mdfGetMofName() {
        // MOF name reported for this class proxy.
        return "Import";
    }


    public Class mdfGetInstanceInterfaceClass()  {
        // The interface of instances, as opposed to mdfGetInterfaceClass, which returns the
        // proxy's own interface ImportClass.
        return importType==null? importType=loadClass("javax.jmi.model.Import"):importType;
    }


    public Class mdfGetInterfaceClass()  {
        return importClassType==null? importClassType=loadClass("javax.jmi.model.ImportClass"):importClassType;
    }


    public java.util.Collection refAllOfType() {
      if (allOfType__==null)
      {
        // Starts from a one-element list holding the ImportClass meta-object registered in the
        // repository. MDFAllTypeCollection decides what the collection yields.
        List proxies = new ArrayList();
        proxies.add(repository.getMetaObject(importClassType==null? importClassType=loadClass("javax.jmi.model.ImportClass"):importClassType));
        allOfType__ = new MDFAllTypeCollection(proxies);
      }
      return allOfType__;
    }


    public javax.jmi.reflect.RefObject refMetaObject() {
        // Resolved by package name "Model" and class name "Import", then cached.
        if (metaobject == null)
            metaobject = this.repository.getMofMetaObject("Model", "Import");
        return metaobject;
    }


    /**
     * Each field is filled on first need through loadClass and then reused.
     */
    static Class importType;
    static Class stringType;
    static Class visibilityKindType;
    static Class booleanType;
    static Class modelPackageType;
    static Class importClassType;
    static Class loadClass(String className) {
        try
        {
            // A missing class is rethrown as NoClassDefFoundError with the original message, so
            // callers need not catch a checked exception.
            return Class.forName(className);
        } catch (ClassNotFoundException e) {throw new NoClassDefFoundError(e.getMessage());}
    }

    /**
     * Returns a bare instance with default attribute values.
     */
    public ru.jallezo.mdf.ext.MDFObject newInstance() {
        // Uses the single-argument constructor, so no uuid or xmi id is supplied.
        return new MOFImportImpl(repository);
    }
}
