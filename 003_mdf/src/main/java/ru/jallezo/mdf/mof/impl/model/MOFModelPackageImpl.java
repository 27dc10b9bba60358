package ru.jallezo.mdf.mof.impl.model;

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
import javax.jmi.model.ModelPackage;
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
import ru.jallezo.mdf.ext.xmi.XMIReader;
import ru.jallezo.mdf.ext.xmi.XMIWriter;
import ru.jallezo.mdf.impl.MDFBaseObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.mof.impl.MOFRepositoryImplXMIReader;
import ru.jallezo.mdf.mof.impl.MOFRepositoryImplXMIWriter;
import ru.jallezo.mdf.mof.impl.primitivetypes.MOFPrimitiveTypesPackageImpl;

/**
 * Outermost package of its hierarchy. refImmediatePackage returns null, and refOutermostPackage
 * asks the repository for the ModelPackage metaobject. An instance is built either on its own or
 * around an existing outermost package passed to the second constructor.
 */
public class MOFModelPackageImpl extends MDFOutermostPackageImpl implements ModelPackage {

    /**
     * These labels have no effect on any lookup in this class. Each starts as "not specified" and
     * changes only through its setMof* setter, which stores whatever it is given, null included.
     */
    private String modelName="not specified";
    private String  modelVersion="not specified";
    private String  metaModelName="not specified";
    private String  metaModelVersion="not specified";

    public String mdfGetModelName() {
        return modelName;
    }

    public String mdfGetModelVersion() {
        return modelVersion;
    }

    public String mdfGetMetaModelName() {
        return metaModelName;
    }

    public String mdfGetMetaModelVersion() {
        return metaModelVersion;
    }


    /**
     * The setters pair with the getters field by field: setMofModelName feeds mdfGetModelName,
     * setMofModelVersion feeds mdfGetModelVersion, and so on for the two metamodel labels.
     */
    public void setMofModelName(String mofModelName) {
        this.modelName = mofModelName;
    }

    public void setMofModelVersion(String mofModelVersion) {
        this.modelVersion = mofModelVersion;
    }

    public void setMofMetaModelName(String mofMetaModelName) {
        this.metaModelName = mofMetaModelName;
    }

    public void setMofMetaModelVersion(String mofMetaModelVersion) {
        this.metaModelVersion = mofMetaModelVersion;
    }

    /**
     * Both constructors fill the enum name table.
     */
    public MOFModelPackageImpl(){
        // Field initializers, including the _name2Enum map, have already run here, so the table
        // exists before registerEnumNames fills it.
        registerEnumNames();
    }

    /**
     * Also calls registerEnumNames, so forName resolves the enum literals on instances built this way.
     */
    public MOFModelPackageImpl(MDFOutermostPackageImpl rep) {
        // Field initializers run only after super returns, so _name2Enum is still null during base
        // construction and the enum names become available only once this constructor continues.
        super(rep);
        registerEnumNames();
    }

    /**
     * Translates an instance interface into its class proxy. For example, MofClass.class leads to
     * the inherited getMetaObject(Class) being asked for MofClassClass.class, and the result is
     * cast to MDFClass. Element interfaces that create also rejects, such as Namespace or
     * ModelElement, are covered, but association interfaces are not. Any other argument, including
     * a proxy interface itself, ends in a RuntimeException. A null argument matches nothing and
     * then fails with NullPointerException on clazz.getName().
     */
    public MDFClass getMetaObjectProxyFromInterface(java.lang.Class<? extends MDFObject> clazz) {
        // Each test is an exact identity comparison of Class objects, so the order of the tests
        // never changes which branch wins. Subinterfaces and implementation classes do not match.
        if(clazz==MofContainer.class)
            return (MDFClass) getMetaObject(MOFContainerClass.class);
        if(clazz==StructureField.class)
            return (MDFClass) getMetaObject(StructureFieldClass.class);
        if(clazz==AssociationEnd.class)
            return (MDFClass) getMetaObject(AssociationEndClass.class);
        if(clazz==TypedElement.class)
            return (MDFClass) getMetaObject(TypedElementClass.class);
        if(clazz==StructuralFeature.class)
            return (MDFClass) getMetaObject(StructuralFeatureClass.class);
        if(clazz==MofException.class)
            return (MDFClass) getMetaObject(MofExceptionClass.class);
        if(clazz==Reference.class)
            return (MDFClass) getMetaObject(ReferenceClass.class);
        if(clazz==Parameter.class)
            return (MDFClass) getMetaObject(ParameterClass.class);
        if(clazz==Namespace.class)
            return (MDFClass) getMetaObject(NamespaceClass.class);
        if(clazz==MofClass.class)
            return (MDFClass) getMetaObject(MofClassClass.class);
        if(clazz==MofFile.class)
            return (MDFClass) getMetaObject(MofFileClass.class);
        if(clazz==DataType.class)
            return (MDFClass) getMetaObject(DataTypeClass.class);
        if(clazz==GeneralizableElement.class)
            return (MDFClass) getMetaObject(GeneralizableElementClass.class);
        if(clazz==StructureType.class)
            return (MDFClass) getMetaObject(StructureTypeClass.class);
        if(clazz==CollectionType.class)
            return (MDFClass) getMetaObject(CollectionTypeClass.class);
        if(clazz==Operation.class)
            return (MDFClass) getMetaObject(OperationClass.class);
        if(clazz==PrimitiveType.class)
            return (MDFClass) getMetaObject(PrimitiveTypeClass.class);
        if(clazz==AliasType.class)
            return (MDFClass) getMetaObject(AliasTypeClass.class);
        if(clazz==EnumerationType.class)
            return (MDFClass) getMetaObject(EnumerationTypeClass.class);
        if(clazz==Attribute.class)
            return (MDFClass) getMetaObject(AttributeClass.class);
        if(clazz==BehavioralFeature.class)
            return (MDFClass) getMetaObject(BehavioralFeatureClass.class);
        if(clazz==Association.class)
            return (MDFClass) getMetaObject(AssociationClass.class);
        if(clazz==Constant.class)
            return (MDFClass) getMetaObject(ConstantClass.class);
        if(clazz==Feature.class)
            return (MDFClass) getMetaObject(FeatureClass.class);
        if(clazz==Constraint.class)
            return (MDFClass) getMetaObject(ConstraintClass.class);
        if(clazz==Tag.class)
            return (MDFClass) getMetaObject(TagClass.class);
        if(clazz==Classifier.class)
            return (MDFClass) getMetaObject(ClassifierClass.class);
        if(clazz==ModelElement.class)
            return (MDFClass) getMetaObject(ModelElementClass.class);
        if(clazz==FileExtension.class)
            return (MDFClass) getMetaObject(FileExtensionClass.class);
        if(clazz==MofPackage.class)
            return (MDFClass) getMetaObject(MofPackageClass.class);
        if(clazz==Import.class)
            return (MDFClass) getMetaObject(ImportClass.class);
        throw new RuntimeException("Unknow type: "+clazz.getName());
    }

