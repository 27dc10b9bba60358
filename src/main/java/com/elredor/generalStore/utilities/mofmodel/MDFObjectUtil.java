package com.elredor.generalStore.utilities.mofmodel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Consumer;

import javax.jmi.model.AggregationKindEnum;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.AttributeKindEnum;
import javax.jmi.model.Classifier;
import javax.jmi.model.EnumerationType;
import javax.jmi.model.GeneralizableElement;
import javax.jmi.model.ModelElement;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofPackage;
import javax.jmi.model.Namespace;
import javax.jmi.model.Reference;
import javax.jmi.model.Tag;
import javax.jmi.reflect.RefClass;
import javax.jmi.reflect.RefObject;

import org.osgi.framework.BundleContext;

import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.model.MDFRuntimeException;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFFeatured;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFReuseUnit;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.impl.MDFAttributeInfo;
import ru.jallezo.mdf.impl.MDFFeatureInfo;
import ru.jallezo.mdf.impl.MDFReference;
import ru.jallezo.mdf.impl.MDFReferenceIteratorKind;
import ru.jallezo.mdf.impl.MDFRelationInfo;
import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.MDFActivator;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.mmregistry.IMetamodelIdentifier;
import vellavex.modelbridge.BridgeFactoryHelper;
import vellavex.utilities.concurrent.CallableAdapter;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;
import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;

/**
 * Hilfsmethoden rund um Modellobjekte: Baumstruktur (Eltern, Kinder, gemeinsame Eltern),
 * Wiederverwendungen (Reuses) ueber Container, Metaklassen-Informationen aus dem MOF-Modell,
 * Sperren und Datumswerte.
 * <p>
 * Reuses: ein Objekt in einem Container ist eine Wiederverwendung jedes Objekts mit derselben
 * Typ-Uuid in einem anderen Container desselben Containertyps (Typ und Instanzen).
 */
public final class MDFObjectUtil {

	/** System property that switches the requiresSharedLock tag off ("false"). */
	public static final String REQUIRES_SHARED_LOCK_TAG_PROPERTY = "vellavex.mdf.requiresSharedLockTag";

	/** Format of dates in model files (UTC, seconds). */
	private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";

	private MDFObjectUtil() {
	}

	// ---------------------------------------------------------------------------------------------
	// tree

	/** The composite parents of the object, nearest first (without the object). */
	public static <T> Set<T> getAllParents(RefObject object) {
		Set<T> parents = new LinkedHashSet<>();
		MDFObject parent = object instanceof MDFObject ? ((MDFObject) object).refImmediateComposite() : null;
		// add returns false for an object already seen, so a cycle in the composite chain ends the
		// loop. The LinkedHashSet keeps the nearest-first order.
		while (parent != null && parents.add(cast(parent))) {
			parent = parent.refImmediateComposite();
		}
		return parents;
	}

	@SuppressWarnings("unchecked")
	private static <T> T cast(Object object) {
		// Unchecked; a wrong T only fails where the caller uses the element.
		return (T) object;
	}

