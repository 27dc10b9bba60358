package ru.jallezo.mdf.ownership.impl;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.ownership.IDetailedOwnershipEvaluator;

/**
 * Decides one ownership check with the evaluator of the artifact's outermost package.
 */
public class OwnershipEvaluator
{
	private final AttributeOwnershipValidationInfo _info;

	public OwnershipEvaluator(AttributeOwnershipValidationInfo info)
	{
		_info = info;
	}

	/**
	 * @return true if the ownership allows the change; always true without an evaluator
	 */
	public boolean evaluate()
	{
		MDFObject artifact = _info.getArtifact();
		// The cast requires the outermost package to be an MDFOutermostPackageImpl; any other
		// implementation throws ClassCastException.
		IDetailedOwnershipEvaluator evaluator = ((MDFOutermostPackageImpl) artifact.mdfGetOutermostPackage()).getOwnershipEvaluator();
		// A package without an evaluator has no ownership rules, so no change is blocked.
		if (evaluator == null)
		{
			return true;
		}
		return evaluator.isChangeable(artifact, _info.getAttributeName(), _info.getOwnership());
	}
}
