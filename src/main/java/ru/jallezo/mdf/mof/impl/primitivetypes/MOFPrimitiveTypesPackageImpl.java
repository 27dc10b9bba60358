/*
 * Implements the outermost package for the PrimitiveTypes metamodel, and also acts as the factory
 * that turns JMI Model interface classes into MOF implementation objects. createMetaObject builds
 * class proxies, association objects and the nested Model package for a given interface, and
 * create builds model element instances; each new object is constructed with this package.
 * getMetaObject takes a metaobject and matches its qualified name against a fixed list of Model
 * names to pick an interface class. It resolves that class through the Class overload of
 * getMetaObject and caches the result per metaobject. Enumeration literals are looked up in a name
 * table that each constructor fills, while the reflective lookups and creators reject their
 * arguments and the all-packages, all-associations and all-classes views are empty.
 */
package ru.jallezo.mdf.mof.impl.primitivetypes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jmi.model.AggregationKindEnum;
import javax.jmi.model.AliasType;
import javax.jmi.model.AliasTypeClass;
import javax.jmi.model.Aliases;
import javax.jmi.model.Association;
import javax.jmi.model.AssociationClass;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.AssociationEndClass;
import javax.jmi.model.AttachesTo;
import javax.jmi.model.Attribute;
import javax.jmi.model.AttributeClass;
import javax.jmi.model.BehavioralFeatureClass;
import javax.jmi.model.CanRaise;
import javax.jmi.model.ClassifierClass;
import javax.jmi.model.CollectionType;
import javax.jmi.model.CollectionTypeClass;
import javax.jmi.model.Constant;
import javax.jmi.model.ConstantClass;
import javax.jmi.model.Constrains;
import javax.jmi.model.Constraint;
import javax.jmi.model.ConstraintClass;
import javax.jmi.model.Contains;
import javax.jmi.model.DataTypeClass;
import javax.jmi.model.DependsOn;
import javax.jmi.model.DirectionKindEnum;
import javax.jmi.model.EnumerationType;
import javax.jmi.model.EnumerationTypeClass;
import javax.jmi.model.Exposes;
import javax.jmi.model.FeatureClass;
import javax.jmi.model.GeneralizableElementClass;
import javax.jmi.model.Generalizes;
import javax.jmi.model.Import;
import javax.jmi.model.ImportClass;
import javax.jmi.model.IsOfType;
import javax.jmi.model.ModelElementClass;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofClassClass;
import javax.jmi.model.MofContainer;
import javax.jmi.model.MofException;
import javax.jmi.model.MofExceptionClass;
import javax.jmi.model.MofPackage;
import javax.jmi.model.MofPackageClass;
import javax.jmi.model.NamespaceClass;
import javax.jmi.model.Operation;
import javax.jmi.model.OperationClass;
import javax.jmi.model.Parameter;
import javax.jmi.model.ParameterClass;
import javax.jmi.model.PrimitiveType;
import javax.jmi.model.PrimitiveTypeClass;
import javax.jmi.model.Reference;
import javax.jmi.model.ReferenceClass;
import javax.jmi.model.RefersTo;
import javax.jmi.model.ScopeKindEnum;
import javax.jmi.model.StructuralFeatureClass;
import javax.jmi.model.StructureField;
import javax.jmi.model.StructureFieldClass;
import javax.jmi.model.StructureType;
import javax.jmi.model.StructureTypeClass;
import javax.jmi.model.Tag;
import javax.jmi.model.TagClass;
import javax.jmi.model.TypedElementClass;
import javax.jmi.model.VisibilityKindEnum;
import javax.jmi.primitivetypes.PrimitiveTypesPackage;
import javax.jmi.reflect.InvalidCallException;
import javax.jmi.reflect.RefAssociation;
import javax.jmi.reflect.RefBaseObject;
import javax.jmi.reflect.RefClass;
import javax.jmi.reflect.RefEnum;
import javax.jmi.reflect.RefObject;
import javax.jmi.reflect.RefPackage;
import javax.jmi.reflect.RefStruct;
import javax.jmi.reflect.TypeMismatchException;

