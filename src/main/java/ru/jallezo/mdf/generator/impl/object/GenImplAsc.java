package ru.jallezo.mdf.generator.impl.object;

import java.util.List;

import javax.jmi.model.Association;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofContainer;
import javax.jmi.model.Tag;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.generator.GGenException;
import ru.jallezo.mdf.generator.NameUtil;
import ru.jallezo.mdf.generator.impl.CommonState;
import ru.jallezo.mdf.generator.impl.GenMMImplObject;
import ru.jallezo.mdf.generator.jmi.JMIUtil;
import ru.jallezo.mdf.impl.MDFAssociationImpl;
import ru.jallezo.mdf.impl.MDFFeatureListWrapper;
import ru.jallezo.mdf.impl.MDFListImpl;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFRestrictedFeatureListWrapper;
import vellavex.core.mm.container.MContainer;
import vellavex.utilities.Pair;

/**
 * Base of the writers of the association ends of an implementation class. Each subclass writes
 * one kind of association (single to single, single to list or set, list to set, set to set);
 * the driver offers every pair of ends (the end of the class, the end whose values the class
 * holds) to all of them, and the one whose kind fits writes the fields and methods. This class
 * holds what they share: the kind of an association, the getters of the held values, the
 * checks of incoming objects, the updates of model containers and the link bookkeeping.
 */
public abstract class GenImplAsc extends GenMMImplObject
{
	/** The ends of the class, as the driver hands them over. */
	protected List<AssociationEnd> _thisReuseAsssociationEnds;

	protected GenImplAsc(CommonState state, MofClass cls)
	{
		super(state, cls);
	}

	/**
	 * Writes the fields and methods for the held end if the association is of the writer's kind.
	 *
	 * @param me the end of this class
	 * @param other the end whose values the class holds
	 */
	public abstract void generateAssociationEnd(AssociationEnd me, AssociationEnd other) throws GGenException;

	/**
	 * Writes the part of updateMDFContainerOfRelatedObjects for the held end if the association
	 * is of the writer's kind.
	 */
	public abstract void generateUpdateMDFContainerOfRelatedObjects(AssociationEnd me, AssociationEnd other,
			Pair<List<MofContainer>, MofClass> containers);

	/**
	 * Writes the case of mdfUpdateMDFContainerFor for the held end if the association is of the
	 * writer's kind.
	 */
	public abstract void generateCaseUpdateMDFContainerFor(AssociationEnd me, AssociationEnd other,
			Pair<List<MofContainer>, MofClass> containers);

	/**
	 * Writes the part of mdfMorphRelatedObjectToInstance for the held end if the association is
	 * of the writer's kind.
	 */
	public abstract void generateMorphRelated(AssociationEnd me, AssociationEnd other);

	// ---------------------------------------------------------------- kinds of associations

	private static boolean isSingle(AssociationEnd end)
	{
		// An end counts as single only when its upper bound is exactly 1. Any other value,
		// including a non-positive one, is not single.
		return upper(end) == 1;
	}

	/** Both ends single. */
	protected boolean isRefRefAssociation(AssociationEnd me, AssociationEnd other)
	{
		return isSingle(me) && isSingle(other);
	}

	/** One end single, the other an ordered collection. */
	protected boolean isRefListAssociation(AssociationEnd me, AssociationEnd other)
	{
		// The test is symmetric in me and other, so both directions of one association fall to the
		// same writer.
		return (isSingle(me) && JMIUtil.isMultiple(other) && isOrdered(other)) || (isSingle(other) && JMIUtil.isMultiple(me) && isOrdered(me));
	}

	/** One end single, the other an unordered collection. */
	protected boolean isRefSetAssociation(AssociationEnd me, AssociationEnd other)
	{
		return (isSingle(me) && JMIUtil.isMultiple(other) && !isOrdered(other))
				|| (isSingle(other) && JMIUtil.isMultiple(me) && !isOrdered(me));
	}

