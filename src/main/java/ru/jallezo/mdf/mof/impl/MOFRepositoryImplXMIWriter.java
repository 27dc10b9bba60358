/*
 * Serializes a MOF metamodel repository as XMI 1.1 through SAX events, as a subclass of
 * XMI11WriterSAX2. A caller starts with write(package, fileName), which opens a buffered file
 * stream and passes the outermost package to write(outermost, stream); that overload stores the
 * package in _mofModelPackage and hands over to super.write. processContentAsElements writes an
 * object's features as child elements in the Model namespace, and collectAttributes writes an
 * overlapping set of them as XML attributes. Both methods use chains of independent instanceof
 * tests, so one object gets every block whose interface it implements, in chain order.
 * fillXMIHeader reads names and versions from the stored package, so a write call must have set it
 * first.
 */
package ru.jallezo.mdf.mof.impl;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.jmi.model.AggregationKindEnum;
import javax.jmi.model.AliasType;
import javax.jmi.model.Association;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.BehavioralFeature;
import javax.jmi.model.Classifier;
import javax.jmi.model.CollectionType;
import javax.jmi.model.Constant;
import javax.jmi.model.Constraint;
import javax.jmi.model.DataType;
import javax.jmi.model.DirectionKindEnum;
import javax.jmi.model.EnumerationType;
import javax.jmi.model.Feature;
import javax.jmi.model.FileExtension;
import javax.jmi.model.GeneralizableElement;
import javax.jmi.model.Import;
import javax.jmi.model.ModelElement;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofContainer;
import javax.jmi.model.MofContainerElement;
import javax.jmi.model.MofException;
import javax.jmi.model.MofFile;
import javax.jmi.model.MofPackage;
import javax.jmi.model.Namespace;
import javax.jmi.model.Operation;
import javax.jmi.model.Parameter;
import javax.jmi.model.PrimitiveType;
import javax.jmi.model.Reference;
import javax.jmi.model.ScopeKindEnum;
import javax.jmi.model.StructuralFeature;
import javax.jmi.model.StructureField;
import javax.jmi.model.StructureType;
import javax.jmi.model.Tag;
import javax.jmi.model.TypedElement;
import javax.jmi.model.VisibilityKindEnum;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MofModelPackage;
import ru.jallezo.mdf.impl.XMI11WriterSAX2;

/**
 * Each write call overwrites the shared _mofModelPackage field, so one instance writing two models
 * at once would mix up their headers.
 */
public final class MOFRepositoryImplXMIWriter extends XMI11WriterSAX2 {
  /**
   * Null until a write method runs; fillXMIHeader dereferences it without a check, so calling the
   * header step first throws NullPointerException.
   */
  MofModelPackage _mofModelPackage;

  /**
   * Bound to Model_NAMESPACE_URI by forceNSInfo; the qualified names passed to processStruct and
   * processStringCollection carry this same "Model:" prefix.
   */
  public static final String Model_NAMESPACE_PREFIX = "Model";
  /**
   * Because this constant is read from the reader class rather than written out again, the writer
   * and the reader always refer to the same value.
   */
  public static final String Model_NAMESPACE_URI    = MOFRepositoryImplXMIReader.Model_NAMESPACE_URI; // the reader's namespace

  /**
   * Both write overloads set _mofModelPackage, so by the time the header is written it holds the
   * package handed to the overload, which is the outermost package of theMOFModel.
   */
  public void write(MofModelPackage theMOFModel, String file) throws Exception {
    _mofModelPackage = theMOFModel;
    // FileOutputStream creates the file or truncates an existing one. Try-with-resources closes
    // the buffered stream even when writing throws, and that close flushes any buffered bytes
    // first.
    try (OutputStream fos = new BufferedOutputStream(new FileOutputStream(new File(file)))) {
      // The overload casts its argument back to MofModelPackage. The outermost package must
      // therefore itself be a MofModelPackage, or a ClassCastException is thrown before anything
      // is written.
      write( theMOFModel.mdfGetOutermostPackage(), fos );
    }
  }

  /**
   * The entry of XMIWriter (MofModelPackage.getXMIWriter): remembers the package for the header too.
   */
  @Override
  public void write(ru.jallezo.mdf.ext.MDFOutermostPackage theMOFModel, OutputStream out) {
    // The package is stored before super.write runs so that fillXMIHeader can read model and
    // metamodel names from it. Any other MDFOutermostPackage makes this cast throw
    // ClassCastException.
    _mofModelPackage = (MofModelPackage) theMOFModel;
    super.write(theMOFModel, out);
  }

