package ru.jallezo.mdf.ownership;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.ownership.impl.OwnershipRangeCalculator;

/**
 * Ownership questions on model objects.
 */
public final class OwnershipUtilMdf
{
	private OwnershipUtilMdf()
	{
	}

	/**
	 * @return the artifact that defines the ownership of the given one (itself or a parent) by the
	 *         ownership evaluator of its outermost package, or null if it lies outside every
	 *         ownership scope
	 */
	public static MDFObject getOwnershipDefiningArtifact(MDFObject artifact)
	{
		// The outermost package must be an MDFOutermostPackageImpl, or the cast throws. Without an
		// evaluator the result is null.
		return OwnershipRangeCalculator.getOwnershipDefiningArtifact(artifact,
				((MDFOutermostPackageImpl) artifact.mdfGetOutermostPackage()).getOwnershipEvaluator());
	}
}
