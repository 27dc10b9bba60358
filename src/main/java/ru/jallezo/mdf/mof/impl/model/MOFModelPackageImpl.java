/*
 * Serves as the outermost JMI package of the MOF Model metamodel: it builds and hands out the
 * Model class proxies, association objects and enum literals, and writes and reads their instances
 * in a binary model form. createMetaObject maps each proxy, association or package interface to a
 * new implementation object bound to this package. The typed getters, refGetClass,
 * refGetAssociation and getMetaObject(RefObject) resolve a request by interface or by name and
 * keep the result in a field or map, so repeat calls are not resolved again. Enum literals come
 * two ways: the createXxxKind factories throw on unknown text, while forName returns null.
 * refGetAllClasses fixes the proxy order that internalWriteModel and internalReadModel both walk,
 * so the two serialization passes depend on that one list.
 */
package ru.jallezo.mdf.mof.impl.model;

import vellavex.mdf.scope.IMDFScopeHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jmi.model.AggregationKind;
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
import javax.jmi.model.AttributeKindEnum;
import javax.jmi.model.BehavioralFeature;
import javax.jmi.model.BehavioralFeatureClass;
import javax.jmi.model.CanRaise;
import javax.jmi.model.Classifier;
import javax.jmi.model.ClassifierClass;
import javax.jmi.model.CollectionType;
import javax.jmi.model.CollectionTypeClass;
import javax.jmi.model.Constant;
import javax.jmi.model.ConstantClass;
import javax.jmi.model.Constrains;
import javax.jmi.model.Constraint;
import javax.jmi.model.ConstraintClass;
import javax.jmi.model.Contains;
import javax.jmi.model.DataType;
import javax.jmi.model.DataTypeClass;
import javax.jmi.model.DependsOn;
import javax.jmi.model.DirectionKind;
import javax.jmi.model.DirectionKindEnum;
import javax.jmi.model.EnumerationType;
import javax.jmi.model.EnumerationTypeClass;
import javax.jmi.model.EvaluationKindEnum;
import javax.jmi.model.Exposes;
import javax.jmi.model.Feature;
import javax.jmi.model.FeatureClass;
import javax.jmi.model.FileExtension;
import javax.jmi.model.FileExtensionClass;
import javax.jmi.model.GeneralizableElement;
import javax.jmi.model.GeneralizableElementClass;
import javax.jmi.model.Generalizes;
import javax.jmi.model.Import;
import javax.jmi.model.ImportClass;
import javax.jmi.model.IsOfType;
import javax.jmi.model.MOFContainerClass;
import javax.jmi.model.ModelElement;
import javax.jmi.model.ModelElementClass;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofClassClass;
import javax.jmi.model.MofContainer;
import javax.jmi.model.MofException;
import javax.jmi.model.MofExceptionClass;
import javax.jmi.model.MofFile;
import javax.jmi.model.MofFileClass;
import javax.jmi.model.MofPackage;
import javax.jmi.model.MofPackageClass;
import javax.jmi.model.MultiplicityType;
import javax.jmi.model.Namespace;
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
import javax.jmi.model.ScopeKind;
import javax.jmi.model.ScopeKindEnum;
import javax.jmi.model.StructuralFeature;
import javax.jmi.model.StructuralFeatureClass;
import javax.jmi.model.StructureField;
import javax.jmi.model.StructureFieldClass;
import javax.jmi.model.StructureType;
import javax.jmi.model.StructureTypeClass;
import javax.jmi.model.Tag;
import javax.jmi.model.TagClass;
import javax.jmi.model.TypedElement;
import javax.jmi.model.TypedElementClass;
import javax.jmi.model.VisibilityKind;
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
import ru.jallezo.mdf.mof.impl.primitivetypes.MOFPrimitiveTypesPackageImpl;

import vi.mdf.nodsl.modeling.datatypes.ModelArtefactReferenceID;
import vi.mdf.nodsl.modeling.internal.lazyloading.IIncompletelyLoadedArtefactsFacade;
import vellavex.mdf.scope.MDFClientScopeHandler;

public class MOFModelPackageImpl extends MDFOutermostPackageImpl implements MofModelPackage

{
    /* META INFO */

    private String _mofModelName = "not specified";
    /**
     * These four strings start as "not specified" and change only through the setters below; the
     * mdfGet getters hand back whatever was last stored.
     */
    private String _mofModelVersion = "not specified";
    private String _mofMetaModelName = "not specified";
    private String _mofMetaModelVersion = "not specified";

    /**
     * Returns the stored value as is, which can be null if a caller passed null to
     * setMofModelName, since no setter checks its argument.
     */
    public String mdfGetModelName()
    {
        return _mofModelName;
    }

    public String mdfGetModelVersion()
    {
        return _mofModelVersion;
    }

    public String mdfGetMetaModelName()
    {
        return _mofMetaModelName;
    }

    public String mdfGetMetaModelVersion()
    {
        return _mofMetaModelVersion;
    }

    /**
     * Accepts any value, null included, without checks; the last call wins and later reads through
     * mdfGetModelName see it directly.
     */
    public void setMofModelName(String theMofModelName)
    {
        _mofModelName = theMofModelName;
    }

    public void setMofModelVersion(String theMofModelVersion)
    {
        _mofModelVersion = theMofModelVersion;
    }

    public void setMofMetaModelName(String theMofMetaModelName)
    {
        _mofMetaModelName = theMofMetaModelName;
    }

    public void setMofMetaModelVersion(String theMofMetaModelVersion)
    {
        _mofMetaModelVersion = theMofMetaModelVersion;
    }

    /**
     * Both constructors fill the name-to-enum table.
     */
    public MOFModelPackageImpl()
    {
        super();
        // Must follow super(): the _name2Enum field initializer only runs once the superclass
        // constructor has returned, so any forName call made from inside that constructor would
        // find the map still null.
        buildName2EnumMap();
    }

    /**
     * Also calls buildName2EnumMap, so forName resolves Model enum literals on instances made here.
     */
    public MOFModelPackageImpl(MDFOutermostPackageImpl outermostPackage)
    {
        super(outermostPackage);
        // Same order as in the no-argument constructor; the map is filled after the field
        // initializers have run, so forName works once construction ends.
        buildName2EnumMap();
    }

