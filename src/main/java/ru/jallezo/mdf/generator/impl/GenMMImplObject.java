package ru.jallezo.mdf.generator.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofFile;
import javax.jmi.model.Reference;
import javax.jmi.model.ScopeKindEnum;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import ru.jallezo.mdf.ext.CloneResult;
import ru.jallezo.mdf.ext.ICloneResult;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.generator.GGenException;
import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.ModelElementComparator;
import ru.jallezo.mdf.generator.NameUtil;
import ru.jallezo.mdf.generator.impl.object.GenImplAsc;
import ru.jallezo.mdf.generator.impl.object.GenImplListSetAssociation;
import ru.jallezo.mdf.generator.impl.object.GenImplRefListAssociation;
import ru.jallezo.mdf.generator.impl.object.GenImplRefRefAssociation;
import ru.jallezo.mdf.generator.impl.object.GenImplSetSetAssociation;
import ru.jallezo.mdf.generator.impl.object.GenMMImplObjectRefAPI;
import ru.jallezo.mdf.generator.jmi.GenMMInterfaceWriter;
import ru.jallezo.mdf.generator.jmi.JMIUtil;
import ru.jallezo.mdf.impl.CloneEnvironment;
import ru.jallezo.mdf.impl.MDFFileImpl2;
import ru.jallezo.mdf.impl.MDFListImpl;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerImpl;
import vellavex.core.mm.container.MContainerInstanceImpl;
import vellavex.core.mm.container.MContainerType;
import vellavex.core.mm.container.MContainerTypeImpl;
import vellavex.mdf.ICloneEnvironment;

/**
 * Writes the implementation class of a class of the metamodel. Made for a file, it writes the
 * whole class: head, constructors, the reflective and the mdf feature API, the attributes, the
 * association ends, reuse unit and file support. Made from a {@link CommonState}, it is the base
 * of the writers of parts of that class.
 */
public class GenMMImplObject extends GenMMInterfaceWriter
{
	/** The class whose implementation is written. */
	protected MofClass thisCls;

	/**
	 * A writer for a part of the implementation class of the class.
	 */
	/** Writes the reflective access by feature name, then the operation invocation. */
	@Override
	protected void refFeaturedMethods(MofClass cls)
	{
		// The reflective get and set by name hand on to mdfGetValue and mdfSetValue, so both ways
		// reach the same feature code. The superclass then writes the operation invocation.
		line("public Object refGetValue(String feature)");
		sblock();
		line("return mdfGetValue(feature);");
		eblock();
		line("public void refSetValue(String feature, Object value)");
		sblock();
		line("mdfSetValue(feature, value);");
		eblock();
		super.refFeaturedMethods(cls);
	}

	/**
	 * Opens no file and writes nothing here.
	 */
	public GenMMImplObject(CommonState state, MofClass cls)
	{
		super(state);
		thisCls = cls;
	}

	/**
	 * Writes the implementation class of the class into its file.
	 */
	public GenMMImplObject(GenMM generator, MofClass cls, JMIUtil jmi) throws IOException, GGenException
	{
		// The file is named after the implementation class and placed in the Java package of the
		// class's container.
		super(generator, jmi.javaClassPackage(cls.getContainer()), jmi.nameOfClass(getName(jmi, cls)) + ".java", jmi);
		thisCls = cls;
		// close runs even when generation throws.
		try
		{
			generateClass();
		}
		finally
		{
			close();
		}
	}

	/**
	 * @return true for an attribute of instance level
	 */
	protected static boolean isInstanceLevelAttribute(Object element)
	{
		// Classifier-level attributes are left out. The scope is an enum constant, so an identity
		// comparison is enough.
		return element instanceof Attribute && ((Attribute) element).getScope() == ScopeKindEnum.INSTANCE_LEVEL;
	}