	/** Whether {@code parent} is a (direct or indirect) composite parent of {@code child}. */
	public static boolean isParent(MDFObject parent, MDFObject child) {
		if (parent == null || child == null) {
			return false;
		}
		// Identity comparison; the walk starts at the child's composite, so an object is never its
		// own parent.
		for (MDFObject current = child.refImmediateComposite(); current != null; current = current.refImmediateComposite()) {
			if (current == parent) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether {@code parent} is a composite parent of {@code child}, walking up from the child but
	 * not beyond {@code boundary}.
	 */
	public static boolean isParent(MDFObject boundary, MDFObject child, MDFObject parent) {
		if (parent == null || child == null) {
			return false;
		}
		for (MDFObject current = child.refImmediateComposite(); current != null; current = current.refImmediateComposite()) {
			if (current == parent) {
				return true;
			}
			// The parent test comes before the boundary test, so the boundary itself still counts
			// when it is the parent; the walk never goes above it.
			if (current == boundary) {
				return false;
			}
		}
		return false;
	}

	/** Whether {@code descendant} lies in the subtree of {@code ancestor} (not the object itself). */
	public static boolean isDescendant(MDFObject descendant, MDFObject ancestor) {
		return isParent(ancestor, descendant);
	}

	/** The nearest object that is the object itself or a parent of both; null if there is none. */
	public static <T extends MDFObject> T findNearestCommonParent(T first, T second) {
		if (first == null || second == null) {
			return null;
		}
		Set<MDFObject> firstChain = new HashSet<>();
		// The chain includes the first object itself, so either argument can be the result. The
		// empty body is intended: collecting happens in the loop header, and a repeated object
		// ends it.
		for (MDFObject current = first; current != null && firstChain.add(current); current = current.refImmediateComposite()) {
			// collect the chain of the first object
		}
		// Walking up from the second object itself, the first hit is the nearest common parent.
		// For example, a.b.c and a.b.d give b, and a.b with a.b.d gives a.b.
		for (MDFObject current = second; current != null; current = current.refImmediateComposite()) {
			if (firstChain.contains(current)) {
				return cast(current);
			}
		}
		return null;
	}

	/** The nearest reuse unit that contains both reuse units (or is one of them). */
	public static MDFReuseUnit getNearestCommonReuseUnitParent(MDFReuseUnit first, MDFReuseUnit second) {
		MDFObject common = findNearestCommonParent((MDFObject) first, (MDFObject) second);
		// Climbs from the common parent to the first reuse unit; null if there is none.
		while (common != null && !(common instanceof MDFReuseUnit)) {
			common = common.refImmediateComposite();
		}
		return (MDFReuseUnit) common;
	}

	/** Adds all children of the object, recursively, to the collection. */
	public static void getAllChildrenRecursive(RefObject object, Collection<MDFObject> children) {
		if (!(object instanceof MDFObject)) {
			return;
		}
		for (MDFReference reference : references((MDFObject) object, MDFReferenceIteratorKind.COMPOSITE_CHILDREN_ENUM_SET)) {
			for (MDFObject child : reference) {
				// The contains check stops a shared child from being visited twice and stops
				// endless recursion. With a List it is a linear search, so a Set is cheaper for
				// large subtrees.
				if (!children.contains(child)) {
					children.add(child);
					getAllChildrenRecursive(child, children);
				}
			}
		}
	}

	/** Runs the action for the object and every object of its subtree. */
	public static void executeForEachChild(MDFObject object, Consumer<MDFObject> action) {
		// The subtree is collected completely before the action runs, so changes the action makes
		// to the tree do not change which objects are visited. Order: the object, then depth-first
		// with each child before its own children.
		action.accept(object);
		List<MDFObject> children = new ArrayList<>();
		getAllChildrenRecursive(object, children);
		for (MDFObject child : children) {
			action.accept(child);
		}
	}

	/** Runs the callable (with the object as input) for the object and every object of its subtree. */
	public static <T_Exception extends Exception> void executeForEachChild(MDFObject object,
			CallableAdapter<?, MDFObject, T_Exception> callable) throws T_Exception {
		// One callable instance is reused; its input is reset before each call.
		callable.setInput(object);
		callable.call();
		List<MDFObject> children = new ArrayList<>();
		getAllChildrenRecursive(object, children);
		for (MDFObject child : children) {
			callable.setInput(child);
			callable.call();
		}
	}

	/**
	 * Runs the callable for each child of the object and descends into the children for which it
	 * returns true.
	 */
	public static <T_Exception extends Exception> void executeForChild(MDFObject object,
			CallableAdapter<Boolean, MDFObject, T_Exception> callable) throws T_Exception {
		for (MDFReference reference : references(object, MDFReferenceIteratorKind.COMPOSITE_CHILDREN_ENUM_SET)) {
			for (MDFObject child : reference) {
				callable.setInput(child);
				// A null or false result stops the descent below that child. The object itself is
				// never passed to the callable.
				if (Boolean.TRUE.equals(callable.call())) {
					executeForChild(child, callable);
				}
			}
		}
	}

	/** The objects of the set that have no parent in the set. */
	public static Set<MDFObject> extractRoots(Set<MDFObject> objects) {
		Set<MDFObject> roots = new LinkedHashSet<>();
		for (MDFObject object : objects) {
			boolean parentInSet = false;
			// All ancestors are checked, not just the direct parent, so a grandchild is dropped
			// even when its direct parent is not in the set.
			for (MDFObject parent = object.refImmediateComposite(); parent != null; parent = parent.refImmediateComposite()) {
				if (objects.contains(parent)) {
					parentInSet = true;
					break;
				}
			}
			if (!parentInSet) {
				roots.add(object);
			}
		}
		return roots;
	}

	/**
	 * Removes from the collection every object that lies below another object of the collection
	 * and returns the remaining roots of the disjoint subtrees.
	 */
	public static <T extends RefObject> Collection<T> getRootsOfDisjunctSubtreesAndDeleteChilds(Collection<T> objects) {
		// The snapshot keeps every original element, so an element removed earlier still counts as
		// a parent of later ones. For example, with a above b above c, only a remains, whatever
		// the iteration order. The passed collection itself is changed, so its iterator must
		// support remove. Elements that are not MDFObjects are always kept.
		Set<Object> all = new HashSet<>(objects);
		for (Iterator<T> iterator = objects.iterator(); iterator.hasNext();) {
			T object = iterator.next();
			if (object instanceof MDFObject) {
				for (MDFObject parent = ((MDFObject) object).refImmediateComposite(); parent != null; parent = parent.refImmediateComposite()) {
					if (all.contains(parent)) {
						iterator.remove();
						break;
					}
				}
			}
		}
		return objects;
	}

	/** Adds the child to the parent in the given composite role. */
	public static void addToParent(MDFObject child, MDFFeatured parent, String roleName) {
		Object value = parent.mdfGetValue(roleName);
		// A collection role gets the child only if it is absent; a single-valued role is
		// overwritten.
		if (value instanceof Collection) {
			@SuppressWarnings("unchecked")
			Collection<Object> children = (Collection<Object>) value;
			if (!children.contains(child)) {
				children.add(child);
			}
		} else {
			parent.mdfSetValue(roleName, child);
		}
	}

	/** Removes the object from its composite parent. */
	public static void removeFromParent(MDFObject object) {
		MDFObject parent = object.refImmediateComposite();
		String roleName = object.mdfGetImmediateCompositeAttribute();
		// A detached object, or one without a composite role, is left as it is.
		if (parent == null || roleName == null) {
			return;
		}
		Object value = parent.mdfGetValue(roleName);
		if (value instanceof Collection) {
			((Collection<?>) value).remove(object);
		} else if (value == object) {
			parent.mdfSetValue(roleName, null);
		}
	}

	/**
	 * Puts the proxy in place of the artifact in all relations of the artifact's neighbours (the
	 * opposite ends of the artifact's references).
	 */
	public static void replaceArtifactWithProxy(MDFObject artifact, AbstractMDFObjectProxy proxy) {
		for (MDFReference reference : references(artifact, MDFReferenceIteratorKind.ALL_ENUM_SET)) {
			String oppositeRoleName = reference.getOppositeRoleName();
			if (oppositeRoleName == null) {
				continue;
			}
			// The opposites are copied before the loop, because changing an opposite's role can
			// change the reference being iterated.
			for (MDFObject opposite : new ArrayList<>(toList(reference))) {
				Object value = opposite.mdfGetValue(oppositeRoleName);
				// A list keeps the proxy at the artifact's position; any other collection only
				// swaps membership, so position is not kept.
				if (value instanceof List) {
					@SuppressWarnings("unchecked")
					List<Object> list = (List<Object>) value;
					int index = list.indexOf(artifact);
					if (index >= 0) {
						list.set(index, proxy);
					}
				} else if (value instanceof Collection) {
					@SuppressWarnings("unchecked")
					Collection<Object> collection = (Collection<Object>) value;
					if (collection.remove(artifact)) {
						collection.add(proxy);
					}
				} else if (value == artifact) {
					opposite.mdfSetValue(oppositeRoleName, proxy);
				}
			}
		}
	}

	/** The references of the object of the given kinds. */
	private static Iterable<MDFReference> references(MDFObject object, EnumSet<MDFReferenceIteratorKind> kinds) {
		// Each iteration creates a new iterator, so the Iterable can be walked more than once.
		return () -> object.mdfCreateReferenceIterator(kinds, false);
	}

	private static List<MDFObject> toList(Iterable<MDFObject> objects) {
		List<MDFObject> list = new ArrayList<>();
		for (MDFObject object : objects) {
			list.add(object);
		}
		return list;
	}

	/** The nearest parent that is a context freezing point; null if there is none. */
	public static MDFObject getContextFreezingPointParent(MDFObject object) {
		for (MDFObject parent = object.refImmediateComposite(); parent != null; parent = parent.refImmediateComposite()) {
			if (parent.mdfIsContextFreezingPoint()) {
				return parent;
			}
		}
		return null;
	}

	/** Whether a child of the object below the marker has changed hidden (marker set). */
	public static boolean hasChangedHiddenChildren(MDFObject object, String marker) {
		List<MDFObject> children = new ArrayList<>();
		getAllChildrenRecursive(object, children);
		for (MDFObject child : children) {
			if (child instanceof GMDObject && ((GMDObject) child).hasHiddenChildrenChanged()) {
				return true;
			}
			String role = child.mdfGetImmediateCompositeAttribute();
			MDFObject parent = child.refImmediateComposite();
			if (role != null && parent != null && object.mdfGetOutermostPackage().isHiddenArtifact(child, false)
					&& parent.mdfGetMarkerAttributeValue(role, marker)) {
				return true;
			}
		}
		return false;
	}

	/** Copies the meta informations (uuid parts, flags that travel with the object) that apply to the target. */
	public static void copyAllPossibleMetainfos(MDFObject target, MDFObject source) {
		if (target instanceof GMDObject && source instanceof GMDObject) {
			GMDObject from = (GMDObject) source;
			GMDObject to = (GMDObject) target;
			to.setIsLegendArtefact(from.isLegendArtefact());
			to.setInScope(from.isInScope());
			to.setInScopeBoundary(from.isInScopeBoundary());
			to.setOutOfScopeNavigable(from.isOutOfScopeNavigable());
		}
		if (source.mdfIsContextFreezingPoint() && target.mdfCanBeContextFreezingPoint()) {
			target.mdfSetContextFreezingPoint(true);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// reuse

	/**
	 * The container uuid of an object in the container with the given object uuid; its local reuse
	 * sequence is that of the container for the root, 0 for any other object (as
	 * MDFObjectImpl.mdfSwitchToMDFContainer composes it).
	 */
	public static String composeUUID(MContainer<?> container, boolean isRoot, String objectUUID) {
		MContainerType<?> containerType = container.mdfGetContainerType();
		// A container type has no context uuid; an instance contributes the object uuid of its own
		// uuid.
		String contextUUID = container instanceof MContainerType ? null : ComposedUUIDParser.extractObjectUUID(container.getUUID());
		String revision = containerType == null ? null : containerType.mdfGetRevision();
		String branch = containerType == null ? null : containerType.mdfGetBranch();
		return ComposedUUIDParser.composeUUID(contextUUID, isRoot, objectUUID, revision, branch,
				isRoot ? container.mdfGetLocalReuseSequence() : 0);
	}

	/** The reuse of the object in the container (the element with the same type uuid); null if none. */
	public static MDFObject findReuseInContainer(MContainer<?> container, MDFObject object) {
		if (container == null || object == null) {
			return null;
		}
		return container.mdfGetElementByTypeUUID(object.mdfGetTypeUUID());
	}

	/** Whether both objects are reuses of the same object in different containers. */
	public static boolean isReuse(MDFObject first, MDFObject second) {
		// An object is never a reuse of itself, and a null type uuid never matches.
		if (first == null || second == null || first == second) {
			return false;
		}
		MContainer<?> firstContainer = first.mdfGetMDFContainer();
		MContainer<?> secondContainer = second.mdfGetMDFContainer();
		if (firstContainer == null || secondContainer == null || firstContainer == secondContainer) {
			return false;
		}
		return firstContainer.mdfGetContainerType() == secondContainer.mdfGetContainerType()
				&& first.mdfGetTypeUUID() != null && first.mdfGetTypeUUID().equals(second.mdfGetTypeUUID());
	}

	/** Whether the object has reuses (other objects in containers of the same container type). */
	public static boolean isReUsed(MDFObject object) {
		return !getReUsesOfObject(object, false).isEmpty();
	}

	public static <T extends MDFObject> Set<T> getReUsesOfObject(MDFObject object) {
		return getReUsesOfObject(object, false);
	}

	/** The reuses of the object; with {@code includeThis} the object itself belongs to them. */
	public static <T extends MDFObject> Set<T> getReUsesOfObject(MDFObject object, boolean includeThis) {
		return getReUsesOfObject(object, includeThis, false);
	}

	/**
	 * The reuses of the object; with {@code considerAutoCheckoutForDelete} reuses already
	 * scheduled for removal are left out.
	 */
	public static <T> Set<T> getReUsesOfObject(MDFObject object, boolean includeThis, boolean considerAutoCheckoutForDelete) {
		return getReUsesOfObject(object, includeThis, considerAutoCheckoutForDelete, false, Object.class);
	}

	/**
	 * The reuses of the object of the given type.
	 *
	 * @param includeThis                   the object itself belongs to the result
	 * @param considerAutoCheckoutForDelete reuses scheduled for removal are left out
	 * @param onlyCheckedOut                only checked out reuses
	 */
	public static <T> Set<T> getReUsesOfObject(MDFObject object, boolean includeThis, boolean considerAutoCheckoutForDelete,
			boolean onlyCheckedOut, Class<? super T> type) {
		Set<T> result = new LinkedHashSet<>();
		if (object == null) {
			return result;
		}
		MContainer<?> container = object.mdfGetMDFContainer();
		MContainerType<?> containerType = container == null ? null : container.mdfGetContainerType();
		String typeUUID = object.mdfGetTypeUUID();
		// Without a container type or type uuid there are no reuses; at most the object itself is
		// returned.
		if (containerType == null || typeUUID == null) {
			if (includeThis && type.isInstance(object)) {
				result.add(cast(object));
			}
			return result;
		}
		List<MContainer<?>> containers = new ArrayList<>();
		// The type container comes first, then its instances, which fixes the order of the result.
		// The object's own container is among them and yields the object itself, which is skipped
		// unless includeThis is set.
		containers.add(containerType);
		containers.addAll(containerType.mdfGetInstances());
		for (MContainer<?> each : containers) {
			MDFObject reuse = each.mdfGetElementByTypeUUID(typeUUID);
			if (reuse == null || (reuse == object && !includeThis) || !type.isInstance(reuse)) {
				continue;
			}
			// The object itself is kept even when it is scheduled for removal.
			if (considerAutoCheckoutForDelete && reuse != object && reuse.isScheduledForRemove()) {
				continue;
			}
			if (onlyCheckedOut && !reuse.mdfIsCheckedOut()) {
				continue;
			}
			result.add(cast(reuse));
		}
		return result;
	}

	/** The reuses of the object except the ones already scheduled for removal. */
	public static <T> Set<T> getReusesOfObjectConsideringAutoCheckoutForDelete(MDFObject object, boolean includeThis) {
		return getReUsesOfObject(object, includeThis, true);
	}

	/**
	 * The reuses of the predecessor revisions of the container root with the given uuid: objects
	 * with the same object uuid and branch but an older revision.
	 */
	public static Set<MDFObject> getGetAllPredecessorReuses(MDFOutermostPackage outermostPackage, ComposedUUID uuid) {
		Set<MDFObject> result = new LinkedHashSet<>();
		if (!outermostPackage.hasReusableContainerSupport()) {
			return result;
		}
		for (MContainerType<?> containerType : outermostPackage.getReusableContainer()) {
			ComposedUUID typeUUID = ComposedUUIDParser.parseComposedUUID(containerType.getUUID());
			// A match needs the same object uuid, the same branch (two null branches count as
			// equal) and a strictly older revision. For example, revision 3 matches container
			// types of revisions 1 and 2, but not 3.
			if (typeUUID == null || !uuid.getObjectUUID().equals(typeUUID.getObjectUUID())
					|| !java.util.Objects.equals(uuid.getBranchUUID(), typeUUID.getBranchUUID())
					|| typeUUID.getRevisionAsNumber() >= uuid.getRevisionAsNumber()) {
				continue;
			}
			for (MContainerInstance<?> instance : containerType.mdfGetInstances()) {
				MDFObject root = instance.mdfGetRoot();
				if (root != null) {
					result.add(root);
				}
			}
		}
		return result;
	}

	/** Whether the object or one of its reuses is an invisible reuse. */
	public static boolean hasInvisibleReuse(MDFObject object) {
		if (object instanceof GMDObject && ((GMDObject) object).hasInvisibleReuse()) {
			return true;
		}
		for (Object reuse : getReUsesOfObject(object, false)) {
			if (reuse instanceof GMDObject && ((GMDObject) reuse).hasInvisibleReuse()) {
				return true;
			}
		}
		return false;
	}

	/** Whether the object or one of its parents (its context) has an invisible reuse. */
	public static boolean hasInvisibleContextReuse(MDFObject object) {
		for (MDFObject current = object; current != null; current = current.refImmediateComposite()) {
			if (hasInvisibleReuse(current)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * For each type-of role of the object, the instances (objects that refer to the object as
	 * their type) below the new parent.
	 */
	public static Map<String, Set<MDFObject>> getRoleNamesWithInstancesOfTypeObjects(MDFObject object, MDFObject newParent) {
		Map<String, Set<MDFObject>> result = new LinkedHashMap<>();
		for (MDFReference reference : references(object, MDFReferenceIteratorKind.INSTANCEOF_ENUM_SET)) {
			for (MDFObject instance : reference) {
				// A null new parent accepts every instance, and the new parent itself counts as
				// being below it.
				if (newParent == null || instance == newParent || isParent(newParent, instance)) {
					result.computeIfAbsent(reference.getRoleName(), key -> new LinkedHashSet<>()).add(instance);
				}
			}
		}
		return result;
	}

	/** The objects that use the object as their type (instance-of relations). */
	public static Collection<MDFObject> getInstancesOfTypeObjects(MDFObject object) {
		Set<MDFObject> result = new LinkedHashSet<>();
		for (MDFReference reference : references(object, MDFReferenceIteratorKind.INSTANCEOF_ENUM_SET)) {
			for (MDFObject instance : reference) {
				result.add(instance);
			}
		}
		return result;
	}

	/** The instances of the object and of all objects of its subtree. */
	public static Set<MDFObject> collectTypeOfInstances(MDFObject object) {
		Set<MDFObject> result = new LinkedHashSet<>();
		executeForEachChild(object, (Consumer<MDFObject>) each -> result.addAll(getInstancesOfTypeObjects(each)));
		return result;
	}

	/**
	 * Adds the instances of the object (transitively) and the children whose relations require a
	 * checkout of the object.
	 */
	public static void collectInstanceOfOrRequiredCheckout(MDFObject object, Set<MDFObject> result) {
		for (MDFObject instance : getInstancesOfTypeObjects(object)) {
			// add returns false for a known instance, so cycles of instance-of relations end the
			// recursion.
			if (result.add(instance)) {
				collectInstanceOfOrRequiredCheckout(instance, result);
			}
		}
	}

	/** Whether the attribute is a type-of role of the object. */
	public static boolean isTypeOfRole(MDFObject object, String roleName) {
		return object.mdfGetTypeOfRelationNames().contains(roleName);
	}

	/** Whether the relation is composite on one of its ends. */
	public static boolean isCompositeOrOppositeCompositeRelation(MDFObject object, String relationName) {
		MDFFeatureInfo featureInfo = object.mdfGetClass().mdfGetFeatureInfoIfFeatureExists(relationName);
		if (!(featureInfo instanceof MDFRelationInfo)) {
			return false;
		}
		MDFRelationInfo relationInfo = (MDFRelationInfo) featureInfo;
		return relationInfo.isToSourceIsComposite() || relationInfo.isToTargetIsComposite();
	}

	/** Whether the context attributes of the object may be changed: not inside a reuse of a checked in context. */
	public static boolean areContextAttributeChangeable(MDFObject object, String attributeName) {
		// An attribute that is neither kind of configuration attribute is always changeable. A
		// null name goes on to the container check.
		if (attributeName != null && !AttributeKindEnum.CONFIGURATION_ATTRIBUTE.equals(object.mdfGetAttributeKind(attributeName))
				&& !AttributeKindEnum.NON_FINALIZABLE_CONFIGURATION_ATTRIBUTE.equals(object.mdfGetAttributeKind(attributeName))) {
			return true;
		}
		MContainer<?> container = object.mdfGetMDFContainer();
		if (container == null || container instanceof MContainerType) {
			return true;
		}
		MContainer<?> parentContainer = container.mdfGetParentContainer();
		MDFObject context = parentContainer == null ? null : parentContainer.mdfGetRoot();
		// The context is the root of the parent container; with no such root the attribute is
		// changeable.
		return context == null || context.mdfIsCheckedOut();
	}

	/** A branch may be renamed when no reuse of the object refers to it from a checked in context. */
	public static boolean isRenameOfBranchAllowed(MDFObject object) {
		// includeThis is set, so the object itself must be checked out too.
		for (Object reuse : getReUsesOfObject(object, true)) {
			if (reuse instanceof MDFObject && !((MDFObject) reuse).mdfIsCheckedOut()) {
				return false;
			}
		}
		return true;
	}

	// ---------------------------------------------------------------------------------------------
	// locks

	public static boolean isCheckedOut(MDFObject object) {
		return object.mdfIsCheckedOut();
	}

	/** Whether another user holds a lock on the object. */
	public static boolean isLockedByOtherUser(RefObject object) {
		// When the current user holds the lock, this is false even if others hold it as well.
		return object.refIsLockedByAnyUser() && !object.refIsLockedByCurrentUser();
	}

	/** Whether the feature may be changed under a shared lock (its relation requires only a shared lock). */
	public static boolean isAllowedToChangeWithSharedLock(MDFObject object, String featureName) {
		return featureName != null && isRequiresSharedLockTagEnabled()
				&& object.mdfGetRequiresSharedLockRelations().contains(featureName);
	}

	/** Whether the requiresSharedLock tag is evaluated (on unless the system property says false). */
	public static boolean isRequiresSharedLockTagEnabled() {
		// Only "false", in any case, switches the tag off; an unset or any other value leaves it
		// on.
		return !"false".equalsIgnoreCase(System.getProperty(REQUIRES_SHARED_LOCK_TAG_PROPERTY));
	}

	// ---------------------------------------------------------------------------------------------
	// meta model

	/** The meta class of the object and all its supertypes (the meta class first). */
	public static List<MofClass> getAllTypes(RefObject object) {
		return getAllTypes((MofClass) object.refMetaObject());
	}

	private static List<MofClass> getAllTypes(MofClass mofClass) {
		List<MofClass> result = new ArrayList<>();
		collectTypes(mofClass, result);
		return result;
	}

	private static void collectTypes(GeneralizableElement element, List<MofClass> result) {
		// The contains check stops supertypes reached twice (diamond inheritance) from being added
		// again. Order is depth-first, meta class first. A non-MofClass is skipped along with its
		// supertypes.
		if (!(element instanceof MofClass) || result.contains(element)) {
			return;
		}
		result.add((MofClass) element);
		for (Object supertype : element.getSupertypes()) {
			collectTypes((GeneralizableElement) supertype, result);
		}
	}

	/**
	 * The contents of the given kind of the meta class and its supertypes, with the given name
	 * (all of them for a null name).
	 */
	public static <T> Collection<T> getMetaClassInformation(RefObject object, Class<T> kind, String name) {
		List<T> result = new ArrayList<>();
		for (MofClass type : getAllTypes(object)) {
			for (Object content : type.getContents()) {
				if (kind.isInstance(content) && (name == null || name.equals(((ModelElement) content).getName()))) {
					result.add(kind.cast(content));
				}
			}
		}
		return result;
	}

	public static boolean isInMetaClass(RefObject object, Class<?> kind, String name) {
		return !getMetaClassInformation(object, kind, name).isEmpty();
	}

	/** The attributes of the meta class and its supertypes. */
	public static Collection<Attribute> getAllAttributes(MofClass mofClass) {
		List<Attribute> result = new ArrayList<>();
		for (MofClass type : getAllTypes(mofClass)) {
			for (Object content : type.getContents()) {
				if (content instanceof Attribute) {
					result.add((Attribute) content);
				}
			}
		}
		return result;
	}

	/** The association ends referenced by the references of the object's meta class and supertypes. */
	public static Collection<AssociationEnd> getAssociationEnds(RefObject object) {
		List<AssociationEnd> result = new ArrayList<>();
		for (Reference reference : getMetaClassInformation(object, Reference.class, null)) {
			result.add(reference.getReferencedEnd());
		}
		return result;
	}

	public static AssociationEnd getOppositeAssociationEnd(AssociationEnd end) {
		return end.otherEnd();
	}

	/** The names of the references whose opposite end is composite (the roles of the children). */
	public static List<String> getAvailableChildrenRoleNames(MofClass mofClass) {
		List<String> result = new ArrayList<>();
		for (MofClass type : getAllTypes(mofClass)) {
			for (Object content : type.getContents()) {
				if (content instanceof Reference) {
					AssociationEnd opposite = getOppositeAssociationEnd(((Reference) content).getReferencedEnd());
					if (opposite != null && AggregationKindEnum.COMPOSITE.equals(opposite.getAggregation())) {
						result.add(((Reference) content).getName());
					}
				}
			}
		}
		return result;
	}

	/** The MDF tags of the element. */
	public static List<MDFTag> getMDFTags(ModelElement element) {
		List<MDFTag> result = new ArrayList<>();
		for (Object object : element.getTag()) {
			MDFTag tag = MDFTag.valueOfTagId(((Tag) object).getTagId());
			// Unknown tag ids are skipped, and each tag appears only once.
			if (tag != null && !result.contains(tag)) {
				result.add(tag);
			}
		}
		return result;
	}

	/** A class is a complex type unless it is abstract and has no supertypes and no contents. */
	public static boolean isComplexType(MofClass mofClass) {
		return !getAllAttributes(mofClass).isEmpty() || !getAvailableChildrenRoleNames(mofClass).isEmpty();
	}

	/** The names of the packages that contain the class and the class name, joined by dots. */
	public static String getMofPackagePath(ModelElement element) {
		StringBuilder path = new StringBuilder(element.getName());
		for (Namespace container = element.getContainer(); container != null; container = container.getContainer()) {
			// For example, class C in package B in package A gives "A.B.C".
			path.insert(0, '.').insert(0, container.getName());
		}
		return path.toString();
	}

	/** The qualified name of the class as the XMI reader of the outermost package knows it. */
	public static String getQualifiedName(MofClass mofClass, IInternalMDFOutermostPackage outermostPackage) {
		return getMofPackagePath(mofClass);
	}

	/** The namespace uri of the outermost package that contains the element (or the object's meta class). */
	public static String getNsURI(Object elementOrObject) {
		ModelElement element = elementOrObject instanceof ModelElement ? (ModelElement) elementOrObject
				: (ModelElement) ((RefObject) elementOrObject).refMetaObject();
		String nsURI = null;
		for (Namespace container = element.getContainer(); container != null; container = container.getContainer()) {
			// The loop goes on to the outermost container, so the outermost package with a
			// non-null uri wins. The element itself is not checked.
			if (container instanceof MofPackage && ((MofPackage) container).getNsURI() != null) {
				nsURI = ((MofPackage) container).getNsURI();
			}
		}
		return nsURI;
	}

	/** Whether the type of the attribute is an enumeration. */
	public static boolean isEnumeratedAttribute(RefObject object, String attributeName) {
		Collection<Attribute> attributes = getMetaClassInformation(object, Attribute.class, attributeName);
		// Only the first attribute found is checked; the meta class comes before its supertypes.
		return !attributes.isEmpty() && attributes.iterator().next().getType() instanceof EnumerationType;
	}

	/**
	 * The labels of the enumeration type of the attribute, with {@code undefined} first; an empty
	 * list if the attribute is not an enumeration.
	 */
	public static List<Object> getPossibleEnumerationValuesFromAttributeName(RefObject object, String attributeName, String undefined) {
		List<Object> result = new ArrayList<>();
		Collection<Attribute> attributes = getMetaClassInformation(object, Attribute.class, attributeName);
		if (attributes.isEmpty() || !(attributes.iterator().next().getType() instanceof EnumerationType)) {
			return result;
		}
		// The undefined value is added first even when it is null.
		result.add(undefined);
		result.addAll(((EnumerationType) attributes.iterator().next().getType()).getLabels());
		return result;
	}

	/** The meta class proxy of the interface in the outermost package. */
	@SuppressWarnings("unchecked")
	public static <T extends MDFObject> MDFClass<T> getMDFClass(MDFOutermostPackage outermostPackage, Class<? extends T> interfaceClass) {
		return (MDFClass<T>) outermostPackage.getMetaObjectProxyFromInterface(interfaceClass);
	}

	/** The relation info of the role of the object's class. */
	public static MDFRelationInfo getMDFRelationInfo(MDFObject object, String roleName) {
		return object.mdfGetClass().mdfGetRelationInfo(shortenName(roleName));
	}

	/** The attribute info, or null if the class has no such attribute (nothing is logged). */
	public static MDFAttributeInfo getAttributeInfoSafelySilent(MDFClass<?> mdfClass, String attributeName) {
		MDFFeatureInfo featureInfo = mdfClass.mdfGetFeatureInfoIfFeatureExists(attributeName);
		return featureInfo instanceof MDFAttributeInfo ? (MDFAttributeInfo) featureInfo : null;
	}

	/** All instances (loaded or not) of the class proxy type; empty if the type is not a class proxy of the package. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static <T extends MDFObject> Collection<T> getAllOfType(MDFOutermostPackage outermostPackage, Class<? extends RefClass> classType) {
		// A type that is not an MDFClass proxy gives an empty list instead of failing the cast.
		if (!MDFClass.class.isAssignableFrom(classType)) {
			return Collections.emptyList();
		}
		MDFClass<T> mdfClass = (MDFClass<T>) outermostPackage.getMetaObjectProxy((Class) classType);
		return mdfClass == null ? Collections.emptyList() : mdfClass.refAllOfType();
	}

	/** The loaded instances of the class proxy type; empty if the type is unknown. */
	public static Collection<RefObject> getAllLoadedOfTypeSafe(MDFOutermostPackage outermostPackage, Class<? extends RefClass> classType) {
		for (MDFClass<?> mdfClass : outermostPackage.getExistingMetaClassProxies()) {
			if (classType.isInstance(mdfClass)) {
				// The first matching proxy wins, and its loaded instances are copied into a new
				// list.
				return new ArrayList<RefObject>(mdfClass.refAllLoadedOfType());
			}
		}
		return Collections.emptyList();
	}

	/** The loaded objects of the class proxy type that refer to the instance (any relation). */
	public static Collection<RefObject> getAllLoadedOfType(MDFOutermostPackage outermostPackage, Class<? extends RefClass> classType,
			RefObject instance) {
		List<RefObject> result = new ArrayList<>();
		for (RefObject candidate : getAllLoadedOfTypeSafe(outermostPackage, classType)) {
			if (!(candidate instanceof MDFObject)) {
				continue;
			}
			for (MDFReference reference : references(((MDFObject) candidate), MDFReferenceIteratorKind.ALL_ENUM_SET)) {
				if (toList(reference).contains(instance)) {
					result.add(candidate);
					break;
				}
			}
		}
		return result;
	}

	/** The concrete (not abstract) class proxy types below the given ones, as the outermost package knows them. */
	public static Collection<Class<? extends RefObject>> getConcreteSubTypes(Set<? extends Class<? extends RefObject>> types,
			MDFOutermostPackage outermostPackage) {
		Set<Class<? extends RefObject>> result = new LinkedHashSet<>();
		for (MDFClass<?> mdfClass : outermostPackage.getExistingMetaClassProxies()) {
			Class<?> instanceClass = mdfClass.mdfGetInstanceInterfaceClass();
			for (Class<? extends RefObject> type : types) {
				// The given type itself is left out; only proxies the package already has are
				// considered.
				if (type != instanceClass && type.isAssignableFrom(instanceClass)) {
					@SuppressWarnings("unchecked")
					Class<? extends RefObject> subType = (Class<? extends RefObject>) instanceClass;
					result.add(subType);
				}
			}
		}
		return result;
	}

	/**
	 * A new, empty outermost package of the metamodel, configured with its bridge: the one that the
	 * bridge factory registered for the metamodel creates.
	 */
	public static MDFOutermostPackage createEmptyOutermostPackage(IMetamodelIdentifier metamodelIdentifier) {
		BundleContext context = MDFActivator.getDefault().getBundle().getBundleContext();
		IMDFModelBridge<?, ?, ?> bridge = (IMDFModelBridge<?, ?, ?>) BridgeFactoryHelper.createBridge(context, metamodelIdentifier, false);
		// A missing bridge fails with MDFRuntimeException rather than returning null.
		if (bridge == null) {
			throw new MDFRuntimeException("No bridge factory registered for " + metamodelIdentifier);
		}
		return bridge.getGenericExtend();
	}

	// ---------------------------------------------------------------------------------------------
	// values

	/** The name without its qualification (the part after the last dot). */
	public static String shortenName(String name) {
		if (name == null) {
			return null;
		}
		int index = name.lastIndexOf('.');
		return index < 0 ? name : name.substring(index + 1);
	}

	/** The value as text (dates in the model file format); null stays null. */
	public static String getStringValue(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof Date) {
			return convertToString((Date) value);
		}
		return value.toString();
	}

	public static String convertToString(Date date) {
		if (date == null) {
			return null;
		}
		// A new format per call, because SimpleDateFormat is not thread-safe. The pattern has no
		// milliseconds, so they are dropped.
		SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	/** Parses a date of the model file format; a number is taken as milliseconds; null or an unreadable text gives null. */
	public static Date convertToDate(String text) {
		if (text == null || text.isEmpty()) {
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			// On a parse failure the text is tried as epoch milliseconds; for example, "0" gives
			// the epoch. Only this fallback trims the text.
			return format.parse(text);
		} catch (ParseException e) {
			try {
				return new Date(Long.parseLong(text.trim()));
			} catch (NumberFormatException e2) {
				return null;
			}
		}
	}

	/** The date with whole seconds. */
	public static Date stripMillisFromDate(Date date) {
		// Integer division truncates toward zero: 1500 ms gives 1000, and -1500 ms gives -1000.
		return new Date(date.getTime() / 1000 * 1000);
	}

	/** The date as the 5 bytes of its seconds since 1970 (most significant first); null gives 5 zero bytes. */
	public static byte[] getByteFromDate(Date date) {
		// Five bytes hold 40 bits, so only seconds from 0 to 2^40-1 round-trip; higher bits are
		// dropped. For example, 1,000,000 seconds (0x0F4240) gives 00 00 0F 42 40. Milliseconds
		// are lost.
		long seconds = date == null ? 0L : date.getTime() / 1000;
		byte[] bytes = new byte[5];
		for (int i = 4; i >= 0; i--) {
			bytes[i] = (byte) (seconds & 0xFF);
			seconds >>= 8;
		}
		return bytes;
	}

	/** The date of 5 bytes written by {@link #getByteFromDate(Date)}; all zero gives null. */
	public static Date getDateFromByte(byte date1, byte date2, byte date3, byte date4, byte date5) {
		long seconds = 0L;
		for (byte b : new byte[] { date1, date2, date3, date4, date5 }) {
			// Masking with 0xFF stops sign extension, so a byte such as 0x80 adds 128 rather than
			// a negative value.
			seconds = (seconds << 8) | (b & 0xFF);
		}
		// Zero seconds reads back as null, so the epoch itself, and any date under one second
		// after it, does not round-trip.
		return seconds == 0L ? null : new Date(seconds * 1000);
	}
}