  /**
   * The blocks are separate if statements, not else-if, so the element order follows this chain
   * and not the type hierarchy. For an object that is a ModelElement, TypedElement,
   * StructuralFeature, Attribute and Feature, the output is name, annotation, container,
   * constraints, isReadOnly and timeStamp, then type, then multiplicity and isChangeable, then the
   * Attribute fields, and scope and visibility last. Moving a block changes the document order.
   */
  protected void processContentAsElements(ru.jallezo.mdf.ext.MDFObject me)
    throws org.xml.sax.SAXException {
    ru.jallezo.mdf.ext.MDFClass proxy = null;
    // *** Handle Model.Model.ModelElement
    if (me instanceof ModelElement) {
      proxy = (ru.jallezo.mdf.ext.MDFClass) me.refGetClass();
      ModelElement ce = (ModelElement) me;
      stringValueAsElement(Model_NAMESPACE_URI, "ModelElement.name", ce.getName());
      stringValueAsElement(Model_NAMESPACE_URI, "ModelElement.annotation", ce.getAnnotation());
      refValueAsElement(Model_NAMESPACE_URI, "ModelElement.container", "Namespace", ce.getContainer());
      refListValuesAsElements(Model_NAMESPACE_URI, "ModelElement.constraints", "Constraint", ce.getConstraints());
      // isReadOnly and timeStamp are read through the implementation class MOFModelElementImpl, so
      // any ModelElement of another class fails here with ClassCastException.
      booleanValueAsElement(Model_NAMESPACE_URI, "ModelElement.isReadOnly", ((ru.jallezo.mdf.mof.impl.model.MOFModelElementImpl)ce).isReadOnly());
      stringValueAsElement(Model_NAMESPACE_URI, "ModelElement.timeStamp", ((ru.jallezo.mdf.mof.impl.model.MOFModelElementImpl)ce).getTimeStamp());
    }

    // *** Handle Model.Model.GeneralizableElement
    if (me instanceof GeneralizableElement) {
      proxy = (ru.jallezo.mdf.ext.MDFClass) me.refGetClass();
      GeneralizableElement ce = (GeneralizableElement) me;
      // In this method the GeneralizableElement flags come directly after the ModelElement block,
      // but in collectAttributes the same flags come after the MofContainer block.
      booleanValueAsElement(Model_NAMESPACE_URI, "GeneralizableElement.isRoot", ce.isRoot());
      booleanValueAsElement(Model_NAMESPACE_URI, "GeneralizableElement.isLeaf", ce.isLeaf());
      booleanValueAsElement(Model_NAMESPACE_URI, "GeneralizableElement.isAbstract", ce.isAbstract());
      enumValueAsElement(Model_NAMESPACE_URI, "GeneralizableElement.visibility", ce.getVisibility());
      // Supertypes are written as a list of references of metaclass GeneralizableElement, one
      // after another in the order the getter returns them.
      refListValuesAsElements(Model_NAMESPACE_URI, "GeneralizableElement.supertypes", "GeneralizableElement", ce.getSupertypes());
    }

    // *** Handle Model.Model.StructureField
    if (me instanceof StructureField) {
      proxy = (ru.jallezo.mdf.ext.MDFClass) me.refGetClass();
      StructureField ce = (StructureField) me;
    }

    // *** Handle Model.Model.AssociationEnd
    if (me instanceof AssociationEnd) {
      proxy = (ru.jallezo.mdf.ext.MDFClass) me.refGetClass();
      AssociationEnd ce = (AssociationEnd) me;
      booleanValueAsElement(Model_NAMESPACE_URI, "AssociationEnd.isNavigable", ce.isNavigable());
      enumValueAsElement(Model_NAMESPACE_URI, "AssociationEnd.aggregation", ce.getAggregation());
      // Multiplicity is a structured value, so it goes through processStruct as one wrapper
      // element holding four fields and not as a plain value. collectAttributes has no
      // multiplicity entry, so it appears only here.
      processStruct(Model_NAMESPACE_URI, "AssociationEnd.multiplicity", "Model:AssociationEnd.multiplicity", ((AssociationEnd) me).getMultiplicity());
      booleanValueAsElement(Model_NAMESPACE_URI, "AssociationEnd.isChangeable", ce.isChangeable());
    }

    // *** Handle Model.Model.TypedElement
    if (me instanceof TypedElement) {
      proxy = (ru.jallezo.mdf.ext.MDFClass) me.refGetClass();
      TypedElement ce = (TypedElement) me;
      // The type is written as a reference to a Classifier and not as nested content.
      refValueAsElement(Model_NAMESPACE_URI, "TypedElement.type", "Classifier", ce.getType());
    }

    // *** Handle Model.Model.StructuralFeature
    if (me instanceof StructuralFeature) {
      proxy = (ru.jallezo.mdf.ext.MDFClass) me.refGetClass();
      StructuralFeature ce = (StructuralFeature) me;
      // StructuralFeature writes its own multiplicity element, named after StructuralFeature.
      // AssociationEnd, Parameter and CollectionType do the same, each with its own element name.
      processStruct(Model_NAMESPACE_URI, "StructuralFeature.multiplicity", "Model:StructuralFeature.multiplicity", ((StructuralFeature) me).getMultiplicity());
      booleanValueAsElement(Model_NAMESPACE_URI, "StructuralFeature.isChangeable", ce.isChangeable());
    }

    // *** Handle Model.Model.Exception
    if (me instanceof MofException) {
      proxy = (ru.jallezo.mdf.ext.MDFClass) me.refGetClass();
      MofException ce = (MofException) me;
    }

    // *** Handle Model.Model.Reference
    if (me instanceof Reference) {
      proxy = (ru.jallezo.mdf.ext.MDFClass) me.refGetClass();
      Reference ce = (Reference) me;
      refValueAsElement(Model_NAMESPACE_URI, "Reference.referencedEnd", "AssociationEnd", ce.getReferencedEnd());
    }

    // *** Handle Model.Model.Parameter
    if (me instanceof Parameter) {
      proxy = (ru.jallezo.mdf.ext.MDFClass) me.refGetClass();
      Parameter ce = (Parameter) me;
      enumValueAsElement(Model_NAMESPACE_URI, "Parameter.direction", ce.getDirection());
      processStruct(Model_NAMESPACE_URI, "Parameter.multiplicity", "Model:Parameter.multiplicity", ((Parameter) me).getMultiplicity());
    }

    // *** Handle Model.Model.Namespace
    if (me instanceof Namespace) {
      proxy = (ru.jallezo.mdf.ext.MDFClass) me.refGetClass();
      Namespace ce = (Namespace) me;
      // Namespace contents are handed to processOwnedElements, not written as references. Only
      // this path writes contents, because collectAttributes has no Namespace block.
      processOwnedElements(Model_NAMESPACE_URI, "Namespace.contents", "Model:Namespace.contents", ((Namespace) me).getContents());
    }

    // *** Handle Model.Model.MofContainerElement
    if (me instanceof MofContainerElement) {
      proxy = (ru.jallezo.mdf.ext.MDFClass) me.refGetClass();
      MofContainerElement ce = (MofContainerElement) me;
      // The MofContainer-related blocks write links only as reference lists. The containers
      // themselves are not nested here.
      refListValuesAsElements(Model_NAMESPACE_URI, "MofContainerElement.mofContainer", "MofContainer", ce.getMofContainer());
    }

    // *** Handle Model.Model.FileExtension
    if (me instanceof FileExtension) {
      proxy = (ru.jallezo.mdf.ext.MDFClass) me.refGetClass();
      FileExtension ce = (FileExtension) me;
      stringValueAsElement(Model_NAMESPACE_URI, "FileExtension.extension", ce.getExtension());
      stringValueAsElement(Model_NAMESPACE_URI, "FileExtension.mimeType", ce.getMimeType());
    }

    // *** Handle Model.Model.Class
    if (me instanceof MofClass) {
      proxy = (ru.jallezo.mdf.ext.MDFClass) me.refGetClass();
      MofClass ce = (MofClass) me;
      booleanValueAsElement(Model_NAMESPACE_URI, "Class.isSingleton", ce.isSingleton());
      booleanValueAsElement(Model_NAMESPACE_URI, "Class.isAttribute", ce.isAttribute());
    }

    // *** Handle Model.Model.MofFile
    if (me instanceof MofFile) {
      proxy = (ru.jallezo.mdf.ext.MDFClass) me.refGetClass();
      MofFile ce = (MofFile) me;
      refListValuesAsElements(Model_NAMESPACE_URI, "MofFile.fileExtensions", "FileExtension", ce.getFileExtensions());
    }

    // *** Handle Model.Model.MofContainer
    if (me instanceof MofContainer) {
      proxy = (ru.jallezo.mdf.ext.MDFClass) me.refGetClass();
      MofContainer ce = (MofContainer) me;
      // The container root is one reference, and the other four features are reference lists. Each
      // list becomes its own element group named after the feature.
      refValueAsElement(Model_NAMESPACE_URI, "MofContainer.mofContainerRoot", "MofClass", ce.getMofContainerRoot());
      refListValuesAsElements(Model_NAMESPACE_URI, "MofContainer.mofContainedElement", "MofContainerElement", ce.getMofContainedElement());
      refListValuesAsElements(Model_NAMESPACE_URI, "MofContainer.mofExcludedElement", "Association", ce.getMofExcludedElement());
      refListValuesAsElements(Model_NAMESPACE_URI, "MofContainer.mofContainerOwner", "MofContainer", ce.getMofContainerOwner());
      refListValuesAsElements(Model_NAMESPACE_URI, "MofContainer.containedMofContainers", "MofContainer", ce.getContainedMofContainers());
    }

    // *** Handle Model.Model.DataType
    if (me instanceof DataType) {
      proxy = (ru.jallezo.mdf.ext.MDFClass) me.refGetClass();
      DataType ce = (DataType) me;
    }

    // *** Handle Model.Model.StructureType
    if (me instanceof StructureType) {
      proxy = (ru.jallezo.mdf.ext.MDFClass) me.refGetClass();
      StructureType ce = (StructureType) me;
    }

    // *** Handle Model.Model.CollectionType
    if (me instanceof CollectionType) {
      proxy = (ru.jallezo.mdf.ext.MDFClass) me.refGetClass();
      CollectionType ce = (CollectionType) me;
      // CollectionType adds its own multiplicity element, named after CollectionType, through the
      // same four-field struct.
      processStruct(Model_NAMESPACE_URI, "CollectionType.multiplicity", "Model:CollectionType.multiplicity", ((CollectionType) me).getMultiplicity());
    }

    // *** Handle Model.Model.Operation
    if (me instanceof Operation) {
      proxy = (ru.jallezo.mdf.ext.MDFClass) me.refGetClass();
      Operation ce = (Operation) me;
      booleanValueAsElement(Model_NAMESPACE_URI, "Operation.isQuery", ce.isQuery());
      refListValuesAsElements(Model_NAMESPACE_URI, "Operation.exceptions", "MofException", ce.getExceptions());
    }

    // *** Handle Model.Model.PrimitiveType
    if (me instanceof PrimitiveType) {
      proxy = (ru.jallezo.mdf.ext.MDFClass) me.refGetClass();
      PrimitiveType ce = (PrimitiveType) me;
    }

    // *** Handle Model.Model.AliasType
    if (me instanceof AliasType) {
      proxy = (ru.jallezo.mdf.ext.MDFClass) me.refGetClass();
      AliasType ce = (AliasType) me;
    }

    // *** Handle Model.Model.EnumerationType
    if (me instanceof EnumerationType) {
      proxy = (ru.jallezo.mdf.ext.MDFClass) me.refGetClass();
      EnumerationType ce = (EnumerationType) me;
      // The labels go through processStringCollection. If the collection is a List, the labels
      // keep their order; any other collection is sorted first.
      processStringCollection(Model_NAMESPACE_URI, "EnumerationType.labels", "Model:EnumerationType.labels", ((EnumerationType) me).getLabels());
    }

    // *** Handle Model.Model.Attribute
    if (me instanceof Attribute) {
      proxy = (ru.jallezo.mdf.ext.MDFClass) me.refGetClass();
      Attribute ce = (Attribute) me;
      booleanValueAsElement(Model_NAMESPACE_URI, "Attribute.isDerived", ce.isDerived());
      // isVolatile is read through MOFAttributeImpl, so an Attribute of another implementation
      // class throws ClassCastException here.
      booleanValueAsElement(Model_NAMESPACE_URI, "ModelElement.isVolatile", ((ru.jallezo.mdf.mof.impl.model.MOFAttributeImpl)me).isVolatile());
      stringValueAsElement(Model_NAMESPACE_URI, "Attribute.initialValue", ce.getInitialValue());
      // placementOrder is the only int-valued feature in this method, so it is the only one
      // written through intValueAsElement.
      intValueAsElement(Model_NAMESPACE_URI, "Attribute.placementOrder", ce.getPlacementOrder());
      enumValueAsElement(Model_NAMESPACE_URI, "Attribute.attributeKind", ce.getAttributeKind());
    }

    // *** Handle Model.Model.BehavioralFeature
    if (me instanceof BehavioralFeature) {
      proxy = (ru.jallezo.mdf.ext.MDFClass) me.refGetClass();
      BehavioralFeature ce = (BehavioralFeature) me;
    }

    // *** Handle Model.Model.Association
    if (me instanceof Association) {
      proxy = (ru.jallezo.mdf.ext.MDFClass) me.refGetClass();
      Association ce = (Association) me;
      booleanValueAsElement(Model_NAMESPACE_URI, "Association.isDerived", ce.isDerived());
      refValueAsElement(Model_NAMESPACE_URI, "Association.mofContainerOfExcluded", "MofContainer", ce.getMofContainerOfExcluded());
    }

    // *** Handle Model.Model.Constant
    if (me instanceof Constant) {
      proxy = (ru.jallezo.mdf.ext.MDFClass) me.refGetClass();
      Constant ce = (Constant) me;
      stringValueAsElement(Model_NAMESPACE_URI, "Constant.value", ce.getValue());
    }

    // *** Handle Model.Model.Feature
    if (me instanceof Feature) {
      proxy = (ru.jallezo.mdf.ext.MDFClass) me.refGetClass();
      Feature ce = (Feature) me;
      enumValueAsElement(Model_NAMESPACE_URI, "Feature.scope", ce.getScope());
      enumValueAsElement(Model_NAMESPACE_URI, "Feature.visibility", ce.getVisibility());
    }

    // *** Handle Model.Model.Constraint
    if (me instanceof Constraint) {
      proxy = (ru.jallezo.mdf.ext.MDFClass) me.refGetClass();
      Constraint ce = (Constraint) me;
      stringValueAsElement(Model_NAMESPACE_URI, "Constraint.expression", ce.getExpression());
      stringValueAsElement(Model_NAMESPACE_URI, "Constraint.language", ce.getLanguage());
      enumValueAsElement(Model_NAMESPACE_URI, "Constraint.evaluationPolicy", ce.getEvaluationPolicy());
      // The constrained elements are references back to ModelElements. Constraint.expression and
      // language come before them as strings.
      refListValuesAsElements(Model_NAMESPACE_URI, "Constraint.constrainedElements", "ModelElement", ce.getConstrainedElements());
    }

    // *** Handle Model.Model.Tag
    if (me instanceof Tag) {
      proxy = (ru.jallezo.mdf.ext.MDFClass) me.refGetClass();
      Tag ce = (Tag) me;
      stringValueAsElement(Model_NAMESPACE_URI, "Tag.tagId", ce.getTagId());
      // Tag values go through the same string-collection writer as enumeration labels. The tagged
      // elements are then written as references.
      processStringCollection(Model_NAMESPACE_URI, "Tag.values", "Model:Tag.values", ((Tag) me).getValues());
      refListValuesAsElements(Model_NAMESPACE_URI, "Tag.elements", "ModelElement", ce.getElements());
    }

    // *** Handle Model.Model.Classifier
    if (me instanceof Classifier) {
      proxy = (ru.jallezo.mdf.ext.MDFClass) me.refGetClass();
      Classifier ce = (Classifier) me;
    }

    // *** Handle Model.Model.Package
    if (me instanceof MofPackage) {
      proxy = (ru.jallezo.mdf.ext.MDFClass) me.refGetClass();
      MofPackage ce = (MofPackage) me;
    }

    // *** Handle Model.Model.Import
    if (me instanceof Import) {
      proxy = (ru.jallezo.mdf.ext.MDFClass) me.refGetClass();
      Import ce = (Import) me;
      enumValueAsElement(Model_NAMESPACE_URI, "Import.visibility", ce.getVisibility());
      booleanValueAsElement(Model_NAMESPACE_URI, "Import.isClustered", ce.isClustered());
      refValueAsElement(Model_NAMESPACE_URI, "Import.importedNamespace", "Namespace", ce.getImportedNamespace());
    }
  }