	/** Both ends collections, at least one ordered. */
	protected boolean isListSetAssociation(AssociationEnd me, AssociationEnd other)
	{
		// Two ordered ends also match here, so list to list is written by the list to set writer.
		return JMIUtil.isMultiple(me) && JMIUtil.isMultiple(other) && (isOrdered(me) || isOrdered(other));
	}

	/** Both ends unordered collections. */
	protected boolean isSetSetAssociation(AssociationEnd me, AssociationEnd other)
	{
		// Together with the test above, this covers every pair of collections exactly once.
		return JMIUtil.isMultiple(me) && JMIUtil.isMultiple(other) && !isOrdered(me) && !isOrdered(other);
	}

	// ---------------------------------------------------------------- held values

	/** The relation info constant for navigating from this class to the held end. */
	protected String relationInfo(AssociationEnd other)
	{
		return _jmi.getRelationInfoFullyQualified(JMIUtil.oppositeEnd(other), other);
	}

	/**
	 * The relation info that a change of the held end is synchronized with (reuse sync): the one
	 * of this object's own end, whose opposite role is the held end.
	 */
	protected String syncRelationInfo(AssociationEnd other)
	{
		// The opposite relation info is looked up when the emitted code runs, not at generation
		// time.
		return relationInfo(other) + ".getOppositeRelationInfo()";
	}

	/** Declares the field of a held collection (none for a lazy end). */
	protected void generateVariables(AssociationEnd me, AssociationEnd other)
	{
		if (!_generator.isLazyFeature(other))
		{
			// The field is typed Object because it may hold null, a model cache proxy or the list
			// itself.
			line("protected Object " + vname(other) + " = null;");
		}
	}

	/**
	 * Writes the getter of a held collection: the list of the relation, made on first use (a
	 * lazy end keeps it in the lazy features of the outermost package).
	 */
	protected void generateGetter(AssociationEnd other)
	{
		// The wrapper class is chosen once, at generation time, by the authority check setting.
		String wrapper = (_jmi.isAuthorityCheck() ? MDFRestrictedFeatureListWrapper.class : MDFFeatureListWrapper.class).getCanonicalName();
		String newList = "new " + wrapper + "(this, " + relationInfo(other) + ")";
		line("public final " + colType(other) + " " + JMIUtil.getter(_jmi.genName(other)));
		sblock();
		line("checkExists();");
		if (_generator.isLazyFeature(other))
		{
			// A lazy end is looked up on every call and never kept in a field. A missing list
			// gives a new wrapper each time.
			line("Object list = repository.getLazyFeature(" + relationInfo(other) + ", " + genGetReferenceObjectForTimeSlice("this") + ", null);");
			line("return (" + colType(other) + ") (list != null ? list : " + newList + ");");
		}
		else
		{
			// a list read from the model cache is held as a model cache proxy until it is used
			sif(vname(other) + " instanceof " + ru.jallezo.mdf.impl.MDFRamcProxy.class.getCanonicalName());
			line("resolveRamcProxy(" + _jmi.genCollectionId(other) + ");");
			eif();
			// a new wrapper until its first change attaches it to the field (mdfSetValueByID)
			sif(vname(other) + " == null");
			line("return (" + colType(other) + ") " + newList + ";");
			eif();
			line("return (" + colType(other) + ") " + vname(other) + ";");
		}
		eblock();
	}

	/**
	 * Writes the getter of a held single value, resolving a proxy. In time slice mode it answers
	 * the value of the shadow of the transaction's model sequence, if there is one, as the getters
	 * of attributes do: the setter writes into the shadow.
	 */
	protected void generateRefGetter(AssociationEnd other)
	{
		String type = scalarOrDualType(other);
		String getter = JMIUtil.getter(_jmi.genName(other));
		line("public final " + type + " " + getter);
		sblock();
		generateShadowArtifactAccessor(_jmi.implType(thisCls), getter);
		line("checkExists();");
		line("Object value = " + vnameInternalValue(other) + " == null ? null : handleProxy(" + vnameInternalValue(other) + ", \""
				+ getRefName(other) + "\", \"" + getRefName(JMIUtil.oppositeEnd(other)) + "\");");
		// A stored value of another type yields null rather than a ClassCastException.
		line("return value instanceof " + type + " ? (" + type + ") value : null;");
		generateRelaseTimeSliceLock();
		eblock();
	}