    /**
     * Maps an instance interface to the proxy of its class, e.g. Attribute.class goes to
     * getMetaObject(AttributeClass.class); the tests use ==, so only the exact interface matches,
     * never a subinterface or an implementation class, and the order of the tests does not matter.
     */
    public <T extends MDFObject> MDFClass<T> getMetaObjectProxyFromInterface(Class<T> interfaceClass)
    {
        if (interfaceClass == MofContainer.class) {
            return (MDFClass) getMetaObject(MOFContainerClass.class);
        }
        if (interfaceClass == StructureField.class) {
            return (MDFClass) getMetaObject(StructureFieldClass.class);
        }
        if (interfaceClass == AssociationEnd.class) {
            return (MDFClass) getMetaObject(AssociationEndClass.class);
        }
        if (interfaceClass == TypedElement.class) {
            return (MDFClass) getMetaObject(TypedElementClass.class);
        }
        if (interfaceClass == StructuralFeature.class) {
            return (MDFClass) getMetaObject(StructuralFeatureClass.class);
        }
        if (interfaceClass == MofException.class) {
            return (MDFClass) getMetaObject(MofExceptionClass.class);
        }
        if (interfaceClass == Reference.class) {
            return (MDFClass) getMetaObject(ReferenceClass.class);
        }
        if (interfaceClass == Parameter.class) {
            return (MDFClass) getMetaObject(ParameterClass.class);
        }
        if (interfaceClass == Namespace.class) {
            return (MDFClass) getMetaObject(NamespaceClass.class);
        }
        if (interfaceClass == MofClass.class) {
            return (MDFClass) getMetaObject(MofClassClass.class);
        }
        if (interfaceClass == MofFile.class) {
            return (MDFClass) getMetaObject(MofFileClass.class);
        }
        if (interfaceClass == DataType.class) {
            return (MDFClass) getMetaObject(DataTypeClass.class);
        }
        if (interfaceClass == GeneralizableElement.class) {
            return (MDFClass) getMetaObject(GeneralizableElementClass.class);
        }
        if (interfaceClass == StructureType.class) {
            return (MDFClass) getMetaObject(StructureTypeClass.class);
        }
        if (interfaceClass == CollectionType.class) {
            return (MDFClass) getMetaObject(CollectionTypeClass.class);
        }
        if (interfaceClass == Operation.class) {
            return (MDFClass) getMetaObject(OperationClass.class);
        }
        if (interfaceClass == PrimitiveType.class) {
            return (MDFClass) getMetaObject(PrimitiveTypeClass.class);
        }
        if (interfaceClass == AliasType.class) {
            return (MDFClass) getMetaObject(AliasTypeClass.class);
        }
        if (interfaceClass == EnumerationType.class) {
            return (MDFClass) getMetaObject(EnumerationTypeClass.class);
        }
        if (interfaceClass == Attribute.class) {
            return (MDFClass) getMetaObject(AttributeClass.class);
        }
        if (interfaceClass == BehavioralFeature.class) {
            return (MDFClass) getMetaObject(BehavioralFeatureClass.class);
        }
        if (interfaceClass == Association.class) {
            return (MDFClass) getMetaObject(AssociationClass.class);
        }
        if (interfaceClass == Constant.class) {
            return (MDFClass) getMetaObject(ConstantClass.class);
        }
        if (interfaceClass == Feature.class) {
            return (MDFClass) getMetaObject(FeatureClass.class);
        }
        if (interfaceClass == Constraint.class) {
            return (MDFClass) getMetaObject(ConstraintClass.class);
        }
        if (interfaceClass == Tag.class) {
            return (MDFClass) getMetaObject(TagClass.class);
        }
        if (interfaceClass == Classifier.class) {
            return (MDFClass) getMetaObject(ClassifierClass.class);
        }
        if (interfaceClass == ModelElement.class) {
            return (MDFClass) getMetaObject(ModelElementClass.class);
        }
        if (interfaceClass == FileExtension.class) {
            return (MDFClass) getMetaObject(FileExtensionClass.class);
        }
        if (interfaceClass == MofPackage.class) {
            return (MDFClass) getMetaObject(MofPackageClass.class);
        }
        if (interfaceClass == Import.class) {
            return (MDFClass) getMetaObject(ImportClass.class);
        }
        // No match throws here; a null interfaceClass fails every == test and then gives a
        // NullPointerException from getName before the message is built.
        throw new RuntimeException("Unknow type: " + interfaceClass.getName());
    }

    /**
     * Builds a fresh implementation for a proxy, association or package interface, each given this
     * package as owner; two calls with the same interface create two separate objects here.
     */
    protected MDFBaseObject createMetaObject(Class cls)
    {
        if (cls == MOFContainerClass.class) {
            return new MOFContainerClassImpl(this);
        }
        if (cls == StructureFieldClass.class) {
            return new MOFStructureFieldClassImpl(this);
        }
        if (cls == AssociationEndClass.class) {
            return new MOFAssociationEndClassImpl(this);
        }
        if (cls == TypedElementClass.class) {
            return new MOFTypedElementClassImpl(this);
        }
        if (cls == StructuralFeatureClass.class) {
            return new MOFStructuralFeatureClassImpl(this);
        }
        if (cls == MofExceptionClass.class) {
            return new MOFMofExceptionClassImpl(this);
        }
        if (cls == ReferenceClass.class) {
            return new MOFReferenceClassImpl(this);
        }
        if (cls == ParameterClass.class) {
            return new MOFParameterClassImpl(this);
        }
        if (cls == NamespaceClass.class) {
            return new MOFNamespaceClassImpl(this);
        }
        if (cls == MofClassClass.class) {
            return new MOFMofClassClassImpl(this);
        }
        if (cls == MofFileClass.class) {
            return new MOFMofFileClassImpl(this);
        }
        if (cls == DataTypeClass.class) {
            return new MOFDataTypeClassImpl(this);
        }
        if (cls == GeneralizableElementClass.class) {
            return new MOFGeneralizableElementClassImpl(this);
        }
        if (cls == StructureTypeClass.class) {
            return new MOFStructureTypeClassImpl(this);
        }
        if (cls == CollectionTypeClass.class) {
            return new MOFCollectionTypeClassImpl(this);
        }
        if (cls == OperationClass.class) {
            return new MOFOperationClassImpl(this);
        }
        if (cls == PrimitiveTypeClass.class) {
            return new MOFPrimitiveTypeClassImpl(this);
        }
        if (cls == AliasTypeClass.class) {
            return new MOFAliasTypeClassImpl(this);
        }
        if (cls == EnumerationTypeClass.class) {
            return new MOFEnumerationTypeClassImpl(this);
        }
        if (cls == AttributeClass.class) {
            return new MOFAttributeClassImpl(this);
        }
        if (cls == BehavioralFeatureClass.class) {
            return new MOFBehavioralFeatureClassImpl(this);
        }
        if (cls == AssociationClass.class) {
            return new MOFAssociationClassImpl(this);
        }
        if (cls == ConstantClass.class) {
            return new MOFConstantClassImpl(this);
        }
        if (cls == FeatureClass.class) {
            return new MOFFeatureClassImpl(this);
        }
        if (cls == ConstraintClass.class) {
            return new MOFConstraintClassImpl(this);
        }
        if (cls == TagClass.class) {
            return new MOFTagClassImpl(this);
        }
        if (cls == ClassifierClass.class) {
            return new MOFClassifierClassImpl(this);
        }
        if (cls == ModelElementClass.class) {
            return new MOFModelElementClassImpl(this);
        }
        if (cls == FileExtensionClass.class) {
            return new MOFFileExtensionClassImpl(this);
        }
        if (cls == MofPackageClass.class) {
            return new MOFMofPackageClassImpl(this);
        }
        if (cls == ImportClass.class) {
            return new MOFImportClassImpl(this);
        }
        // From here on the association interfaces are matched; they have no separate proxy type,
        // so the association implementation itself is the meta object.
        if (cls == CanRaise.class) {
            return new MOFCanRaiseImpl(this);
        }
        if (cls == Constrains.class) {
            return new MOFConstrainsImpl(this);
        }
        if (cls == RefersTo.class) {
            return new MOFRefersToImpl(this);
        }
        if (cls == AttachesTo.class) {
            return new MOFAttachesToImpl(this);
        }
        if (cls == IsOfType.class) {
            return new MOFIsOfTypeImpl(this);
        }
        if (cls == Aliases.class) {
            return new MOFAliasesImpl(this);
        }
        if (cls == Contains.class) {
            return new MOFContainsImpl(this);
        }
        if (cls == Generalizes.class) {
            return new MOFGeneralizesImpl(this);
        }
        if (cls == Exposes.class) {
            return new MOFExposesImpl(this);
        }
        if (cls == DependsOn.class) {
            return new MOFDependsOnImpl(this);
        }
        // The outermost package is this object itself rather than a new one, which is what makes
        // refOutermostPackage return this instance (the older proxies ask for it as ModelPackage).
        if (cls == MofModelPackage.class || cls == javax.jmi.model.ModelPackage.class) {
            return this;
        }
        // wrap "other packages":
        if (cls == PrimitiveTypesPackage.class) {
            return new MOFPrimitiveTypesPackageImpl(this);
        }
        // Instance interfaces such as Attribute.class belong to create, not here, and end in this
        // exception, as does any interface of another metamodel; a null cls gives a
        // NullPointerException from getName.
        throw new RuntimeException("Unknown class: " + cls.getName());
    }