  /**
   * For each value this writes one wrapper element with an XMI.any child holding the text. For
   * example, a list ["red", "green"] gives two wrappers, first "red" and then "green". An empty
   * collection writes nothing.
   */
  protected void processStringCollection(String uri, String localName, String qName, java.util.Collection vals)
    throws org.xml.sax.SAXException {
       // *** Collections that are not lists are written in sorted order ***
       Collection c;
       // A TreeSet gives the same element order each time an unchanged set is written. It also
       // merges values that compare as equal into one, and it throws on null elements or on
       // elements that cannot be compared.
       if( ! (vals instanceof List) )
        c=new TreeSet(vals);
       else
         c=vals;
       for (Iterator it = c.iterator(); it.hasNext(); ) {
      createStartFieldElement(uri, localName, qName);
      // XMI.any is written with an empty namespace URI, so it does not get the Model prefix that
      // the outer element carries.
      createStartFieldElement("", "XMI.any", "XMI.any");
      Object val = it.next();
      // Rich text is reduced to plain text, so any formatting it holds does not appear in the XMI.
      if (val instanceof ru.jallezo.mdf.impl.MDFRichText) {
        val = ((ru.jallezo.mdf.impl.MDFRichText) val).getPlainText();
      }
      // Every value left at this point must be a String; anything else throws ClassCastException
      // here.
      getDw().characters((String) val);
      createEndFieldElement("", "XMI.any", "XMI.any");
      createEndFieldElement(uri, localName, qName);
    }
  }

