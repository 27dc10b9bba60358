/*
 * Root package proxy of the MOF model: each getter returns the proxy for one metaclass or
 * association, and createMultiplicityType builds the struct that the factories take.
 */
package javax.jmi.model;

import javax.jmi.reflect.RefPackage;

/**
 * Package proxy of the MOF model: its class proxies, associations and the MultiplicityType structure.
 */
public interface ModelPackage extends RefPackage
{
    /**
     * Abstract metaclasses such as ModelElement, Namespace and Feature also get class proxies, but
     * those proxies declare no create methods.
     */
    ModelElementClass getModelElement();

    FileExtensionClass getFileExtension();

    NamespaceClass getNamespace();

    GeneralizableElementClass getGeneralizableElement();

    TypedElementClass getTypedElement();

    ClassifierClass getClassifier();

    /**
     * MofClass and MofFile have separate class proxies, although MofFile extends MofClass.
     */
    MofClassClass getMofClass();

    MofFileClass getMofFile();

    DataTypeClass getDataType();

    PrimitiveTypeClass getPrimitiveType();

    EnumerationTypeClass getEnumerationType();

    CollectionTypeClass getCollectionType();

    StructureTypeClass getStructureType();

    StructureFieldClass getStructureField();

    AliasTypeClass getAliasType();

    FeatureClass getFeature();

    StructuralFeatureClass getStructuralFeature();

    AttributeClass getAttribute();

    ReferenceClass getReference();

    BehavioralFeatureClass getBehavioralFeature();

    OperationClass getOperation();

    MofExceptionClass getMofException();

    AssociationClass getAssociation();

    AssociationEndClass getAssociationEnd();

    MofPackageClass getMofPackage();

    ImportClass getImport();

    ParameterClass getParameter();

    ConstraintClass getConstraint();

    ConstantClass getConstant();

    TagClass getTag();

    /**
     * Association proxies follow; they query and change links rather than create instances.
     */
    AttachesTo getAttachesTo();

    DependsOn getDependsOn();

    Contains getContains();

    Generalizes getGeneralizes();

    Aliases getAliases();

    Constrains getConstrains();

    CanRaise getCanRaise();

    Exposes getExposes();

    RefersTo getRefersTo();

    IsOfType getIsOfType();

    /**
     * An upper bound of -1 means unbounded, so (0, -1, true, true) describes an ordered, unique
     * and optional many.
     */
    MultiplicityType createMultiplicityType(int lower, int upper, boolean isOrdered, boolean isUnique);
}
