/*
 * Class proxy for the abstract MOF ModelElement: it answers reflective calls but never creates
 * instances. Most feature accessors only pass through to MDFClassImpl, and the String overloads of
 * refGetValue and refSetValue go through mdfGetValue and mdfSetValue. The struct and enum
 * factories throw NullPointerException for a null argument and TypeMismatchException for any
 * other. refAllOfType builds, once, a combined collection over this proxy and the proxies of every
 * MOF metaclass that specializes ModelElement. The package getters cache the repository's
 * MofModelPackage in two separate fields.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.jmi.model.AliasTypeClass;
import javax.jmi.model.AssociationClass;
import javax.jmi.model.AssociationEndClass;
import javax.jmi.model.AttributeClass;
import javax.jmi.model.BehavioralFeatureClass;
import javax.jmi.model.ClassifierClass;
import javax.jmi.model.CollectionTypeClass;
import javax.jmi.model.ConstantClass;
import javax.jmi.model.ConstraintClass;
import javax.jmi.model.DataTypeClass;
import javax.jmi.model.EnumerationTypeClass;
import javax.jmi.model.FeatureClass;
import javax.jmi.model.FileExtensionClass;
import javax.jmi.model.GeneralizableElementClass;
import javax.jmi.model.ImportClass;
import javax.jmi.model.MOFContainerClass;
import javax.jmi.model.ModelElement;
import javax.jmi.model.ModelElementClass;
import javax.jmi.model.MofClassClass;
import javax.jmi.model.MofExceptionClass;
import javax.jmi.model.MofFileClass;
import javax.jmi.model.MofPackageClass;
import javax.jmi.model.NamespaceClass;
import javax.jmi.model.OperationClass;
import javax.jmi.model.ParameterClass;
import javax.jmi.model.PrimitiveTypeClass;
import javax.jmi.model.ReferenceClass;
import javax.jmi.model.StructuralFeatureClass;
import javax.jmi.model.StructureFieldClass;
import javax.jmi.model.StructureTypeClass;
import javax.jmi.model.TagClass;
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
 * Class proxy for ModelElement, which is abstract: it creates no instances, and its extent covers the
 * instances of its subclasses.
 */
public class MOFModelElementClassImpl extends MDFClassImpl implements ModelElementClass {

    /**
     * Creates the proxy for the given outermost package; MDFClassImpl does the set-up.
     */
    public MOFModelElementClassImpl(MDFOutermostPackageImpl outermostPackage) {
        super(outermostPackage);
    }

    /**
     * Left as a pass-through so that refSetValue(String, ...) below reaches the inherited feature
     * handling.
     */
    public void mdfSetValue(String feature, Object value) {
        super.mdfSetValue(feature, value);
    }

    // Class proxies keep no ID-addressed collections, so this is intentionally a no-op.
    public void mdfSetValueByID(int collectionId, Object value) {
    }

    /**
     * ModelElement adds no features here, so element types come from MDFClassImpl.
     */
    public Class mdfGetFeatureElementType(String feature) {
        return super.mdfGetFeatureElementType(feature);
    }

    public Class mdfGetFeatureType(String feature) {
        return super.mdfGetFeatureType(feature);
    }

    /**
     * refGetValue(String) routes through this method, so both ways of reading a feature give the
     * same result.
     */
    public Object mdfGetValue(String feature) {
        return super.mdfGetValue(feature);
    }

    /**
     * Collects the inherited references into the given map; this proxy adds no entries of its own.
     */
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
     * Goes through mdfGetValue instead of straight to the superclass, so an override of
     * mdfGetValue also covers this call.
     */
    public Object refGetValue(String feature) {
        return mdfGetValue(feature);
    }

    public void refSetValue(RefObject feature, Object value) {
        super.refSetValue(feature, value);
    }