    /**
     * Factory for this package's metaobjects, keyed by interface. Each class proxy or association
     * interface gets a new implementation object that receives this package as its constructor
     * argument. Two calls with the same interface build two separate objects. Instance interfaces
     * such as MofClass.class are not accepted and throw RuntimeException, and a null argument
     * reaches clazz.getName() and throws NullPointerException.
     */
    protected MDFBaseObject createMetaObject(java.lang.Class clazz) {
        // MofContainer's proxy interface is spelled MOFContainerClass, unlike the Mof*Class
        // pattern of the others, and it is built as MOFContainerClassImpl.
        if ( clazz == MOFContainerClass.class)
            return new MOFContainerClassImpl(this);
        if ( clazz == StructureFieldClass.class)
            return new MOFStructureFieldClassImpl(this);
        if ( clazz == AssociationEndClass.class)
            return new MOFAssociationEndClassImpl(this);
        if ( clazz == TypedElementClass.class)
            return new MOFTypedElementClassImpl(this);
        if ( clazz == StructuralFeatureClass.class)
            return new MOFStructuralFeatureClassImpl(this);
        if ( clazz == MofExceptionClass.class)
            return new MOFMofExceptionClassImpl(this);
        if ( clazz == ReferenceClass.class)
            return new MOFReferenceClassImpl(this);
        if ( clazz == ParameterClass.class)
            return new MOFParameterClassImpl(this);
        if ( clazz == NamespaceClass.class)
            return new MOFNamespaceClassImpl(this);
        if ( clazz == MofClassClass.class)
            return new MOFMofClassClassImpl(this);
        if ( clazz == MofFileClass.class)
            return new MOFMofFileClassImpl(this);
        if ( clazz == DataTypeClass.class)
            return new MOFDataTypeClassImpl(this);
        if ( clazz == GeneralizableElementClass.class)
            return new MOFGeneralizableElementClassImpl(this);
        if ( clazz == StructureTypeClass.class)
            return new MOFStructureTypeClassImpl(this);
        if ( clazz == CollectionTypeClass.class)
            return new MOFCollectionTypeClassImpl(this);
        if ( clazz == OperationClass.class)
            return new MOFOperationClassImpl(this);
        if ( clazz == PrimitiveTypeClass.class)
            return new MOFPrimitiveTypeClassImpl(this);
        if ( clazz == AliasTypeClass.class)
            return new MOFAliasTypeClassImpl(this);
        if ( clazz == EnumerationTypeClass.class)
            return new MOFEnumerationTypeClassImpl(this);
        if ( clazz == AttributeClass.class)
            return new MOFAttributeClassImpl(this);
        if ( clazz == BehavioralFeatureClass.class)
            return new MOFBehavioralFeatureClassImpl(this);
        if ( clazz == AssociationClass.class)
            return new MOFAssociationClassImpl(this);
        if ( clazz == ConstantClass.class)
            return new MOFConstantClassImpl(this);
        if ( clazz == FeatureClass.class)
            return new MOFFeatureClassImpl(this);
        if ( clazz == ConstraintClass.class)
            return new MOFConstraintClassImpl(this);
        if ( clazz == TagClass.class)
            return new MOFTagClassImpl(this);
        if ( clazz == ClassifierClass.class)
            return new MOFClassifierClassImpl(this);
        if ( clazz == ModelElementClass.class)
            return new MOFModelElementClassImpl(this);
        if ( clazz == FileExtensionClass.class)
            return new MOFFileExtensionClassImpl(this);
        if ( clazz == MofPackageClass.class)
            return new MOFMofPackageClassImpl(this);
        if ( clazz == ImportClass.class)
            return new MOFImportClassImpl(this);
        // From here on the keys are association interfaces rather than class proxies, and each
        // gets a new association implementation bound to this package.
        if ( clazz == CanRaise.class)
            return new MOFCanRaiseImpl(this);
        if ( clazz == Constrains.class)
            return new MOFConstrainsImpl(this);
        if ( clazz == RefersTo.class)
            return new MOFRefersToImpl(this);
        if ( clazz == AttachesTo.class)
            return new MOFAttachesToImpl(this);
        if ( clazz == IsOfType.class)
            return new MOFIsOfTypeImpl(this);
        if ( clazz == Aliases.class)
            return new MOFAliasesImpl(this);
        if ( clazz == Contains.class)
            return new MOFContainsImpl(this);
        if ( clazz == Generalizes.class)
            return new MOFGeneralizesImpl(this);
        if ( clazz == Exposes.class)
            return new MOFExposesImpl(this);
        if ( clazz == DependsOn.class)
            return new MOFDependsOnImpl(this);
        // The package's own interface yields this very object, not a new one, so this key never
        // allocates.
        if ( clazz == ModelPackage.class)
            return this;
        // A new PrimitiveTypes package object, given this package as argument, is built each time
        // this branch runs.
        if(clazz== PrimitiveTypesPackage.class)
            return new MOFPrimitiveTypesPackageImpl(this);
        throw new RuntimeException("Unknown class: "+clazz.getName());
    }

    /**
     * Creates a new model element instance for an instance interface, passing this package to its
     * constructor; this method keeps no reference to the object. Only the interfaces tested below
     * are accepted. ModelElement, Namespace or Classifier, which getMetaObjectProxyFromInterface
     * accepts, fall through to the RuntimeException, as do proxy and association interfaces.
     */
    public MDFObject create(java.lang.Class clazz) {

        // Each check is a Class identity test, so the order has no effect on the result. Adding a
        // type only needs a new pair placed before the throw.
        if(clazz==MofContainer.class)
	        return new MOFContainerImpl(this);
        if(clazz==StructureField.class)
	        return new MOFStructureFieldImpl(this);
        if(clazz==AssociationEnd.class)
	        return new MOFAssociationEndImpl(this);
        if(clazz==MofException.class)
	        return new MOFMofExceptionImpl(this);
        if(clazz==Reference.class)
	        return new MOFReferenceImpl(this);
        if(clazz==Parameter.class)
	        return new MOFParameterImpl(this);
        if(clazz==MofClass.class)
	        return new MOFMofClassImpl(this);
        if(clazz==MofFile.class)
	        return new MOFMofFileImpl(this);
        if(clazz==StructureType.class)
	        return new MOFStructureTypeImpl(this);
        if(clazz==CollectionType.class)
	        return new MOFCollectionTypeImpl(this);
        if(clazz==Operation.class)
	        return new MOFOperationImpl(this);
        if(clazz==PrimitiveType.class)
	        return new MOFPrimitiveTypeImpl(this);
        if(clazz==AliasType.class)
	        return new MOFAliasTypeImpl(this);
        if(clazz==EnumerationType.class)
	        return new MOFEnumerationTypeImpl(this);
        if(clazz==Attribute.class)
	        return new MOFAttributeImpl(this);
        if(clazz==FileExtension.class)
	        return new MOFFileExtensionImpl(this);
        if(clazz==Association.class)
	        return new MOFAssociationImpl(this);
        if(clazz==Constant.class)
	        return new MOFConstantImpl(this);
        if(clazz==Constraint.class)
	        return new MOFConstraintImpl(this);
        if(clazz==Tag.class)
	        return new MOFTagImpl(this);
        if(clazz==MofPackage.class)
	        return new MOFMofPackageImpl(this);
        if(clazz==Import.class)
	        return new MOFImportImpl(this);
        throw new RuntimeException("Unknown class: "+clazz.getName());
    }


    /**
     * Cache from metamodel element to the metaobject resolved for it by getMetaObject(RefObject).
     * Keys use the RefObject's own equals and hashCode, and no code in this class removes entries.
     */
    Map _metaObject2BaseObject = new HashMap();