  /**
   * The body is empty, so this writer adds nothing at this step. Links such as supertypes,
   * constraints and exceptions are written inside each object instead.
   */
  protected void processAssociations() throws org.xml.sax.SAXException {
  }

  /**
   * Constants are matched by identity (==), not by equals, and each maps to a fixed lowercase
   * label. For example, VisibilityKindEnum.PUBLIC_VIS gives "public_vis" and
   * AggregationKindEnum.COMPOSITE gives "composite".
   */
  protected String getValueForEnum(Object val) {
    if (val == VisibilityKindEnum.PUBLIC_VIS) return "public_vis";
    else if (val == VisibilityKindEnum.PROTECTED_VIS) return "protected_vis";
    else if (val == VisibilityKindEnum.PRIVATE_VIS) return "private_vis";
    else if (val == ScopeKindEnum.INSTANCE_LEVEL) return "instance_level";
    else if (val == ScopeKindEnum.CLASSIFIER_LEVEL) return "classifier_level";
    else if (val == AggregationKindEnum.NONE) return "none";
    else if (val == AggregationKindEnum.SHARED) return "shared";
    else if (val == AggregationKindEnum.COMPOSITE) return "composite";
    else if (val == DirectionKindEnum.IN_DIR) return "in_dir";
    else if (val == DirectionKindEnum.OUT_DIR) return "out_dir";
    else if (val == DirectionKindEnum.INOUT_DIR) return "inout_dir";
    else if (val == DirectionKindEnum.RETURN_DIR) return "return_dir";
    // Other enumeration constants, such as a constraint's evaluation policy, are written as their label.
    else if (val instanceof javax.jmi.reflect.RefEnum) return val.toString();
    // Any other value, including null, aborts writing with an unchecked exception.
    throw new RuntimeException("Enumeration constant: " + val);
  }

