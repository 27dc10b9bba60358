package vi.mdf.nodsl.modeling.util.reuseunit;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFReuseUnit;
import ru.jallezo.mdf.ext.MDFReuseUnitCoreIntegration;

/**
 * Which changes of reuse unit cores may propagate: an artifact that belongs to another (foreign)
 * reuse unit is not taken into a reuse unit's core.
 */
public final class MDFReuseUnitPropagationConstellationUtility
{
	private MDFReuseUnitPropagationConstellationUtility()
	{
	}

	/**
	 * True if artifact stands in the core integration of a reuse unit other than reuseUnit.
	 */
	public static boolean isArtifactInCoreIntegrationOfForeignReuseUnit(MDFReuseUnit reuseUnit, MDFObject artifact)
	{
		// Only the direct parent counts; integrations further up are not looked at.
		MDFObject parent = artifact.refImmediateComposite();
		if (!(parent instanceof MDFReuseUnitCoreIntegration))
		{
			return false;
		}
		// A core integration assigned to no reuse unit is not foreign.
		MDFReuseUnit assignedReuseUnit = ((MDFReuseUnitCoreIntegration) parent).mdfGetAssignedReuseUnit();
		return assignedReuseUnit != null && assignedReuseUnit != reuseUnit;
	}

	/**
	 * True if artifact is in the core of a reuse unit other than the one coreIntegration is
	 * assigned to.
	 */
	public static boolean isCoreOfForeignReuseUnit(MDFReuseUnitCoreIntegration coreIntegration, MDFObject artifact)
	{
		// If coreIntegration is assigned to none, any core membership of artifact counts as
		// foreign.
		MDFReuseUnit assignedReuseUnit = coreIntegration.mdfGetAssignedReuseUnit();
		for (MDFReuseUnit coreOf : artifact.mdfGetCoreOfReuseUnits())
		{
			// One other reuse unit is enough. An artifact in no core is never foreign.
			if (coreOf != assignedReuseUnit)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * True if newCoreIntegration may become the core integration of reuseUnit: when it is none, or
	 * assigned to no reuse unit or to reuseUnit itself.
	 */
	public static boolean isSetOfCoreIntegrationAllowed(MDFReuseUnit reuseUnit, MDFReuseUnitCoreIntegration newCoreIntegration)
	{
		if (newCoreIntegration == null)
		{
			// Null stands for removing the core integration, which is always allowed.
			return true;
		}
		MDFReuseUnit assignedReuseUnit = newCoreIntegration.mdfGetAssignedReuseUnit();
		return assignedReuseUnit == null || assignedReuseUnit == reuseUnit;
	}
}