import ru.jallezo.mdf.ext.MDFBaseObject;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MofModelPackage;
import ru.jallezo.mdf.ext.xmi.XMIReader;
import ru.jallezo.mdf.ext.xmi.XMIWriter;
import ru.jallezo.mdf.impl.MDFBaseObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.mof.impl.MOFRepositoryImplXMIReader;
import ru.jallezo.mdf.mof.impl.MOFRepositoryImplXMIWriter;
import ru.jallezo.mdf.mof.impl.model.MOFAliasTypeClassImpl;
import ru.jallezo.mdf.mof.impl.model.MOFAliasTypeImpl;
import ru.jallezo.mdf.mof.impl.model.MOFAliasesImpl;
import ru.jallezo.mdf.mof.impl.model.MOFAssociationClassImpl;
import ru.jallezo.mdf.mof.impl.model.MOFAssociationEndClassImpl;
import ru.jallezo.mdf.mof.impl.model.MOFAssociationEndImpl;
import ru.jallezo.mdf.mof.impl.model.MOFAssociationImpl;
import ru.jallezo.mdf.mof.impl.model.MOFAttachesToImpl;
import ru.jallezo.mdf.mof.impl.model.MOFAttributeClassImpl;
import ru.jallezo.mdf.mof.impl.model.MOFAttributeImpl;
import ru.jallezo.mdf.mof.impl.model.MOFBehavioralFeatureClassImpl;
import ru.jallezo.mdf.mof.impl.model.MOFCanRaiseImpl;
import ru.jallezo.mdf.mof.impl.model.MOFClassifierClassImpl;
import ru.jallezo.mdf.mof.impl.model.MOFCollectionTypeClassImpl;
import ru.jallezo.mdf.mof.impl.model.MOFCollectionTypeImpl;
import ru.jallezo.mdf.mof.impl.model.MOFConstantClassImpl;
import ru.jallezo.mdf.mof.impl.model.MOFConstantImpl;
import ru.jallezo.mdf.mof.impl.model.MOFConstrainsImpl;
import ru.jallezo.mdf.mof.impl.model.MOFConstraintClassImpl;
import ru.jallezo.mdf.mof.impl.model.MOFConstraintImpl;
import ru.jallezo.mdf.mof.impl.model.MOFContainerImpl;
import ru.jallezo.mdf.mof.impl.model.MOFContainsImpl;
import ru.jallezo.mdf.mof.impl.model.MOFDataTypeClassImpl;
import ru.jallezo.mdf.mof.impl.model.MOFDependsOnImpl;
import ru.jallezo.mdf.mof.impl.model.MOFEnumerationTypeClassImpl;
import ru.jallezo.mdf.mof.impl.model.MOFEnumerationTypeImpl;
import ru.jallezo.mdf.mof.impl.model.MOFExposesImpl;
import ru.jallezo.mdf.mof.impl.model.MOFFeatureClassImpl;
import ru.jallezo.mdf.mof.impl.model.MOFGeneralizableElementClassImpl;
import ru.jallezo.mdf.mof.impl.model.MOFGeneralizesImpl;
import ru.jallezo.mdf.mof.impl.model.MOFImportClassImpl;
import ru.jallezo.mdf.mof.impl.model.MOFImportImpl;
import ru.jallezo.mdf.mof.impl.model.MOFIsOfTypeImpl;
import ru.jallezo.mdf.mof.impl.model.MOFModelElementClassImpl;
import ru.jallezo.mdf.mof.impl.model.MOFModelPackageImpl;
import ru.jallezo.mdf.mof.impl.model.MOFMofClassClassImpl;
import ru.jallezo.mdf.mof.impl.model.MOFMofClassImpl;
import ru.jallezo.mdf.mof.impl.model.MOFMofExceptionClassImpl;
import ru.jallezo.mdf.mof.impl.model.MOFMofExceptionImpl;
import ru.jallezo.mdf.mof.impl.model.MOFMofPackageClassImpl;
import ru.jallezo.mdf.mof.impl.model.MOFMofPackageImpl;
import ru.jallezo.mdf.mof.impl.model.MOFNamespaceClassImpl;
import ru.jallezo.mdf.mof.impl.model.MOFOperationClassImpl;
import ru.jallezo.mdf.mof.impl.model.MOFOperationImpl;
import ru.jallezo.mdf.mof.impl.model.MOFParameterClassImpl;
import ru.jallezo.mdf.mof.impl.model.MOFParameterImpl;
import ru.jallezo.mdf.mof.impl.model.MOFPrimitiveTypeClassImpl;
import ru.jallezo.mdf.mof.impl.model.MOFPrimitiveTypeImpl;
import ru.jallezo.mdf.mof.impl.model.MOFReferenceClassImpl;
import ru.jallezo.mdf.mof.impl.model.MOFReferenceImpl;
import ru.jallezo.mdf.mof.impl.model.MOFRefersToImpl;
import ru.jallezo.mdf.mof.impl.model.MOFStructuralFeatureClassImpl;
import ru.jallezo.mdf.mof.impl.model.MOFStructureFieldClassImpl;
import ru.jallezo.mdf.mof.impl.model.MOFStructureFieldImpl;
import ru.jallezo.mdf.mof.impl.model.MOFStructureTypeClassImpl;
import ru.jallezo.mdf.mof.impl.model.MOFStructureTypeImpl;
import ru.jallezo.mdf.mof.impl.model.MOFTagClassImpl;
import ru.jallezo.mdf.mof.impl.model.MOFTagImpl;
import ru.jallezo.mdf.mof.impl.model.MOFTypedElementClassImpl;