	/**
	 * Writes the overrides by which the runtime moves related objects between model containers
	 * and morphs them into instances: each association writer contributes its ends.
	 */
	private void generateContainerUpdates(List<GenImplAsc> writers, Set<AssociationEnd> thisEnds)
	{
		// getCanonicalName gives no type arguments, so the wildcard is added to the written
		// parameter type.
		String container = MContainer.class.getCanonicalName() + "<?>";
		line("public void updateMDFContainerOfRelatedObjects(" + container + " containerToBeReplaced)");
		sblock();
		// Super runs first, so the ends of the superclass implementations are updated as well as
		// the own ones.
		line("super.updateMDFContainerOfRelatedObjects(containerToBeReplaced);");
		for (AssociationEnd thisEnd : thisEnds)
		{
			for (GenImplAsc writer : writers)
			{
				writer.generateUpdateMDFContainerOfRelatedObjects(thisEnd, JMIUtil.oppositeEnd(thisEnd), null);
			}
		}
		eblock();

		line("public void mdfUpdateMDFContainerFor(int roleId, " + MDFObject.class.getCanonicalName() + " mdfObject, " + container
				+ " containerToBeReplaced)");
		sblock();
		sswitch("roleId");
		for (AssociationEnd thisEnd : thisEnds)
		{
			for (GenImplAsc writer : writers)
			{
				writer.generateCaseUpdateMDFContainerFor(thisEnd, JMIUtil.oppositeEnd(thisEnd), null);
			}
		}
		// A role id of no own end falls through to the superclass implementation.
		sDefaultCase();
		line("super.mdfUpdateMDFContainerFor(roleId, mdfObject, containerToBeReplaced);");
		eDefaultCase();
		eswitch();
		eblock();

		line("protected void mdfMorphRelatedObjectToInstance()");
		sblock();
		line("super.mdfMorphRelatedObjectToInstance();");
		for (AssociationEnd thisEnd : thisEnds)
		{
			for (GenImplAsc writer : writers)
			{
				writer.generateMorphRelated(thisEnd, JMIUtil.oppositeEnd(thisEnd));
			}
		}
		eblock();
	}

	/**
	 * Writes what makes the class the root of a container (the root of a MofContainer of the
	 * metamodel): it is a possible container root, and a new object gets a container with it as
	 * root: a container type of its own, or, with a context uuid (or as the model root), an
	 * instance with that uuid of the given container type (else of a new one).
	 */
	private void generateContainerRoot()
	{
		String type = _jmi.type(thisCls);
		String containerType = MContainerType.class.getCanonicalName() + "<?>";
		String typeImpl = MContainerTypeImpl.class.getCanonicalName() + "<" + type + ">";
		String instanceImpl = MContainerInstanceImpl.class.getCanonicalName() + "<" + type + ">";
		String outermost = MDFOutermostPackageImpl.class.getCanonicalName();
		line("public boolean mdfIsPossibleMDFContainerRoot()");
		sblock();
		line("return true;");
		eblock();
		line("protected void handleMDFContainerCreation(" + outermost + " outermost, " + containerType
				+ " containerType, boolean createContainer, String contextUUID)");
		sblock();
		sif("!createContainer");
		line("super.handleMDFContainerCreation(outermost, containerType, createContainer, contextUUID);");
		line("return;");
		eif();
		line(MContainerImpl.class.getCanonicalName() + "<" + type + "> container;");
		// The class gets a container type of its own only with no given type, no context uuid and
		// no model root. Any of these gives an instance instead.
		sif("containerType == null && contextUUID == null && !mdfIsModelRoot()");
		line("container = new " + typeImpl + "(" + type + ".class, outermost);");
		pelse();
		line(instanceImpl + " instance = new " + instanceImpl + "(outermost, contextUUID, -1);");
		line("instance.mdfSetRoot(getReferenceObjectForTimeSlice(this));");
		// The instance goes into the given container type, or into a new type for the class when
		// none is given.
		line("(containerType != null ? containerType : new " + typeImpl + "(" + type + ".class, outermost)).mdfAddInstance(instance);");
		line("outermost.addReusedContainer(instance);");
		line("container = instance;");
		eif();
		line("container.mdfSetRoot(getReferenceObjectForTimeSlice(this));");
		line("container.mdfAddContainedElement(getReferenceObjectForTimeSlice(this));");
		line("_mdfContainer = container;");
		eblock();
	}

