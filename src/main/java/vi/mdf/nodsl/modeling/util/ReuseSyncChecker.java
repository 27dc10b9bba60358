package vi.mdf.nodsl.modeling.util;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.jmi.model.AttributeKind;
import javax.jmi.model.AttributeKindEnum;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFRelationInfo;
import ru.jallezo.mdf.impl.MDFRichText;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.utilities.ObjectUtils;
import vi.mdf.nodsl.modeling.util.ReuseInconsistentInformation.InconsistencyType;
import vi.mdf.nodsl.modeling.util.container.MContainerUtil;

/**
 * Checks that reuses are in sync with each other: the same version attributes, the same composite
 * children (with the same local reuse sequences) and, inside the reused trees, the same relations
 * and typeOf relations. What differs is recorded in a {@link ReuseInconsistentInformation}.
 */
public class ReuseSyncChecker
{
	/** All objects linked by reuse share one set, stored for every member. */
	private final Map<MDFObject, Set<MDFObject>> _reusesCache = new HashMap<>();

	/** Checks every object of the model against its reuses (each group of reuses once). */
	public void checkFullModel(MDFOutermostPackage outermost, ReuseInconsistentInformation info, IProgressMonitor monitor)
	{
		// Every object of the package is visited; progress ticks once per object, skipped ones
		// included.
		Map<String, MDFObject> objects = outermost.getUUID2MDFObject();
		SubMonitor subMonitor = SubMonitor.convert(monitor, objects.size());
		Set<MDFObject> processed = new HashSet<>();
		for (MDFObject object : objects.values())
		{
			// SubMonitor.split also throws OperationCanceledException when the monitor is
			// cancelled.
			subMonitor.split(1);
			// A group is compared from its first-seen member against each other member, not
			// pairwise. For example, group {A, B, C} first seen at A compares A with B and A with
			// C; B and C are then skipped. Attributes and relations are looked up from the first
			// argument only, so which member comes first decides what is found.
			if (!processed.add(object))
			{
				continue;
			}
			for (MDFObject reuse : getReUsesOfObject(object))
			{
				if (reuse != object)
				{
					// Marked here so the reuse is not compared again as a group start.
					processed.add(reuse);
					compareReuse(object, reuse, info);
				}
			}
		}
	}

	/**
	 * Checks a new object against its reuses: against an old (not new) reuse when one exists
	 * (oldReusesExisting), otherwise against each other reuse.
	 */
	public void checkNewReuse(MDFObject newObject, ReuseInconsistentInformation info, Set<MDFObject> reUsesOfObject, boolean oldReusesExisting,
			IProgressMonitor monitor)
	{
		// With old reuses, the iteration order of reUsesOfObject decides which one serves as the
		// reference.
		for (MDFObject reuse : reUsesOfObject)
		{
			// With old reuses present, other new reuses are skipped, so the new object is not
			// checked against them.
			if (reuse == newObject || (oldReusesExisting && reuse.refIsNewObject()))
			{
				continue;
			}
			compareReuse(newObject, reuse, info);
			if (oldReusesExisting)
			{
				// one old reuse is the reference for the new one
				return;
			}
		}
	}

	/** Checks a changed object against each of its reuses. */
	public void checkChangedReuses(ReuseInconsistentInformation info, MDFObject changedObject, IProgressMonitor monitor)
	{
		// changedObject is always the first argument, so its attributes and relations are the ones
		// looked up in each reuse.
		for (MDFObject reuse : getReUsesOfObject(changedObject))
		{
			if (reuse != changedObject)
			{
				compareReuse(changedObject, reuse, info);
			}
		}
	}

	private void compareReuse(MDFObject obj1, MDFObject obj2, ReuseInconsistentInformation info)
	{
		// Objects of different classes are reported once as TYPE and compared no further.
		if (obj1.mdfGetClass() != obj2.mdfGetClass())
		{
			info.addInconsistentInformation(InconsistencyType.TYPE, obj1, obj2, null, Collections.emptyList(), Collections.emptyList());
			return;
		}
		compareVersionAttributes(obj1, obj2, info);
		compareCompositeChildren(obj1, obj2, info);
		compareRelations(obj1, obj2, info);
	}