import vi.mdf.nodsl.modeling.datatypes.ModelArtefactReferenceID;
import vi.mdf.nodsl.modeling.internal.lazyloading.IIncompletelyLoadedArtefactsFacade;

/**
 * Besides the base class's state, it keeps a cache from metaobjects to resolved base objects and a
 * literal-name table for enums. It also holds three lazily built empty collections and a lazily
 * looked-up outermost package reference.
 */
public class MOFPrimitiveTypesPackageImpl extends MDFOutermostPackageImpl implements PrimitiveTypesPackage {


    // staticPart
    @Override
    public String mdfGetModelName() {
        // The constructors of the base class ask for this name; null means there is none.
        return null;
    }

    @Override
    public String mdfGetModelVersion() {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    @Override
    public String mdfGetMetaModelName() {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    @Override
    public String mdfGetMetaModelVersion() {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }


    // DynamicPart
    public MOFPrimitiveTypesPackageImpl() {
        // Without this call _name2Enum stays empty and forName returns null for every literal;
        // forNameOld does not depend on the table.
        buildName2EnumMap();
    }


    /**
     * This constructor also calls buildName2EnumMap, so forName can resolve Model enum literals
     * on instances built this way.
     */
    public MOFPrimitiveTypesPackageImpl(MDFOutermostPackageImpl pack) {
        // super must be the first statement, so the enum table is filled only after the base class
        // has been set up with the given package.
        super(pack);
        buildName2EnumMap();
    }


    /**
     * Maps an interface class to a fresh implementation object by identity comparison, trying each
     * known interface in turn; the first match wins. Every listed class proxy, association and the
     * Model package gets a new object constructed with this package, so repeated calls give
     * distinct objects unless the caller keeps them. For example, StructureFieldClass.class yields
     * a new MOFStructureFieldClassImpl built on this instance.
     */
    protected MDFBaseObject createMetaObject(Class intfClass) {
        if (intfClass == StructureFieldClass.class) return new MOFStructureFieldClassImpl(this);
        if (intfClass == AssociationEndClass.class) return new MOFAssociationEndClassImpl(this);
        if (intfClass == TypedElementClass.class) return new MOFTypedElementClassImpl(this);
        if (intfClass == StructuralFeatureClass.class) return new MOFStructuralFeatureClassImpl(this);
        if (intfClass == MofExceptionClass.class) return new MOFMofExceptionClassImpl(this);
        if (intfClass == ReferenceClass.class) return new MOFReferenceClassImpl(this);
        if (intfClass == ParameterClass.class) return new MOFParameterClassImpl(this);
        if (intfClass == NamespaceClass.class) return new MOFNamespaceClassImpl(this);
        if (intfClass == MofClassClass.class) return new MOFMofClassClassImpl(this);
        if (intfClass == DataTypeClass.class) return new MOFDataTypeClassImpl(this);
        if (intfClass == GeneralizableElementClass.class) return new MOFGeneralizableElementClassImpl(this);
        if (intfClass == StructureTypeClass.class) return new MOFStructureTypeClassImpl(this);
        if (intfClass == CollectionTypeClass.class) return new MOFCollectionTypeClassImpl(this);
        if (intfClass == OperationClass.class) return new MOFOperationClassImpl(this);
        if (intfClass == PrimitiveTypeClass.class) return new MOFPrimitiveTypeClassImpl(this);
        if (intfClass == AliasTypeClass.class) return new MOFAliasTypeClassImpl(this);
        if (intfClass == EnumerationTypeClass.class) return new MOFEnumerationTypeClassImpl(this);
        if (intfClass == AttributeClass.class) return new MOFAttributeClassImpl(this);
        if (intfClass == BehavioralFeatureClass.class) return new MOFBehavioralFeatureClassImpl(this);
        if (intfClass == AssociationClass.class) return new MOFAssociationClassImpl(this);
        if (intfClass == ConstantClass.class) return new MOFConstantClassImpl(this);
        if (intfClass == FeatureClass.class) return new MOFFeatureClassImpl(this);
        if (intfClass == ConstraintClass.class) return new MOFConstraintClassImpl(this);
        if (intfClass == TagClass.class) return new MOFTagClassImpl(this);
        if (intfClass == ClassifierClass.class) return new MOFClassifierClassImpl(this);
        if (intfClass == ModelElementClass.class) return new MOFModelElementClassImpl(this);
        if (intfClass == MofPackageClass.class) return new MOFMofPackageClassImpl(this);
        if (intfClass == ImportClass.class) return new MOFImportClassImpl(this);
        // From here on the arguments are association interfaces rather than class proxies, each
        // mapped to its association implementation.
        if (intfClass == CanRaise.class) return new MOFCanRaiseImpl(this);
        if (intfClass == Constrains.class) return new MOFConstrainsImpl(this);
        if (intfClass == RefersTo.class) return new MOFRefersToImpl(this);
        if (intfClass == AttachesTo.class) return new MOFAttachesToImpl(this);
        if (intfClass == IsOfType.class) return new MOFIsOfTypeImpl(this);
        if (intfClass == Aliases.class) return new MOFAliasesImpl(this);
        if (intfClass == Contains.class) return new MOFContainsImpl(this);
        if (intfClass == Generalizes.class) return new MOFGeneralizesImpl(this);
        if (intfClass == Exposes.class) return new MOFExposesImpl(this);
        if (intfClass == DependsOn.class) return new MOFDependsOnImpl(this);
        // The nested Model package is also created here, so asking twice yields two separate
        // package objects.
        if (intfClass == MofModelPackage.class) return new MOFModelPackageImpl(this);
        // The PrimitiveTypes package interface resolves to this instance itself instead of a new
        // object.
        if (intfClass == javax.jmi.primitivetypes.PrimitiveTypesPackage.class) return this;
        // Any other interface ends up here. A null argument fails every identity check and then
        // throws a NullPointerException from getName instead of this exception.
        throw new RuntimeException("Unknown class: " + intfClass.getName());
    }


    /**
     * Creates model element instances, as opposed to the class proxies of createMetaObject; each
     * call returns a new object constructed with this package. Only the element kinds listed below
     * are accepted, so abstract ones such as TypedElement or ModelElement, and the proxy
     * interfaces themselves, reach the exception at the end.
     */
    public MDFObject create(Class intfClass) {
        if (intfClass == MofContainer.class) return new MOFContainerImpl(this);
        if (intfClass == StructureField.class) return new MOFStructureFieldImpl(this);
        if (intfClass == AssociationEnd.class) return new MOFAssociationEndImpl(this);
        if (intfClass == MofException.class) return new MOFMofExceptionImpl(this);
        if (intfClass == Reference.class) return new MOFReferenceImpl(this);
        if (intfClass == Parameter.class) return new MOFParameterImpl(this);
        if (intfClass == MofClass.class) return new MOFMofClassImpl(this);
        if (intfClass == StructureType.class) return new MOFStructureTypeImpl(this);
        if (intfClass == CollectionType.class) return new MOFCollectionTypeImpl(this);
        if (intfClass == Operation.class) return new MOFOperationImpl(this);
        if (intfClass == PrimitiveType.class) return new MOFPrimitiveTypeImpl(this);
        if (intfClass == AliasType.class) return new MOFAliasTypeImpl(this);
        if (intfClass == EnumerationType.class) return new MOFEnumerationTypeImpl(this);
        if (intfClass == Attribute.class) return new MOFAttributeImpl(this);
        if (intfClass == Association.class) return new MOFAssociationImpl(this);
        if (intfClass == Constant.class) return new MOFConstantImpl(this);
        if (intfClass == Constraint.class) return new MOFConstraintImpl(this);
        if (intfClass == Tag.class) return new MOFTagImpl(this);
        if (intfClass == MofPackage.class) return new MOFMofPackageImpl(this);
        if (intfClass == Import.class) return new MOFImportImpl(this);

        // Same failure path as createMetaObject: an unlisted interface throws a RuntimeException
        // naming it, and null throws a NullPointerException from getName.
        throw new RuntimeException("Unknown class: " + intfClass.getName());
    }


    /**
     * Cache used by getMetaObject(RefObject), keyed by the metaobject and holding what the Class
     * overload of getMetaObject returned for it. Entries are only added in this class, never
     * removed, and lookups rely on the keys' equals and hashCode.
     */
    Map _metaObject2BaseObject = new HashMap();


    /**
     * Resolves a Model or PrimitiveTypes metaobject to the object that represents it, by turning
     * its qualified name into a JMI interface class. Names are checked in a fixed order and the
     * first match wins: Model classes come first, then the Model associations, then the bare
     * package names Model and PrimitiveTypes. A metaobject whose name matches none of them throws
     * TypeMismatchException and is not cached.
     */
    public RefBaseObject getMetaObject(RefObject metaobject) {

        // A non-null cached value is returned at once, skipping all the name checks below.
        RefBaseObject ob = (RefBaseObject) _metaObject2BaseObject.get(metaobject);
        if (ob != null) {
            return ob;
        }

        // Holds the interface chosen by the name checks; it stays null only on the path that
        // throws.
        Class metaClass = null;
        // Example: a metaobject that checkQualifiedName accepts as Model then StructureField
        // selects StructureFieldClass, so the Class overload is asked for StructureFieldClass.
        if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "StructureField")) {
            metaClass = StructureFieldClass.class;
        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "AssociationEnd")) {
            metaClass = AssociationEndClass.class;
        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "TypedElement")) {
            metaClass = TypedElementClass.class;
        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "StructuralFeature")) {
            metaClass = StructuralFeatureClass.class;
        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "MofException")) {
            metaClass = MofExceptionClass.class;
        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "Reference")) {
            metaClass = ReferenceClass.class;
        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "Parameter")) {
            metaClass = ParameterClass.class;
        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "Namespace")) {
            metaClass = NamespaceClass.class;
        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "MofClass")) {
            metaClass = MofClassClass.class;
        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "DataType")) {
            metaClass = DataTypeClass.class;
        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "GeneralizableElement")) {
            metaClass = GeneralizableElementClass.class;
        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "StructureType")) {
            metaClass = StructureTypeClass.class;
        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "CollectionType")) {
            metaClass = CollectionTypeClass.class;
        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "Operation")) {
            metaClass = OperationClass.class;
        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "PrimitiveType")) {
            metaClass = PrimitiveTypeClass.class;
        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "AliasType")) {
            metaClass = AliasTypeClass.class;
        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "EnumerationType")) {
            metaClass = EnumerationTypeClass.class;
        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "Attribute")) {
            metaClass = AttributeClass.class;
        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "BehavioralFeature")) {
            metaClass = BehavioralFeatureClass.class;
        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "Association")) {
            metaClass = AssociationClass.class;
        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "Constant")) {
            metaClass = ConstantClass.class;
        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "Feature")) {
            metaClass = FeatureClass.class;
        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "Constraint")) {
            metaClass = ConstraintClass.class;
        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "Tag")) {
            metaClass = TagClass.class;
        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "Classifier")) {
            metaClass = ClassifierClass.class;
        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "ModelElement")) {
            metaClass = ModelElementClass.class;
        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "MofPackage")) {
            metaClass = MofPackageClass.class;
        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "Import")) {
            metaClass = ImportClass.class;
        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "CanRaise")) {
            metaClass = CanRaise.class;
        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "Constrains")) {
            metaClass = Constrains.class;
        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "RefersTo")) {
            metaClass = RefersTo.class;
        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "AttachesTo")) {
            metaClass = AttachesTo.class;
        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "IsOfType")) {
            metaClass = IsOfType.class;
        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "Exposes")) {
            metaClass = Exposes.class;
        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "DependsOn")) {
            metaClass = DependsOn.class;
        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "Aliases")) {
            metaClass = Aliases.class;
        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "Contains")) {
            metaClass = Contains.class;
        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "Generalizes")) {
            metaClass = Generalizes.class;
        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model")) {
            metaClass = MofModelPackage.class;
        } else if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "PrimitiveTypes")) {
            metaClass = javax.jmi.primitivetypes.PrimitiveTypesPackage.class;
        } else throw new TypeMismatchException(null, null, null);
        // The Class overload does the actual lookup or creation; its result is stored so the next
        // call with this metaobject returns from the cache.
        ob = getMetaObject(metaClass);
        _metaObject2BaseObject.put(metaobject, ob);
        return ob;
    }


    /**
     * The version argument is ignored; every call returns a new MOF reader whatever version is
     * asked for.
     */
    public XMIReader getXMIReader(String xmiVersion) {
        return new MOFRepositoryImplXMIReader();
    }


    /**
     * Like getXMIReader, this ignores the version and returns a new writer on each call.
     */
    public XMIWriter getXMIWriter(String xmiVersion) {
        return new MOFRepositoryImplXMIWriter();
    }


    /**
     * Enum table filled by buildName2EnumMap. Each key is a literal name followed directly by its
     * enumeration name, and each value is the matching JMI enum constant.
     */
    Map _name2Enum = new HashMap();


    /**
     * Registers the twelve literals of the four Model enumerations: three VisibilityKind, two
     * ScopeKind, three AggregationKind and four DirectionKind. The key order, literal then
     * enumeration name, must match the concatenation in forName, or lookups return null.
     */
    private void buildName2EnumMap() {
        _name2Enum.put("public_visVisibilityKind", VisibilityKindEnum.PUBLIC_VIS);
        _name2Enum.put("protected_visVisibilityKind", VisibilityKindEnum.PROTECTED_VIS);
        _name2Enum.put("private_visVisibilityKind", VisibilityKindEnum.PRIVATE_VIS);
        _name2Enum.put("instance_levelScopeKind", ScopeKindEnum.INSTANCE_LEVEL);
        _name2Enum.put("classifier_levelScopeKind", ScopeKindEnum.CLASSIFIER_LEVEL);
        _name2Enum.put("noneAggregationKind", AggregationKindEnum.NONE);
        _name2Enum.put("sharedAggregationKind", AggregationKindEnum.SHARED);
        _name2Enum.put("compositeAggregationKind", AggregationKindEnum.COMPOSITE);
        _name2Enum.put("in_dirDirectionKind", DirectionKindEnum.IN_DIR);
        _name2Enum.put("out_dirDirectionKind", DirectionKindEnum.OUT_DIR);
        _name2Enum.put("inout_dirDirectionKind", DirectionKindEnum.INOUT_DIR);
        _name2Enum.put("return_dirDirectionKind", DirectionKindEnum.RETURN_DIR);
    }


    /**
     * Joins the literal name and the enumeration name and looks the result up in _name2Enum. For
     * example, forName("AggregationKind", "shared") builds sharedAggregationKind and returns
     * AggregationKindEnum.SHARED. An unknown pair returns null, and a null argument becomes the
     * text null in the concatenation, so it also returns null rather than throwing.
     */
    public RefEnum forName(String enumName, String literalName) {
        return (RefEnum) _name2Enum.get(literalName + enumName);
    }


    /**
     * Gives the same answers as forName for the same twelve pairs, using nested string comparisons
     * instead of the map, so it works even when _name2Enum is empty. Calling equals on the
     * constant makes null arguments fall through to the null result.
     */
    public RefEnum forNameOld(String enumName, String literalName) {
        if ("VisibilityKind".equals(enumName)) {
            if ("public_vis".equals(literalName)) return VisibilityKindEnum.PUBLIC_VIS;
            if ("protected_vis".equals(literalName)) return VisibilityKindEnum.PROTECTED_VIS;
            if ("private_vis".equals(literalName)) return VisibilityKindEnum.PRIVATE_VIS;
          }
        if ("ScopeKind".equals(enumName)) {
            if ("instance_level".equals(literalName)) return ScopeKindEnum.INSTANCE_LEVEL;
            if ("classifier_level".equals(literalName)) return ScopeKindEnum.CLASSIFIER_LEVEL;
          }
        if ("AggregationKind".equals(enumName)) {
            if ("none".equals(literalName)) return AggregationKindEnum.NONE;
            if ("shared".equals(literalName)) return AggregationKindEnum.SHARED;
            if ("composite".equals(literalName)) return AggregationKindEnum.COMPOSITE;
          }
        if ("DirectionKind".equals(enumName)) {
            if ("in_dir".equals(literalName)) return DirectionKindEnum.IN_DIR;
            if ("out_dir".equals(literalName)) return DirectionKindEnum.OUT_DIR;
            if ("inout_dir".equals(literalName)) return DirectionKindEnum.INOUT_DIR;
            if ("return_dir".equals(literalName)) return DirectionKindEnum.RETURN_DIR;
          }


        // Reached for an unknown enumeration, or for a known enumeration with an unknown literal.
        return null;
    }

    // StuffInterface

    public RefClass refGetClass(RefObject type) {

        // Null is rejected with a plain NullPointerException before anything else happens.
        if (type == null) {
            throw new NullPointerException();
        }


        // Any non-null metaobject is refused, in line with refGetAllClasses returning an empty
        // collection.
        throw new InvalidCallException((RefBaseObject) null);
    }


    /**
     * Same outcomes as the RefObject overload: null gives NullPointerException and any name gives
     * InvalidCallException.
     */
    public RefClass refGetClass(String type) {

        if (type == null) {
            throw new NullPointerException();
        }


        throw new InvalidCallException((RefBaseObject) null);
    }


    /**
     * Association lookups follow the same pattern, matching the empty refGetAllAssociations: null
     * throws NullPointerException and anything else throws InvalidCallException.
     */
    public RefAssociation refGetAssociation(RefObject association) {

        if (association == null) {
            throw new NullPointerException();
        }


        throw new InvalidCallException((RefBaseObject) null);
    }


    /**
     * Name-based variant with the same outcomes as the RefObject overload.
     */
    public RefAssociation refGetAssociation(String association) {

        if (association == null) {
            throw new NullPointerException();
        }


        throw new InvalidCallException((RefBaseObject) null);
    }


    /**
     * Once the argument is non-null, nested package lookups fail with TypeMismatchException rather
     * than InvalidCallException, consistent with the empty refGetAllPackages.
     */
    public RefPackage refGetPackage(RefObject nestedPackage) {

        if (nestedPackage == null) {
            throw new NullPointerException();
        }


        throw new TypeMismatchException(null, null, null);
    }


    /**
     * Name-based variant: null throws NullPointerException and any other name throws
     * TypeMismatchException.
     */
    public RefPackage refGetPackage(String nestedPackage) {

        if (nestedPackage == null) {
            throw new NullPointerException();
        }


        throw new TypeMismatchException(null, null, null);
    }


    /**
     * Lazily built view returned by refGetAllPackages; once set it is reused, so every call
     * returns the same list.
     */
    private Collection allPackages;
    public Collection refGetAllPackages() {

        if (allPackages == null) {
            List list = new ArrayList();

            // The list is wrapped while still empty and nothing is ever added, so callers see zero
            // packages and get UnsupportedOperationException if they try to modify it.
            allPackages = Collections.unmodifiableList(list);

        }

        return allPackages;
    }


    /**
     * Same lazy pattern as allPackages: built once as an empty unmodifiable collection and shared
     * by all calls of refGetAllAssociations.
     */
    private Collection allAssociations;
    public Collection refGetAllAssociations() {

        if (allAssociations == null) {
            Collection col = new ArrayList();
            allAssociations = Collections.unmodifiableCollection(col);
        }
        return allAssociations;
    }


    /**
     * Backs refGetAllClasses despite its name; it is also built once, empty and unmodifiable.
     */
    private Collection allProxies;
    public Collection refGetAllClasses() {

        if (allProxies == null) {
            Collection col = new ArrayList();
            allProxies = Collections.unmodifiableCollection(col);
        }
        return allProxies;
    }


    /**
     * Structure creation is refused: a null data type gives NullPointerException and any other
     * data type gives TypeMismatchException. The args list is not examined.
     */
    public RefStruct refCreateStruct(RefObject dataType, List args) {

        if (dataType == null) {
            throw new NullPointerException();
        }


        throw new TypeMismatchException(null, null, null);
    }


    /**
     * Name-based variant with the same outcomes; args is not examined.
     */
    public RefStruct refCreateStruct(String dataType, List args) {

        if (dataType == null) {
            throw new NullPointerException();
        }


        throw new TypeMismatchException(null, null, null);
    }


    /**
     * Only metaEnum is null-checked; literalName may be null, and every non-null metaEnum leads to
     * TypeMismatchException. In this class, forName is the path that yields enum literals.
     */
    public RefEnum refCreateEnum(RefObject metaEnum, String literalName) {

        if (metaEnum == null) {
            throw new NullPointerException();
        }


        throw new TypeMismatchException(null, null, null);
    }


    /**
     * Name-based variant with the same outcomes as the RefObject overload.
     */
    public RefEnum refCreateEnum(String metaEnum, String literalName) {

        if (metaEnum == null) {
            throw new NullPointerException();
        }


        throw new TypeMismatchException(null, null, null);
    }

    /**
     * Deleting this package is refused with a RuntimeException on every call.
     */
    public void refDelete() {
        throw new RuntimeException("NOT SUPPORTED");
    }


    /**
     * Cache for refOutermostPackage, filled on the first call.
     */
    private PrimitiveTypesPackage mdfOutermostPackage = null;
    public RefPackage refOutermostPackage() {
        // The first call asks the base class's repository for the object registered under the
        // PrimitiveTypesPackage interface and casts it. Later calls return the cached value
        // without consulting the repository.
        if (mdfOutermostPackage == null) {
            mdfOutermostPackage = (PrimitiveTypesPackage)repository.getMetaObject(PrimitiveTypesPackage.class);
        }
        return mdfOutermostPackage;
    }

    /**
     * An outermost package has no enclosing package, so this always returns null.
     */
    public RefPackage refImmediatePackage() {
        return null;
    }

    /**
     * The MOF name PrimitiveTypes is the same single-segment name that getMetaObject maps to this
     * package's interface.
     */
    public String mdfGetMofName() {
        return "PrimitiveTypes";
    }

    @Override
    public String refMofId() {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    @Override
    public Class mdfGetInterfaceClass() {
        // Reports the JMI interface this object implements, the same one that createMetaObject
        // answers with this instance.
        return PrimitiveTypesPackage.class;
    }

    @Override
    public <T extends MDFObject> MDFClass<T> getMetaObjectProxyFromInterface(Class<T> interfaceClass) {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    @Override
    public String getNsURI() {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    @Override
    public MDFObject getArtefactByModelReferenceID(ModelArtefactReferenceID modelArtefactReferenceID) {
        // No artefact can be found by reference ID here; every call returns null whatever the ID.
        return null;
    }

    @Override
    public IIncompletelyLoadedArtefactsFacade getIncompletelyLoadedArtefactsFacade() {
        // No facade for incompletely loaded artefacts is provided, so callers get null.
        return null;
    }

    @Override
    public MDFObject createByClassifier(short classifier, String uuid, String xmiid) {
        // Creation by classifier code is not supported for this package; every call throws
        // UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }
}
