package vellavex.mdf.reuseunit;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFReuseUnit;
import ru.jallezo.mdf.ext.MDFReuseUnitBoundaryIntegration;
import ru.jallezo.mdf.ext.MDFReuseUnitBoundaryIntegrationOwner;
import ru.jallezo.mdf.ext.MDFReuseUnitCoreIntegration;
import ru.jallezo.mdf.ext.MDFReuseUnitIntegration;
import ru.jallezo.mdf.impl.CloneEnvironment;
import ru.jallezo.mdf.impl.MDFRelationInfo;

import vi.mdf.nodsl.base.ReferencedByCodeGenerator;
import vi.mdf.nodsl.modeling.util.reuseunit.MDFReuseUnitToIntegrateUtility;

@ReferencedByCodeGenerator(since = "9.0.9")
public class MDFReuseUnitIntegrationFinder {

	@ReferencedByCodeGenerator(since = "9.0.9")
	public static void sortArtifactToNearestCommonParentCoreIntegration(final MDFObject originalArtifact,
			final MDFReuseUnit newReuseUnit, final CloneEnvironment cloneEnvironment) {
		// Core callers pass no boundary owner, class or relation info, since the core branch never
		// needs them.
		internalSortArtifactToNearestCommonParentReuseUnitIntegration(originalArtifact, newReuseUnit, cloneEnvironment, true, null, null, null);
	}

	@ReferencedByCodeGenerator(since = "9.0.9")
	public static void sortArtifactToNearestCommonParentBoundaryIntegration(final MDFObject originalArtifact,
			final MDFReuseUnit newReuseUnit, final CloneEnvironment cloneEnvironment) {
		// This older boundary entry passes nulls, so any boundary integration it needs is looked
		// up or created from the reuse unit alone.
		internalSortArtifactToNearestCommonParentReuseUnitIntegration(originalArtifact, newReuseUnit, cloneEnvironment, false, null, null, null);
	}

	@ReferencedByCodeGenerator(since = "10.5.0")
	public static void sortArtifactToNearestCommonParentBoundaryIntegration(final MDFObject originalArtifact,
			final MDFReuseUnit newReuseUnit, final CloneEnvironment cloneEnvironment, final MDFReuseUnitBoundaryIntegrationOwner reuseUnitBoundaryOwner, final Class<? extends MDFObject> boundaryIntegrationClass, final MDFRelationInfo assignedReuseUnitInfo) {
		internalSortArtifactToNearestCommonParentReuseUnitIntegration(originalArtifact, newReuseUnit, cloneEnvironment, false, reuseUnitBoundaryOwner, boundaryIntegrationClass, assignedReuseUnitInfo);
	}

	private static void internalSortArtifactToNearestCommonParentReuseUnitIntegration(final MDFObject originalArtifact,
			final MDFReuseUnit newReuseUnit, final CloneEnvironment cloneEnvironment, final boolean calledFromCore, final MDFReuseUnitBoundaryIntegrationOwner reuseUnitBoundaryOwner, final Class<? extends MDFObject> boundaryIntegrationClass, final MDFRelationInfo assignedReuseUnitInfo) {
		/* get the clone of the artifact */
		final MDFObject cloneOfArtifact = cloneEnvironment.getOriginalToClone().get(originalArtifact);

		/* only consider root Clones */
		if (isRootClone(cloneOfArtifact)) {
			/* get the RUI from the artifact clone */
			final MDFReuseUnitIntegration currentIntegration = (MDFReuseUnitIntegration) cloneOfArtifact
					.refImmediateComposite();

			/* get the current unit from the RUI */
			final MDFReuseUnit currentReuseUnit = currentIntegration.mdfGetAssignedReuseUnit();

			/* compare the current reuse unit with the new reuse unit to find the nearest common parent */
			final MDFReuseUnit commonParentReuseUnit = MDFObjectUtil.findNearestCommonParent(
					currentReuseUnit, newReuseUnit);

			/* only move the clone if the common parent differs from the current reuse unit */
			if (commonParentReuseUnit != currentIntegration.mdfGetAssignedReuseUnit()) {
				// Moves the clone into the integration of the common parent, if it has or gets one; the
				// clone is not removed from its current integration here.
				addToIntegration(calledFromCore, cloneOfArtifact, currentIntegration, commonParentReuseUnit, reuseUnitBoundaryOwner, boundaryIntegrationClass, assignedReuseUnitInfo);
			}
		}
	}

	private static void addToIntegration(final boolean calledFromCore, final MDFObject cloneOfArtifact,
			final MDFReuseUnitIntegration currentIntegration, final MDFReuseUnit commonParentReuseUnit, final MDFReuseUnitBoundaryIntegrationOwner reuseUnitBoundaryOwner, final Class<? extends MDFObject> boundaryIntegrationClass, final MDFRelationInfo assignedReuseUnitInfo) {
		// The core integration is used when the artifact currently sits in a core integration,
		// even on a boundary call, or when called from core.
		if ((currentIntegration instanceof MDFReuseUnitCoreIntegration) || calledFromCore) {
			final MDFReuseUnitCoreIntegration coreIntegration = commonParentReuseUnit.mdfGetCoreIntegration();
			// If the common parent has no core integration, the clone is left where it is.
			if (coreIntegration != null) {
				coreIntegration.mdfGetCoreArtifactsToIntegrate().add(cloneOfArtifact);
			}
		} else {
			final MDFReuseUnitBoundaryIntegration boundaryIntegration = MDFReuseUnitToIntegrateUtility.getOrCreateBoundaryIntegration(commonParentReuseUnit, reuseUnitBoundaryOwner, assignedReuseUnitInfo, boundaryIntegrationClass);
			// If no boundary integration can be obtained, the clone is left where it is.
			if (boundaryIntegration != null) {
				boundaryIntegration.mdfGetBoundaryArtifactsToIntegrate().add(cloneOfArtifact);
			}
		}
	}

	/**
	 * A root clone is one whose direct container is a reuse unit integration; clones nested deeper
	 * move with their container and are skipped. Throws if the artifact has no clone in the
	 * environment.
	 */
	private static boolean isRootClone(final MDFObject artifact) {
		return (artifact.refImmediateComposite() instanceof MDFReuseUnitIntegration);
	}

}
