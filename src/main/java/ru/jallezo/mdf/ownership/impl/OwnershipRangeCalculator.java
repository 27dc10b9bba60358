package ru.jallezo.mdf.ownership.impl;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ownership.IDetailedOwnershipEvaluator;

/**
 * Finds the range of an ownership: the artifact that defines it for a subtree.
 */
public final class OwnershipRangeCalculator
{
	private OwnershipRangeCalculator()
	{
	}

	/**
	 * Walks from the artifact up its composite parents to the first one that the evaluator names
	 * as ownership defining.
	 *
	 * @return that artifact, or null if there is none or no evaluator
	 */
	public static MDFObject getOwnershipDefiningArtifact(MDFObject artifact, IDetailedOwnershipEvaluator evaluator)
	{
		if (evaluator == null)
		{
			return null;
		}
		// The artifact itself is tested first, so a defining artifact returns itself. The walk
		// ends with null once no composite parent is left.
		for (MDFObject current = artifact; current != null; current = current.refImmediateComposite())
		{
			if (evaluator.isOwnershipDefiningArtifact(current))
			{
				return current;
			}
		}
		return null;
	}
}