    /**
     * Resolves a metamodel element to its metaobject. A cache hit returns at once. Otherwise the
     * element's qualified name selects an interface: Model followed by Attribute gives
     * AttributeClass.class, and the inherited getMetaObject(Class) supplies the object, which is
     * then cached. Class proxies, associations, the Model package and the PrimitiveTypes package
     * are recognised. Anything else throws TypeMismatchException with all-null arguments, and
     * failures are not cached, so each repeat walks the whole chain again.
     */
    public RefBaseObject getMetaObject(RefObject refObject) {
        RefBaseObject met = (RefBaseObject) _metaObject2BaseObject.get(refObject);
        // A stored null cannot be told apart from a miss, so a null answer from
        // getMetaObject(Class) would be looked up again next time.
        if (met != null) return met;
        java.lang.Class clazz=null;
        // Two-part names, Model plus the element name, come first and select proxy or association
        // interfaces. The single-name tests for Model and PrimitiveTypes select the package
        // interfaces.
        if (MDFBaseObjectImpl.checkQualifiedName(refObject,"Model","StructureField")) clazz=StructureFieldClass.class;
        else         if (MDFBaseObjectImpl.checkQualifiedName(refObject,"Model","AssociationEnd")) clazz=AssociationEndClass.class;
        else         if (MDFBaseObjectImpl.checkQualifiedName(refObject,"Model","TypedElement")) clazz=TypedElementClass.class;
        else         if (MDFBaseObjectImpl.checkQualifiedName(refObject,"Model","StructuralFeature")) clazz=StructuralFeatureClass.class;
        else         if (MDFBaseObjectImpl.checkQualifiedName(refObject,"Model","MofException")) clazz=MofExceptionClass.class;
        else         if (MDFBaseObjectImpl.checkQualifiedName(refObject,"Model","Reference")) clazz=ReferenceClass.class;
        else         if (MDFBaseObjectImpl.checkQualifiedName(refObject,"Model","Parameter")) clazz=ParameterClass.class;
        else         if (MDFBaseObjectImpl.checkQualifiedName(refObject,"Model","Namespace")) clazz=NamespaceClass.class;
        else         if (MDFBaseObjectImpl.checkQualifiedName(refObject,"Model","MofClass")) clazz=MofClassClass.class;
        else         if (MDFBaseObjectImpl.checkQualifiedName(refObject,"Model","MofFile")) clazz=MofFileClass.class;
        else         if (MDFBaseObjectImpl.checkQualifiedName(refObject,"Model","DataType")) clazz=DataTypeClass.class;
        else         if (MDFBaseObjectImpl.checkQualifiedName(refObject,"Model","GeneralizableElement")) clazz=GeneralizableElementClass.class;
        else         if (MDFBaseObjectImpl.checkQualifiedName(refObject,"Model","StructureType")) clazz=StructureTypeClass.class;
        else         if (MDFBaseObjectImpl.checkQualifiedName(refObject,"Model","CollectionType")) clazz=CollectionTypeClass.class;
        else         if (MDFBaseObjectImpl.checkQualifiedName(refObject,"Model","Operation")) clazz=OperationClass.class;
        else         if (MDFBaseObjectImpl.checkQualifiedName(refObject,"Model","PrimitiveType")) clazz=PrimitiveTypeClass.class;
        else         if (MDFBaseObjectImpl.checkQualifiedName(refObject,"Model","AliasType")) clazz=AliasTypeClass.class;
        else         if (MDFBaseObjectImpl.checkQualifiedName(refObject,"Model","EnumerationType")) clazz=EnumerationTypeClass.class;
        else         if (MDFBaseObjectImpl.checkQualifiedName(refObject,"Model","Attribute")) clazz=AttributeClass.class;
        else         if (MDFBaseObjectImpl.checkQualifiedName(refObject,"Model","BehavioralFeature")) clazz=BehavioralFeatureClass.class;
        else         if (MDFBaseObjectImpl.checkQualifiedName(refObject,"Model","Association")) clazz=AssociationClass.class;
        else         if (MDFBaseObjectImpl.checkQualifiedName(refObject,"Model","Constant")) clazz=ConstantClass.class;
        else         if (MDFBaseObjectImpl.checkQualifiedName(refObject,"Model","Feature")) clazz=FeatureClass.class;
        else         if (MDFBaseObjectImpl.checkQualifiedName(refObject,"Model","Constraint")) clazz=ConstraintClass.class;
        else         if (MDFBaseObjectImpl.checkQualifiedName(refObject,"Model","Tag")) clazz=TagClass.class;
        else         if (MDFBaseObjectImpl.checkQualifiedName(refObject,"Model","Classifier")) clazz=ClassifierClass.class;
        else         if (MDFBaseObjectImpl.checkQualifiedName(refObject,"Model","ModelElement")) clazz=ModelElementClass.class;
        else         if (MDFBaseObjectImpl.checkQualifiedName(refObject,"Model","FileExtension")) clazz=FileExtensionClass.class;
        else         if (MDFBaseObjectImpl.checkQualifiedName(refObject,"Model","MofPackage")) clazz=MofPackageClass.class;
        else         if (MDFBaseObjectImpl.checkQualifiedName(refObject,"Model","Import")) clazz=ImportClass.class;
        else         if (MDFBaseObjectImpl.checkQualifiedName(refObject,"Model","CanRaise")) clazz=CanRaise.class;
        else         if (MDFBaseObjectImpl.checkQualifiedName(refObject,"Model","Constrains")) clazz=Constrains.class;
        else         if (MDFBaseObjectImpl.checkQualifiedName(refObject,"Model","RefersTo")) clazz=RefersTo.class;
        else         if (MDFBaseObjectImpl.checkQualifiedName(refObject,"Model","AttachesTo")) clazz=AttachesTo.class;
        else         if (MDFBaseObjectImpl.checkQualifiedName(refObject,"Model","IsOfType")) clazz=IsOfType.class;
        else         if (MDFBaseObjectImpl.checkQualifiedName(refObject,"Model","Exposes")) clazz=Exposes.class;
        else         if (MDFBaseObjectImpl.checkQualifiedName(refObject,"Model","DependsOn")) clazz=DependsOn.class;
        else         if (MDFBaseObjectImpl.checkQualifiedName(refObject,"Model","Aliases")) clazz=Aliases.class;
        else         if (MDFBaseObjectImpl.checkQualifiedName(refObject,"Model","Contains")) clazz=Contains.class;
        else         if (MDFBaseObjectImpl.checkQualifiedName(refObject,"Model","Generalizes")) clazz=Generalizes.class;
        else         if (MDFBaseObjectImpl.checkQualifiedName(refObject,"Model")) clazz=ModelPackage.class;
        else         if (MDFBaseObjectImpl.checkQualifiedName(refObject,"PrimitiveTypes")) clazz=PrimitiveTypesPackage.class;
        else         throw new TypeMismatchException(null, null, null);
        // Delegates to the inherited getMetaObject(Class) overload with the interface chosen
        // above. The cache is written only after that call returns, so an exception from it leaves
        // the map unchanged.
        met = getMetaObject(clazz);
        _metaObject2BaseObject.put(refObject, met);
        return  met;
    }

  /**
   * Returns a new MOF-specific reader on every call. featureName is ignored, so every feature gets
   * the same kind of reader.
   */
  public XMIReader getXMIReader(String featureName){
      return new MOFRepositoryImplXMIReader();
  }

  /**
   * Like getXMIReader, this builds a fresh writer per call and ignores featureName.
   */
  public XMIWriter getXMIWriter(String featureName){
      return new MOFRepositoryImplXMIWriter();
  }

    /**
     * Enum literal table used by forName. Each key is the literal name followed directly by its
     * enum type name, with no separator: "in_dir" plus "DirectionKind" gives
     * "in_dirDirectionKind".
     */
    Map _name2Enum = new HashMap();