  /**
   * Fills xe with the features written as XML attributes, again as independent instanceof blocks
   * whose order sets the order of the attributes. This set differs from the element set: uuid and
   * nsURI appear only here. Multiplicities, container, contents, enumeration labels and Tag values
   * do not appear here.
   */
  protected void collectAttributes(ru.jallezo.mdf.ext.MDFObject me, org.xml.sax.helpers.AttributesImpl xe)
    throws org.xml.sax.SAXException {
    ru.jallezo.mdf.ext.MDFClass proxy = null;
    // *** Handle Model.Model.ModelElement
    if (me instanceof ModelElement) {
      // The UUID is emitted only as an attribute. It has no counterpart in
      // processContentAsElements.
      processString(xe, "uuid", ((ModelElement) me).getUUID());
      processString(xe, "name", ((ModelElement) me).getName());
      processString(xe, "annotation", ((ModelElement) me).getAnnotation());
      // Constraints are written as one attribute holding a reference list, not as separate child
      // elements.
      processReferenceList(xe, "constraints", ((ModelElement) me).getConstraints());
      processBoolean(xe, "isReadOnly", ((ru.jallezo.mdf.mof.impl.model.MOFModelElementImpl)me).isReadOnly());
      processString(xe, "timeStamp", ((ru.jallezo.mdf.mof.impl.model.MOFModelElementImpl)me).getTimeStamp());
    }

    // *** Handle Model.Model.AssociationEnd
    if (me instanceof AssociationEnd) {
      processBoolean(xe, "isNavigable", ((AssociationEnd) me).isNavigable());
      processEnum(xe, "aggregation", ((AssociationEnd) me).getAggregation());
      processBoolean(xe, "isChangeable", ((AssociationEnd) me).isChangeable());
    }

    // *** Handle Model.Model.TypedElement
    if (me instanceof TypedElement) {
      // The type is written as one reference attribute pointing at the classifier.
      processReference(xe, "type", ((TypedElement) me).getType());
    }

    // *** Handle Model.Model.StructuralFeature
    if (me instanceof StructuralFeature) {
      processBoolean(xe, "isChangeable", ((StructuralFeature) me).isChangeable());
    }

    // *** Handle Model.Model.Reference
    if (me instanceof Reference) {
      processReference(xe, "referencedEnd", ((Reference) me).getReferencedEnd());
    }

    // *** Handle Model.Model.Parameter
    if (me instanceof Parameter) {
      processEnum(xe, "direction", ((Parameter) me).getDirection());
    }

    // *** Handle Model.Model.MofContainerElement
    if (me instanceof MofContainerElement) {
      processReferenceList(xe, "mofContainer", ((MofContainerElement) me).getMofContainer());
    }

    // *** Handle Model.Model.FileExtension
    if (me instanceof FileExtension) {
      processString(xe, "extension", ((FileExtension) me).getExtension());
      processString(xe, "mimeType", ((FileExtension) me).getMimeType());
    }

    // *** Handle Model.Model.Class
    if (me instanceof MofClass) {
      processBoolean(xe, "isSingleton", ((MofClass) me).isSingleton());
      processBoolean(xe, "isAttribute", ((MofClass) me).isAttribute());
    }

    // *** Handle Model.Model.MofFile
    if (me instanceof MofFile) {
      processReferenceList(xe, "fileExtensions", ((MofFile) me).getFileExtensions());
    }

    // *** Handle Model.Model.MofContainer
    if (me instanceof MofContainer) {
      processReference(xe, "mofContainerRoot", ((MofContainer) me).getMofContainerRoot());
      processReferenceList(xe, "mofContainedElement", ((MofContainer) me).getMofContainedElement());
      processReferenceList(xe, "mofExcludedElement", ((MofContainer) me).getMofExcludedElement());
      processReferenceList(xe, "mofContainerOwner", ((MofContainer) me).getMofContainerOwner());
      processReferenceList(xe, "containedMofContainers", ((MofContainer) me).getContainedMofContainers());
    }

    // *** Handle Model.Model.GeneralizableElement
    if (me instanceof GeneralizableElement) {
      processBoolean(xe, "isRoot", ((GeneralizableElement) me).isRoot());
      processBoolean(xe, "isLeaf", ((GeneralizableElement) me).isLeaf());
      processBoolean(xe, "isAbstract", ((GeneralizableElement) me).isAbstract());
      // The enum is passed to processEnum as the object itself, not as a ready-made string.
      processEnum(xe, "visibility", ((GeneralizableElement) me).getVisibility());
      processReferenceList(xe, "supertypes", ((GeneralizableElement) me).getSupertypes());
    }

    // *** Handle Model.Model.CollectionType
    if (me instanceof CollectionType) {
    }

    // *** Handle Model.Model.Operation
    if (me instanceof Operation) {
      processBoolean(xe, "isQuery", ((Operation) me).isQuery());
      processReferenceList(xe, "exceptions", ((Operation) me).getExceptions());
    }

    // *** Handle Model.Model.Attribute
    if (me instanceof Attribute) {
      processBoolean(xe, "isDerived", ((Attribute) me).isDerived());
      processBoolean(xe, "isVolatile", ((ru.jallezo.mdf.mof.impl.model.MOFAttributeImpl)me).isVolatile());
      processString(xe, "initialValue", ((Attribute) me).getInitialValue());
      // placementOrder is written through processInt. All the other attributes in this method are
      // strings, booleans, enums or references.
      processInt(xe, "placementOrder", ((Attribute) me).getPlacementOrder());
      processEnum(xe, "attributeKind", ((Attribute) me).getAttributeKind());
    }

    // *** Handle Model.Model.Association
    if (me instanceof Association) {
      processBoolean(xe, "isDerived", ((Association) me).isDerived());
      processReference(xe, "mofContainerOfExcluded", ((Association) me).getMofContainerOfExcluded());
    }

    // *** Handle Model.Model.Constant
    if (me instanceof Constant) {
      processString(xe, "value", ((Constant) me).getValue());
    }

    // *** Handle Model.Model.Feature
    if (me instanceof Feature) {
      processEnum(xe, "scope", ((Feature) me).getScope());
      processEnum(xe, "visibility", ((Feature) me).getVisibility());
    }

    // *** Handle Model.Model.Constraint
    if (me instanceof Constraint) {
      processString(xe, "expression", ((Constraint) me).getExpression());
      processString(xe, "language", ((Constraint) me).getLanguage());
      processEnum(xe, "evaluationPolicy", ((Constraint) me).getEvaluationPolicy());
      processReferenceList(xe, "constrainedElements", ((Constraint) me).getConstrainedElements());
    }

    // *** Handle Model.Model.Tag
    if (me instanceof Tag) {
      processString(xe, "tagId", ((Tag) me).getTagId());
      // Only tagId and the tagged elements are written as attributes; the Tag values are written
      // only as elements.
      processReferenceList(xe, "elements", ((Tag) me).getElements());
    }

    // *** Handle Model.Model.Import
    if (me instanceof Import) {
      processEnum(xe, "visibility", ((Import) me).getVisibility());
      processBoolean(xe, "isClustered", ((Import) me).isClustered());
      processReference(xe, "importedNamespace", ((Import) me).getImportedNamespace());
    }

    // *** Handle Model.Model.Package
    if (me instanceof MofPackage) {
      // nsURI is written only for packages and only as an attribute. processContentAsElements has
      // no package field.
      processString(xe, "nsURI", ((MofPackage) me).getNsURI());
    }
  }