	/**
	 * Writes the callbacks of the held collections (the multi-valued other ends of the ends of the
	 * class): elementAdded and elementRemoved link and unlink the other end of the added or removed
	 * object (and set or clear the owner of a child); internalElementAdded and
	 * internalElementRemoved are the notifications of changes made from the other end, which are
	 * in step already; internalGetOppositeCollection; mdfGetElementContents lists the children.
	 */
	private void generateCollectionCallbacks(GenImplListSetAssociation collections, List<AssociationEnd> thisEnds)
	{
		// Only ends whose other end is multi-valued have a collection in this object, so only they
		// get callback cases.
		List<AssociationEnd> held = new ArrayList<AssociationEnd>();
		for (AssociationEnd thisEnd : thisEnds)
		{
			if (JMIUtil.isMultiple(JMIUtil.oppositeEnd(thisEnd)))
			{
				held.add(thisEnd);
			}
		}
		String list = MDFListImpl.class.getCanonicalName();
		// elementAdded and elementRemoved are written in two passes. They differ only in name,
		// element parameter and the case each end writes.
		for (boolean added : new boolean[] {true, false})
		{
			String callback = added ? "elementAdded" : "elementRemoved";
			String element = added ? "newElement" : "removedObject";
			line("public void " + callback + "(" + list + " list, int collectionId, int position, Object " + element + ")");
			sblock();
			sswitch("collectionId");
			for (AssociationEnd thisEnd : held)
			{
				if (added)
				{
					collections.elementAddedCase(thisEnd, JMIUtil.oppositeEnd(thisEnd));
				}
				else
				{
					collections.elementRemovedCase(thisEnd, JMIUtil.oppositeEnd(thisEnd));
				}
			}
			sDefaultCase();
			line("super." + callback + "(list, collectionId, position, " + element + ");");
			eDefaultCase();
			eswitch();
			eblock();
		}
		for (String callback : new String[] {"internalElementAdded", "internalElementRemoved"})
		{
			line("public void " + callback + "(" + list + " list, int collectionId, Object element)");
			sblock();
			sswitch("collectionId");
			// The cases of all held collections fall through to one break. A change made from the
			// other end needs nothing here, but must not reach the superclass.
			for (AssociationEnd thisEnd : held)
			{
				line("case " + _jmi.genCollectionId(JMIUtil.oppositeEnd(thisEnd)) + ":");
			}
			// Without held ends no break is written, because a statement before any case label
			// would not compile.
			if (!held.isEmpty())
			{
				line("    break;");
			}
			sDefaultCase();
			line("super." + callback + "(list, collectionId, element);");
			eDefaultCase();
			eswitch();
			eblock();
		}
		collections.generateInternalGetOppositeCollection();
		line("public java.util.Set<" + MDFObject.class.getCanonicalName() + "> mdfGetElementContents()");
		sblock();
		line("java.util.Set<" + MDFObject.class.getCanonicalName() + "> contents = super.mdfGetElementContents();");
		for (AssociationEnd thisEnd : thisEnds)
		{
			AssociationEnd otherEnd = JMIUtil.oppositeEnd(thisEnd);
			if (!isComposite(thisEnd))
			{
				continue;
			}
			sfor(values("child", otherEnd));
			sif("child instanceof " + MDFObject.class.getCanonicalName());
			line("contents.add((" + MDFObject.class.getCanonicalName() + ") child);");
			eif();
			efor();
		}
		line("return contents;");
		eblock();
	}

