/*
 * Serves as the class proxy for StructureType objects: it builds instances, answers reflective
 * metadata queries and reports the packages it belongs to. The createStructureType methods obtain
 * instances from repository.create. The two newInstance methods call a constructor directly, and
 * one of them passes a UUID and XMI id. refCreateInstance picks the no-argument or six-argument
 * create method by the size of the list, unboxing the three flags on the way, and the struct and
 * enum factories throw on every call. Package lookups and the all-of-type collection are fetched
 * on first use and kept in fields.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.jmi.model.StructureType;
import javax.jmi.model.StructureTypeClass;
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

/**
 * Class proxy for StructureType. It creates instances through the repository and answers reflective
 * queries.
 */
public class MOFStructureTypeClassImpl extends MDFClassImpl implements StructureTypeClass {

    public MOFStructureTypeClassImpl(MDFOutermostPackageImpl outermostPackage) {
        super(outermostPackage);
    }

    @Override
    public ru.jallezo.mdf.impl.MDFObjectImpl newInstance(String uuid, String xmiid) {
        return new MOFStructureTypeImpl(repository, uuid, xmiid);
    }

    /**
     * Each mdf accessor here forwards unchanged to MDFClassImpl.
     */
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

    /**
     * Every attribute keeps the default of a newly created object.
     */
    final public StructureType createStructureType() {
        return (StructureType) repository.create(StructureType.class);
    }

    /**
     * The cast assumes the repository creates MOFStructureTypeImpl objects. Attributes are set one by one,
     * so each setter runs its own undo logging.
     */
    final public StructureType createStructureType(String name, String annotation, boolean isRoot,
            boolean isLeaf, boolean isAbstract, VisibilityKind visibility) {
        MOFStructureTypeImpl obj = (MOFStructureTypeImpl) repository.create(StructureType.class);
        obj.setName(name);
        obj.setAnnotation(annotation);
        // The three flags are set in parameter order after name and annotation, each by its own
        // setter, and visibility is set last.
        obj.setRoot(isRoot);
        obj.setLeaf(isLeaf);
        obj.setAbstract(isAbstract);
        obj.setVisibility(visibility);
        return obj;
    }

    public Object refGetValue(RefObject feature) {
        return super.refGetValue(feature);
    }

    /**
     * String-named access forwards to the mdf methods, which resolve the name in the superclass.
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
     * Accepts no arguments, or exactly 6 in the order of createStructureType's parameters; any other
     * size throws WrongSizeException, and wrongly typed elements throw ClassCastException.
     */
    public RefObject refCreateInstance(List args) {
        // A null list is rejected before its size is read.
        if (args == null) {
            throw new NullPointerException();
        }
        if (args.size() == 0) {
            return createStructureType();
        }
        // Example: a list of 5 elements reaches this check and throws.
        if (args.size() != 6) {
            throw new WrongSizeException(null);
        }
        String name = (String) args.get(0);
        String annotation = (String) args.get(1);
        // Example: ["Point", null, true, false, false, v] gives name Point, a null annotation,
        // isRoot true, isLeaf and isAbstract false and visibility v. A null at positions 2 to 4
        // throws NullPointerException when unboxed.
        boolean isRoot = ((Boolean) args.get(2)).booleanValue();
        boolean isLeaf = ((Boolean) args.get(3)).booleanValue();
        boolean isAbstract = ((Boolean) args.get(4)).booleanValue();
        // A null visibility passes the cast and goes on to setVisibility as null.
        VisibilityKind visibility = (VisibilityKind) args.get(5);
        return createStructureType(name, annotation, isRoot, isLeaf, isAbstract, visibility);
    }

    public RefStruct refCreateStruct(String structName, List args) {
        // No struct type is defined here, so every non-null name is a type mismatch.
        if (structName == null) {
            throw new NullPointerException();
        }
        throw new TypeMismatchException(null, null, null);
    }

    public RefStruct refCreateStruct(RefObject dataType, List args) {
        // Null is rejected first, and any other data type is reported as a mismatch.
        if (dataType == null) {
            throw new NullPointerException();
        }
        throw new TypeMismatchException(null, null, null);
    }

    public RefEnum refCreateEnum(String enumName, String literalName) {
        // Null is rejected first, and any other enum name is reported as a mismatch.
        if (enumName == null) {
            throw new NullPointerException();
        }
        throw new TypeMismatchException(null, null, null);
    }

    public RefEnum refCreateEnum(RefObject metaEnum, String literalName) {
        // Null is rejected first, and any other enum metaobject is reported as a mismatch.
        if (metaEnum == null) {
            throw new NullPointerException();
        }
        throw new TypeMismatchException(null, null, null);
    }

    /**
     * Stays null until refOutermostPackage first runs.
     */
    private MofModelPackage mdfOutermostPackage = null;

    public RefPackage refOutermostPackage() {
        // Looked up once and cached; the immediate package below is the same MofModelPackage.
        if (mdfOutermostPackage == null) {
            mdfOutermostPackage = (MofModelPackage) repository.getMetaObject(MofModelPackage.class);
        }
        return mdfOutermostPackage;
    }

    private MofModelPackage mdfImmediatePackage = null;

    /**
     * Uses its own cache field, so the first call of each package method performs its own lookup.
     */
    public RefPackage refImmediatePackage() {
        if (mdfImmediatePackage == null) {
            mdfImmediatePackage = (MofModelPackage) repository.getMetaObject(MofModelPackage.class);
        }
        return mdfImmediatePackage;
    }

    /**
     * Returns the metaclass name this proxy stands for.
     */
    public String mdfGetMofName() {
        return "StructureType";
    }

    public String refMofId() {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    /**
     * The interface of the instances this proxy makes, as opposed to the proxy interface returned
     * by mdfGetInterfaceClass.
     */
    public Class mdfGetInstanceInterfaceClass() {
        return StructureType.class;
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
        return StructureTypeClass.class;
    }

    private Collection allOfType__ = null;

    /**
     * Built on the first call and reused. It covers this proxy and the proxies of all subclasses of
     * StructureType.
     */
    public Collection refAllOfType() {
        if (allOfType__ == null) {
            List proxies = new ArrayList();
            // The list holds the StructureTypeClass proxy obtained from the repository, and the
            // collection is built over that list.
            proxies.add(repository.getMetaObject(StructureTypeClass.class));
            allOfType__ = new MDFAllTypeCollection(proxies);
        }
        return allOfType__;
    }

    /**
     * Builds a bare instance directly, without going through repository.create.
     */
    public MDFObject newInstance() {
        return new MOFStructureTypeImpl(repository);
    }
}
