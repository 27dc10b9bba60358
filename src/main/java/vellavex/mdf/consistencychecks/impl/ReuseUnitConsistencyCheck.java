package vellavex.mdf.consistencychecks.impl;

import vellavex.mdf.consistencychecks.ConsistencyCheckStatus;
import vellavex.mdf.consistencychecks.ConsistencyCheckTypeEnum;
import vellavex.mdf.consistencychecks.IModelConsistencyCheck;
import vellavex.utilities.Pair;

import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import com.vector.annotations.obfuscation.Keep;
import com.vector.annotations.obfuscation.KeepPublicProtectedClassMembers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.osgi.service.component.annotations.Component;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFReuseUnit;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

@Component
@Keep
@KeepPublicProtectedClassMembers
public class ReuseUnitConsistencyCheck implements IModelConsistencyCheck {

	@Override
	public ConsistencyCheckTypeEnum getType() {
		return ConsistencyCheckTypeEnum.MODEL;
	}

	@Override
	public int getRequiredFlags() {
		return 0;
	}

	@Override
	public IStatus checkConsistency(final MDFOutermostPackage outermostToCheck) {
		// The check runs only when the package supports reusable containers and its database
		// supports revisions; otherwise an empty "ok" status is returned without looking at any
		// object.
		if (outermostToCheck.hasReusableContainerSupport() && outermostToCheck.getDB().getDatabaseSupportKnowledge().hasRevisionSupport()) {
			List<ConsistencyCheckStatus> errors = null;
			// Authority management and dynamic loading are both disabled while the model is
			// walked, and both are restored when the try block closes, even if checkOutermost
			// throws.
			try (final @SuppressWarnings("unused")
			MDFAutoCloseable noAuth = ((MDFOutermostPackageImpl) outermostToCheck).execWithAuthorityManagementDisabled();
					final @SuppressWarnings("unused")
					MDFAutoCloseable noReload = ((MDFOutermostPackageImpl) outermostToCheck).execWithDynamicLoadDisabled()) {
				// check models
				errors = checkOutermost(outermostToCheck);
			}

			// errors is never null here, because checkOutermost always returns a list and an
			// exception would leave this method before this point.
			if(errors.isEmpty()) {
				// no errors found --> return "ok" status
				return createConsistencyCheckStatus();
			} else if(errors.size() == 1) {
				// only one error found --> return ConsistencyCheckStatus containing this error
				return errors.get(0);
			} else {
				// several errors found --> return MultiStatus with all errors
				return new MultiStatus("vellavex.mdf", //$NON-NLS-1$
						IStatus.ERROR,
						errors.toArray(new ConsistencyCheckStatus[errors.size()]),
						Messages.getString("CheckReuseUnits.msg.failed"), //$NON-NLS-1$
						null);
			}
		} else {
			// Unsupported packages are reported as passing, not as skipped.
			return createConsistencyCheckStatus();
		}
	}

	/**
	 * Check the ReuseUnit-Inconsistancies for the MDF-Package.
	 * 
	 * @param outermost
	 *          MDF-Package which to be checked.
	 * @return A List of all errors that were found, not {@code null}.
	 */
	private static List<ConsistencyCheckStatus> checkOutermost(final MDFOutermostPackage outermost) {
		final List<ConsistencyCheckStatus> detectedErrors = new ArrayList<>(); // to store found errors
		final Collection<MDFReuseUnit> allReuseUnits = getAllReuseUnits(outermost); // get all reuse units
		for ( final MDFReuseUnit reuseUnit : allReuseUnits ) {
			checkReuseUnit(reuseUnit, detectedErrors); // check reuse unit
		}
		return detectedErrors;
	}

	/**
	 * Query all ReuseUnits from all ReuseUnit classes.<br/>
	 * Thereby, determine the ReuseUnits of sub-classes of the ReuseUnit base-classes, as well.
	 * 
	 * @param outermostPackage
	 *          Outermost package to query all ReuseUnits for.
	 * @return Collection containing all reuse units of the outermost package.
	 */
	public static Collection<MDFReuseUnit> getAllReuseUnits(final MDFOutermostPackage outermostPackage) {
		// Collecting into a set means an object reached through more than one base class, for
		// example as an instance of a subclass of two of them, is checked only once.
		return outermostPackage.getReuseUnitBaseClasses().stream().map(MDFClass::refAllOfType)
				.flatMap(Collection::stream).map(MDFReuseUnit.class::cast).collect(Collectors.toSet());
	}

	private static void checkReuseUnit(final MDFReuseUnit reuseUnit, final List<ConsistencyCheckStatus> detectedErrors) {
		checkCoreAndBoundaryCheckedIn(reuseUnit, detectedErrors);
		checkReusesCheckedIn(reuseUnit, detectedErrors);
	}