    /**
     * Makes a new instance object of a Model type, bound to this package; interfaces not listed,
     * such as ModelElement, Namespace, TypedElement, Classifier, Feature or BehavioralFeature,
     * reach the RuntimeException at the end.
     */
    public MDFObject create(Class cls)
    {
        if (cls == MofContainer.class) {
            return new MOFContainerImpl(this);
        }
        if (cls == StructureField.class) {
            return new MOFStructureFieldImpl(this);
        }
        if (cls == AssociationEnd.class) {
            return new MOFAssociationEndImpl(this);
        }
        if (cls == MofException.class) {
            return new MOFMofExceptionImpl(this);
        }
        if (cls == Reference.class) {
            return new MOFReferenceImpl(this);
        }
        if (cls == Parameter.class) {
            return new MOFParameterImpl(this);
        }
        if (cls == MofClass.class) {
            return new MOFMofClassImpl(this);
        }
        if (cls == MofFile.class) {
            return new MOFMofFileImpl(this);
        }
        if (cls == StructureType.class) {
            return new MOFStructureTypeImpl(this);
        }
        if (cls == CollectionType.class) {
            return new MOFCollectionTypeImpl(this);
        }
        if (cls == Operation.class) {
            return new MOFOperationImpl(this);
        }
        if (cls == PrimitiveType.class) {
            return new MOFPrimitiveTypeImpl(this);
        }
        if (cls == AliasType.class) {
            return new MOFAliasTypeImpl(this);
        }
        if (cls == EnumerationType.class) {
            return new MOFEnumerationTypeImpl(this);
        }
        if (cls == Attribute.class) {
            return new MOFAttributeImpl(this);
        }
        if (cls == FileExtension.class) {
            return new MOFFileExtensionImpl(this);
        }
        if (cls == Association.class) {
            return new MOFAssociationImpl(this);
        }
        if (cls == Constant.class) {
            return new MOFConstantImpl(this);
        }
        if (cls == Constraint.class) {
            return new MOFConstraintImpl(this);
        }
        if (cls == Tag.class) {
            return new MOFTagImpl(this);
        }
        if (cls == MofPackage.class) {
            return new MOFMofPackageImpl(this);
        }
        if (cls == Import.class) {
            return new MOFImportImpl(this);
        }
        throw new RuntimeException("Unknown class: " + cls.getName());
    }

    /**
     * Cache for getMetaObject(RefObject), keyed by the metaobject passed in and holding the proxy,
     * association or package it resolved to; entries are only added, never removed, and lookups
     * rely on the key's equals and hashCode.
     */
    Map _metaObject2BaseObject = new HashMap();