  /**
   * Returns a new map from keys "Model.Type.feature" to strings built with "" + value. Null
   * becomes "null", booleans become "true" or "false", and enums use their toString and not
   * getValueForEnum. For example, a non-singleton class gives "Model.Class.isSingleton" → "false".
   * References and multiplicities are not included.
   */
  public Map getAttributes(MDFObject me) throws SAXException {
    // A HashMap keeps no insertion order, so callers cannot rely on the order of the keys.
    Map result = new HashMap();
    if (me instanceof AssociationEnd) {
      result.put("Model.AssociationEnd.isNavigable", "" +((AssociationEnd) me).isNavigable());
      // This string comes from the enum object's toString, so it can differ from the label that
      // getValueForEnum would produce.
      result.put("Model.AssociationEnd.aggregation", "" +((AssociationEnd) me).getAggregation());
      result.put("Model.AssociationEnd.isChangeable", "" +((AssociationEnd) me).isChangeable());
    }

    if (me instanceof TypedElement) {
    }

    if (me instanceof StructuralFeature) {
      result.put("Model.StructuralFeature.isChangeable", "" +((StructuralFeature) me).isChangeable());
    }

    if (me instanceof Reference) {
    }

    if (me instanceof Parameter) {
      result.put("Model.Parameter.direction", "" +((Parameter) me).getDirection());
    }

    if (me instanceof Namespace) {
    }

    if (me instanceof MofContainerElement) {
    }

    if (me instanceof FileExtension) {
      result.put("Model.FileExtension.extension", "" +((FileExtension) me).getExtension());
      result.put("Model.FileExtension.mimeType", "" +((FileExtension) me).getMimeType());
    }

    if (me instanceof MofClass) {
      result.put("Model.Class.isSingleton", "" +((MofClass) me).isSingleton());
      result.put("Model.Class.isAttribute", "" +((MofClass) me).isAttribute());
    }

    if (me instanceof MofContainer) {
    }

    if (me instanceof GeneralizableElement) {
      result.put("Model.GeneralizableElement.isRoot", "" +((GeneralizableElement) me).isRoot());
      result.put("Model.GeneralizableElement.isLeaf", "" +((GeneralizableElement) me).isLeaf());
      result.put("Model.GeneralizableElement.isAbstract", "" +((GeneralizableElement) me).isAbstract());
      result.put("Model.GeneralizableElement.visibility", "" +((GeneralizableElement) me).getVisibility());
    }

    if (me instanceof CollectionType) {
    }

    if (me instanceof Operation) {
      result.put("Model.Operation.isQuery", "" +((Operation) me).isQuery());
    }

    if (me instanceof EnumerationType) {
      // The whole label collection becomes a single string through its toString. For a standard
      // list this looks like "[red, green]"; the labels are not split into separate entries.
      result.put("Model.EnumerationType.labels", "" +((EnumerationType) me).getLabels());
    }

    if (me instanceof Attribute) {
      result.put("Model.Attribute.isDerived", "" +((Attribute) me).isDerived());
      result.put("Model.ModelElement.isVolatile", ""+((ru.jallezo.mdf.mof.impl.model.MOFAttributeImpl)me).isVolatile());
      result.put("Model.Attribute.initialValue", "" +((Attribute) me).getInitialValue());
      result.put("Model.Attribute.placementOrder", "" +((Attribute) me).getPlacementOrder());
      result.put("Model.Attribute.attributeKind", "" +((Attribute) me).getAttributeKind());
    }

    if (me instanceof Association) {
      result.put("Model.Association.isDerived", "" +((Association) me).isDerived());
    }

    if (me instanceof Constant) {
      result.put("Model.Constant.value", "" +((Constant) me).getValue());
    }

    if (me instanceof Feature) {
      result.put("Model.Feature.scope", "" +((Feature) me).getScope());
      result.put("Model.Feature.visibility", "" +((Feature) me).getVisibility());
    }

    if (me instanceof Constraint) {
      result.put("Model.Constraint.expression", "" +((Constraint) me).getExpression());
      result.put("Model.Constraint.language", "" +((Constraint) me).getLanguage());
      result.put("Model.Constraint.evaluationPolicy", "" +((Constraint) me).getEvaluationPolicy());
    }

    if (me instanceof Tag) {
      result.put("Model.Tag.tagId", "" +((Tag) me).getTagId());
      result.put("Model.Tag.values", "" +((Tag) me).getValues());
    }

    // The ModelElement entries are added here, at the end, unlike the other two methods. Since the
    // map is unordered, this position has no effect on the result.
    if (me instanceof ModelElement) {
      result.put("Model.ModelElement.name", "" +((ModelElement) me).getName());
      result.put("Model.ModelElement.annotation", "" +((ModelElement) me).getAnnotation());
      result.put("Model.ModelElement.isReadOnly", ""+((ru.jallezo.mdf.mof.impl.model.MOFModelElementImpl)me).isReadOnly());
      result.put("Model.ModelElement.timeStamp", ""+((ru.jallezo.mdf.mof.impl.model.MOFModelElementImpl)me).getTimeStamp());
    }

    if (me instanceof Import) {
      result.put("Model.Import.visibility", "" +((Import) me).getVisibility());
      result.put("Model.Import.isClustered", "" +((Import) me).isClustered());
    }

    // For an object that matches none of the blocks, the returned map is empty, never null.
    return result;

  }