    /**
     * Fills _name2Enum with every literal of six enum kinds: VisibilityKind, ScopeKind,
     * AggregationKind, DirectionKind, EvaluationKind and AttributeKind. Both constructors call it.
     * Calling it again would only overwrite the same keys with the same constants.
     */
    private void registerEnumNames() {


            // VisibilityKind literals keep their _vis suffix, so the key for public is
            // "public_vis" followed by "VisibilityKind".
            _name2Enum.put("public_visVisibilityKind",VisibilityKindEnum.PUBLIC_VIS);
            _name2Enum.put("protected_visVisibilityKind",VisibilityKindEnum.PROTECTED_VIS);
            _name2Enum.put("private_visVisibilityKind",VisibilityKindEnum.PRIVATE_VIS);

            _name2Enum.put("instance_levelScopeKind",ScopeKindEnum.INSTANCE_LEVEL);
            _name2Enum.put("classifier_levelScopeKind",ScopeKindEnum.CLASSIFIER_LEVEL);

            // AggregationKind literals are plain words, so forName("AggregationKind", "shared")
            // builds "sharedAggregationKind" and finds SHARED.
            _name2Enum.put("noneAggregationKind",AggregationKindEnum.NONE);
            _name2Enum.put("sharedAggregationKind",AggregationKindEnum.SHARED);
            _name2Enum.put("compositeAggregationKind",AggregationKindEnum.COMPOSITE);

            _name2Enum.put("in_dirDirectionKind",DirectionKindEnum.IN_DIR);
            _name2Enum.put("out_dirDirectionKind",DirectionKindEnum.OUT_DIR);
            _name2Enum.put("inout_dirDirectionKind",DirectionKindEnum.INOUT_DIR);
            _name2Enum.put("return_dirDirectionKind",DirectionKindEnum.RETURN_DIR);

            // EvaluationKind and AttributeKind are reachable only through forName; refCreateEnum
            // and the create*Kind methods do not handle them.
            _name2Enum.put("immediateEvaluationKind",EvaluationKindEnum.IMMEDIATE);
            _name2Enum.put("deferredEvaluationKind",EvaluationKindEnum.DEFERRED);

            // AttributeKind literals themselves end in Attribute, so their keys double the word,
            // as in "elementAttribute" plus "AttributeKind".
            _name2Enum.put("configurationAttributeAttributeKind",AttributeKindEnum.CONFIGURATION_ATTRIBUTE);
            _name2Enum.put("elementAttributeAttributeKind",AttributeKindEnum.ELEMENT_ATTRIBUTE);
            _name2Enum.put("versionAttributeAttributeKind",AttributeKindEnum.VERSION_ATTRIBUTE);
            // The lookup text nonFinalizableContextAttribute is the key for the
            // NON_FINALIZABLE_CONFIGURATION_ATTRIBUTE constant, so callers must use that exact
            // spelling to reach it.
            _name2Enum.put("nonFinalizableContextAttributeAttributeKind",AttributeKindEnum.NON_FINALIZABLE_CONFIGURATION_ATTRIBUTE);
            _name2Enum.put("nonFinalizableVersionAttributeAttributeKind",AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE);
    }

    /**
     * Looks up an enum by appending typeName to valueName, so forName("VisibilityKind",
     * "public_vis") finds "public_visVisibilityKind" and returns PUBLIC_VIS. Unknown pairs give
     * null rather than an exception. A null argument turns into the text "null" during
     * concatenation and matches no key.
     */
    public RefEnum forName(String typeName, String valueName) {
        return (RefEnum) _name2Enum.get(valueName+typeName);
    }

    /**
     * Lookup by nested string comparisons covering only VisibilityKind, ScopeKind, AggregationKind
     * and DirectionKind. It returns null for unknown or null arguments and for EvaluationKind and
     * AttributeKind, which forName does resolve.
     */
    public RefEnum forNameOld(String typeName, String valueName) {
        if("VisibilityKind".equals(typeName)){
            if("public_vis".equals(valueName)) return VisibilityKindEnum.PUBLIC_VIS;
            if("protected_vis".equals(valueName)) return VisibilityKindEnum.PROTECTED_VIS;
            if("private_vis".equals(valueName)) return VisibilityKindEnum.PRIVATE_VIS;
        }

        if("ScopeKind".equals(typeName)){
            if("instance_level".equals(valueName)) return ScopeKindEnum.INSTANCE_LEVEL;
            if("classifier_level".equals(valueName)) return ScopeKindEnum.CLASSIFIER_LEVEL;
        }

        if("AggregationKind".equals(typeName)){
            if("none".equals(valueName)) return AggregationKindEnum.NONE;
            if("shared".equals(valueName)) return AggregationKindEnum.SHARED;
            if("composite".equals(valueName)) return AggregationKindEnum.COMPOSITE;
        }

        if("DirectionKind".equals(typeName)){
            if("in_dir".equals(valueName)) return DirectionKindEnum.IN_DIR;
            if("out_dir".equals(valueName)) return DirectionKindEnum.OUT_DIR;
            if("inout_dir".equals(valueName)) return DirectionKindEnum.INOUT_DIR;
            if("return_dir".equals(valueName)) return DirectionKindEnum.RETURN_DIR;
        }
        return null;
    }


    /**
     * Stays null until getModelElement first runs. No code in this class clears it, so the first
     * object obtained is kept for the life of the package.
     */
    ModelElementClass modelElementClass = null;
    /**
     * This is the lazy pattern shared by every class and association getter below. The first call
     * asks the inherited repository field for the interface and keeps the cast result; later calls
     * return the kept object. A null answer is not remembered and is requested again, and an
     * object of another type surfaces as ClassCastException.
     */
    public ModelElementClass getModelElement() {
        if(modelElementClass==null){
            modelElementClass = (ModelElementClass) repository.getMetaObject(ModelElementClass.class);
        }
        return modelElementClass;
    }

    FileExtensionClass fileExtensionClass = null;
    /**
     * The getters go through the repository field, while
     * getMetaObjectProxyFromInterface(FileExtension.class) goes through this package's own
     * inherited getMetaObject(Class).
     */
    public FileExtensionClass getFileExtension() {
        if(fileExtensionClass==null){
            fileExtensionClass = (FileExtensionClass) repository.getMetaObject(FileExtensionClass.class);
        }
        return fileExtensionClass;
    }

    /**
     * Maps a VisibilityKind literal to its shared enum constant by exact, case-sensitive
     * comparison. Anything else, null included, throws a RuntimeException with no message.
     * refCreateEnum forwards here for the VisibilityKind type.
     */
    public VisibilityKind createVisibilityKind(String newVisibilityKind) {
        if("public_vis".equals(newVisibilityKind)) return VisibilityKindEnum.PUBLIC_VIS;
        if("protected_vis".equals(newVisibilityKind)) return VisibilityKindEnum.PROTECTED_VIS;
        if("private_vis".equals(newVisibilityKind)) return VisibilityKindEnum.PRIVATE_VIS;
        throw new RuntimeException();
    }

    NamespaceClass namespaceClass = null;
    public NamespaceClass getNamespace() {
        if(namespaceClass==null){
            namespaceClass = (NamespaceClass) repository.getMetaObject(NamespaceClass.class);
        }
        return namespaceClass;
    }

    GeneralizableElementClass generalizableElementClass = null;
    public GeneralizableElementClass getGeneralizableElement() {
        if(generalizableElementClass==null){
            generalizableElementClass = (GeneralizableElementClass) repository.getMetaObject(GeneralizableElementClass.class);
        }
        return generalizableElementClass;
    }

    TypedElementClass typedElementClass = null;
    public TypedElementClass getTypedElement() {
        if(typedElementClass==null){
            typedElementClass = (TypedElementClass) repository.getMetaObject(TypedElementClass.class);
        }
        return typedElementClass;
    }

