/*
 * Builds MOF model elements in a repository from XMI 1.1 SAX events, on top of a shared SAX2 XMI
 * reader. createMDFObject maps an element's local name in the "omg.org.mof.Model" namespace to a
 * javax.jmi.model interface and asks the repository to create an instance. createStateByName maps
 * a "Class.property" child element to a parsing state for a string, boolean, enum, struct,
 * reference or composition value. Values given as XML attributes are applied by attributeSetting,
 * references are queued by referenceSetting, and processElementAttributes does both in one pass.
 * getEnumValue and getStructObject rebuild enum and MultiplicityType values, and the static Class
 * fields are a lazy cache shared by every instance.
 */
package ru.jallezo.mdf.mof.impl;

import java.util.List;

import org.xml.sax.Attributes;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFStruct;
import ru.jallezo.mdf.mof.impl.model.MOFMultiplicityTypeImpl;

public final class MOFRepositoryImplXMIReader extends ru.jallezo.mdf.impl.XMI11ReaderSAX2
{
	/**
	 * Every lookup in createStateByName and createMDFObject compares the element's namespace with
	 * this exact string, so elements in any other namespace get no state and no object.
	 */
	public static final String Model_NAMESPACE_URI = "omg.org.mof.Model";
	/**
	 * Each Class field starts null and is filled the first time its javax.jmi.model interface is
	 * needed, through the pattern "x == null ? (x = classForName(...)) : x". Later reads reuse the
	 * stored Class, and because the fields are static the cache is shared by all readers.
	 */
	static Class evaluationKindClass;
	static Class multiplicityTypeClass;
	static Class aggregationKindClass;
	static Class directionKindClass;
	static Class scopeKindClass;
	static Class visibilityKindClass;
	static Class mofExceptionClass;
	static Class constraintClass;
	static Class mofPackageClass;
	static Class structureTypeClass;
	static Class aliasTypeClass;
	static Class tagClass;
	static Class referenceClass;
	static Class mofClassClass;
	static Class collectionTypeClass;
	static Class enumerationTypeClass;
	static Class associationEndClass;
	static Class parameterClass;
	static Class associationClass;
	static Class operationClass;
	static Class attributeClass;
	static Class primitiveTypeClass;
	static Class constantClass;
	static Class importClass;
	static Class structureFieldClass;
	static Class mofFileClass;
	static Class fileExtensionClass;
	static Class mofContainerClass;
	public boolean processAssociationAttributes(Attributes attrs, Class cl)
	{
		return false;
	}
	/**
	 * Returns null for every namespace and name, so this reader resolves no XMI element to an
	 * association class.
	 */
	public Class getAssociationClass(String uri, String name)
	{
		return null;
	}
	/**
	 * No association is read, so no role has a collection kind.
	 */
	public int getCollectionKind(Class assocClass, String roleName)
	{
		return OTHER_KIND;
	}
	/**
	 * Applies, in one pass, the attribute values that attributeSetting sets and the references
	 * that referenceSetting queues. The checks are separate ifs, not else-ifs, so an object that
	 * implements several interfaces gets every matching block. In the JMI MOF model an Operation
	 * is also a Feature and a ModelElement, so for an Operation name, annotation, isQuery,
	 * exceptions, scope and visibility are all read.
	 */
	public void processElementAttributes(MDFObject e, Attributes attrs)
	{
		MDFClass proxy = null;
		// For each string property the current getter value is passed to processString with the
		// attribute name. For enums, processEnum gives the raw attribute text, and forName looks
		// it up in the repository under the enum type's simple name, so each cast depends on the
		// repository returning that JMI enum type.
		if (e instanceof javax.jmi.model.Constraint)
		{
			((javax.jmi.model.Constraint)e).setExpression(processString(attrs, "expression", ((javax.jmi.model.Constraint)e).getExpression()));
			((javax.jmi.model.Constraint)e).setLanguage(processString(attrs, "language", ((javax.jmi.model.Constraint)e).getLanguage()));
			((javax.jmi.model.Constraint)e).setEvaluationPolicy((javax.jmi.model.EvaluationKind)forName("EvaluationKind", processEnum(attrs, "evaluationPolicy")));
			// Reference kinds are chosen per property: deferLinkingSet for unordered sets such as
			// constrainedElements and Tag.elements, deferLinkingList for ordered ones such as
			// fileExtensions, exceptions and supertypes, and deferLinkingRef for single-valued
			// ones.
			deferLinkingSet(e, attrs, "constrainedElements");
		}
		// Runs for most MOF elements, because the JMI model interfaces checked here extend
		// ModelElement. That is why name and annotation are handled once here and not in each
		// subtype block.
		if (e instanceof javax.jmi.model.ModelElement)
		{
			((javax.jmi.model.ModelElement)e).setName(processString(attrs, "name", ((javax.jmi.model.ModelElement)e).getName()));
			((javax.jmi.model.ModelElement)e).setAnnotation(processString(attrs, "annotation", ((javax.jmi.model.ModelElement)e).getAnnotation()));
		}
		if (e instanceof javax.jmi.model.Tag)
		{
			((javax.jmi.model.Tag)e).setTagId(processString(attrs, "tagId", ((javax.jmi.model.Tag)e).getTagId()));
			deferLinkingSet(e, attrs, "elements");
		}
		if (e instanceof javax.jmi.model.Reference)
		{
			deferLinkingRef(e, attrs, "referencedEnd");
		}
		if (e instanceof javax.jmi.model.MofClass)
		{
			((javax.jmi.model.MofClass)e).setSingleton(processBoolean(attrs, "isSingleton"));
		}
		if (e instanceof javax.jmi.model.MofFile)
		{
			deferLinkingList(e, attrs, "fileExtensions");
		}
		if (e instanceof javax.jmi.model.MofContainer)
		{
			deferLinkingRef(e, attrs, "mofContainerRoot");
		}
		if (e instanceof javax.jmi.model.FileExtension)
		{
			((javax.jmi.model.FileExtension)e).setExtension(processString(attrs, "extension", ((javax.jmi.model.FileExtension)e).getExtension()));
			((javax.jmi.model.FileExtension)e).setMimeType(processString(attrs, "mimeType", ((javax.jmi.model.FileExtension)e).getMimeType()));
		}
		// Multiplicity is not taken from any XML attribute. It is set to null here, and a value
		// can only come from a "StructuralFeature.multiplicity" child element, which
		// createStateByName sends through createStructAttrState and getStructObject builds.
		if (e instanceof javax.jmi.model.StructuralFeature)
		{
			((javax.jmi.model.StructuralFeature)e).setMultiplicity(null);
			((javax.jmi.model.StructuralFeature)e).setChangeable(processBoolean(attrs, "isChangeable"));
		}
		if (e instanceof javax.jmi.model.CollectionType)
		{
			((javax.jmi.model.CollectionType)e).setMultiplicity(null);
		}
		if (e instanceof javax.jmi.model.EnumerationType)
		{
		}
		// The type link is queued for every TypedElement, which in the JMI model covers
		// attributes, parameters, association ends, references, constants, structure fields and
		// others.
		if (e instanceof javax.jmi.model.TypedElement)
		{
			deferLinkingRef(e, attrs, "type");
		}
		if (e instanceof javax.jmi.model.AssociationEnd)
		{
			((javax.jmi.model.AssociationEnd)e).setNavigable(processBoolean(attrs, "isNavigable"));
			((javax.jmi.model.AssociationEnd)e).setAggregation((javax.jmi.model.AggregationKind)forName("AggregationKind", processEnum(attrs, "aggregation")));
			((javax.jmi.model.AssociationEnd)e).setMultiplicity(null);
			((javax.jmi.model.AssociationEnd)e).setChangeable(processBoolean(attrs, "isChangeable"));
		}
		if (e instanceof javax.jmi.model.Parameter)
		{
			((javax.jmi.model.Parameter)e).setDirection((javax.jmi.model.DirectionKind)forName("DirectionKind", processEnum(attrs, "direction")));
			((javax.jmi.model.Parameter)e).setMultiplicity(null);
		}
		if (e instanceof javax.jmi.model.Association)
		{
			((javax.jmi.model.Association)e).setDerived(processBoolean(attrs, "isDerived"));
		}
		if (e instanceof javax.jmi.model.Operation)
		{
			((javax.jmi.model.Operation)e).setQuery(processBoolean(attrs, "isQuery"));
			deferLinkingList(e, attrs, "exceptions");
		}
		if (e instanceof javax.jmi.model.Attribute)
		{
			((javax.jmi.model.Attribute)e).setDerived(processBoolean(attrs, "isDerived"));
		}
		if (e instanceof javax.jmi.model.Constant)
		{
			((javax.jmi.model.Constant)e).setValue(processString(attrs, "value", ((javax.jmi.model.Constant)e).getValue()));
		}
		// Feature and GeneralizableElement both write visibility. For an object that implements
		// both, the GeneralizableElement block runs later, so its write is the one that stays.
		if (e instanceof javax.jmi.model.Feature)
		{
			((javax.jmi.model.Feature)e).setScope((javax.jmi.model.ScopeKind)forName("ScopeKind", processEnum(attrs, "scope")));
			((javax.jmi.model.Feature)e).setVisibility((javax.jmi.model.VisibilityKind)forName("VisibilityKind", processEnum(attrs, "visibility")));
		}
		if (e instanceof javax.jmi.model.GeneralizableElement)
		{
			((javax.jmi.model.GeneralizableElement)e).setRoot(processBoolean(attrs, "isRoot"));
			((javax.jmi.model.GeneralizableElement)e).setLeaf(processBoolean(attrs, "isLeaf"));
			((javax.jmi.model.GeneralizableElement)e).setAbstract(processBoolean(attrs, "isAbstract"));
			((javax.jmi.model.GeneralizableElement)e).setVisibility((javax.jmi.model.VisibilityKind)forName("VisibilityKind", processEnum(attrs, "visibility")));
			deferLinkingList(e, attrs, "supertypes");
		}
		// Import reads its own visibility because, in the JMI model, Import is neither a Feature
		// nor a GeneralizableElement.
		if (e instanceof javax.jmi.model.Import)
		{
			((javax.jmi.model.Import)e).setVisibility((javax.jmi.model.VisibilityKind)forName("VisibilityKind", processEnum(attrs, "visibility")));
			((javax.jmi.model.Import)e).setClustered(processBoolean(attrs, "isClustered"));
			deferLinkingRef(e, attrs, "importedNamespace");
		}
	}
	/**
	 * Applies the same value-setting blocks as processElementAttributes, in the same order, but
	 * queues no references. A property added to one of the two methods has to be added to the
	 * other for both paths to agree.
	 */
	public void attributeSetting(MDFObject e, Attributes attrs)
	{
		MDFClass proxy = null;
		if (e instanceof javax.jmi.model.Constraint)
		{
			((javax.jmi.model.Constraint)e).setExpression(processString(attrs, "expression", ((javax.jmi.model.Constraint)e).getExpression()));
			((javax.jmi.model.Constraint)e).setLanguage(processString(attrs, "language", ((javax.jmi.model.Constraint)e).getLanguage()));
			((javax.jmi.model.Constraint)e).setEvaluationPolicy((javax.jmi.model.EvaluationKind)forName("EvaluationKind", processEnum(attrs, "evaluationPolicy")));
		}
		if (e instanceof javax.jmi.model.ModelElement)
		{
			((javax.jmi.model.ModelElement)e).setName(processString(attrs, "name", ((javax.jmi.model.ModelElement)e).getName()));
			((javax.jmi.model.ModelElement)e).setAnnotation(processString(attrs, "annotation", ((javax.jmi.model.ModelElement)e).getAnnotation()));
		}
		if (e instanceof javax.jmi.model.Tag)
		{
			((javax.jmi.model.Tag)e).setTagId(processString(attrs, "tagId", ((javax.jmi.model.Tag)e).getTagId()));
		}
		if (e instanceof javax.jmi.model.MofClass)
		{
			((javax.jmi.model.MofClass)e).setSingleton(processBoolean(attrs, "isSingleton"));
		}
		if (e instanceof javax.jmi.model.FileExtension)
		{
			((javax.jmi.model.FileExtension)e).setExtension(processString(attrs, "extension", ((javax.jmi.model.FileExtension)e).getExtension()));
			((javax.jmi.model.FileExtension)e).setMimeType(processString(attrs, "mimeType", ((javax.jmi.model.FileExtension)e).getMimeType()));
		}
		if (e instanceof javax.jmi.model.StructuralFeature)
		{
			((javax.jmi.model.StructuralFeature)e).setMultiplicity(null);
			((javax.jmi.model.StructuralFeature)e).setChangeable(processBoolean(attrs, "isChangeable"));
		}
		if (e instanceof javax.jmi.model.CollectionType)
		{
			((javax.jmi.model.CollectionType)e).setMultiplicity(null);
		}
		if (e instanceof javax.jmi.model.EnumerationType)
		{
		}
		if (e instanceof javax.jmi.model.AssociationEnd)
		{
			((javax.jmi.model.AssociationEnd)e).setNavigable(processBoolean(attrs, "isNavigable"));
			((javax.jmi.model.AssociationEnd)e).setAggregation((javax.jmi.model.AggregationKind)forName("AggregationKind", processEnum(attrs, "aggregation")));
			((javax.jmi.model.AssociationEnd)e).setMultiplicity(null);
			((javax.jmi.model.AssociationEnd)e).setChangeable(processBoolean(attrs, "isChangeable"));
		}
		if (e instanceof javax.jmi.model.Parameter)
		{
			((javax.jmi.model.Parameter)e).setDirection((javax.jmi.model.DirectionKind)forName("DirectionKind", processEnum(attrs, "direction")));
			((javax.jmi.model.Parameter)e).setMultiplicity(null);
		}
		if (e instanceof javax.jmi.model.Association)
		{
			((javax.jmi.model.Association)e).setDerived(processBoolean(attrs, "isDerived"));
		}
		if (e instanceof javax.jmi.model.Operation)
		{
			((javax.jmi.model.Operation)e).setQuery(processBoolean(attrs, "isQuery"));
		}
		if (e instanceof javax.jmi.model.Attribute)
		{
			((javax.jmi.model.Attribute)e).setDerived(processBoolean(attrs, "isDerived"));
		}
		if (e instanceof javax.jmi.model.Constant)
		{
			((javax.jmi.model.Constant)e).setValue(processString(attrs, "value", ((javax.jmi.model.Constant)e).getValue()));
		}
		if (e instanceof javax.jmi.model.Feature)
		{
			((javax.jmi.model.Feature)e).setScope((javax.jmi.model.ScopeKind)forName("ScopeKind", processEnum(attrs, "scope")));
			((javax.jmi.model.Feature)e).setVisibility((javax.jmi.model.VisibilityKind)forName("VisibilityKind", processEnum(attrs, "visibility")));
		}
		if (e instanceof javax.jmi.model.GeneralizableElement)
		{
			((javax.jmi.model.GeneralizableElement)e).setRoot(processBoolean(attrs, "isRoot"));
			((javax.jmi.model.GeneralizableElement)e).setLeaf(processBoolean(attrs, "isLeaf"));
			((javax.jmi.model.GeneralizableElement)e).setAbstract(processBoolean(attrs, "isAbstract"));
			((javax.jmi.model.GeneralizableElement)e).setVisibility((javax.jmi.model.VisibilityKind)forName("VisibilityKind", processEnum(attrs, "visibility")));
		}
		if (e instanceof javax.jmi.model.Import)
		{
			((javax.jmi.model.Import)e).setVisibility((javax.jmi.model.VisibilityKind)forName("VisibilityKind", processEnum(attrs, "visibility")));
			((javax.jmi.model.Import)e).setClustered(processBoolean(attrs, "isClustered"));
		}
	}
	/**
	 * Queues references only and changes no attribute values. It uses the same property names that
	 * createStateByName passes to createRefAsElemState, so a reference given as an XML attribute
	 * and one given as a child element go to the same property.
	 */
	public void referenceSetting(MDFObject e, Attributes attrs)
	{
		if (e instanceof javax.jmi.model.Constraint)
		{
			deferLinkingSet(e, attrs, "constrainedElements");
		}
		if (e instanceof javax.jmi.model.Tag)
		{
			deferLinkingSet(e, attrs, "elements");
		}
		if (e instanceof javax.jmi.model.Reference)
		{
			deferLinkingRef(e, attrs, "referencedEnd");
		}
		if (e instanceof javax.jmi.model.MofFile)
		{
			deferLinkingList(e, attrs, "fileExtensions");
		}
		if (e instanceof javax.jmi.model.MofContainer)
		{
			deferLinkingRef(e, attrs, "mofContainerRoot");
		}
		if (e instanceof javax.jmi.model.TypedElement)
		{
			deferLinkingRef(e, attrs, "type");
		}
		if (e instanceof javax.jmi.model.Operation)
		{
			deferLinkingList(e, attrs, "exceptions");
		}
		if (e instanceof javax.jmi.model.GeneralizableElement)
		{
			deferLinkingList(e, attrs, "supertypes");
		}
		if (e instanceof javax.jmi.model.Import)
		{
			deferLinkingRef(e, attrs, "importedNamespace");
		}
	}
	/**
	 * Chooses the parsing state for a property child element whose name has the form
	 * "Owner.property". A name with no match in the Model namespace, or any name in another
	 * namespace, creates no state and returns without error.
	 */
	public void createStateByName(String uri, String name, Attributes attrs)
	{
		// Splits at the first dot, for example "Constraint.expression": dotPos is 10, clsName is
		// "Constraint" and propName is "expression". A name with no dot gives dotPos -1, and
		// substring(0, -1) throws StringIndexOutOfBoundsException.
		int dotPos = name.indexOf('.');
		String clsName = name.substring(0, dotPos);
		String propName = name.substring(dotPos + 1);
		if (Model_NAMESPACE_URI.equals(uri))
		{
			if ("Constraint".equals(clsName))
			{
				if ("constrainedElements".equals(propName))
				{
					createRefAsElemState("constrainedElements");
					return;
				}
				if ("expression".equals(propName))
				{
					createSimpleAttrStringState(true, "expression", attrs);
					return;
				}
				if ("language".equals(propName))
				{
					createSimpleAttrStringState(true, "language", attrs);
					return;
				}
				if ("evaluationPolicy".equals(propName))
				{
					// evaluationPolicy gets a state here, and getEnumValue resolves it through its
					// EvaluationKind branch.
					createEnumState("evaluationPolicy", attrs, evaluationKindClass == null ? (evaluationKindClass = classForName("javax.jmi.model.EvaluationKind")) : evaluationKindClass);
					return;
				}
			}
			// Each owner block holds the properties declared on that MOF class. An inherited
			// property is written with its declaring class, as in "ModelElement.name" even inside
			// a Class element, so it is matched only in this block.
			if ("ModelElement".equals(clsName))
			{
				if ("container".equals(propName))
				{
					createRefAsElemState("container");
					return;
				}
				if ("constraints".equals(propName))
				{
					createRefAsElemState("constraints");
					return;
				}
				if ("name".equals(propName))
				{
					createSimpleAttrStringState(true, "name", attrs);
					return;
				}
				// The first argument is true for every property here except qualifiedName,
				// Tag.values and EnumerationType.labels, where it is false.
				if ("qualifiedName".equals(propName))
				{
					createSimpleAttrStringState(false, "qualifiedName", attrs);
					return;
				}
				if ("annotation".equals(propName))
				{
					createSimpleAttrStringState(true, "annotation", attrs);
					return;
				}
			}
			if ("Tag".equals(clsName))
			{
				if ("elements".equals(propName))
				{
					createRefAsElemState("elements");
					return;
				}
				if ("tagId".equals(propName))
				{
					createSimpleAttrStringState(true, "tagId", attrs);
					return;
				}
				if ("values".equals(propName))
				{
					createSimpleAttrStringState(false, "values", attrs);
					return;
				}
			}
			if ("Reference".equals(clsName))
			{
				if ("referencedEnd".equals(propName))
				{
					createRefAsElemState("referencedEnd");
					return;
				}
			}
			if ("Namespace".equals(clsName))
			{
				if ("contents".equals(propName))
				{
					// This is the only composition state in the method, unlike the reference
					// states created with createRefAsElemState.
					createCompositionState("contents", 0);
					return;
				}
			}
			// The XMI owner name "Class" stands for MofClass, as it does in createMDFObject.
			if ("Class".equals(clsName))
			{
				if ("isSingleton".equals(propName))
				{
					createSimpleAttrBooleanState(true, "isSingleton", attrs);
					return;
				}
			}
			if ("MofFile".equals(clsName))
			{
				if ("fileExtensions".equals(propName))
				{
					createRefAsElemState("fileExtensions");
					return;
				}
			}
			if ("MofContainer".equals(clsName))
			{
				if ("mofContainerRoot".equals(propName))
				{
					createRefAsElemState("mofContainerRoot");
					return;
				}
			}
			if ("FileExtension".equals(clsName))
			{
				if ("extension".equals(propName))
				{
					createSimpleAttrStringState(true, "extension", attrs);
					return;
				}
				if ("mimeType".equals(propName))
				{
					createSimpleAttrStringState(true, "mimeType", attrs);
					return;
				}
			}
			if ("StructuralFeature".equals(clsName))
			{
				// Four owners read multiplicity as a struct (StructuralFeature, CollectionType,
				// AssociationEnd and Parameter), and all of them share the cached
				// multiplicityTypeClass. That Class is also the one getStructObject compares with
				// when it builds the value.
				if ("multiplicity".equals(propName))
				{
					createStructAttrState("multiplicity", multiplicityTypeClass == null ? (multiplicityTypeClass = classForName("javax.jmi.model.MultiplicityType")) : multiplicityTypeClass);
					return;
				}
				if ("isChangeable".equals(propName))
				{
					createSimpleAttrBooleanState(true, "isChangeable", attrs);
					return;
				}
			}
			if ("CollectionType".equals(clsName))
			{
				if ("multiplicity".equals(propName))
				{
					createStructAttrState("multiplicity", multiplicityTypeClass == null ? (multiplicityTypeClass = classForName("javax.jmi.model.MultiplicityType")) : multiplicityTypeClass);
					return;
				}
			}
			if ("EnumerationType".equals(clsName))
			{
				if ("labels".equals(propName))
				{
					createSimpleAttrStringState(false, "labels", attrs);
					return;
				}
			}
			if ("TypedElement".equals(clsName))
			{
				if ("type".equals(propName))
				{
					createRefAsElemState("type");
					return;
				}
			}
			if ("AssociationEnd".equals(clsName))
			{
				if ("isNavigable".equals(propName))
				{
					createSimpleAttrBooleanState(true, "isNavigable", attrs);
					return;
				}
				if ("aggregation".equals(propName))
				{
					// Each enum class passed to createEnumState here (AggregationKind,
					// DirectionKind, ScopeKind, VisibilityKind and EvaluationKind) has a matching
					// branch in getEnumValue. A new enum property therefore needs a branch there
					// too.
					createEnumState("aggregation", attrs, aggregationKindClass == null ? (aggregationKindClass = classForName("javax.jmi.model.AggregationKind")) : aggregationKindClass);
					return;
				}
				if ("multiplicity".equals(propName))
				{
					createStructAttrState("multiplicity", multiplicityTypeClass == null ? (multiplicityTypeClass = classForName("javax.jmi.model.MultiplicityType")) : multiplicityTypeClass);
					return;
				}
				if ("isChangeable".equals(propName))
				{
					createSimpleAttrBooleanState(true, "isChangeable", attrs);
					return;
				}
			}
			if ("Parameter".equals(clsName))
			{
				if ("direction".equals(propName))
				{
					createEnumState("direction", attrs, directionKindClass == null ? (directionKindClass = classForName("javax.jmi.model.DirectionKind")) : directionKindClass);
					return;
				}
				if ("multiplicity".equals(propName))
				{
					createStructAttrState("multiplicity", multiplicityTypeClass == null ? (multiplicityTypeClass = classForName("javax.jmi.model.MultiplicityType")) : multiplicityTypeClass);
					return;
				}
			}
			if ("Association".equals(clsName))
			{
				if ("isDerived".equals(propName))
				{
					createSimpleAttrBooleanState(true, "isDerived", attrs);
					return;
				}
			}
			if ("Operation".equals(clsName))
			{
				if ("exceptions".equals(propName))
				{
					createRefAsElemState("exceptions");
					return;
				}
				if ("isQuery".equals(propName))
				{
					createSimpleAttrBooleanState(true, "isQuery", attrs);
					return;
				}
			}
			if ("Attribute".equals(clsName))
			{
				if ("isDerived".equals(propName))
				{
					createSimpleAttrBooleanState(true, "isDerived", attrs);
					return;
				}
			}
			if ("Constant".equals(clsName))
			{
				if ("value".equals(propName))
				{
					createSimpleAttrStringState(true, "value", attrs);
					return;
				}
			}
			if ("Feature".equals(clsName))
			{
				if ("scope".equals(propName))
				{
					createEnumState("scope", attrs, scopeKindClass == null ? (scopeKindClass = classForName("javax.jmi.model.ScopeKind")) : scopeKindClass);
					return;
				}
				if ("visibility".equals(propName))
				{
					createEnumState("visibility", attrs, visibilityKindClass == null ? (visibilityKindClass = classForName("javax.jmi.model.VisibilityKind")) : visibilityKindClass);
					return;
				}
			}
			if ("GeneralizableElement".equals(clsName))
			{
				if ("supertypes".equals(propName))
				{
					createRefAsElemState("supertypes");
					return;
				}
				if ("isRoot".equals(propName))
				{
					createSimpleAttrBooleanState(true, "isRoot", attrs);
					return;
				}
				if ("isLeaf".equals(propName))
				{
					createSimpleAttrBooleanState(true, "isLeaf", attrs);
					return;
				}
				if ("isAbstract".equals(propName))
				{
					createSimpleAttrBooleanState(true, "isAbstract", attrs);
					return;
				}
				if ("visibility".equals(propName))
				{
					createEnumState("visibility", attrs, visibilityKindClass == null ? (visibilityKindClass = classForName("javax.jmi.model.VisibilityKind")) : visibilityKindClass);
					return;
				}
			}
			if ("Import".equals(clsName))
			{
				if ("importedNamespace".equals(propName))
				{
					createRefAsElemState("importedNamespace");
					return;
				}
				if ("visibility".equals(propName))
				{
					createEnumState("visibility", attrs, visibilityKindClass == null ? (visibilityKindClass = classForName("javax.jmi.model.VisibilityKind")) : visibilityKindClass);
					return;
				}
				if ("isClustered".equals(propName))
				{
					createSimpleAttrBooleanState(true, "isClustered", attrs);
					return;
				}
			}
		}
	}
	/**
	 * Maps an XMI element name to a JMI model interface and has the repository create the
	 * instance. Three XMI names differ from their interface names: "Exception" becomes
	 * MofException, "Package" becomes MofPackage and "Class" becomes MofClass. Any other name, or
	 * any other namespace, returns null.
	 */
	public MDFObject createMDFObject(String uri, String localName)
	{
		if (Model_NAMESPACE_URI.equals(uri))
		{
			if ("Exception".equals(localName))
			{
				// The Class is resolved and cached before repository.create is called. A missing
				// interface therefore stops parsing with NoClassDefFoundError from classForName.
				return repository.create(mofExceptionClass == null ? (mofExceptionClass = classForName("javax.jmi.model.MofException")) : mofExceptionClass);
			}
			if ("Constraint".equals(localName))
			{
				return repository.create(constraintClass == null ? (constraintClass = classForName("javax.jmi.model.Constraint")) : constraintClass);
			}
			if ("Package".equals(localName))
			{
				return repository.create(mofPackageClass == null ? (mofPackageClass = classForName("javax.jmi.model.MofPackage")) : mofPackageClass);
			}
			if ("StructureType".equals(localName))
			{
				return repository.create(structureTypeClass == null ? (structureTypeClass = classForName("javax.jmi.model.StructureType")) : structureTypeClass);
			}
			if ("AliasType".equals(localName))
			{
				return repository.create(aliasTypeClass == null ? (aliasTypeClass = classForName("javax.jmi.model.AliasType")) : aliasTypeClass);
			}
			if ("Tag".equals(localName))
			{
				return repository.create(tagClass == null ? (tagClass = classForName("javax.jmi.model.Tag")) : tagClass);
			}
			if ("Reference".equals(localName))
			{
				return repository.create(referenceClass == null ? (referenceClass = classForName("javax.jmi.model.Reference")) : referenceClass);
			}
			if ("Class".equals(localName))
			{
				return repository.create(mofClassClass == null ? (mofClassClass = classForName("javax.jmi.model.MofClass")) : mofClassClass);
			}
			if ("MofFile".equals(localName))
			{
				return repository.create(mofFileClass == null ? (mofFileClass = classForName("javax.jmi.model.MofFile")) : mofFileClass);
			}
			if ("MofContainer".equals(localName))
			{
				return repository.create(mofContainerClass == null ? (mofContainerClass = classForName("javax.jmi.model.MofContainer")) : mofContainerClass);
			}
			if ("FileExtension".equals(localName))
			{
				return repository.create(fileExtensionClass == null ? (fileExtensionClass = classForName("javax.jmi.model.FileExtension")) : fileExtensionClass);
			}
			if ("CollectionType".equals(localName))
			{
				return repository.create(collectionTypeClass == null ? (collectionTypeClass = classForName("javax.jmi.model.CollectionType")) : collectionTypeClass);
			}
			if ("EnumerationType".equals(localName))
			{
				return repository.create(enumerationTypeClass == null ? (enumerationTypeClass = classForName("javax.jmi.model.EnumerationType")) : enumerationTypeClass);
			}
			if ("AssociationEnd".equals(localName))
			{
				return repository.create(associationEndClass == null ? (associationEndClass = classForName("javax.jmi.model.AssociationEnd")) : associationEndClass);
			}
			if ("Parameter".equals(localName))
			{
				return repository.create(parameterClass == null ? (parameterClass = classForName("javax.jmi.model.Parameter")) : parameterClass);
			}
			if ("Association".equals(localName))
			{
				return repository.create(associationClass == null ? (associationClass = classForName("javax.jmi.model.Association")) : associationClass);
			}
			if ("Operation".equals(localName))
			{
				return repository.create(operationClass == null ? (operationClass = classForName("javax.jmi.model.Operation")) : operationClass);
			}
			if ("Attribute".equals(localName))
			{
				return repository.create(attributeClass == null ? (attributeClass = classForName("javax.jmi.model.Attribute")) : attributeClass);
			}
			if ("PrimitiveType".equals(localName))
			{
				return repository.create(primitiveTypeClass == null ? (primitiveTypeClass = classForName("javax.jmi.model.PrimitiveType")) : primitiveTypeClass);
			}
			if ("Constant".equals(localName))
			{
				return repository.create(constantClass == null ? (constantClass = classForName("javax.jmi.model.Constant")) : constantClass);
			}
			if ("Import".equals(localName))
			{
				return repository.create(importClass == null ? (importClass = classForName("javax.jmi.model.Import")) : importClass);
			}
			if ("StructureField".equals(localName))
			{
				return repository.create(structureFieldClass == null ? (structureFieldClass = classForName("javax.jmi.model.StructureField")) : structureFieldClass);
			}
		}
		return null;
	}
	/**
	 * Builds a struct value from the positional field strings collected for a struct state. Only
	 * MultiplicityType is known: two integers followed by two booleans. For example, ["1", "-1",
	 * "false", "true"] gives 1, -1, Boolean.FALSE and Boolean.TRUE.
	 */
	public MDFStruct getStructObject(Class cl, List fields)
	{
		if (cl == (multiplicityTypeClass == null ? (multiplicityTypeClass = classForName("javax.jmi.model.MultiplicityType")) : multiplicityTypeClass))
		{
			// Integer.parseInt throws NumberFormatException for text that is not a number.
			// Boolean.valueOf(String) gives TRUE only for "true" in any letter case, and FALSE for
			// anything else, including null. A list with fewer than four entries throws
			// IndexOutOfBoundsException.
			return new MOFMultiplicityTypeImpl(Integer.parseInt((String)fields.get(0)),
			Integer.parseInt((String)fields.get(1)), Boolean.valueOf((String)fields.get(2)), Boolean.valueOf((String)fields.get(3)));
		}
		// Any other struct class is a hard failure. The message comes from the shared message
		// bundle with the class as argument, and it is raised as an unchecked RuntimeException.
		String msg = ru.jallezo.mdf.impl.Messages.getString("XMI11ReaderSAX2_UnknownStruct", cl);
		throw new RuntimeException(msg);
	}
	/**
	 * Finds the enum type by comparing Class identity with the cached enum classes, then asks the
	 * repository for the named label. Each comparison loads its class if it is not yet cached, so
	 * one call can load up to five classes before a match. An unlisted class returns null.
	 */
	final public Object getEnumValue(Class cl, String enumValue)
	{
		if (cl == (scopeKindClass == null ? (scopeKindClass = classForName("javax.jmi.model.ScopeKind")) : scopeKindClass))
		{
			return forName("ScopeKind", enumValue);
		}
		if (cl == (directionKindClass == null ? (directionKindClass = classForName("javax.jmi.model.DirectionKind")) : directionKindClass))
		{
			return forName("DirectionKind", enumValue);
		}
		if (cl == (visibilityKindClass == null ? (visibilityKindClass = classForName("javax.jmi.model.VisibilityKind")) : visibilityKindClass))
		{
			return forName("VisibilityKind", enumValue);
		}
		if (cl == (aggregationKindClass == null ? (aggregationKindClass = classForName("javax.jmi.model.AggregationKind")) : aggregationKindClass))
		{
			return forName("AggregationKind", enumValue);
		}
		if (cl == (evaluationKindClass == null ? (evaluationKindClass = classForName("javax.jmi.model.EvaluationKind")) : evaluationKindClass))
		{
			return forName("EvaluationKind", enumValue);
		}
		return null;
	}
	/**
	 * Looks up an enum value in the repository by the enum type's simple name (for example
	 * "ScopeKind") and a label. processElementAttributes passes processEnum's result straight in,
	 * so the attribute text must be a label the repository knows.
	 */
	final private javax.jmi.reflect.RefEnum forName(String enumName, String valueName)
	{
		return repository.forName(enumName, valueName);
	}
	/**
	 * Turns the checked ClassNotFoundException into NoClassDefFoundError, an Error. This lets the
	 * cache expressions call it in expression position without try/catch, and a missing JMI
	 * interface stops the read instead of returning null.
	 */
	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			// Only the exception's message is carried over. The NoClassDefFoundError(String)
			// constructor takes no cause, so the original stack trace is not attached.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