	/** Writes the getter of a held single value as stored, a proxy included. */
	protected void generateRefGetterWithProxys(AssociationEnd other)
	{
		line("public final Object " + JMIUtil.getterInternal(_jmi.genName(other)));
		sblock();
		line("return " + vnameInternalValue(other) + ";");
		eblock();
	}

	// ---------------------------------------------------------------- checks of incoming objects

	/**
	 * Writes the check that an element to add to a collection exists (a proxy passes if
	 * allowed).
	 */
	protected void checkIncomingObjectList(AssociationEnd me, AssociationEnd other, boolean allowProxy)
	{
		checkIncoming("newElement", allowProxy);
	}

	/**
	 * Writes the check that the new value of a single end exists (a proxy passes if allowed).
	 *
	 * @param currentValue the expression of the value stored now
	 */
	protected void checkIncomingObjectSetter(AssociationEnd me, AssociationEnd other, String currentValue, boolean allowProxy)
	{
		// Setting the value that is already stored skips the checks.
		sif("__arg != " + currentValue);
		checkIncoming("__arg", allowProxy);
		eif();
	}

	private void checkIncoming(String variable, boolean allowProxy)
	{
		// A value that is not an MDFObjectImpl passes this check unchanged, unless proxies are
		// refused and the value is a proxy.
		sif(variable + " instanceof " + MDFObjectImpl.class.getCanonicalName());
		line("checkExistOnArtifact((" + MDFObjectImpl.class.getCanonicalName() + ") " + variable + ");");
		if (!allowProxy)
		{
			selseIf(variable + " instanceof " + ABSTRACT_MDFOBJECT_PROXY);
			line("throw new javax.jmi.reflect.InvalidObjectException(null, \"proxy not allowed for " + variable + "\");");
		}
		eif();
	}

	/** Writes the check that the variable holds a model object. */
	protected void mdfInstance(String variable, String message)
	{
		sif("!(" + variable + " instanceof " + MDFObject.class.getCanonicalName() + ")");
		line("throw new " + javax.jmi.reflect.TypeMismatchException.class.getCanonicalName() + "(" + MDFObject.class.getCanonicalName() + ".class, "
				+ variable + ", " + genGetReferenceObjectForTimeSlice("this") + ", \"" + message + "\");");
		eif();
	}

	/** Writes the check that adding the element keeps the collection within the upper bound. */
	protected void upperBoundsControl(AssociationEnd end, String list, String element)
	{
		// A non-positive upper bound writes no check, so that end accepts any number of elements.
		if (upper(end) > 0)
		{
			line("((" + MDFListImpl.class.getCanonicalName() + ") " + list + ").checkUpperBounds(" + upper(end) + ", (" + MDFObject.class.getCanonicalName()
					+ ") " + element + ");");
		}
	}

	/**
	 * The statement that prepares a new partner of a single end before it is linked (e.g. a
	 * reuse becomes an instance in this context); no prepared object links the partner as it is.
	 */
	protected String getPrepareElementBeforeLinkStatement(AssociationEnd me, AssociationEnd other)
	{
		String prepared = "internalPrepareElementBeforeLink((" + MDFObjectImpl.class.getCanonicalName() + ") __arg)";
		// The emitted line uses an instanceof pattern variable, so the generated source needs a
		// Java level that supports it. If the prepared object is not of the end's type, __arg is
		// kept as it is.
		return "if (__arg instanceof " + MDFObjectImpl.class.getCanonicalName() + " && " + prepared + " instanceof " + scalarOrDualType(other)
				+ " prepared) __arg = prepared;";
	}

	/** Writes the morphing of a new child into an instance of this object's container. */
	protected void morphToInstanceIfNecessary(String variable)
	{
		sif(variable + " instanceof " + MDFObjectImpl.class.getCanonicalName());
		line("((" + MDFObjectImpl.class.getCanonicalName() + ") " + variable + ").morphToInstanceIfNecessary(" + genGetReferenceObjectForTimeSlice("this")
				+ ");");
		eif();
	}

