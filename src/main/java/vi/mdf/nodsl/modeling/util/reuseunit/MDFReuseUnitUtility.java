package vi.mdf.nodsl.modeling.util.reuseunit;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFReuseUnit;
import vi.mdf.nodsl.modeling.internal.iterator.IIterableWithSet;

/**
 * Questions about reuse units: which reuse units hold an artifact, the check-in state along
 * nested reuse units, and the complete core of reuse units.
 */
public final class MDFReuseUnitUtility
{
	private MDFReuseUnitUtility()
	{
	}

	/**
	 * The reuse units whose core holds artifact or one of its (composite) parents.
	 */
	public static Set<MDFReuseUnit> getAllReuseUnitsWhichContainArtifactOrParents(MDFObject artifact)
	{
		// Insertion order gives the artifact's own reuse units first, then those of each parent
		// outward, each once.
		Set<MDFReuseUnit> reuseUnits = new LinkedHashSet<>();
		for (MDFObject current = artifact; current != null; current = current.refImmediateComposite())
		{
			reuseUnits.addAll(current.mdfGetCoreOfReuseUnits());
		}
		return reuseUnits;
	}

	/**
	 * The outermost reuse unit of the unbroken chain of checked-in reuse units that reuseUnit and
	 * the reuse units it is nested in form; reuseUnit itself when its parent is no checked-in reuse
	 * unit.
	 */
	public static MDFReuseUnit getTopMostCheckedInParentReuseUnitOrSelf(MDFReuseUnit reuseUnit)
	{
		MDFReuseUnit topMost = reuseUnit;
		MDFObject parent = topMost.refImmediateComposite();
		// Only the parents are tested. reuseUnit is returned even when it is checked out itself.
		while (parent instanceof MDFReuseUnit && !parent.mdfIsCheckedOut())
		{
			topMost = (MDFReuseUnit) parent;
			parent = topMost.refImmediateComposite();
		}
		return topMost;
	}

	/**
	 * All artifacts of the cores of the reuse units, each with its whole subtree.
	 */
	public static Set<MDFObject> fetchCompleteCoreIncludingSubtrees(Collection<? extends MDFReuseUnit> reuseUnits)
	{
		Set<MDFObject> completeCore = new LinkedHashSet<>();
		for (MDFReuseUnit reuseUnit : reuseUnits)
		{
			// Cores may overlap, so an artifact can occur in more than one reuse unit.
			for (MDFObject coreArtifact : reuseUnit.mdfGetReuseUnitCore())
			{
				// An artifact already present came in with an enclosing subtree, whose walk
				// already took its own subtree.
				if (!completeCore.contains(coreArtifact))
				{
					coreArtifact.subtree().forEach(completeCore::add);
				}
			}
		}
		return completeCore;
	}

	/**
	 * The complete core of reuseUnit (with subtrees) and its boundary, each artifact once.
	 */
	public static IIterableWithSet<MDFObject> getCompleteCoreBoundaryIterableWithoutDuplicates(MDFReuseUnit reuseUnit)
	{
		Set<MDFObject> artifacts = fetchCompleteCoreIncludingSubtrees(Collections.singleton(reuseUnit));
		// Boundary artifacts that also lie in the core are kept once, in their core position.
		artifacts.addAll(reuseUnit.mdfGetReuseUnitBoundary());
		// The set is built once; each iteration walks that same set.
		return artifacts::iterator;
	}
}