    /**
     * Goes through mdfSetValue, so feature names are handled by one method for both entry points.
     */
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
     * ModelElement is abstract, so no instance can be created.
     */
    public RefObject refCreateInstance(List args) {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    /**
     * The null check runs first, so a null name gives NullPointerException, not
     * TypeMismatchException.
     */
    public RefStruct refCreateStruct(String structName, List args) {
        // No struct type is defined here, so every non-null name is a type mismatch.
        if (structName == null) {
            throw new NullPointerException();
        }
        throw new TypeMismatchException(null, null, null);
    }

    /**
     * A null data type is rejected first; any other metaobject is a type mismatch because this
     * proxy defines no struct types.
     */
    public RefStruct refCreateStruct(RefObject dataType, List args) {
        if (dataType == null) {
            throw new NullPointerException();
        }
        throw new TypeMismatchException(null, null, null);
    }

    /**
     * Same order of checks as for structs: null gives NullPointerException, any other enum name
     * gives TypeMismatchException.
     */
    public RefEnum refCreateEnum(String enumName, String literalName) {
        if (enumName == null) {
            throw new NullPointerException();
        }
        throw new TypeMismatchException(null, null, null);
    }

    /**
     * A null metaEnum is rejected first; any other value gives TypeMismatchException, whatever the
     * literal is.
     */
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
     * Cached apart from the outermost package, though it is filled by the same repository lookup.
     */
    private MofModelPackage mdfImmediatePackage = null;

    /**
     * Filled on the first call; both package getters return the same MofModelPackage instance.
     */
    public RefPackage refImmediatePackage() {
        if (mdfImmediatePackage == null) {
            mdfImmediatePackage = (MofModelPackage) repository.getMetaObject(MofModelPackage.class);
        }
        return mdfImmediatePackage;
    }

    /**
     * Fixed MOF name of the metaclass this proxy stands for.
     */
    public String mdfGetMofName() {
        return "ModelElement";
    }

    public String refMofId() {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    /**
     * Instances in this extent are seen through the ModelElement interface.
     */
    public Class mdfGetInstanceInterfaceClass() {
        return ModelElement.class;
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

    /**
     * The proxy itself implements ModelElementClass, which is the interface used for this object's
     * repository lookups.
     */
    public Class mdfGetInterfaceClass() {
        return ModelElementClass.class;
    }

    /**
     * Null until refAllOfType first runs; then it holds the combined collection, which is never
     * rebuilt.
     */
    private Collection allOfType__ = null;

    /**
     * Built on the first call and reused. It covers this proxy and the proxies of all subclasses of
     * ModelElement.
     */
    public Collection refAllOfType() {
        // The proxy list is built only once, so the metaclass proxies must already be in the
        // repository on the first call.
        if (allOfType__ == null) {
            // Order of addition fixes the order in which the combined collection takes the
            // proxies: ModelElement first, then Namespace and its subclasses, then the features
            // and the other subclasses.
            List proxies = new ArrayList();
            // Includes this class's own proxy, looked up through the repository rather than taken
            // from this.
            proxies.add(repository.getMetaObject(ModelElementClass.class));
            proxies.add(repository.getMetaObject(NamespaceClass.class));
            proxies.add(repository.getMetaObject(GeneralizableElementClass.class));
            proxies.add(repository.getMetaObject(ClassifierClass.class));
            proxies.add(repository.getMetaObject(MofClassClass.class));
            proxies.add(repository.getMetaObject(MofFileClass.class));
            proxies.add(repository.getMetaObject(DataTypeClass.class));
            proxies.add(repository.getMetaObject(PrimitiveTypeClass.class));
            proxies.add(repository.getMetaObject(EnumerationTypeClass.class));
            proxies.add(repository.getMetaObject(StructureTypeClass.class));
            proxies.add(repository.getMetaObject(CollectionTypeClass.class));
            proxies.add(repository.getMetaObject(AliasTypeClass.class));
            proxies.add(repository.getMetaObject(AssociationClass.class));
            proxies.add(repository.getMetaObject(MofPackageClass.class));
            proxies.add(repository.getMetaObject(BehavioralFeatureClass.class));
            proxies.add(repository.getMetaObject(OperationClass.class));
            proxies.add(repository.getMetaObject(MofExceptionClass.class));
            proxies.add(repository.getMetaObject(MOFContainerClass.class));
            proxies.add(repository.getMetaObject(TypedElementClass.class));
            proxies.add(repository.getMetaObject(StructureFieldClass.class));
            proxies.add(repository.getMetaObject(StructuralFeatureClass.class));
            proxies.add(repository.getMetaObject(AttributeClass.class));
            proxies.add(repository.getMetaObject(ReferenceClass.class));
            proxies.add(repository.getMetaObject(AssociationEndClass.class));
            proxies.add(repository.getMetaObject(ParameterClass.class));
            proxies.add(repository.getMetaObject(ConstantClass.class));
            proxies.add(repository.getMetaObject(FeatureClass.class));
            proxies.add(repository.getMetaObject(ImportClass.class));
            proxies.add(repository.getMetaObject(ConstraintClass.class));
            proxies.add(repository.getMetaObject(TagClass.class));
            proxies.add(repository.getMetaObject(FileExtensionClass.class));
            // Combines the 31 proxies gathered above into one collection that covers all their
            // instances.
            allOfType__ = new MDFAllTypeCollection(proxies);
        }
        return allOfType__;
    }
}