	/**
	 * Writes cleanup, which the runtime calls on delete once the children are deleted: it clears
	 * the links of the object, so that no object linked to it lists it any more.
	 */
	private void generateCleanup(Set<AssociationEnd> thisEnds)
	{
		line("protected void cleanup()");
		sblock();
		for (AssociationEnd thisEnd : thisEnds)
		{
			AssociationEnd otherEnd = JMIUtil.oppositeEnd(thisEnd);
			String held = _jmi.genName(otherEnd);
			// A collection is emptied. A single value is set to null, cast to the end's type so
			// the call resolves to that end's setter.
			line(JMIUtil.isMultiple(otherEnd) ? JMIUtil.getter(held) + ".clear();" : JMIUtil.setter(held, "(" + scalarOrDualType(otherEnd) + ") null") + ";");
		}
		line("super.cleanup();");
		eblock();
	}

	/**
	 * Writes the interface class and the accessors of the references of the class, which hand on
	 * to the accessors of the association ends.
	 */
	private void generateObjectMembers()
	{
		mdfGetInterfaceClass(thisCls);
		for (Object element : thisCls.getContents())
		{
			if (!(element instanceof Reference))
			{
				continue;
			}
			Reference reference = (Reference) element;
			String held = _jmi.genName(reference.getReferencedEnd());
			String valueType = JMIUtil.isMultiple(reference) ? JMIUtil.javaCollectionInterface(_jmi.type(reference.getType()), reference)
					: _jmi.type(reference.getType());
			line("public " + valueType + " " + JMIUtil.accessor(reference));
			sblock();
			line("return " + JMIUtil.getter(held) + ";");
			eblock();
			// Only single-valued changeable references get a setter; a multi-valued one is changed
			// through its collection.
			if (!JMIUtil.isMultiple(reference) && reference.isChangeable())
			{
				line("public void " + JMIUtil.setter(JMIUtil.getName(reference), valueType + " newValue"));
				sblock();
				line(JMIUtil.setter(held, "newValue") + ";");
				eblock();
			}
		}
	}