  /**
   * vals is an output array: on a match, index 0 gets the namespace URI and index 1 the local
   * element name. The interface is compared with ==, so an implementation class or an interface
   * not listed here leaves vals unchanged. The array needs at least two slots.
   */
  public void getElementName(Class cls, String[] vals) {
    if (cls == StructureField.class) {
      vals[0] = Model_NAMESPACE_URI;
      vals[1] = "StructureField";
    } else if (cls == AssociationEnd.class) {
      vals[0] = Model_NAMESPACE_URI;
      vals[1] = "AssociationEnd";
    } else if (cls == TypedElement.class) {
      vals[0] = Model_NAMESPACE_URI;
      vals[1] = "TypedElement";
    } else if (cls == StructuralFeature.class) {
      vals[0] = Model_NAMESPACE_URI;
      vals[1] = "StructuralFeature";
    } else if (cls == MofException.class) {
      vals[0] = Model_NAMESPACE_URI;
      // Three names differ from their Java interfaces: MofException maps to "Exception", MofClass
      // to "Class" and MofPackage to "Package".
      vals[1] = "Exception";
    } else if (cls == Reference.class) {
      vals[0] = Model_NAMESPACE_URI;
      vals[1] = "Reference";
    } else if (cls == Parameter.class) {
      vals[0] = Model_NAMESPACE_URI;
      vals[1] = "Parameter";
    } else if (cls == Namespace.class) {
      vals[0] = Model_NAMESPACE_URI;
      vals[1] = "Namespace";
    } else if (cls == MofContainerElement.class) {
      vals[0] = Model_NAMESPACE_URI;
      vals[1] = "MofContainerElement";
    } else if (cls == FileExtension.class) {
      vals[0] = Model_NAMESPACE_URI;
      vals[1] = "FileExtension";
    } else if (cls == MofClass.class) {
      vals[0] = Model_NAMESPACE_URI;
      vals[1] = "Class";
    } else if (cls == MofFile.class) {
      vals[0] = Model_NAMESPACE_URI;
      vals[1] = "MofFile";
    } else if (cls == MofContainer.class) {
      vals[0] = Model_NAMESPACE_URI;
      vals[1] = "MofContainer";
    } else if (cls == DataType.class) {
      vals[0] = Model_NAMESPACE_URI;
      vals[1] = "DataType";
    } else if (cls == GeneralizableElement.class) {
      vals[0] = Model_NAMESPACE_URI;
      vals[1] = "GeneralizableElement";
    } else if (cls == StructureType.class) {
      vals[0] = Model_NAMESPACE_URI;
      vals[1] = "StructureType";
    } else if (cls == CollectionType.class) {
      vals[0] = Model_NAMESPACE_URI;
      vals[1] = "CollectionType";
    } else if (cls == Operation.class) {
      vals[0] = Model_NAMESPACE_URI;
      vals[1] = "Operation";
    } else if (cls == PrimitiveType.class) {
      vals[0] = Model_NAMESPACE_URI;
      vals[1] = "PrimitiveType";
    } else if (cls == AliasType.class) {
      vals[0] = Model_NAMESPACE_URI;
      vals[1] = "AliasType";
    } else if (cls == EnumerationType.class) {
      vals[0] = Model_NAMESPACE_URI;
      vals[1] = "EnumerationType";
    } else if (cls == Attribute.class) {
      vals[0] = Model_NAMESPACE_URI;
      vals[1] = "Attribute";
    } else if (cls == BehavioralFeature.class) {
      vals[0] = Model_NAMESPACE_URI;
      vals[1] = "BehavioralFeature";
    } else if (cls == Association.class) {
      vals[0] = Model_NAMESPACE_URI;
      vals[1] = "Association";
    } else if (cls == Constant.class) {
      vals[0] = Model_NAMESPACE_URI;
      vals[1] = "Constant";
    } else if (cls == Feature.class) {
      vals[0] = Model_NAMESPACE_URI;
      vals[1] = "Feature";
    } else if (cls == Constraint.class) {
      vals[0] = Model_NAMESPACE_URI;
      vals[1] = "Constraint";
    } else if (cls == Tag.class) {
      vals[0] = Model_NAMESPACE_URI;
      vals[1] = "Tag";
    } else if (cls == Classifier.class) {
      vals[0] = Model_NAMESPACE_URI;
      vals[1] = "Classifier";
    } else if (cls == ModelElement.class) {
      vals[0] = Model_NAMESPACE_URI;
      vals[1] = "ModelElement";
    } else if (cls == MofPackage.class) {
      vals[0] = Model_NAMESPACE_URI;
      vals[1] = "Package";
    } else if (cls == Import.class) {
      vals[0] = Model_NAMESPACE_URI;
      vals[1] = "Import";
    }
  }