	private static void compareVersionAttributes(MDFObject obj1, MDFObject obj2, ReuseInconsistentInformation info)
	{
		IMDFModelBridge<?, ?, ?> bridge = obj1.mdfGetOutermostPackage().getBridge();
		Map<String, String> attributes = new HashMap<>();
		// Only the attributes obj1 reports are compared; one set only on obj2 is not found from
		// this side.
		obj1.mdfGetAttributes(attributes);
		for (Map.Entry<String, String> entry : attributes.entrySet())
		{
			// The map key is turned into the name that mdfGetValue and mdfGetFeatureType take.
			String attributeName = bridge.extractMethodName(entry.getKey());
			// context attributes may differ between reuses
			if (isContextAttribute(obj1, attributeName))
			{
				continue;
			}
			Object reuseValue = obj2.mdfGetValue(attributeName);
			boolean equal;
			// Rich text is compared as objects read from both; other values compare obj1's stored
			// string with obj2's value as a string.
			if (reuseValue instanceof MDFRichText)
			{
				equal = ObjectUtils.equalsSafely(reuseValue, obj1.mdfGetValue(attributeName));
			}
			else if (String.class.isAssignableFrom(obj2.mdfGetFeatureType(attributeName)))
			{
				// an unset string equals the empty string
				equal = ObjectUtils.equalsWithDefaultValue(entry.getValue(), MDFObjectUtil.getStringValue(reuseValue), "");
			}
			else
			{
				equal = ObjectUtils.equalsSafely(entry.getValue(), MDFObjectUtil.getStringValue(reuseValue));
			}
			if (!equal)
			{
				// One entry per differing attribute.
				info.addInconsistentInformation(InconsistencyType.VERSION_ATTRIBUTE, obj1, obj2, attributeName, Collections.emptyList(),
						Collections.emptyList());
			}
		}
	}

	/** Records the composite children of each of the two that have no reuse among the children of the other. */
	private void compareCompositeChildren(MDFObject obj1, MDFObject obj2, ReuseInconsistentInformation info)
	{
		// Checked in both directions, so a child missing on either side is reported with its own
		// parent as the reuse to check.
		Set<MDFObject> childrenOfObj1 = obj1.mdfGetElementContents();
		Set<MDFObject> childrenOfObj2 = obj2.mdfGetElementContents();
		recordMissingChildren(obj1, obj2, childrenOfObj1, childrenOfObj2, info);
		recordMissingChildren(obj2, obj1, childrenOfObj2, childrenOfObj1, info);
	}

	private void recordMissingChildren(MDFObject obj1, MDFObject obj2, Set<MDFObject> childrenOfObj1, Set<MDFObject> childrenOfObj2,
			ReuseInconsistentInformation info)
	{
		for (MDFObject child : childrenOfObj1)
		{
			// context-sensitive composite relations may differ
			if (isRelationToParentContextSensitive(child))
			{
				continue;
			}
			if (findCounterpartChild(child, childrenOfObj2) == null)
			{
				// The child's composite role is the role name, and the child is the new value.
				info.addInconsistentInformation(InconsistencyType.COMPOSITE, obj1, obj2, child.mdfGetImmediateCompositeAttribute(),
						Collections.singletonList(child), Collections.emptyList());
			}
		}
	}

	/** The reuse of child among candidates in the same composite role (and local reuse sequence for container roots). */
	private MDFObject findCounterpartChild(MDFObject child, Set<MDFObject> candidates)
	{
		// A counterpart must be a reuse of child, in the same composite role.
		Set<MDFObject> reusesOfChild = getReUsesOfObject(child);
		for (MDFObject candidate : candidates)
		{
			if (!reusesOfChild.contains(candidate))
			{
				continue;
			}
			// For container roots, only a candidate with the same local reuse sequence counts; for
			// example, a child at sequence 0 does not match a candidate at sequence 1.
			if (candidate.mdfIsMDFContainerRoot()
					&& child.mdfGetMDFContainer().mdfGetLocalReuseSequence() != candidate.mdfGetMDFContainer().mdfGetLocalReuseSequence())
			{
				continue;
			}
			// The first candidate passing both checks decides: the same composite role gives a
			// match, another role gives null, and later candidates are not tried.
			return child.mdfGetImmediateCompositeAttribute().equals(candidate.mdfGetImmediateCompositeAttribute()) ? candidate : null;
		}
		return null;
	}

	/** Records the (non-composite) relations of obj1 that obj2 lacks: typeOf relations and relations inside the reused tree. */
	private void compareRelations(MDFObject obj1, MDFObject obj2, ReuseInconsistentInformation info)
	{
		IMDFModelBridge<?, ?, ?> bridge = obj1.mdfGetOutermostPackage().getBridge();
		Map<String, Object> referencesOfObj1 = new HashMap<>();
		obj1.mdfGetReferences(referencesOfObj1);
		Map<String, Object> referencesOfObj2 = new HashMap<>();
		obj2.mdfGetReferences(referencesOfObj2);

		// Only obj1's relations are walked; a relation held only by obj2 is not reported from this
		// side.
		for (Map.Entry<String, Object> entry : referencesOfObj1.entrySet())
		{
			String relationName = bridge.extractMethodName(entry.getKey());
			MDFRelationInfo relationInfo = obj1.mdfGetClass().mdfGetRelationInfo(relationName);
			// Relations without relation info are skipped as well.
			if (relationInfo == null || relationInfo.isToSourceIsComposite() || relationInfo.isToTargetIsComposite())
			{
				// composite relations are compared as children
				continue;
			}
			// Looked up by the raw key; a relation obj2 does not hold gives no reuse targets.
			Object reuseValue = referencesOfObj2.get(entry.getKey());
			Collection<MDFObject> reuseTargets = targets(reuseValue);
			for (MDFObject target : targets(entry.getValue()))
			{
				InconsistencyType missing = findMissingRelation(obj1, obj2, target, reuseTargets, relationInfo);
				if (missing != null)
				{
					// One entry per target without counterpart, with all of obj2's targets as
					// reference values.
					info.addInconsistentInformation(missing, obj1, obj2, relationName, Collections.singletonList(target), reuseTargets);
				}
			}
		}
	}