    ClassifierClass classifierClass = null;
    /**
     * refGetClass returns this proxy for Classifier, while create(Classifier.class) throws,
     * because Classifier has no entry in the instance factory.
     */
    public ClassifierClass getClassifier() {
        if(classifierClass==null){
            classifierClass = (ClassifierClass) repository.getMetaObject(ClassifierClass.class);
        }
        return classifierClass;
    }

    MofClassClass mofClassClass = null;
    /**
     * create(MofClass.class) builds instances directly and does not go through the proxy returned
     * here.
     */
    public MofClassClass getMofClass() {
        if(mofClassClass==null){
            mofClassClass = (MofClassClass) repository.getMetaObject(MofClassClass.class);
        }
        return mofClassClass;
    }

    MofFileClass mofFileClass = null;
    public MofFileClass getMofFile() {
        if(mofFileClass==null){
            mofFileClass = (MofFileClass) repository.getMetaObject(MofFileClass.class);
        }
        return mofFileClass;
    }

    /**
     * Builds a new MultiplicityType struct from the four values as given; this method does not
     * compare lower with upper itself. refCreateStruct unpacks its list into this call, so [1, 5,
     * true, false] becomes lower 1, upper 5, ordered and not unique.
     */
    public MultiplicityType createMultiplicityType(int newLower, int newUpper, boolean newIsOrdered, boolean newIsUnique) {
        return new MOFMultiplicityTypeImpl(newLower, newUpper, newIsOrdered, newIsUnique);
    }

    DataTypeClass dataTypeClass = null;
    public DataTypeClass getDataType() {
        if(dataTypeClass==null){
            dataTypeClass = (DataTypeClass) repository.getMetaObject(DataTypeClass.class);
        }
        return dataTypeClass;
    }

    PrimitiveTypeClass primitiveTypeClass = null;
    public PrimitiveTypeClass getPrimitiveType() {
        if(primitiveTypeClass==null){
            primitiveTypeClass = (PrimitiveTypeClass) repository.getMetaObject(PrimitiveTypeClass.class);
        }
        return primitiveTypeClass;
    }

    EnumerationTypeClass enumerationTypeClass = null;
    public EnumerationTypeClass getEnumerationType() {
        if(enumerationTypeClass==null){
            enumerationTypeClass = (EnumerationTypeClass) repository.getMetaObject(EnumerationTypeClass.class);
        }
        return enumerationTypeClass;
    }

    CollectionTypeClass collectionTypeClass = null;
    public CollectionTypeClass getCollectionType() {
        if(collectionTypeClass==null){
            collectionTypeClass = (CollectionTypeClass) repository.getMetaObject(CollectionTypeClass.class);
        }
        return collectionTypeClass;
    }

    StructureTypeClass structureTypeClass = null;
    public StructureTypeClass getStructureType() {
        if(structureTypeClass==null){
            structureTypeClass = (StructureTypeClass) repository.getMetaObject(StructureTypeClass.class);
        }
        return structureTypeClass;
    }

    StructureFieldClass structureFieldClass = null;
    public StructureFieldClass getStructureField() {
        if(structureFieldClass==null){
            structureFieldClass = (StructureFieldClass) repository.getMetaObject(StructureFieldClass.class);
        }
        return structureFieldClass;
    }

    AliasTypeClass aliasTypeClass = null;
    public AliasTypeClass getAliasType() {
        if(aliasTypeClass==null){
            aliasTypeClass = (AliasTypeClass) repository.getMetaObject(AliasTypeClass.class);
        }
        return aliasTypeClass;
    }

    /**
     * Accepts only "instance_level" and "classifier_level". forName uses the same literal spelling
     * with "ScopeKind" appended.
     */
    public ScopeKind createScopeKind(String newScopeKind) {
        if("instance_level".equals(newScopeKind)) return ScopeKindEnum.INSTANCE_LEVEL;
        if("classifier_level".equals(newScopeKind)) return ScopeKindEnum.CLASSIFIER_LEVEL;
        throw new RuntimeException();
    }

    FeatureClass featureClass = null;
    public FeatureClass getFeature() {
        if(featureClass==null){
            featureClass = (FeatureClass) repository.getMetaObject(FeatureClass.class);
        }
        return featureClass;
    }

    StructuralFeatureClass structuralFeatureClass = null;
    public StructuralFeatureClass getStructuralFeature() {
        if(structuralFeatureClass==null){
            structuralFeatureClass = (StructuralFeatureClass) repository.getMetaObject(StructuralFeatureClass.class);
        }
        return structuralFeatureClass;
    }

    AttributeClass attributeClass = null;
    public AttributeClass getAttribute() {
        if(attributeClass==null){
            attributeClass = (AttributeClass) repository.getMetaObject(AttributeClass.class);
        }
        return attributeClass;
    }

    ReferenceClass referenceClass = null;
    public ReferenceClass getReference() {
        if(referenceClass==null){
            referenceClass = (ReferenceClass) repository.getMetaObject(ReferenceClass.class);
        }
        return referenceClass;
    }

    BehavioralFeatureClass behavioralFeatureClass = null;
    public BehavioralFeatureClass getBehavioralFeature() {
        if(behavioralFeatureClass==null){
            behavioralFeatureClass = (BehavioralFeatureClass) repository.getMetaObject(BehavioralFeatureClass.class);
        }
        return behavioralFeatureClass;
    }

    OperationClass operationClass = null;
    public OperationClass getOperation() {
        if(operationClass==null){
            operationClass = (OperationClass) repository.getMetaObject(OperationClass.class);
        }
        return operationClass;
    }

    MofExceptionClass mofExceptionClass = null;
    public MofExceptionClass getMofException() {
        if(mofExceptionClass==null){
            mofExceptionClass = (MofExceptionClass) repository.getMetaObject(MofExceptionClass.class);
        }
        return mofExceptionClass;
    }

    AssociationClass associationClass = null;
    public AssociationClass getAssociation() {
        if(associationClass==null){
            associationClass = (AssociationClass) repository.getMetaObject(AssociationClass.class);
        }
        return associationClass;
    }

    /**
     * Literals are the lower-case "none", "shared" and "composite". "None" or a null argument ends
     * in the message-less RuntimeException.
     */
    public AggregationKind createAggregationKind(String newAggregationKind) {
        if("none".equals(newAggregationKind)) return AggregationKindEnum.NONE;
        if("shared".equals(newAggregationKind)) return AggregationKindEnum.SHARED;
        if("composite".equals(newAggregationKind)) return AggregationKindEnum.COMPOSITE;
        throw new RuntimeException();
    }

    AssociationEndClass associationEndClass = null;
    public AssociationEndClass getAssociationEnd() {
        if(associationEndClass==null){
            associationEndClass = (AssociationEndClass) repository.getMetaObject(AssociationEndClass.class);
        }
        return associationEndClass;
    }

    MofPackageClass mofPackageClass = null;
    public MofPackageClass getMofPackage() {
        if(mofPackageClass==null){
            mofPackageClass = (MofPackageClass) repository.getMetaObject(MofPackageClass.class);
        }
        return mofPackageClass;
    }

    ImportClass importClass = null;
    public ImportClass getImport() {
        if(importClass==null){
            importClass = (ImportClass) repository.getMetaObject(ImportClass.class);
        }
        return importClass;
    }

