package vi.mdf.nodsl.modeling.util.reuseunit;

import java.util.Collection;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFReuseUnit;
import ru.jallezo.mdf.ext.MDFReuseUnitBoundaryIntegration;
import ru.jallezo.mdf.ext.MDFReuseUnitBoundaryIntegrationOwner;
import ru.jallezo.mdf.impl.MDFRelationInfo;

/**
 * The integrations that take artifacts into reuse units.
 */
public final class MDFReuseUnitToIntegrateUtility
{
	private MDFReuseUnitToIntegrateUtility()
	{
	}

	/**
	 * The boundary integration of reuseUnit. Without one, a new one of boundaryIntegrationClass is
	 * made below boundaryOwner and assigned to reuseUnit by the relation assignedReuseUnitInfo;
	 * null when there is none and none can be made (owner, class or relation missing).
	 */
	public static MDFReuseUnitBoundaryIntegration getOrCreateBoundaryIntegration(MDFReuseUnit reuseUnit,
			MDFReuseUnitBoundaryIntegrationOwner boundaryOwner, MDFRelationInfo assignedReuseUnitInfo,
			Class<? extends MDFObject> boundaryIntegrationClass)
	{
		MDFReuseUnitBoundaryIntegration boundaryIntegration = reuseUnit.mdfGetBoundaryIntegration();
		// Any missing input returns what exists, which may be null; nothing is created then.
		if (boundaryIntegration != null || boundaryOwner == null || boundaryIntegrationClass == null || assignedReuseUnitInfo == null)
		{
			return boundaryIntegration;
		}
		// The cast requires boundaryIntegrationClass to create a boundary integration, or a
		// ClassCastException follows.
		boundaryIntegration = (MDFReuseUnitBoundaryIntegration) boundaryOwner.mdfGetOutermostPackage().create(boundaryIntegrationClass);
		// It is contained below the owner before the reuse unit is assigned.
		boundaryOwner.mdfGetBoundaryIntegrations().add(boundaryIntegration);
		Object assigned = boundaryIntegration.mdfGetValue(assignedReuseUnitInfo.getName());
		// The relation may be many-valued (a live collection to add to) or single-valued (set by
		// name).
		if (assigned instanceof Collection)
		{
			@SuppressWarnings("unchecked")
			Collection<Object> assignedReuseUnits = (Collection<Object>) assigned;
			assignedReuseUnits.add(reuseUnit);
		}
		else
		{
			boundaryIntegration.mdfSetValue(assignedReuseUnitInfo.getName(), reuseUnit);
		}
		return boundaryIntegration;
	}
}