	/**
	 * Writes the clone of an object, as the runtime drives it (MDFObjectImpl.mdfCloneInternal):
	 * the typed mdfClone; internalClone makes the object of the class in the destination and
	 * registers it as the clone; cloneAttributes copies the own attributes; cloneChildren clones
	 * the children and adds them to the clone; internalCloneRelations links the clone over the
	 * other associations, to the clones of the targets that are cloned too and, as the clone
	 * environment says, to the targets outside (MDFObjectImpl.mdfGetCloneRelationTarget).
	 *
	 * @param extendsGenerated whether the class extends a generated class (else the runtime's
	 *            cloneChildren and internalCloneRelations, which throw, are not called)
	 */
	private void generateClone(Set<Attribute> attributes, Set<AssociationEnd> thisEnds, boolean extendsGenerated)
	{
		String type = _jmi.type(thisCls);
		String impl = _jmi.implType(thisCls);
		String object = MDFObject.class.getCanonicalName();
		String environment = CloneEnvironment.class.getCanonicalName() + " environment";
		String cloneResult = ICloneResult.class.getCanonicalName();
		line("public " + cloneResult + "<? extends " + type + "> mdfClone(" + ICloneEnvironment.class.getCanonicalName() + " environment)");
		sblock();
		line("return new " + CloneResult.class.getCanonicalName() + "<" + type + ">((" + type + ") mdfCloneInternal(environment));");
		eblock();
		if (!thisCls.isAbstract())
		{
			String outermost = MDFOutermostPackageImpl.class.getCanonicalName();
			line("public " + object + " internalClone(" + environment + ")");
			sblock();
			line(outermost + " destination = (" + outermost + ") environment._destinationOutermostPackage;");
			// The written expression uses context. The written code declares it inside the uuid
			// check, just before setting the uuid.
			String uuid = "environment._preserveElementUUIDs ? createUUIDForClone(mdfGetUUID(), context, environment) : createUUID()";
			if (_jmi.isGenerateContainerSupport())
			{
				// a reuse within the package goes into a container of the container type of the
				// original: the clone of a container root is the root of a new instance, another
				// clone goes into the container that the environment links with, else into that
				// of the clone of its container root; its uuid is that of the original in it
				String container = MContainer.class.getCanonicalName() + "<?>";
				// A container is taken only for a reuse into the same package. A clone into a
				// foreign package gets none.
				line(container + " container = environment.isReuse(this) && !environment._foreignDestinationOutermostPackage ? mdfGetMDFContainer() : null;");
				line(impl + " clone;");
				// Cloning a container root makes a new instance of the original's container type,
				// with the clone as its root.
				sif("container != null && mdfIsMDFContainerRoot()");
				line("clone = new " + impl + "(destination, container.mdfGetContainerType(), true, createUUID());");
				line("container = clone.mdfGetMDFContainer();");
				pelse();
				line("clone = new " + impl + "(destination);");
				sif("container != null");
				line(object + " rootClone = environment._originalToClone.get(container.mdfGetRoot());");
				// The container the environment links with comes first, then the container of the
				// root's clone. The result is null when the root has no clone.
				line("container = environment._containerToLinkWith != null ? environment._containerToLinkWith : rootClone != null ? rootClone.mdfGetMDFContainer() : null;");
				eif();
				eif();
				// In a container, the uuid is composed from the container, from whether the clone
				// is its root, and from the type uuid. The preserve rule applies only outside a
				// container.
				uuid = "container != null ? " + MDFObjectUtil.class.getCanonicalName()
						+ ".composeUUID(container, container.mdfGetRoot() == clone, mdfGetTypeUUID()) : " + uuid;
			}
			else
			{
				line(impl + " clone = new " + impl + "(destination);");
			}
			// The clone is registered before attributes and children are cloned. A child cloned
			// later then finds its root's clone, and internalCloneRelations finds this clone by
			// its original.
			line("environment._originalToClone.put(this, clone);");
			line("environment._clonesToOriginal.put(clone, this);");
			sif("mdfGetUUID() != null");
			// the destination's context id (of its model database) goes into a preserved uuid
			line("String context = java.util.Optional.ofNullable(destination.getDB()).map(db -> db.getContext()).map(c -> c.getId()).orElse(null);");
			line("clone.mdfInternalSetUUID(" + uuid + ");");
			eif();
			sif("environment._preserveXMIIDs && mdfGetXMIID() != null");
			line("clone.mdfSetXmiId(mdfGetXMIID());");
			eif();
			line("cloneAttributes(clone, environment);");
			sif("mdfNeedChangeLog()");
			line("mdfChangeLogClone(clone);");
			eif();
			line("return clone;");
			eblock();
		}
		line("protected void cloneAttributes(" + object + " copy, " + environment + ")");
		sblock();
		line("super.cloneAttributes(copy, environment);");
		for (Attribute attribute : attributes)
		{
			// An attribute is copied only when the environment copies attributes at all and
			// accepts this one by its name constant.
			sif("environment._withAttributes && environment.cloneAttribute(" + NameUtil.getConstantName(JMIUtil.getName(attribute)) + ")");
			String value = JMIUtil.accessor(attribute);
			// For a multi-valued attribute, all of this object's values are added to the copy's
			// collection. A single value goes through the copy's mutator.
			line("((" + impl + ") copy)." + (JMIUtil.isMultiple(attribute) ? value + ".addAll(" + value + ")" : JMIUtil.mutator(attribute, value)) + ";");
			eif();
		}
		eblock();

		line("public void cloneChildren(" + environment + ", " + object + " copy)");
		sblock();
		// Without a generated superclass the runtime's cloneChildren throws, so super is called
		// only when there is one.
		if (extendsGenerated)
		{
			line("super.cloneChildren(environment, copy);");
		}
		for (AssociationEnd thisEnd : thisEnds)
		{
			AssociationEnd otherEnd = JMIUtil.oppositeEnd(thisEnd);
			if (!isComposite(thisEnd))
			{
				continue;
			}
			String held = _jmi.genName(otherEnd);
			String childClone = "(" + scalarOrDualType(otherEnd) + ") ((" + MDFObjectImpl.class.getCanonicalName()
					+ ") child).internalCloneCompositeTree(environment)";
			sfor(values("child", otherEnd));
			// Only a child of the runtime implementation can clone its composite tree; other
			// values are skipped.
			sif("child instanceof " + MDFObjectImpl.class.getCanonicalName());
			line("((" + impl + ") copy)." + (JMIUtil.isMultiple(otherEnd) ? JMIUtil.getter(held) + ".add(" + childClone + ")" : JMIUtil.setter(held, childClone)) + ";");
			eif();
			efor();
		}
		eblock();

		line("public void internalCloneRelations(" + environment + ")");
		sblock();
		if (extendsGenerated)
		{
			line("super.internalCloneRelations(environment);");
		}
		boolean declared = false;
		for (AssociationEnd thisEnd : thisEnds)
		{
			AssociationEnd otherEnd = JMIUtil.oppositeEnd(thisEnd);
			// Composite links are skipped in both directions. Children come from cloneChildren,
			// and a child is linked to its parent when the parent's clone adds it.
			if (isComposite(thisEnd) || isComposite(otherEnd))
			{
				continue;
			}
			// The locals are declared once, and only when some end needs them.
			if (!declared)
			{
				line(impl + " clone = (" + impl + ") environment._originalToClone.get(this);");
				line("Object linked;");
				declared = true;
			}
			String held = _jmi.genName(otherEnd);
			String targetType = scalarOrDualType(otherEnd);
			// where the other object holds this one in an ordered list and this one holds it in no
			// ordered list, the link between their clones is made from the list, in its order
			boolean linksClones = !(isOrdered(thisEnd) && JMIUtil.isMultiple(thisEnd) && !isOrdered(otherEnd));
			sfor(values("target", otherEnd));
			line("linked = mdfGetCloneRelationTarget(" + _jmi.getRelationInfoFullyQualified(thisEnd, otherEnd) + ", target, environment);");
			if (JMIUtil.isMultiple(otherEnd))
			{
				// The contains check keeps an already linked target from being added twice.
				sif("linked != null" + (linksClones ? "" : " && linked == target") + " && !clone." + JMIUtil.getter(held) + ".contains(linked)");
				line("clone." + JMIUtil.getter(held) + ".add((" + targetType + ") linked);");
			}
			else
			{
				sif("linked != null" + (linksClones ? "" : " && linked == target"));
				line("clone." + JMIUtil.setter(held, "(" + targetType + ") linked") + ";");
			}
			eif();
			efor();
		}
		eblock();
	}