	/**
	 * In time slice mode, writes the hand over of a change of a relation to the shadow.
	 *
	 * @param call the call to make on the shadow
	 * @param cls the class whose implementation the shadow has
	 */
	protected void generateShadowArtifactRefMutator(AssociationEnd me, AssociationEnd other, String call, MofClass cls)
	{
		if (!_jmi.isGenerateTimeSlice())
		{
			return;
		}
		// A shadow object skips this branch, so the call made on the shadow below applies the
		// change instead of handing it over again.
		sif("repository.isTimeSliceActive() && !isShadowObject()");
		line("checkTimeSliceTransaction(true);");
		line("((" + _jmi.implType(cls) + ") getShadowArtifact(this, true))." + call + ";");
		// The return keeps the change from also being applied to this object.
		line("return;");
		eif();
	}

	// ---------------------------------------------------------------- structured sync and links

	/**
	 * For an association tagged for structured sync, writes the registration of the changed
	 * artifact for the structured sync check (tag values: sync id, extent).
	 */
	protected void genStructuredSyncCheckRegistration(AssociationEnd me, AssociationEnd other, String value)
	{
		Tag tag = _generator.getTag(me.getContainer(), MDFTag.STRUCTURED_SYNC);
		if (tag == null)
		{
			return;
		}
		List<?> values = tag.getValues();
		// With no tag values, the sync id is the association's name and the extent equals it. With
		// one value A, both are A; with values A and B, the sync id is A and the extent is B. Both
		// are written into string literals as they are.
		String syncId = values.isEmpty() ? getName(me.getContainer()) : String.valueOf(values.get(0));
		String extent = values.size() > 1 ? String.valueOf(values.get(1)) : syncId;
		line("repository.registerStructuredSyncChangedArtifact(" + genGetReferenceObjectForTimeSlice("this") + ", \"" + getRefName(other) + "\", " + value
				+ ", \"" + syncId + "\", \"" + extent + "\");");
	}

	/** Writes the recording of a new link in the association object. */
	protected void generateAddLinkSupport(Association association)
	{
		line("((" + MDFAssociationImpl.class.getCanonicalName() + ") repository.getMetaObject(" + _jmi.type(association) + ".class)).internalAddLink("
				+ genGetReferenceObjectForTimeSlice("this") + ", __arg);");
	}

	/** Writes the removal of a link from the association object. */
	protected void generateRemoveLinkSupport(Association association)
	{
		line("((" + MDFAssociationImpl.class.getCanonicalName() + ") repository.getMetaObject(" + _jmi.type(association)
				+ ".class)).internalRemoveLink(" + genGetReferenceObjectForTimeSlice("this") + ", __arg);");
	}

	// ---------------------------------------------------------------- model containers

	/**
	 * With container support, writes updateMDFContainerFor... for the held end of a composite
	 * association: the child (the given element if this object is the composite, else this
	 * object, the element being its new composite) goes into the container of its composite, with
	 * its own children; a child that is the root of a container keeps it.
	 */
	protected void genUpdateMDFContainerForAssociationEnd(AssociationEnd me, AssociationEnd other, boolean skip)
	{
		// && binds tighter than ||. The method is written only when neither skip nor missing
		// container support applies, and at least one of the two ends is composite.
		if (skip || !_jmi.isGenerateContainerSupport() || !isComposite(me) && !isComposite(other))
		{
			return;
		}
		String impl = MDFObjectImpl.class.getCanonicalName();
		// If this object's end is composite, the element is the child and this object is the
		// parent; otherwise the roles are swapped.
		String child = isComposite(me) ? "((" + impl + ") element)" : "this";
		String parent = isComposite(me) ? "this" : "((" + impl + ") element)";
		line("public final void updateMDFContainerFor" + NameUtil.uname(_jmi.genName(other)) + "(Object element, " + MContainer.class.getCanonicalName()
				+ "<?> container)");
		sblock();
		sif("element instanceof " + impl + " && " + parent + ".mdfGetMDFContainer() != null && " + child + ".mdfGetMDFContainer() != " + parent
				+ ".mdfGetMDFContainer() && !" + child + ".mdfIsMDFContainerRoot()");
		// The old container is kept before the switch, so the related objects still in it can be
		// moved afterwards.
		line(MContainer.class.getCanonicalName() + "<?> old = " + child + ".mdfGetMDFContainer();");
		line(child + ".mdfSwitchToMDFContainer(" + parent + ".mdfGetMDFContainer());");
		line(child + ".updateMDFContainerOfRelatedObjects(old);");
		eif();
		eblock();
	}