  /**
   * Writes lower, upper, isOrdered and isUnique as four fields, in that order, inside one wrapper
   * element. For example, a 1..1 multiplicity that is unordered and unique gives the fields 1, 1,
   * false, true. A null multiplicity throws NullPointerException at getLower.
   */
  protected void processStruct(String uri, String localName, String qName, javax.jmi.model.MultiplicityType multiplicity)
    throws org.xml.sax.SAXException {
      createStartFieldElement(uri, localName, qName);
      processField(multiplicity.getLower());
      processField(multiplicity.getUpper());
      processField(multiplicity.isOrdered());
      processField(multiplicity.isUnique());
      createEndFieldElement(uri, localName, qName);
  }

  /**
   * Returns a new one-row array each time, pairing the prefix "Model" with the namespace URI.
   */
  protected String [][] forceNSInfo() {
    return new String [] [] { {Model_NAMESPACE_PREFIX, Model_NAMESPACE_URI} };
  }

  /**
   * Emits XMI.model before XMI.metamodel, each as an empty element carrying a name and a version.
   * The names and versions come from the package stored by the write methods.
   */
  protected void fillXMIHeader() throws org.xml.sax.SAXException {
    AttributesImpl attrXMImodel = new AttributesImpl();
    // Both attributes are given the type "String", and each header reads the name and version
    // freshly from the stored package rather than caching them.
    attrXMImodel.addAttribute("", "xmi.name", "xmi.name", "String", _mofModelPackage.mdfGetModelName());
    attrXMImodel.addAttribute("", "xmi.version", "xmi.version", "String", _mofModelPackage.mdfGetModelVersion());
    // The qualified-name argument is empty here, and the element name is passed only as the local
    // name, unlike the field elements, which pass both.
    getDw().startElement("","XMI.model","",attrXMImodel);
    getDw().endElement("", "XMI.model", "");

    AttributesImpl attrXMImetamodel = new AttributesImpl();
    // The metamodel name and version come from separate getters on the same package, so a package
    // can report a model and a metamodel that differ.
    attrXMImetamodel.addAttribute("", "xmi.name", "xmi.name", "String", _mofModelPackage.mdfGetMetaModelName());
    attrXMImetamodel.addAttribute("", "xmi.version", "xmi.version", "String", _mofModelPackage.mdfGetMetaModelVersion());
    getDw().startElement("","XMI.metamodel","",attrXMImetamodel);
    getDw().endElement("", "XMI.metamodel", "");
  }


}