    /**
     * Resolves a metaobject by its qualified name: a cache hit returns at once, otherwise the name
     * chain below picks the interface, the class-keyed getMetaObject supplies the object, and the
     * pair is stored for next time.
     */
    public RefBaseObject getMetaObject(RefObject metaobject)
    {
        RefBaseObject ob = (RefBaseObject) _metaObject2BaseObject.get(metaobject);
        if (ob != null) {
            return ob;
        }
        Class c = null;
        // The tests run top to bottom and the first match wins; each compares the metaobject's
        // qualified name with the given parts, so "Model" with "Attribute" selects AttributeClass.
        if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "StructureField")) {
            c = StructureFieldClass.class;
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "AssociationEnd")) {
            c = AssociationEndClass.class;
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "TypedElement")) {
            c = TypedElementClass.class;
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "StructuralFeature")) {
            c = StructuralFeatureClass.class;
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "MofException")) {
            c = MofExceptionClass.class;
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "Reference")) {
            c = ReferenceClass.class;
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "Parameter")) {
            c = ParameterClass.class;
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "Namespace")) {
            c = NamespaceClass.class;
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "MofClass")) {
            c = MofClassClass.class;
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "MofFile")) {
            c = MofFileClass.class;
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "DataType")) {
            c = DataTypeClass.class;
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "GeneralizableElement")) {
            c = GeneralizableElementClass.class;
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "StructureType")) {
            c = StructureTypeClass.class;
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "CollectionType")) {
            c = CollectionTypeClass.class;
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "Operation")) {
            c = OperationClass.class;
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "PrimitiveType")) {
            c = PrimitiveTypeClass.class;
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "AliasType")) {
            c = AliasTypeClass.class;
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "EnumerationType")) {
            c = EnumerationTypeClass.class;
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "Attribute")) {
            c = AttributeClass.class;
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "BehavioralFeature")) {
            c = BehavioralFeatureClass.class;
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "Association")) {
            c = AssociationClass.class;
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "Constant")) {
            c = ConstantClass.class;
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "Feature")) {
            c = FeatureClass.class;
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "Constraint")) {
            c = ConstraintClass.class;
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "Tag")) {
            c = TagClass.class;
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "Classifier")) {
            c = ClassifierClass.class;
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "ModelElement")) {
            c = ModelElementClass.class;
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "FileExtension")) {
            c = FileExtensionClass.class;
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "MofPackage")) {
            c = MofPackageClass.class;
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "Import")) {
            c = ImportClass.class;
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "CanRaise")) {
            // Association names map to the association interfaces themselves, which
            // createMetaObject turns into association implementations.
            c = CanRaise.class;
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "Constrains")) {
            c = Constrains.class;
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "RefersTo")) {
            c = RefersTo.class;
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "AttachesTo")) {
            c = AttachesTo.class;
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "IsOfType")) {
            c = IsOfType.class;
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "Exposes")) {
            c = Exposes.class;
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "DependsOn")) {
            c = DependsOn.class;
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "Aliases")) {
            c = Aliases.class;
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "Contains")) {
            c = Contains.class;
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model", "Generalizes")) {
            c = Generalizes.class;
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "Model")) {
            c = MofModelPackage.class;
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(metaobject, "PrimitiveTypes")) {
            c = PrimitiveTypesPackage.class;
        }
        else
        {
            // An unmatched name throws with no details; nothing is cached, so a retry with the
            // same metaobject walks the whole chain again.
            throw new TypeMismatchException(null, null, null);
        }
        // Only a successful resolution reaches this point, so the map never holds null values.
        ob = getMetaObject(c);
        _metaObject2BaseObject.put(metaobject, ob);
        return ob;
    }

    /**
     * The XMI version is ignored and every call returns a new reader.
     */
    public XMIReader getXMIReader(String xmiVersion)
    {
        return new MOFRepositoryImplXMIReader();
    }

    /**
     * As with the reader, xmiVersion is ignored and each call makes a new writer.
     */
    public XMIWriter getXMIWriter(String xmiVersion)
    {
        return new MOFRepositoryImplXMIWriter();
    }

    /**
     * Per-instance table read by forName, keyed by literal name followed by enum type name; only
     * buildName2EnumMap fills it, from the constructors.
     */
    Map<String, RefEnum> _name2Enum = new HashMap<>();

    /**
     * Adds 19 entries for six enum types: VisibilityKind 3, ScopeKind 2, AggregationKind 3,
     * DirectionKind 4, EvaluationKind 2 and AttributeKind 5. Keys join literal and type with no
     * separator, e.g. "in_dir" plus "DirectionKind" gives "in_dirDirectionKind"; running it again
     * overwrites each key with the same constant.
     */
    private void buildName2EnumMap()
    {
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

        _name2Enum.put("immediateEvaluationKind", EvaluationKindEnum.IMMEDIATE);
        _name2Enum.put("deferredEvaluationKind", EvaluationKindEnum.DEFERRED);

        // Lookup goes by these key strings as written, not by the constant names:
        // forName("AttributeKind", "nonFinalizableContextAttribute") yields
        // NON_FINALIZABLE_CONFIGURATION_ATTRIBUTE.
        _name2Enum.put("configurationAttributeAttributeKind", AttributeKindEnum.CONFIGURATION_ATTRIBUTE);
        _name2Enum.put("elementAttributeAttributeKind", AttributeKindEnum.ELEMENT_ATTRIBUTE);
        _name2Enum.put("versionAttributeAttributeKind", AttributeKindEnum.VERSION_ATTRIBUTE);
        _name2Enum.put("nonFinalizableContextAttributeAttributeKind", AttributeKindEnum.NON_FINALIZABLE_CONFIGURATION_ATTRIBUTE);
        _name2Enum.put("nonFinalizableVersionAttributeAttributeKind", AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE);

    }

    /**
     * Looks up an enum literal by its literal name followed by its enum type name. For example,
     * enumName "VisibilityKind" and literalName "public_vis" give the key "public_visVisibilityKind".
     * Unknown pairs return null rather than throwing.
     */
    public RefEnum forName(String enumName, String literalName)
    {
        // String concatenation turns a null argument into the text "null", so forName(null,
        // "public_vis") looks up "public_visnull", misses, and returns null instead of throwing;
        // unlike refCreateEnum it also knows EvaluationKind and AttributeKind.
        return _name2Enum.get(literalName + enumName);
    }

    /**
     * Older lookup by separate enum and literal names. It
     * covers only the four Visibility, Scope, Aggregation and Direction kinds. An unknown enum, an
     * unknown literal or null arguments fall through to null instead of an exception.
     */
    public RefEnum forNameOld(String enumName, String literalName)
    {
        // Each block that matches the enum name but not the literal falls through the later blocks
        // to the final return null; the literal strings are the same ones the createXxxKind
        // factories accept.
        if ("VisibilityKind".equals(enumName)) {
            if ("public_vis".equals(literalName)) {
                return VisibilityKindEnum.PUBLIC_VIS;
            }
            if ("protected_vis".equals(literalName)) {
                return VisibilityKindEnum.PROTECTED_VIS;
            }
            if ("private_vis".equals(literalName)) {
                return VisibilityKindEnum.PRIVATE_VIS;
            }

        }
        if ("ScopeKind".equals(enumName)) {
            if ("instance_level".equals(literalName)) {
                return ScopeKindEnum.INSTANCE_LEVEL;
            }
            if ("classifier_level".equals(literalName)) {
                return ScopeKindEnum.CLASSIFIER_LEVEL;
            }

        }
        if ("AggregationKind".equals(enumName)) {
            if ("none".equals(literalName)) {
                return AggregationKindEnum.NONE;
            }
            if ("shared".equals(literalName)) {
                return AggregationKindEnum.SHARED;
            }
            if ("composite".equals(literalName)) {
                return AggregationKindEnum.COMPOSITE;
            }

        }
        if ("DirectionKind".equals(enumName)) {
            if ("in_dir".equals(literalName)) {
                return DirectionKindEnum.IN_DIR;
            }
            if ("out_dir".equals(literalName)) {
                return DirectionKindEnum.OUT_DIR;
            }
            if ("inout_dir".equals(literalName)) {
                return DirectionKindEnum.INOUT_DIR;
            }
            if ("return_dir".equals(literalName)) {
                return DirectionKindEnum.RETURN_DIR;
            }

        }

        return null;
    }

    /**
     * class ModelElement
     */
    ModelElementClass _model_element = null;
    /**
     * Fetches the proxy once through getMetaObject(Class) and keeps it in the field, so later
     * calls skip the lookup; the cast throws ClassCastException if that lookup hands back another
     * type. Every class and association getter below follows this same pattern, and refGetClass
     * and refGetAssociation go through these getters.
     */
    public ModelElementClass getModelElement()
    {
        if (_model_element == null) {
            _model_element = (ModelElementClass) getMetaObject(ModelElementClass.class);
        }
        return _model_element;
    }

    /**
     * class FileExtension
     */
    FileExtensionClass _file_extension = null;
    /**
     * Same cached pattern; refGetClass reaches it for the name "FileExtension".
     */
    public FileExtensionClass getFileExtension()
    {
        if (_file_extension == null) {
            _file_extension = (FileExtensionClass) getMetaObject(FileExtensionClass.class);
        }
        return _file_extension;
    }

    /**
     * enum VisibilityKind
     */
    public VisibilityKind createVisibilityKind(String value)
    {
        // Matches the exact lower-case literal only: "PUBLIC_VIS", a padded string or null fall
        // through to the else and throw a RuntimeException without a message, which differs from
        // forName returning null. refCreateEnum routes VisibilityKind here.
        if ("public_vis".equals(value)) {
            return VisibilityKindEnum.PUBLIC_VIS;
        }
        else
        if ("protected_vis".equals(value)) {
            return VisibilityKindEnum.PROTECTED_VIS;
        }
        else
        if ("private_vis".equals(value)) {
            return VisibilityKindEnum.PRIVATE_VIS;
        }
        else
        {
            throw new RuntimeException();
        }
    }

    /**
     * class Namespace
     */
    NamespaceClass _namespace = null;
    /**
     * Also the target of refGetClass for "Namespace" or its metaobject, so both paths share this
     * one cached proxy.
     */
    public NamespaceClass getNamespace()
    {
        if (_namespace == null) {
            _namespace = (NamespaceClass) getMetaObject(NamespaceClass.class);
        }
        return _namespace;
    }

    /**
     * class GeneralizableElement
     */
    GeneralizableElementClass _generalizable_element = null;
    public GeneralizableElementClass getGeneralizableElement()
    {
        if (_generalizable_element == null) {
            _generalizable_element = (GeneralizableElementClass) getMetaObject(GeneralizableElementClass.class);
        }
        return _generalizable_element;
    }

    /**
     * class TypedElement
     */
    TypedElementClass _typed_element = null;
    public TypedElementClass getTypedElement()
    {
        if (_typed_element == null) {
            _typed_element = (TypedElementClass) getMetaObject(TypedElementClass.class);
        }
        return _typed_element;
    }

    /**
     * class Classifier
     */
    ClassifierClass _classifier = null;
    public ClassifierClass getClassifier()
    {
        if (_classifier == null) {
            _classifier = (ClassifierClass) getMetaObject(ClassifierClass.class);
        }
        return _classifier;
    }

    /**
     * class MofClass
     */
    MofClassClass _mof_class = null;
    /**
     * The field keeps the MofClassClass proxy, which getMetaObjectProxyFromInterface also reaches
     * for MofClass.class through the same getMetaObject call.
     */
    public MofClassClass getMofClass()
    {
        if (_mof_class == null) {
            _mof_class = (MofClassClass) getMetaObject(MofClassClass.class);
        }
        return _mof_class;
    }

    /**
     * class MofFile
     */
    MofFileClass _mof_File = null;
    /**
     * The field _mof_File caches the proxy in the same way as the others.
     */
    public MofFileClass getMofFile()
    {
        if (_mof_File == null) {
            _mof_File = (MofFileClass) getMetaObject(MofFileClass.class);
        }
        return _mof_File;
    }

    /**
     * struct MultiplicityType
     */
    public MultiplicityType createMultiplicityType(int lower, int upper, boolean isOrdered, boolean isUnique)
    {
        // Returns a new struct on every call with the four values as given; nothing here checks
        // lower against upper or their signs. refCreateStruct unpacks its argument list into these
        // four parameters.
        return new MOFMultiplicityTypeImpl(lower, upper, isOrdered, isUnique);
    }

    /**
     * class DataType
     */
    DataTypeClass _data_type = null;
    public DataTypeClass getDataType()
    {
        if (_data_type == null) {
            _data_type = (DataTypeClass) getMetaObject(DataTypeClass.class);
        }
        return _data_type;
    }

    /**
     * class PrimitiveType
     */
    PrimitiveTypeClass _primitive_type = null;
    public PrimitiveTypeClass getPrimitiveType()
    {
        if (_primitive_type == null) {
            _primitive_type = (PrimitiveTypeClass) getMetaObject(PrimitiveTypeClass.class);
        }
        return _primitive_type;
    }

    /**
     * class EnumerationType
     */
    EnumerationTypeClass _enumeration_type = null;
    public EnumerationTypeClass getEnumerationType()
    {
        if (_enumeration_type == null) {
            _enumeration_type = (EnumerationTypeClass) getMetaObject(EnumerationTypeClass.class);
        }
        return _enumeration_type;
    }

    /**
     * class CollectionType
     */
    CollectionTypeClass _collection_type = null;
    public CollectionTypeClass getCollectionType()
    {
        if (_collection_type == null) {
            _collection_type = (CollectionTypeClass) getMetaObject(CollectionTypeClass.class);
        }
        return _collection_type;
    }

    /**
     * class StructureType
     */
    StructureTypeClass _structure_type = null;
    public StructureTypeClass getStructureType()
    {
        if (_structure_type == null) {
            _structure_type = (StructureTypeClass) getMetaObject(StructureTypeClass.class);
        }
        return _structure_type;
    }

    /**
     * class StructureField
     */
    StructureFieldClass _structure_field = null;
    public StructureFieldClass getStructureField()
    {
        if (_structure_field == null) {
            _structure_field = (StructureFieldClass) getMetaObject(StructureFieldClass.class);
        }
        return _structure_field;
    }

    /**
     * class AliasType
     */
    AliasTypeClass _alias_type = null;
    public AliasTypeClass getAliasType()
    {
        if (_alias_type == null) {
            _alias_type = (AliasTypeClass) getMetaObject(AliasTypeClass.class);
        }
        return _alias_type;
    }

    /**
     * enum ScopeKind
     */
    public ScopeKind createScopeKind(String value)
    {
        // Only "instance_level" and "classifier_level" are accepted, compared case-sensitively;
        // any other value, null included, throws a RuntimeException without a message.
        if ("instance_level".equals(value)) {
            return ScopeKindEnum.INSTANCE_LEVEL;
        }
        else
        if ("classifier_level".equals(value)) {
            return ScopeKindEnum.CLASSIFIER_LEVEL;
        }
        else
        {
            throw new RuntimeException();
        }
    }

    /**
     * class Feature
     */
    FeatureClass _feature = null;
    public FeatureClass getFeature()
    {
        if (_feature == null) {
            _feature = (FeatureClass) getMetaObject(FeatureClass.class);
        }
        return _feature;
    }

    /**
     * class StructuralFeature
     */
    StructuralFeatureClass _structural_feature = null;
    public StructuralFeatureClass getStructuralFeature()
    {
        if (_structural_feature == null) {
            _structural_feature = (StructuralFeatureClass) getMetaObject(StructuralFeatureClass.class);
        }
        return _structural_feature;
    }

    /**
     * class Attribute
     */
    AttributeClass _attribute = null;
    /**
     * Reached by refGetClass for "Attribute" and indirectly by getMetaObjectProxyFromInterface for
     * Attribute.class, which asks getMetaObject for the same proxy.
     */
    public AttributeClass getAttribute()
    {
        if (_attribute == null) {
            _attribute = (AttributeClass) getMetaObject(AttributeClass.class);
        }
        return _attribute;
    }

    /**
     * class Reference
     */
    ReferenceClass _reference = null;
    public ReferenceClass getReference()
    {
        if (_reference == null) {
            _reference = (ReferenceClass) getMetaObject(ReferenceClass.class);
        }
        return _reference;
    }

    /**
     * class BehavioralFeature
     */
    BehavioralFeatureClass _behavioral_feature = null;
    public BehavioralFeatureClass getBehavioralFeature()
    {
        if (_behavioral_feature == null) {
            _behavioral_feature = (BehavioralFeatureClass) getMetaObject(BehavioralFeatureClass.class);
        }
        return _behavioral_feature;
    }

    /**
     * class Operation
     */
    OperationClass _operation = null;
    public OperationClass getOperation()
    {
        if (_operation == null) {
            _operation = (OperationClass) getMetaObject(OperationClass.class);
        }
        return _operation;
    }

    /**
     * class MofException
     */
    MofExceptionClass _mof_exception = null;
    public MofExceptionClass getMofException()
    {
        if (_mof_exception == null) {
            _mof_exception = (MofExceptionClass) getMetaObject(MofExceptionClass.class);
        }
        return _mof_exception;
    }

    /**
     * class Association
     */
    AssociationClass _association = null;
    public AssociationClass getAssociation()
    {
        if (_association == null) {
            _association = (AssociationClass) getMetaObject(AssociationClass.class);
        }
        return _association;
    }

    /**
     * enum AggregationKind
     */
    public AggregationKind createAggregationKind(String value)
    {
        // Accepts "none", "shared" and "composite" as written, e.g. "composite" yields
        // AggregationKindEnum.COMPOSITE; anything else throws a RuntimeException without a
        // message.
        if ("none".equals(value)) {
            return AggregationKindEnum.NONE;
        }
        else
        if ("shared".equals(value)) {
            return AggregationKindEnum.SHARED;
        }
        else
        if ("composite".equals(value)) {
            return AggregationKindEnum.COMPOSITE;
        }
        else
        {
            throw new RuntimeException();
        }
    }

    /**
     * class AssociationEnd
     */
    AssociationEndClass _association_end = null;
    public AssociationEndClass getAssociationEnd()
    {
        if (_association_end == null) {
            _association_end = (AssociationEndClass) getMetaObject(AssociationEndClass.class);
        }
        return _association_end;
    }

    /**
     * class MofPackage
     */
    MofPackageClass _mof_package = null;
    public MofPackageClass getMofPackage()
    {
        if (_mof_package == null) {
            _mof_package = (MofPackageClass) getMetaObject(MofPackageClass.class);
        }
        return _mof_package;
    }

    /**
     * class Import
     */
    ImportClass _import = null;
    public ImportClass getImport()
    {
        if (_import == null) {
            _import = (ImportClass) getMetaObject(ImportClass.class);
        }
        return _import;
    }

    /**
     * enum DirectionKind
     */
    public DirectionKind createDirectionKind(String value)
    {
        // Four literals are accepted, including "return_dir"; "in" without the "_dir" suffix or a
        // null value throws a RuntimeException without a message.
        if ("in_dir".equals(value)) {
            return DirectionKindEnum.IN_DIR;
        }
        else
        if ("out_dir".equals(value)) {
            return DirectionKindEnum.OUT_DIR;
        }
        else
        if ("inout_dir".equals(value)) {
            return DirectionKindEnum.INOUT_DIR;
        }
        else
        if ("return_dir".equals(value)) {
            return DirectionKindEnum.RETURN_DIR;
        }
        else
        {
            throw new RuntimeException();
        }
    }

    /**
     * class Parameter
     */
    ParameterClass _parameter = null;
    public ParameterClass getParameter()
    {
        if (_parameter == null) {
            _parameter = (ParameterClass) getMetaObject(ParameterClass.class);
        }
        return _parameter;
    }

    /**
     * class Constraint
     */
    ConstraintClass _constraint = null;
    public ConstraintClass getConstraint()
    {
        if (_constraint == null) {
            _constraint = (ConstraintClass) getMetaObject(ConstraintClass.class);
        }
        return _constraint;
    }

    /**
     * class Constant
     */
    ConstantClass _constant = null;
    public ConstantClass getConstant()
    {
        if (_constant == null) {
            _constant = (ConstantClass) getMetaObject(ConstantClass.class);
        }
        return _constant;
    }

    /**
     * class Tag
     */
    TagClass _tag = null;
    public TagClass getTag()
    {
        if (_tag == null) {
            _tag = (TagClass) getMetaObject(TagClass.class);
        }
        return _tag;
    }

    /**
     * association AttachesTo
     */
    AttachesTo _attaches_to = null;
    /**
     * Association getters use the same lazy field cache; refGetAssociation and
     * refGetAllAssociations reach the same object, the first through this getter and the second
     * through getMetaObject directly.
     */
    public AttachesTo getAttachesTo()
    {
        if (_attaches_to == null) {
            _attaches_to = (AttachesTo) getMetaObject(AttachesTo.class);
        }
        return _attaches_to;
    }

    /**
     * association DependsOn
     */
    DependsOn _depends_on = null;
    public DependsOn getDependsOn()
    {
        if (_depends_on == null) {
            _depends_on = (DependsOn) getMetaObject(DependsOn.class);
        }
        return _depends_on;
    }

    /**
     * association Contains
     */
    Contains _contains = null;
    public Contains getContains()
    {
        if (_contains == null) {
            _contains = (Contains) getMetaObject(Contains.class);
        }
        return _contains;
    }

    /**
     * association Generalizes
     */
    Generalizes _generalizes = null;
    public Generalizes getGeneralizes()
    {
        if (_generalizes == null) {
            _generalizes = (Generalizes) getMetaObject(Generalizes.class);
        }
        return _generalizes;
    }

    /**
     * association Aliases
     */
    Aliases _aliases = null;
    public Aliases getAliases()
    {
        if (_aliases == null) {
            _aliases = (Aliases) getMetaObject(Aliases.class);
        }
        return _aliases;
    }

    /**
     * association Constrains
     */
    Constrains _constrains = null;
    public Constrains getConstrains()
    {
        if (_constrains == null) {
            _constrains = (Constrains) getMetaObject(Constrains.class);
        }
        return _constrains;
    }

    /**
     * association CanRaise
     */
    CanRaise _can_raise = null;
    public CanRaise getCanRaise()
    {
        if (_can_raise == null) {
            _can_raise = (CanRaise) getMetaObject(CanRaise.class);
        }
        return _can_raise;
    }

    /**
     * association Exposes
     */
    Exposes _exposes = null;
    public Exposes getExposes()
    {
        if (_exposes == null) {
            _exposes = (Exposes) getMetaObject(Exposes.class);
        }
        return _exposes;
    }

    /**
     * association RefersTo
     */
    RefersTo _refers_to = null;
    public RefersTo getRefersTo()
    {
        if (_refers_to == null) {
            _refers_to = (RefersTo) getMetaObject(RefersTo.class);
        }
        return _refers_to;
    }

    /**
     * association IsOfType
     */
    IsOfType _is_of_type = null;
    public IsOfType getIsOfType()
    {
        if (_is_of_type == null) {
            _is_of_type = (IsOfType) getMetaObject(IsOfType.class);
        }
        return _is_of_type;
    }

    /* RefPackage stuff double generalisazion - RefPackage and RefObject in implenetations */
    public RefClass refGetClass(RefObject type)
    {
        // A null argument fails fast with NullPointerException before any name test runs.
        if (type == null) {
            throw new NullPointerException();
        }
        // Tests the 30 class names, the same set refGetAllClasses lists, and resolves through the
        // typed getters, so it returns the same proxy those getters hold. An association name or
        // the package name matches nothing here and ends in InvalidCallException.
        if (MDFBaseObjectImpl.checkQualifiedName(type, "Model", "ModelElement")) {
            return getModelElement();
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(type, "Model", "FileExtension")) {
            return getFileExtension();
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(type, "Model", "Namespace")) {
            return getNamespace();
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(type, "Model", "GeneralizableElement")) {
            return getGeneralizableElement();
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(type, "Model", "TypedElement")) {
            return getTypedElement();
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(type, "Model", "Classifier")) {
            return getClassifier();
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(type, "Model", "MofClass")) {
            return getMofClass();
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(type, "Model", "MofFile")) {
            return getMofFile();
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(type, "Model", "DataType")) {
            return getDataType();
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(type, "Model", "PrimitiveType")) {
            return getPrimitiveType();
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(type, "Model", "EnumerationType")) {
            return getEnumerationType();
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(type, "Model", "CollectionType")) {
            return getCollectionType();
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(type, "Model", "StructureType")) {
            return getStructureType();
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(type, "Model", "StructureField")) {
            return getStructureField();
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(type, "Model", "AliasType")) {
            return getAliasType();
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(type, "Model", "Feature")) {
            return getFeature();
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(type, "Model", "StructuralFeature")) {
            return getStructuralFeature();
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(type, "Model", "Attribute")) {
            return getAttribute();
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(type, "Model", "Reference")) {
            return getReference();
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(type, "Model", "BehavioralFeature")) {
            return getBehavioralFeature();
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(type, "Model", "Operation")) {
            return getOperation();
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(type, "Model", "MofException")) {
            return getMofException();
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(type, "Model", "Association")) {
            return getAssociation();
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(type, "Model", "AssociationEnd")) {
            return getAssociationEnd();
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(type, "Model", "MofPackage")) {
            return getMofPackage();
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(type, "Model", "Import")) {
            return getImport();
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(type, "Model", "Parameter")) {
            return getParameter();
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(type, "Model", "Constraint")) {
            return getConstraint();
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(type, "Model", "Constant")) {
            return getConstant();
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(type, "Model", "Tag")) {
            return getTag();
        }
        else
        {
            // The exception carries no details, so a caller cannot read from it which name was
            // rejected.
            throw new InvalidCallException(null);
        }
    }

    /**
     * Takes the bare class name, compared case-sensitively: "Attribute" works, while "attribute"
     * or "Model.Attribute" throws InvalidCallException.
     */
    public RefClass refGetClass(String type)
    {
        if (type == null) {
            throw new NullPointerException();
        }
        if ("ModelElement".equals(type)) {
            return getModelElement();
        }
        else
        if ("FileExtension".equals(type)) {
            return getFileExtension();
        }
        else
        if ("Namespace".equals(type)) {
            return getNamespace();
        }
        else
        if ("GeneralizableElement".equals(type)) {
            return getGeneralizableElement();
        }
        else
        if ("TypedElement".equals(type)) {
            return getTypedElement();
        }
        else
        if ("Classifier".equals(type)) {
            return getClassifier();
        }
        else
        if ("MofClass".equals(type)) {
            return getMofClass();
        }
        else
        if ("MofFile".equals(type)) {
            return getMofFile();
        }
        else
        if ("DataType".equals(type)) {
            return getDataType();
        }
        else
        if ("PrimitiveType".equals(type)) {
            return getPrimitiveType();
        }
        else
        if ("EnumerationType".equals(type)) {
            return getEnumerationType();
        }
        else
        if ("CollectionType".equals(type)) {
            return getCollectionType();
        }
        else
        if ("StructureType".equals(type)) {
            return getStructureType();
        }
        else
        if ("StructureField".equals(type)) {
            return getStructureField();
        }
        else
        if ("AliasType".equals(type)) {
            return getAliasType();
        }
        else
        if ("Feature".equals(type)) {
            return getFeature();
        }
        else
        if ("StructuralFeature".equals(type)) {
            return getStructuralFeature();
        }
        else
        if ("Attribute".equals(type)) {
            return getAttribute();
        }
        else
        if ("Reference".equals(type)) {
            return getReference();
        }
        else
        if ("BehavioralFeature".equals(type)) {
            return getBehavioralFeature();
        }
        else
        if ("Operation".equals(type)) {
            return getOperation();
        }
        else
        if ("MofException".equals(type)) {
            return getMofException();
        }
        else
        if ("Association".equals(type)) {
            return getAssociation();
        }
        else
        if ("AssociationEnd".equals(type)) {
            return getAssociationEnd();
        }
        else
        if ("MofPackage".equals(type)) {
            return getMofPackage();
        }
        else
        if ("Import".equals(type)) {
            return getImport();
        }
        else
        if ("Parameter".equals(type)) {
            return getParameter();
        }
        else
        if ("Constraint".equals(type)) {
            return getConstraint();
        }
        else
        if ("Constant".equals(type)) {
            return getConstant();
        }
        else
        if ("Tag".equals(type)) {
            return getTag();
        }
        else
        {
            throw new InvalidCallException(null);
        }
    }

    /**
     * Tests the ten Model association names in turn and returns the association held by the
     * matching getter; a class name or anything else ends in InvalidCallException.
     */
    public RefAssociation refGetAssociation(RefObject association)
    {
        if (association == null) {
            throw new NullPointerException();
        }
        if (MDFBaseObjectImpl.checkQualifiedName(association, "Model", "AttachesTo")) {
            return getAttachesTo();
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(association, "Model", "DependsOn")) {
            return getDependsOn();
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(association, "Model", "Contains")) {
            return getContains();
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(association, "Model", "Generalizes")) {
            return getGeneralizes();
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(association, "Model", "Aliases")) {
            return getAliases();
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(association, "Model", "Constrains")) {
            return getConstrains();
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(association, "Model", "CanRaise")) {
            return getCanRaise();
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(association, "Model", "Exposes")) {
            return getExposes();
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(association, "Model", "RefersTo")) {
            return getRefersTo();
        }
        else
        if (MDFBaseObjectImpl.checkQualifiedName(association, "Model", "IsOfType")) {
            return getIsOfType();
        }
        else
        {
            throw new InvalidCallException(null);
        }
    }

    /**
     * Uses bare association names such as "Contains", compared case-sensitively, and returns the
     * same objects as the metaobject version above.
     */
    public RefAssociation refGetAssociation(String association)
    {
        if (association == null) {
            throw new NullPointerException();
        }
        if ("AttachesTo".equals(association)) {
            return getAttachesTo();
        }
        else
        if ("DependsOn".equals(association)) {
            return getDependsOn();
        }
        else
        if ("Contains".equals(association)) {
            return getContains();
        }
        else
        if ("Generalizes".equals(association)) {
            return getGeneralizes();
        }
        else
        if ("Aliases".equals(association)) {
            return getAliases();
        }
        else
        if ("Constrains".equals(association)) {
            return getConstrains();
        }
        else
        if ("CanRaise".equals(association)) {
            return getCanRaise();
        }
        else
        if ("Exposes".equals(association)) {
            return getExposes();
        }
        else
        if ("RefersTo".equals(association)) {
            return getRefersTo();
        }
        else
        if ("IsOfType".equals(association)) {
            return getIsOfType();
        }
        else
        {
            throw new InvalidCallException(null);
        }
    }

    /**
     * No nested package is served: a null argument gives NullPointerException and any other one
     * TypeMismatchException, in line with the empty list from refGetAllPackages.
     */
    public RefPackage refGetPackage(RefObject nestedPackage)
    {
        if (nestedPackage == null) {
            throw new NullPointerException();
        }
        throw new TypeMismatchException(null, null, null);
    }

    /**
     * Same outcome as the metaobject version: NullPointerException for null, TypeMismatchException
     * for every name.
     */
    public RefPackage refGetPackage(String nestedPackage)
    {
        if (nestedPackage == null) {
            throw new NullPointerException();
        }
        throw new TypeMismatchException(null, null, null);
    }

    /**
     * Built once as an unmodifiable empty list and reused by every later refGetAllPackages call.
     */
    private Collection allPackages;
    public Collection refGetAllPackages()
    {
        if (allPackages == null) {
            List list = new ArrayList();
            allPackages = Collections.unmodifiableList(list);
        }
        return allPackages;
    }

    private Collection allAssociations;
    /**
     * On the first call gathers the ten association objects through getMetaObject(Class) and
     * caches them as an unmodifiable collection, so later calls return the same collection and
     * callers cannot add to it.
     */
    public Collection refGetAllAssociations()
    {
        if (allAssociations == null) {
            Collection col = new ArrayList();
            col.add(getMetaObject(AttachesTo.class));
            col.add(getMetaObject(DependsOn.class));
            col.add(getMetaObject(Contains.class));
            col.add(getMetaObject(Generalizes.class));
            col.add(getMetaObject(Aliases.class));
            col.add(getMetaObject(Constrains.class));
            col.add(getMetaObject(CanRaise.class));
            col.add(getMetaObject(Exposes.class));
            col.add(getMetaObject(RefersTo.class));
            col.add(getMetaObject(IsOfType.class));
            allAssociations = Collections.unmodifiableCollection(col);
        }
        return allAssociations;
    }

    private Collection allProxies;
    /**
     * Builds the 30 class proxies once, in this fixed order, as an unmodifiable cached collection.
     * internalWriteModel and internalReadModel both iterate it, so reordering, adding or removing
     * an entry changes the serialized layout, and reading data written with a different list would
     * hand counts and instances to the wrong proxies.
     */
    public Collection refGetAllClasses()
    {
        if (allProxies == null) {
            Collection col = new ArrayList();
            col.add(getMetaObject(ModelElementClass.class));
            col.add(getMetaObject(FileExtensionClass.class));
            col.add(getMetaObject(NamespaceClass.class));
            col.add(getMetaObject(GeneralizableElementClass.class));
            col.add(getMetaObject(TypedElementClass.class));
            col.add(getMetaObject(ClassifierClass.class));
            col.add(getMetaObject(MofClassClass.class));
            col.add(getMetaObject(MofFileClass.class));
            col.add(getMetaObject(DataTypeClass.class));
            col.add(getMetaObject(PrimitiveTypeClass.class));
            col.add(getMetaObject(EnumerationTypeClass.class));
            col.add(getMetaObject(CollectionTypeClass.class));
            col.add(getMetaObject(StructureTypeClass.class));
            col.add(getMetaObject(StructureFieldClass.class));
            col.add(getMetaObject(AliasTypeClass.class));
            col.add(getMetaObject(FeatureClass.class));
            col.add(getMetaObject(StructuralFeatureClass.class));
            col.add(getMetaObject(AttributeClass.class));
            col.add(getMetaObject(ReferenceClass.class));
            col.add(getMetaObject(BehavioralFeatureClass.class));
            col.add(getMetaObject(OperationClass.class));
            col.add(getMetaObject(MofExceptionClass.class));
            col.add(getMetaObject(AssociationClass.class));
            col.add(getMetaObject(AssociationEndClass.class));
            col.add(getMetaObject(MofPackageClass.class));
            col.add(getMetaObject(ImportClass.class));
            col.add(getMetaObject(ParameterClass.class));
            col.add(getMetaObject(ConstraintClass.class));
            col.add(getMetaObject(ConstantClass.class));
            col.add(getMetaObject(TagClass.class));
            allProxies = Collections.unmodifiableCollection(col);
        }
        return allProxies;
    }

    public RefStruct refCreateStruct(RefObject dataType, List args)
    {
        if (dataType == null) {
            throw new NullPointerException();
        }
        // Only the Model MultiplicityType is known. args must hold Integer, Integer, Boolean,
        // Boolean in that order: [0, 1, true, false] gives lower 0, upper 1, ordered, not unique.
        // Fewer than four elements throws IndexOutOfBoundsException, a wrong element type
        // ClassCastException, a null element NullPointerException on unboxing, and extra elements
        // are ignored.
        if (checkQualifiedName(dataType, "Model", "MultiplicityType")) {
            return (RefStruct) createMultiplicityType(
                    ((Integer) args.get(0)).intValue(),
                    ((Integer) args.get(1)).intValue(),
                    ((Boolean) args.get(2)).booleanValue(),
                    ((Boolean) args.get(3)).booleanValue());
        }
        else
        {
            // Any other struct type is rejected with a TypeMismatchException carrying no details.
            throw new TypeMismatchException(null, null, null);
        }
    }

    public RefStruct refCreateStruct(String dataType, List args)
    {
        if (dataType == null) {
            throw new NullPointerException();
        }
        // Takes the bare name "MultiplicityType" and has the same rules on args as the metaobject
        // version.
        if ("MultiplicityType".equals(dataType)) {
            return (RefStruct) createMultiplicityType(
                    ((Integer) args.get(0)).intValue(),
                    ((Integer) args.get(1)).intValue(),
                    ((Boolean) args.get(2)).booleanValue(),
                    ((Boolean) args.get(3)).booleanValue());
        }
        else
        {
            throw new TypeMismatchException(null, null, null);
        }
    }

    public RefEnum refCreateEnum(RefObject metaEnum, String literalName)
    {
        if (metaEnum == null) {
            throw new NullPointerException();
        }
        // Handles four enum types by delegating to the createXxxKind factories; EvaluationKind and
        // AttributeKind, though present in the forName table, end in TypeMismatchException here. A
        // known type with an unknown literal, e.g. ScopeKind with "instance", throws the factory's
        // plain RuntimeException instead.
        if (checkQualifiedName(metaEnum, "Model", "VisibilityKind")) {
            return (RefEnum) createVisibilityKind(literalName);
        }
        else
        if (checkQualifiedName(metaEnum, "Model", "ScopeKind")) {
            return (RefEnum) createScopeKind(literalName);
        }
        else
        if (checkQualifiedName(metaEnum, "Model", "AggregationKind")) {
            return (RefEnum) createAggregationKind(literalName);
        }
        else
        if (checkQualifiedName(metaEnum, "Model", "DirectionKind")) {
            return (RefEnum) createDirectionKind(literalName);
        }
        else
        {
            throw new TypeMismatchException(null, null, null);
        }
    }

    public RefEnum refCreateEnum(String metaEnum, String literalName)
    {
        if (metaEnum == null) {
            throw new NullPointerException();
        }
        // Bare enum names, compared case-sensitively; the literal rules are those of the factory
        // chosen, so "DirectionKind" with "out_dir" yields OUT_DIR.
        if ("VisibilityKind".equals(metaEnum)) {
            return (RefEnum) createVisibilityKind(literalName);
        }
        else
        if ("ScopeKind".equals(metaEnum)) {
            return (RefEnum) createScopeKind(literalName);
        }
        else
        if ("AggregationKind".equals(metaEnum)) {
            return (RefEnum) createAggregationKind(literalName);
        }
        else
        if ("DirectionKind".equals(metaEnum)) {
            return (RefEnum) createDirectionKind(literalName);
        }
        else
        {
            throw new TypeMismatchException(null, null, null);
        }
    }

    /**
     * The package itself cannot be deleted; every call throws.
     */
    public void refDelete()
    {
        throw new RuntimeException("NOT SUPPORTED");
    }

    /**
     * Holds the result of refOutermostPackage after its first call.
     */
    private MofModelPackage mdfOutermostPackage = null;

    public RefPackage refOutermostPackage()
    {
        // The lookup is done once; the cast only needs the result to implement MofModelPackage,
        // which this class does.
        if (mdfOutermostPackage == null) {
            mdfOutermostPackage = (MofModelPackage) getMetaObject(MofModelPackage.class);
        }
        return mdfOutermostPackage;
    }

    /**
     * As the outermost package it has no enclosing package, so null is returned on every call.
     */
    public RefPackage refImmediatePackage()
    {
        return null;
    }

    /**
     * "Model" is the same first name part that the qualified-name checks in this class test for.
     */
    public String mdfGetMofName()
    {
        return "Model";
    }

    /**
     * Package ids are not supported; every call throws.
     */
    public String refMofId()
    {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    public Class mdfGetInterfaceClass()
    {
        return MofModelPackage.class;
    }

    /**
     * Rights management is always off for this package.
     */
    public boolean isRightsManagementActive()
    {
        return false;
    }

    private IMDFScopeHandler _scopeHandler = null;

    /**
     * Created on first use, bound to this package and reused afterwards.
     */
    public IMDFScopeHandler getMdfScopeHandler()
    {
        if (_scopeHandler == null) {
            _scopeHandler = new MDFClientScopeHandler(this) {
                // Overridden so that the handler always reports that no scope is active.
                public boolean isScopeActive()
                {
                    return false;
                }

            };
        }
        return _scopeHandler;
    }

    /**
     * No namespace URI is provided; every call throws.
     */
    public String getNsURI()
    {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    /**
     * Returns null for any reference id, null included, so callers must handle a missing artefact.
     */
    public MDFObject getArtefactByModelReferenceID(ModelArtefactReferenceID modelArtefactReferenceID)
    {
        return null;
    }

    private IIncompletelyLoadedArtefactsFacade _incompletelyLoadedArtefactsFacade;

    /**
     * Made on first use; deletion asks it which objects must be reloaded first.
     */
    public IIncompletelyLoadedArtefactsFacade getIncompletelyLoadedArtefactsFacade()
    {
        if (_incompletelyLoadedArtefactsFacade == null) {
            _incompletelyLoadedArtefactsFacade = new ru.jallezo.mdf.impl.lazyloading.IncompletelyLoadedArtefactsFacade(this);
        }
        return _incompletelyLoadedArtefactsFacade;
    }

    /**
     * Creation by classifier code is not supported here; create(Class) is the way to make
     * instances.
     */
    public MDFObject createByClassifier(short classifier, String uuid, String xmiid)
    {
        throw new UnsupportedOperationException();
    }

    /** Serial version of this metamodel's binary model form; writeModel writes it and readModel checks it. */
    private static final long SERIAL_VERSION_ID = Math.abs("javax.jmi.model.ModelPackage".hashCode());

    /**
     * The value comes from String.hashCode of a fixed literal, whose algorithm the Java platform
     * specifies, so it is the same on every JVM; Math.abs acts on the int before widening to long,
     * and editing the literal changes the value.
     */
    @Override
    protected long getSerialVersionID()
    {
        return SERIAL_VERSION_ID;
    }

    /**
     * Always reports support for the reference iterator.
     */
    @Override
    public boolean supportsReferenceIterator()
    {
        return true;
    }

    /**
     * The MOF package is made without metamodel metadata, so it has no model-root fallback; its
     * elements are no model roots.
     */
    @Override
    public boolean supportsModelRootTag()
    {
        return true;
    }

    /** Writes the instances of every class proxy, then their relations, in the order of refGetAllClasses. */
    @Override
    protected void internalWriteModel(ru.jallezo.mdf.impl.IMDFModelSerializationWriter writer) throws java.io.IOException
    {
        // Walks the cached proxy list, the same collection internalReadModel uses, so both sides
        // see the same order.
        for (Object proxy : refGetAllClasses()) {
            writer.writeInstanceArtifactsOfMDFClass((MDFClass) proxy);
        }
        // The relations pass starts only after every proxy's instances are written, so the reader,
        // which mirrors these two loops, has all instances in place before any relation is read.
        for (Object proxy : refGetAllClasses()) {
            writer.writeRelationsOfArtifactsOfProxyClass((MDFClass) proxy);
        }
    }

    @Override
    protected void internalReadModel(ru.jallezo.mdf.impl.IMDFModelSerializationReader reader) throws java.io.IOException
    {
        // refGetAllClasses returns the same cached collection the writer walked, so proxies are
        // visited in the writing order.
        Collection proxies = refGetAllClasses();
        // One slot per proxy, 30 here, kept from the first pass because the relations pass needs
        // each proxy's instance count again and reads no count of its own.
        int[] counts = new int[proxies.size()];
        int i = 0;
        for (Object proxy : proxies) {
            // Each proxy's count is read from the stream right before its instances; counts[i++]
            // passes it on and then advances, so ModelElementClass, the first proxy, uses
            // counts[0]. The cast needs each proxy to be an MDFClassImpl, else ClassCastException.
            counts[i] = reader.readArtifactCount();
            reader.readInstanceArtifactsOfMDFClass((ru.jallezo.mdf.impl.MDFClassImpl) proxy, counts[i++]);
        }
        // Resetting i pairs each proxy in the second loop with the count read for it in the first.
        i = 0;
        for (Object proxy : proxies) {
            reader.readRelationsOfArtifactsOfProxyClass((MDFClass) proxy, counts[i++]);
        }
    }
}