	private static void checkCoreAndBoundaryCheckedIn(final MDFReuseUnit reuseUnit, final List<ConsistencyCheckStatus> detectedErrors) {
		// A set is used so the same message and UUID pair is reported once, even if an object
		// appears twice in the core or in both core and boundary.
		final Set<Pair<String, String>> coreBoundaryNotCheckedIn = new HashSet<>();
		final GMDObject gmdReuseUnit = (GMDObject)reuseUnit;
		// The core and boundary are inspected only when the unit itself is checked in, so a
		// checked-out unit never yields this error.
		if(!gmdReuseUnit.isCheckedout()) { // reuse unit must be checked-in
			for(final MDFObject coreArtifact : reuseUnit.mdfGetReuseUnitCore()) { // for all elements of the reuse-core
				if(((GMDObject)coreArtifact).isCheckedout()) { // check that all elements are not checked-out
					final String msg = Messages.getString("CheckReuseUnits.msg.coreNotCheckedIn"); //$NON-NLS-1$
					coreBoundaryNotCheckedIn.add(new Pair<String, String>(msg, coreArtifact.getUUID()));
				}
			}
			for(final MDFObject boundaryArtifact : reuseUnit.mdfGetReuseUnitBoundary()) { // for all elements of the reuse-boundary
				if(((GMDObject)boundaryArtifact).isCheckedout()) {
					final String msg = Messages.getString("CheckReuseUnits.msg.boundaryNotCheckedIn"); //$NON-NLS-1$
					coreBoundaryNotCheckedIn.add(new Pair<String, String>(msg, boundaryArtifact.getUUID()));
				}
			}
		}
		if(coreBoundaryNotCheckedIn.isEmpty()){
			return;
		}
		// All offending core and boundary artifacts of one unit are merged into a single error
		// whose affected artifact is the unit.
		final ConsistencyCheckStatus error = createConsistencyCheckStatus();
		error.setSeverity(IStatus.ERROR);
		error.setDescription(Messages.getString("CheckReuseUnits.msg.failedCoreBoundary")); //$NON-NLS-1$
		error.setUuidOfAffectedArtifact(reuseUnit.getUUID());

		// The order of related artifacts follows HashSet iteration, so it is not stable between
		// runs.
		for(final Pair<String,String> msg :coreBoundaryNotCheckedIn){
			error.addRelatedArtifacts(msg.getValue2(),msg.getValue1());
		}

		detectedErrors.add(error); // add error to list of errors
	}

	private static void checkReusesCheckedIn(final MDFReuseUnit reuseUnit, final List<ConsistencyCheckStatus> detectedErrors) {
		final Set<Pair<String, String>> reuseOfReuseUnitNotCheckedIn = new HashSet<>();
		final GMDObject gmdReuseUnit = (GMDObject)reuseUnit;
		// This is the opposite condition to the core and boundary check, so each unit produces at
		// most one of the two errors.
		if(gmdReuseUnit.isCheckedout()) { // reuse unit must not be checked-in in order to check its reuses
			// Every reuse found while the unit is checked out is reported; the reuse's own state
			// is not examined.
			for ( final MDFObject reuse : MDFObjectUtil.getReUsesOfObject(reuseUnit, false) ) { // for all reuses to object
				final String msg = Messages.getString("CheckReuseUnits.msg.reuseNotCheckedIn");
				reuseOfReuseUnitNotCheckedIn.add(new Pair<String,String>(msg, reuse.getUUID()));
			}
		}
		if(reuseOfReuseUnitNotCheckedIn.isEmpty()){
			return;
		}
		final ConsistencyCheckStatus error = createConsistencyCheckStatus();
		error.setSeverity(IStatus.ERROR);
		error.setDescription(Messages.getString("CheckReuseUnits.msg.failedReuses")); //$NON-NLS-1$
		error.setUuidOfAffectedArtifact(reuseUnit.getUUID());

		for(final Pair<String, String> msg : reuseOfReuseUnitNotCheckedIn) {
			error.addRelatedArtifacts(msg.getValue2(), msg.getValue1());
		}

		detectedErrors.add(error); // add error out of all detected inconsistencies to list of detected errors
	}

	/**
	 * The "ok" result and every per-unit error share this name, so they are grouped under the same
	 * check.
	 */
	private static ConsistencyCheckStatus createConsistencyCheckStatus() {
		return new ConsistencyCheckStatus(Messages.getString("CheckReuseUnits.name")); //$NON-NLS-1$
	}
}