    /**
     * All four DirectionKind literals, "return_dir" included, are accepted. Any other text, null
     * included, throws RuntimeException.
     */
    public DirectionKind createDirectionKind(String newDirectionKind) {
        if("in_dir".equals(newDirectionKind)) return DirectionKindEnum.IN_DIR;
        if("out_dir".equals(newDirectionKind)) return DirectionKindEnum.OUT_DIR;
        if("inout_dir".equals(newDirectionKind)) return DirectionKindEnum.INOUT_DIR;
        if("return_dir".equals(newDirectionKind)) return DirectionKindEnum.RETURN_DIR;
        throw new RuntimeException();
    }

    ParameterClass parameterClass = null;
    public ParameterClass getParameter() {
        if(parameterClass==null){
            parameterClass = (ParameterClass) repository.getMetaObject(ParameterClass.class);
        }
        return parameterClass;
    }

    ConstraintClass constraintClass = null;
    public ConstraintClass getConstraint() {
        if(constraintClass==null){
            constraintClass = (ConstraintClass) repository.getMetaObject(ConstraintClass.class);
        }
        return constraintClass;
    }

    ConstantClass constantClass = null;
    public ConstantClass getConstant() {
        if(constantClass==null){
            constantClass = (ConstantClass) repository.getMetaObject(ConstantClass.class);
        }
        return constantClass;
    }

    TagClass tagClass = null;
    public TagClass getTag() {
        if(tagClass==null){
            tagClass = (TagClass) repository.getMetaObject(TagClass.class);
        }
        return tagClass;
    }

    /**
     * Association objects are cached like class proxies, but the field is typed by the association
     * interface itself, because associations have no separate proxy interface.
     */
    AttachesTo attachesTo = null;
    public AttachesTo getAttachesTo() {
        if(attachesTo==null){
            attachesTo = (AttachesTo) repository.getMetaObject(AttachesTo.class);
        }
        return attachesTo;
    }

    DependsOn dependsOn = null;
    public DependsOn getDependsOn() {
        if(dependsOn==null){
            dependsOn = (DependsOn) repository.getMetaObject(DependsOn.class);
        }
        return dependsOn;
    }

    Contains contains = null;
    /**
     * refGetAssociation returns this cached object for Contains. refGetAllAssociations makes its
     * own repository request for the same interface.
     */
    public Contains getContains() {
        if(contains==null){
            contains = (Contains) repository.getMetaObject(Contains.class);
        }
        return contains;
    }

    Generalizes generalizes = null;
    public Generalizes getGeneralizes() {
        if(generalizes==null){
            generalizes = (Generalizes) repository.getMetaObject(Generalizes.class);
        }
        return generalizes;
    }

    Aliases aliases = null;
    public Aliases getAliases() {
        if(aliases==null){
            aliases = (Aliases) repository.getMetaObject(Aliases.class);
        }
        return aliases;
    }

    Constrains constrains = null;
    public Constrains getConstrains() {
        if(constrains==null){
            constrains = (Constrains) repository.getMetaObject(Constrains.class);
        }
        return constrains;
    }

    CanRaise canRaise = null;
    public CanRaise getCanRaise() {
        if(canRaise==null){
            canRaise = (CanRaise) repository.getMetaObject(CanRaise.class);
        }
        return canRaise;
    }

    Exposes exposes = null;
    public Exposes getExposes() {
        if(exposes==null){
            exposes = (Exposes) repository.getMetaObject(Exposes.class);
        }
        return exposes;
    }

    RefersTo refersTo = null;
    public RefersTo getRefersTo() {
        if(refersTo==null){
            refersTo = (RefersTo) repository.getMetaObject(RefersTo.class);
        }
        return refersTo;
    }

    IsOfType isOfType = null;
    public IsOfType getIsOfType() {
        if(isOfType==null){
            isOfType = (IsOfType) repository.getMetaObject(IsOfType.class);
        }
        return isOfType;
    }

    /**
     * Reflective lookup of a class proxy by metamodel element. Each test compares the element's
     * qualified name with Model plus a class name and returns the matching getter's cached result.
     * A null argument throws NullPointerException up front. An element naming no class of this
     * package, such as the association Model::Contains, throws InvalidCallException with a null
     * argument.
     */
    public RefClass refGetClass( RefObject qualifiedName
    ) {
        if(qualifiedName == null) throw new NullPointerException();
        if(MDFBaseObjectImpl.checkQualifiedName(qualifiedName, "Model", "ModelElement")) return getModelElement();
        if(MDFBaseObjectImpl.checkQualifiedName(qualifiedName, "Model", "FileExtension")) return getFileExtension();
        if(MDFBaseObjectImpl.checkQualifiedName(qualifiedName, "Model", "Namespace")) return getNamespace();
        if(MDFBaseObjectImpl.checkQualifiedName(qualifiedName, "Model", "GeneralizableElement")) return getGeneralizableElement();
        if(MDFBaseObjectImpl.checkQualifiedName(qualifiedName, "Model", "TypedElement")) return getTypedElement();
        if(MDFBaseObjectImpl.checkQualifiedName(qualifiedName, "Model", "Classifier")) return getClassifier();
        if(MDFBaseObjectImpl.checkQualifiedName(qualifiedName, "Model", "MofClass")) return getMofClass();
        if(MDFBaseObjectImpl.checkQualifiedName(qualifiedName, "Model", "MofFile")) return getMofFile();
        if(MDFBaseObjectImpl.checkQualifiedName(qualifiedName, "Model", "DataType")) return getDataType();
        if(MDFBaseObjectImpl.checkQualifiedName(qualifiedName, "Model", "PrimitiveType")) return getPrimitiveType();
        if(MDFBaseObjectImpl.checkQualifiedName(qualifiedName, "Model", "EnumerationType")) return getEnumerationType();
        if(MDFBaseObjectImpl.checkQualifiedName(qualifiedName, "Model", "CollectionType")) return getCollectionType();
        if(MDFBaseObjectImpl.checkQualifiedName(qualifiedName, "Model", "StructureType")) return getStructureType();
        if(MDFBaseObjectImpl.checkQualifiedName(qualifiedName, "Model", "StructureField")) return getStructureField();
        if(MDFBaseObjectImpl.checkQualifiedName(qualifiedName, "Model", "AliasType")) return getAliasType();
        if(MDFBaseObjectImpl.checkQualifiedName(qualifiedName, "Model", "Feature")) return getFeature();
        if(MDFBaseObjectImpl.checkQualifiedName(qualifiedName, "Model", "StructuralFeature")) return getStructuralFeature();
        if(MDFBaseObjectImpl.checkQualifiedName(qualifiedName, "Model", "Attribute")) return getAttribute();
        if(MDFBaseObjectImpl.checkQualifiedName(qualifiedName, "Model", "Reference")) return getReference();
        if(MDFBaseObjectImpl.checkQualifiedName(qualifiedName, "Model", "BehavioralFeature")) return getBehavioralFeature();
        if(MDFBaseObjectImpl.checkQualifiedName(qualifiedName, "Model", "Operation")) return getOperation();
        if(MDFBaseObjectImpl.checkQualifiedName(qualifiedName, "Model", "MofException")) return getMofException();
        if(MDFBaseObjectImpl.checkQualifiedName(qualifiedName, "Model", "Association")) return getAssociation();
        if(MDFBaseObjectImpl.checkQualifiedName(qualifiedName, "Model", "AssociationEnd")) return getAssociationEnd();
        if(MDFBaseObjectImpl.checkQualifiedName(qualifiedName, "Model", "MofPackage")) return getMofPackage();
        if(MDFBaseObjectImpl.checkQualifiedName(qualifiedName, "Model", "Import")) return getImport();
        if(MDFBaseObjectImpl.checkQualifiedName(qualifiedName, "Model", "Parameter")) return getParameter();
        if(MDFBaseObjectImpl.checkQualifiedName(qualifiedName, "Model", "Constraint")) return getConstraint();
        if(MDFBaseObjectImpl.checkQualifiedName(qualifiedName, "Model", "Constant")) return getConstant();
        if(MDFBaseObjectImpl.checkQualifiedName(qualifiedName, "Model", "Tag")) return getTag();
        throw new InvalidCallException(null);
    }