	/** The kind of the missing counterpart of the relation from obj1 to target, or null when obj2 has it. */
	private InconsistencyType findMissingRelation(MDFObject obj1, MDFObject obj2, MDFObject target, Collection<MDFObject> reuseTargets,
			MDFRelationInfo relationInfo)
	{
		MDFObject commonParent = MDFObjectUtil.findNearestCommonParent(obj1, target);
		if (commonParent == null || !MDFObjectUtil.isReUsed(commonParent))
		{
			// outside the reused tree only typeOf relations must be the same (or go to a reuse)
			if (!relationInfo.isToTargetIsTypeOf())
			{
				return null;
			}
			for (MDFObject reuseTarget : reuseTargets)
			{
				// A reuse target counts when it is target itself or a reuse of it.
				if (reuseTarget == target || MDFObjectUtil.isReuse(reuseTarget, target))
				{
					return null;
				}
			}
			return InconsistencyType.TYPE_OF;
		}
		// When obj1 or target hangs in a context-sensitive composite relation, the relation is not
		// checked.
		if (isRelationToParentContextSensitive(obj1) || isRelationToParentContextSensitive(target))
		{
			return null;
		}
		// inside the reused tree, the reuse of target at the same place in obj2's tree must be related
		for (MDFObject reuseOfCommonParent : getReUsesOfObject(commonParent))
		{
			// Only a reuse of the common parent that contains obj2 gives the place to look.
			if (reuseOfCommonParent == commonParent || !MDFObjectUtil.isParent(reuseOfCommonParent, obj2))
			{
				continue;
			}
			for (MDFObject reuseOfTarget : getReUsesOfObject(target))
			{
				// The reuse of target must lie in that reuse and sit on the same reuse path as
				// target does in the common parent.
				if (reuseOfTarget == target || !MDFObjectUtil.isParent(reuseOfCommonParent, reuseOfTarget)
						|| !MContainerUtil.hasSameReusePath(obj1, obj2, target, reuseOfTarget, commonParent.mdfGetMDFContainer().mdfGetContainerType()))
				{
					continue;
				}
				// The first matching reuse of target decides.
				return reuseTargets.contains(reuseOfTarget) ? null : InconsistencyType.INNER;
			}
		}
		// When no matching place is found, nothing is recorded.
		return null;
	}

	@SuppressWarnings("unchecked")
	private static Collection<MDFObject> targets(Object value)
	{
		// A single object gives a one-element list; null or a value of another type gives an empty
		// list.
		if (value instanceof MDFObject)
		{
			return Collections.singletonList((MDFObject) value);
		}
		if (value instanceof Collection<?>)
		{
			// A set: duplicates collapse, and elements that are not MDFObjects are dropped.
			Set<MDFObject> targets = new HashSet<>();
			for (Object element : (Collection<Object>) value)
			{
				if (element instanceof MDFObject)
				{
					targets.add((MDFObject) element);
				}
			}
			return targets;
		}
		return Collections.emptyList();
	}

	private Set<MDFObject> getReUsesOfObject(MDFObject object)
	{
		// A group is computed once and stored for every member, so one shared set serves the whole
		// group and must not be changed. If object is not among the returned reuses, it is not
		// cached and is looked up again on every call.
		Set<MDFObject> reuses = _reusesCache.get(object);
		if (reuses == null)
		{
			reuses = MDFObjectUtil.getReUsesOfObject(object, true);
			for (MDFObject reuse : reuses)
			{
				_reusesCache.put(reuse, reuses);
			}
		}
		return reuses;
	}

	private static boolean isContextAttribute(MDFObject mdfObject, String attributeName)
	{
		AttributeKind attributeKind = mdfObject.mdfGetAttributeKind(attributeName);
		// Both configuration attribute kinds count as context attributes.
		return attributeKind == AttributeKindEnum.CONFIGURATION_ATTRIBUTE || attributeKind == AttributeKindEnum.NON_FINALIZABLE_CONFIGURATION_ATTRIBUTE;
	}

	/** True if the composite relation from the parent of compositeChild to it is context-sensitive. */
	private static boolean isRelationToParentContextSensitive(MDFObject compositeChild)
	{
		MDFObject parent = compositeChild.refImmediateComposite();
		// An object without parent is never context-sensitive.
		return parent != null && parent.mdfGetContextSensitiveRelationNames().contains(compositeChild.mdfGetImmediateCompositeAttribute());
	}
}
