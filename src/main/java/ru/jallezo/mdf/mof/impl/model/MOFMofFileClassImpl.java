/*
 * Acts as the class proxy for MofFile objects. It creates instances through the repository, either
 * empty or with seven attributes set, and builds them directly for reading or bare creation.
 * Feature access passes to MDFClassImpl, and the string-named ref accessors route through the mdf
 * methods. Struct and enum requests with a non-null argument always end in TypeMismatchException.
 * Package proxies and the all-of-type collection are fetched once from the repository and then
 * reused.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.jmi.model.MofFile;
import javax.jmi.model.MofFileClass;
import javax.jmi.model.VisibilityKind;
import javax.jmi.reflect.RefEnum;
import javax.jmi.reflect.RefObject;
import javax.jmi.reflect.RefPackage;
import javax.jmi.reflect.RefStruct;
import javax.jmi.reflect.TypeMismatchException;
import javax.jmi.reflect.WrongSizeException;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MofModelPackage;
import ru.jallezo.mdf.impl.MDFAllTypeCollection;
import ru.jallezo.mdf.impl.MDFClassImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

public class MOFMofFileClassImpl extends MDFClassImpl implements MofFileClass {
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

    public MOFMofFileClassImpl(MDFOutermostPackageImpl outermostPackage) {
        super(outermostPackage);
    }

    @Override
    public ru.jallezo.mdf.impl.MDFObjectImpl newInstance(String uuid, String xmiid) {
        return new MOFMofFileImpl(repository, uuid, xmiid);
    }

    /**
     * Keyed by the MofFile interface. The cast assumes the repository returns a MofFile for it.
     */
    final public MofFile createMofFile() {
        return (MofFile) repository.create(MofFile.class);
    }

    /**
     * After repository creation, the seven setters run in parameter order. The cast to
     * MOFMofFileImpl fails with ClassCastException for any other implementation.
     */
    final public MofFile createMofFile(String name, String annotation,
                                       boolean isRoot,
                                       boolean isLeaf,
                                       boolean isAbstract,
                                       VisibilityKind visibility,
                                       boolean isSingleton) {
        MOFMofFileImpl mofFile = (MOFMofFileImpl) repository.create(MofFile.class);
        mofFile.setName(name);
        mofFile.setAnnotation(annotation);
        mofFile.setRoot(isRoot);
        mofFile.setLeaf(isLeaf);
        mofFile.setAbstract(isAbstract);
        mofFile.setVisibility(visibility);
        mofFile.setSingleton(isSingleton);
        return mofFile;
    }

    public Object refGetValue(RefObject feature) {
        return super.refGetValue(feature);
    }

    /**
     * Goes through mdfGetValue, which here just defers to the superclass.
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
     * Argument count selects the path: 0 creates an empty MofFile, and 7 fill name, annotation,
     * isRoot, isLeaf, isAbstract, visibility and isSingleton in that order. Any other count throws
     * WrongSizeException. A null list throws NullPointerException.
     */
    public RefObject refCreateInstance(List args) {
        if (args == null) {
            throw new NullPointerException();
        }
        if (args.size() == 0) {
            return createMofFile();
        } else if (args.size() == 7) { // 7 attributes
            // Collect args in to vars and call method:
            String name = (String) args.get(0);
            // Each Boolean is unboxed with booleanValue, so a null in positions 2, 3, 4 or 6
            // throws NullPointerException, and a non-Boolean throws ClassCastException. For
            // example, Boolean.TRUE at index 2 sets isRoot.
            String annotation = (String) args.get(1);
            boolean isRoot = ((Boolean) args.get(2)).booleanValue();
            boolean isLeaf = ((Boolean) args.get(3)).booleanValue();
            boolean isAbstract = ((Boolean) args.get(4)).booleanValue();
            VisibilityKind visibility = (VisibilityKind) args.get(5);
            boolean isSingleton = ((Boolean) args.get(6)).booleanValue();
            return createMofFile(name, annotation, isRoot, isLeaf, isAbstract, visibility, isSingleton);
        } else {
            // Some number of arguments were provided but did not match method
            // above.
            throw new WrongSizeException(null);
        }
    }

    /**
     * No struct type exists on this proxy. Null gives NullPointerException, and any other name
     * gives TypeMismatchException with null details.
     */
    public RefStruct refCreateStruct(String structName, List args) {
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
     * As with structs, every non-null enum name is rejected, and the literal name is never
     * examined.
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

    /**
     * Looked up lazily by MofModelPackage key and kept for later calls.
     */
    private MofModelPackage mdfOutermostPackage = null;

    public RefPackage refOutermostPackage() {
        if (mdfOutermostPackage == null) {
            mdfOutermostPackage = (MofModelPackage) repository.getMetaObject(MofModelPackage.class);
        }
        return mdfOutermostPackage;
    }

    /**
     * Cached separately from the outermost package, though it is fetched with the same key.
     */
    private MofModelPackage mdfImmediatePackage = null;

    public RefPackage refImmediatePackage() {
        if (mdfImmediatePackage == null) {
            mdfImmediatePackage = (MofModelPackage) repository.getMetaObject(MofModelPackage.class);
        }
        return mdfImmediatePackage;
    }

    public String mdfGetMofName() {
        return "Class";
    }

    public String refMofId() {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    /**
     * Instances made by this proxy implement MofFile, while the proxy itself answers to
     * MofFileClass in mdfGetInterfaceClass.
     */
    public Class mdfGetInstanceInterfaceClass() {
        return MofFile.class;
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
        return MofFileClass.class;
    }

    // Lazily created collection of all instances of this type.
    private Collection allOfType__ = null;

    /**
     * Created once, on demand, from a list holding only the MofFileClass meta object. Every later
     * call returns the same MDFAllTypeCollection.
     */
    public java.util.Collection refAllOfType() {
        if (allOfType__ == null) {
            java.util.List proxies = new java.util.ArrayList();
            proxies.add(repository.getMetaObject(
                    MofFileClass.class));
            allOfType__ = new MDFAllTypeCollection(proxies);
        }
        return allOfType__;

    }


    /**
     * No UUID or XMI id is given here, unlike the reader-path newInstance above.
     */
    public MDFObject newInstance() {
        return new MOFMofFileImpl(repository);
    }
}