    /**
     * The string form takes the bare class name, such as "Attribute". A qualified or differently
     * cased name matches nothing and throws InvalidCallException. Its 30 names are the same set,
     * in the same order, that refGetAllClasses lists.
     */
    public RefClass refGetClass( String qualifiedName
    ) {
        if(qualifiedName == null) throw new NullPointerException();
        if("ModelElement".equals(qualifiedName)) return getModelElement();
        if("FileExtension".equals(qualifiedName)) return getFileExtension();
        if("Namespace".equals(qualifiedName)) return getNamespace();
        if("GeneralizableElement".equals(qualifiedName)) return getGeneralizableElement();
        if("TypedElement".equals(qualifiedName)) return getTypedElement();
        if("Classifier".equals(qualifiedName)) return getClassifier();
        if("MofClass".equals(qualifiedName)) return getMofClass();
        if("MofFile".equals(qualifiedName)) return getMofFile();
        if("DataType".equals(qualifiedName)) return getDataType();
        if("PrimitiveType".equals(qualifiedName)) return getPrimitiveType();
        if("EnumerationType".equals(qualifiedName)) return getEnumerationType();
        if("CollectionType".equals(qualifiedName)) return getCollectionType();
        if("StructureType".equals(qualifiedName)) return getStructureType();
        if("StructureField".equals(qualifiedName)) return getStructureField();
        if("AliasType".equals(qualifiedName)) return getAliasType();
        if("Feature".equals(qualifiedName)) return getFeature();
        if("StructuralFeature".equals(qualifiedName)) return getStructuralFeature();
        if("Attribute".equals(qualifiedName)) return getAttribute();
        if("Reference".equals(qualifiedName)) return getReference();
        if("BehavioralFeature".equals(qualifiedName)) return getBehavioralFeature();
        if("Operation".equals(qualifiedName)) return getOperation();
        if("MofException".equals(qualifiedName)) return getMofException();
        if("Association".equals(qualifiedName)) return getAssociation();
        if("AssociationEnd".equals(qualifiedName)) return getAssociationEnd();
        if("MofPackage".equals(qualifiedName)) return getMofPackage();
        if("Import".equals(qualifiedName)) return getImport();
        if("Parameter".equals(qualifiedName)) return getParameter();
        if("Constraint".equals(qualifiedName)) return getConstraint();
        if("Constant".equals(qualifiedName)) return getConstant();
        if("Tag".equals(qualifiedName)) return getTag();
        throw new InvalidCallException(null);
    }

    /**
     * Same dispatch for the ten associations of the package. A class name such as Model::Tag is
     * rejected with InvalidCallException.
     */
    public RefAssociation refGetAssociation( RefObject qualifiedName
    ) {
        if(qualifiedName == null) throw new NullPointerException();
        if(MDFBaseObjectImpl.checkQualifiedName(qualifiedName, "Model", "AttachesTo")) return getAttachesTo();
        if(MDFBaseObjectImpl.checkQualifiedName(qualifiedName, "Model", "DependsOn")) return getDependsOn();
        if(MDFBaseObjectImpl.checkQualifiedName(qualifiedName, "Model", "Contains")) return getContains();
        if(MDFBaseObjectImpl.checkQualifiedName(qualifiedName, "Model", "Generalizes")) return getGeneralizes();
        if(MDFBaseObjectImpl.checkQualifiedName(qualifiedName, "Model", "Aliases")) return getAliases();
        if(MDFBaseObjectImpl.checkQualifiedName(qualifiedName, "Model", "Constrains")) return getConstrains();
        if(MDFBaseObjectImpl.checkQualifiedName(qualifiedName, "Model", "CanRaise")) return getCanRaise();
        if(MDFBaseObjectImpl.checkQualifiedName(qualifiedName, "Model", "Exposes")) return getExposes();
        if(MDFBaseObjectImpl.checkQualifiedName(qualifiedName, "Model", "RefersTo")) return getRefersTo();
        if(MDFBaseObjectImpl.checkQualifiedName(qualifiedName, "Model", "IsOfType")) return getIsOfType();
        throw new InvalidCallException(null);
    }

    /**
     * Bare association name form: "Contains" yields getContains(). The accepted names match the
     * entries of refGetAllAssociations.
     */
    public RefAssociation refGetAssociation(String qualifiedName
    ) {
        if(qualifiedName == null) throw new NullPointerException();
        if("AttachesTo".equals(qualifiedName)) return getAttachesTo();
        if("DependsOn".equals(qualifiedName)) return getDependsOn();
        if("Contains".equals(qualifiedName)) return getContains();
        if("Generalizes".equals(qualifiedName)) return getGeneralizes();
        if("Aliases".equals(qualifiedName)) return getAliases();
        if("Constrains".equals(qualifiedName)) return getConstrains();
        if("CanRaise".equals(qualifiedName)) return getCanRaise();
        if("Exposes".equals(qualifiedName)) return getExposes();
        if("RefersTo".equals(qualifiedName)) return getRefersTo();
        if("IsOfType".equals(qualifiedName)) return getIsOfType();
        throw new InvalidCallException(null);
    }

    /**
     * The package has no nested packages here, so after the null check every element is rejected
     * with TypeMismatchException. refGetAllPackages is empty to match.
     */
    public RefPackage refGetPackage( RefObject qualifiedName
    ) {
        if(qualifiedName == null) throw new NullPointerException();
        throw new TypeMismatchException(null, null, null);
    }

    /**
     * The string form behaves the same way: any non-null name throws TypeMismatchException.
     */
    public RefPackage refGetPackage(String qualifiedName
    ) {
        if(qualifiedName == null) throw new NullPointerException();
        throw new TypeMismatchException(null, null, null);
    }