	/** Writes the moving of the held children of a collection out of the replaced container. */
	protected void generateListUpdateMDFContainerOfRelatedObjects(AssociationEnd me, AssociationEnd other, Pair<List<MofContainer>, MofClass> containers)
	{
		if (!isComposite(me))
		{
			return;
		}
		sfor("Object child : ((" + MDFListImpl.class.getCanonicalName() + ") " + JMIUtil.getter(_jmi.genName(other)) + ").internalGetList()");
		moveChild("child");
		efor();
	}

	/** Writes the moving of a held single child out of the replaced container. */
	protected void generateRefUpdateMDFContainerOfRelatedObjects(AssociationEnd me, AssociationEnd other, String value,
			Pair<List<MofContainer>, MofClass> containers)
	{
		if (!isComposite(me))
		{
			return;
		}
		moveChild(value);
	}

	private void moveChild(String child)
	{
		String impl = MDFObjectImpl.class.getCanonicalName();
		// Only a child that is still in the replaced container moves; a child already elsewhere
		// keeps its container.
		sif(child + " instanceof " + impl + " && ((" + impl + ") " + child + ").mdfGetMDFContainer() == containerToBeReplaced");
		line("((" + impl + ") " + child + ").mdfSwitchToMDFContainer(mdfGetMDFContainer());");
		// Passing the replaced container on moves the child's own composite children out of it
		// too, level by level.
		line("((" + impl + ") " + child + ").updateMDFContainerOfRelatedObjects(containerToBeReplaced);");
		eif();
	}

	/** Writes the case of mdfUpdateMDFContainerFor for a held collection. */
	protected void generateCollectionCaseUpdateMDFContainerFor(AssociationEnd me, AssociationEnd other, Pair<List<MofContainer>, MofClass> containers)
	{
		caseUpdate(me, other);
	}

	/** Writes the case of mdfUpdateMDFContainerFor for a held single value. */
	protected void generateRefCaseUpdateMDFContainerFor(AssociationEnd me, AssociationEnd other, Pair<List<MofContainer>, MofClass> containers)
	{
		caseUpdate(me, other);
	}

	private void caseUpdate(AssociationEnd me, AssociationEnd other)
	{
		// Only the composite side writes a case, keyed by the collection id of the held end.
		if (!isComposite(me))
		{
			return;
		}
		scase(_jmi.genCollectionId(other));
		// mdfObject and containerToBeReplaced are variables of the emitted method that surrounds
		// the case.
		line("updateMDFContainerFor" + NameUtil.uname(_jmi.genName(other)) + "(mdfObject, containerToBeReplaced);");
		ecase();
	}

	/** Writes the morphing of the held children of a collection into instances. */
	protected void generateMorphRelatedList(AssociationEnd me, AssociationEnd other)
	{
		if (isComposite(me))
		{
			// The collection is read through its getter, so a lazy list or one not yet created is
			// handled the same way the getter handles it.
			line("internalMorphRelatedListToInstance(" + JMIUtil.getter(_jmi.genName(other)) + ");");
		}
	}

	/** Writes the morphing of a held single child into an instance. */
	protected void generateMorphRelatedRef(AssociationEnd me, AssociationEnd other)
	{
		if (isComposite(me))
		{
			line("internalMorphRelatedObjectInstance(" + vnameInternalValue(other) + ");");
		}
	}
}