	/** The head of a loop of the variable over the values held for the end (a single one if any). */
	private String values(String variable, AssociationEnd held)
	{
		String value = JMIUtil.getter(_jmi.genName(held));
		// toArray iterates a copy, so a change to the collection inside the loop does not disturb
		// the iteration.
		return JMIUtil.isMultiple(held) ? "Object " + variable + " : " + value + ".toArray()"
				: "Object " + variable + " = " + value + "; " + variable + " != null; " + variable + " = null";
	}

	private void generateClass() throws IOException, GGenException
	{
		String className = _jmi.nameOfClass(getName(_jmi, thisCls));
		Set<MofClass> implemented = extendedClass(thisCls);
		Set<MofClass> notImplemented = utilNotImpl(thisCls, implemented);
		String superClass;
		if (!implemented.isEmpty())
		{
			// With an extended implementation, the superclass is the implementation of the first
			// supertype.
			superClass = _jmi.implType((MofClass) thisCls.getSupertypes().get(0));
		}
		else if (thisCls instanceof MofFile)
		{
			superClass = MDFFileImpl2.class.getCanonicalName();
		}
		else
		{
			superClass = MDFObjectImpl.class.getCanonicalName();
		}

		prolog();
		line("package " + _jmi.javaClassPackage(thisCls.getContainer()) + ";");
		println();
		line("import java.util.*;");
		line("import java.lang.reflect.*;");
		println();
		writeComment(thisCls);
		line("public " + (thisCls.isAbstract() ? "abstract " : "") + "class " + className + " extends " + superClass + " implements "
				+ _jmi.type(thisCls));
		sblock();

		String outermost = MDFOutermostPackageImpl.class.getCanonicalName();
		line("public " + className + "(" + outermost + " repository)");
		sblock();
		line("super(repository);");
		eblock();
		line("public " + className + "(" + outermost + " repository, String uuid, String xmiid)");
		sblock();
		line("super(repository, uuid, xmiid);");
		eblock();
		if (_jmi.isGenerateContainerSupport())
		{
			line("public " + className + "(" + outermost + " repository, " + MContainerType.class.getCanonicalName()
					+ "<?> containerType, boolean createContainer, String contextUUID)");
			sblock();
			line("super(repository, containerType, createContainer, contextUUID);");
			eblock();
			if (thisCls.getMofContainerOfRoot() != null)
			{
				generateContainerRoot();
			}
		}

		// the own features: those of the classes that the extended implementation does not have
		Set<Attribute> attributes = new TreeSet<Attribute>(new ModelElementComparator());
		Set<AssociationEnd> otherEnds = new TreeSet<AssociationEnd>(new ModelElementComparator());
		// This list can hold an end more than once; done below keeps each end once.
		List<AssociationEnd> thisEnds = new ArrayList<AssociationEnd>();
		for (MofClass cls : notImplemented)
		{
			for (Object element : cls.getContents())
			{
				if (isInstanceLevelAttribute(element) && !((Attribute) element).isDerived())
				{
					attributes.add((Attribute) element);
				}
			}
			otherEnds.addAll(GenMdfAPI.otherEnds(Set.of(cls)));
			for (Object element : JMIUtil.elementsByType(cls))
			{
				if (element instanceof AssociationEnd)
				{
					thisEnds.add((AssociationEnd) element);
				}
			}
		}

		CommonState state = new CommonState(getGenerator(), _jmi, _charArray, _iterNum, _indentLevel);
		new GenMdfAPI(state, thisCls, attributes, otherEnds, !implemented.isEmpty()).generate();
		new GenAttributeAPI(state, thisCls, ScopeKindEnum.INSTANCE_LEVEL).generate();

		GenImplListSetAssociation collections = new GenImplListSetAssociation(state, thisCls, thisEnds);
		List<GenImplAsc> associationWriters = new ArrayList<GenImplAsc>();
		associationWriters.add(new GenImplRefRefAssociation(state, thisCls, thisEnds));
		associationWriters.add(new GenImplRefListAssociation(state, thisCls, thisEnds));
		associationWriters.add(collections);
		associationWriters.add(new GenImplSetSetAssociation(state, thisCls, thisEnds));
		Set<AssociationEnd> done = new LinkedHashSet<AssociationEnd>();
		for (AssociationEnd thisEnd : thisEnds)
		{
			AssociationEnd otherEnd = JMIUtil.oppositeEnd(thisEnd);
			// An end with no other end is skipped, and an end already seen is written only once.
			if (otherEnd == null || !done.add(thisEnd))
			{
				continue;
			}
			for (GenImplAsc writer : associationWriters)
			{
				writer.generateAssociationEnd(thisEnd, otherEnd);
			}
		}

		if (_jmi.isGenerateContainerSupport())
		{
			generateContainerUpdates(associationWriters, done);
		}

		generateCollectionCallbacks(collections, thisEnds);
		generateCleanup(done);
		generateObjectMembers();
		generateClone(attributes, done, !implemented.isEmpty());
		new GenMMImplObjectRefAPI(state, thisCls).generate();
		new GenMDFReuseUnit(state, thisCls).generate();
		new GenMdfFileAPI(state, thisCls).generate();
		eblock();
	}
}