    /**
     * Returns a shared, empty, read-only list created on the first call. Adding to it throws
     * UnsupportedOperationException.
     */
    public Collection refGetAllPackages() {
        if(allPackages == null) {
            allPackages = Collections.unmodifiableList(new ArrayList());
        }
        return allPackages;
    }
    private Collection allPackages;
    /**
     * Builds the association list once, in the order refGetAssociation tests them, and returns the
     * same read-only view afterwards. It asks the repository directly instead of calling
     * getAttachesTo and the other getters, so their cache fields stay unset by this call.
     */
    public Collection refGetAllAssociations() {
        if(allAssociations == null) {
            Collection associations = new ArrayList();
            associations.add(repository.getMetaObject(AttachesTo.class));
            associations.add(repository.getMetaObject(DependsOn.class));
            associations.add(repository.getMetaObject(Contains.class));
            associations.add(repository.getMetaObject(Generalizes.class));
            associations.add(repository.getMetaObject(Aliases.class));
            associations.add(repository.getMetaObject(Constrains.class));
            associations.add(repository.getMetaObject(CanRaise.class));
            associations.add(repository.getMetaObject(Exposes.class));
            associations.add(repository.getMetaObject(RefersTo.class));
            associations.add(repository.getMetaObject(IsOfType.class));
            // The field is assigned only after all ten lookups succeed. If one throws,
            // allAssociations stays null and the next call rebuilds the whole list.
            allAssociations = Collections.unmodifiableCollection(associations);
        }
        return allAssociations;
    }
    private Collection allAssociations;
    /**
     * Builds the 30 class proxies once, in the order refGetClass checks them, and returns the same
     * read-only view on later calls. Like refGetAllAssociations, it bypasses the getters' cache
     * fields.
     */
    public Collection refGetAllClasses() {
        if(allClasses == null) {
            Collection classes = new ArrayList();
            classes.add(repository.getMetaObject(ModelElementClass.class));
            classes.add(repository.getMetaObject(FileExtensionClass.class));
            classes.add(repository.getMetaObject(NamespaceClass.class));
            classes.add(repository.getMetaObject(GeneralizableElementClass.class));
            classes.add(repository.getMetaObject(TypedElementClass.class));
            classes.add(repository.getMetaObject(ClassifierClass.class));
            classes.add(repository.getMetaObject(MofClassClass.class));
            classes.add(repository.getMetaObject(MofFileClass.class));
            classes.add(repository.getMetaObject(DataTypeClass.class));
            classes.add(repository.getMetaObject(PrimitiveTypeClass.class));
            classes.add(repository.getMetaObject(EnumerationTypeClass.class));
            classes.add(repository.getMetaObject(CollectionTypeClass.class));
            classes.add(repository.getMetaObject(StructureTypeClass.class));
            classes.add(repository.getMetaObject(StructureFieldClass.class));
            classes.add(repository.getMetaObject(AliasTypeClass.class));
            classes.add(repository.getMetaObject(FeatureClass.class));
            classes.add(repository.getMetaObject(StructuralFeatureClass.class));
            classes.add(repository.getMetaObject(AttributeClass.class));
            classes.add(repository.getMetaObject(ReferenceClass.class));
            classes.add(repository.getMetaObject(BehavioralFeatureClass.class));
            classes.add(repository.getMetaObject(OperationClass.class));
            classes.add(repository.getMetaObject(MofExceptionClass.class));
            classes.add(repository.getMetaObject(AssociationClass.class));
            classes.add(repository.getMetaObject(AssociationEndClass.class));
            classes.add(repository.getMetaObject(MofPackageClass.class));
            classes.add(repository.getMetaObject(ImportClass.class));
            classes.add(repository.getMetaObject(ParameterClass.class));
            classes.add(repository.getMetaObject(ConstraintClass.class));
            classes.add(repository.getMetaObject(ConstantClass.class));
            classes.add(repository.getMetaObject(TagClass.class));
            // Only a complete list is published. Proxies for types that create rejects, such as
            // ModelElement and Classifier, are included alongside the others.
            allClasses = Collections.unmodifiableCollection(classes);
        }
        return allClasses;
    }
    private Collection allClasses;
    /**
     * Only the Model::MultiplicityType struct is known. values must hold at least four elements in
     * the order lower, upper, isOrdered, isUnique, typed Integer, Integer, Boolean, Boolean. They
     * are unboxed for createMultiplicityType, so a null element throws NullPointerException, a
     * wrong type throws ClassCastException and a shorter list throws IndexOutOfBoundsException.
     * Extra elements are ignored, and any other struct name throws TypeMismatchException.
     */
    public RefStruct refCreateStruct( RefObject qualifiedName
    ,  List  values
    ) {
        if(qualifiedName == null) throw new NullPointerException();
        if(checkQualifiedName(qualifiedName,"Model","MultiplicityType")) return createMultiplicityType(
            (Integer)values.get(0)
            ,(Integer)values.get(1)
            ,(Boolean)values.get(2)
            ,(Boolean)values.get(3)
        );
        throw new TypeMismatchException(null, null, null);
    }

    /**
     * Bare-name form: "MultiplicityType" with [0, 1, false, false] creates lower 0, upper 1,
     * unordered and not unique, under the same list rules.
     */
    public RefStruct refCreateStruct(String qualifiedName
    ,  List  values
    ) {
        if(qualifiedName == null) throw new NullPointerException();
        if("MultiplicityType".equals(qualifiedName)) return createMultiplicityType(
            (Integer)values.get(0)
            ,(Integer)values.get(1)
            ,(Boolean)values.get(2)
            ,(Boolean)values.get(3)
        );
        throw new TypeMismatchException(null, null, null);
    }

    /**
     * Chooses the enum kind from the element's qualified name and hands the literal to the
     * matching create*Kind method. Two failures are possible. An unknown kind throws
     * TypeMismatchException, while a known kind with an unknown literal, such as Model::ScopeKind
     * with "global", throws the plain RuntimeException from createScopeKind.
     */
    public RefEnum refCreateEnum( RefObject qualifiedName
    ,   String  newEnumValue
    ) {
       if(qualifiedName == null) throw new NullPointerException();
       if(checkQualifiedName(qualifiedName,"Model","VisibilityKind"))
           return createVisibilityKind(
                newEnumValue
               );
       if(checkQualifiedName(qualifiedName,"Model","ScopeKind"))
           return createScopeKind(
                newEnumValue
               );
       if(checkQualifiedName(qualifiedName,"Model","AggregationKind"))
           return createAggregationKind(
                newEnumValue
               );
       if(checkQualifiedName(qualifiedName,"Model","DirectionKind"))
           return createDirectionKind(
                newEnumValue
               );
       throw new TypeMismatchException(null, null, null);
    }

    /**
     * The string form takes the bare enum type name: refCreateEnum("DirectionKind", "inout_dir")
     * returns INOUT_DIR. A null literal passes the null check and fails inside the create*Kind
     * method.
     */
    public RefEnum refCreateEnum(String qualifiedName
    ,   String  newEnumValue
    ) {
       if(qualifiedName == null) throw new NullPointerException();
       if("VisibilityKind".equals(qualifiedName))
           return createVisibilityKind(
                newEnumValue
               );
       if("ScopeKind".equals(qualifiedName))
           return createScopeKind(
                newEnumValue
               );
       if("AggregationKind".equals(qualifiedName))
           return createAggregationKind(
                newEnumValue
               );
       if("DirectionKind".equals(qualifiedName))
           return createDirectionKind(
                newEnumValue
               );
       throw new TypeMismatchException(null, null, null);
    }

    /**
     * Deleting this package is not supported; every call throws RuntimeException.
     */
    public void refDelete() {
        throw new RuntimeException("NOT SUPPORTED");
    }

    /**
     * Cached outermost package, fetched once from the repository by refOutermostPackage.
     */
    private ModelPackage outermostPackage = null;
    /**
     * Returns the ModelPackage metaobject as the repository supplies it, fetched on the first call
     * and reused afterwards. If the repository answers with another type, the cast throws
     * ClassCastException.
     */
    public RefPackage refOutermostPackage() {

        if (outermostPackage == null) {
            outermostPackage = (ModelPackage) repository.getMetaObject(ModelPackage.class);
        }
        return outermostPackage;
    }

    /**
     * This is an outermost package with no enclosing package, so the answer is always null.
     */
    public RefPackage refImmediatePackage() {
        return null;
    }


    /**
     * Model is also the first name segment that every two-part qualified-name test in this class
     * compares against.
     */
    public String mdfGetMofName(){
        return "Model";
    }

    /**
     * No MOF id is produced; every call throws RuntimeException.
     */
    public String refMofId() {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    /**
     * Reports ModelPackage as this object's interface, the same key that createMetaObject answers
     * with this.
     */
    public Class mdfGetInterfaceClass() {
        return  ModelPackage.class  ;
    }

    /**
     * Rights management is reported as inactive on every call.
     */
    public boolean isRightsManagementActive(){
        return false;
    }

    /**
     * No namespace URI is available; every call throws RuntimeException.
     */
    public String getNsURI(){
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }



}
