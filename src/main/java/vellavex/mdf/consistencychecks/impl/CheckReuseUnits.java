/*
 * Runs a model-level consistency check over every reuse unit in an outermost package and reports
 * the problems as Eclipse statuses. checkConsistency walks the units with authority management and
 * dynamic loading both switched off, and skips any unit it has already seen by UUID. Each unit
 * goes through three checks: core and boundary checked in, reuses checked in, and matching core
 * artifacts. All three append to one shared error list, and that list is then turned into a single
 * status or a MultiStatus.
 */
package vellavex.mdf.consistencychecks.impl;

import vellavex.mdf.consistencychecks.ConsistencyCheckStatus;
import vellavex.mdf.consistencychecks.ConsistencyCheckTypeEnum;
import vellavex.mdf.consistencychecks.IModelConsistencyCheck;
import vellavex.utilities.Pair;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import com.vector.annotations.obfuscation.Keep;
import com.vector.annotations.obfuscation.KeepPublicProtectedClassMembers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.osgi.service.component.annotations.Component;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFReuseUnit;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Consistency checks for all relevant artifacts in a reuseUnit
 *
 */
@Component
@Keep
@KeepPublicProtectedClassMembers
public class CheckReuseUnits implements IModelConsistencyCheck {

    @Override
    public ConsistencyCheckTypeEnum getType() {
        return ConsistencyCheckTypeEnum.MODEL;
    }

    @Override
    public int getRequiredFlags() {
        return 0;
    }

    /**
     * Lombok's SneakyThrows rethrows checked exceptions, for example from closing the two scopes,
     * without declaring them.
     */
    @Override
    @SneakyThrows
    public IStatus checkConsistency(MDFOutermostPackage outermostToCheck) {
        // A package without reusable containers or revision support is not checked. It gets the
        // same name-only status that a clean run returns.
        if (!outermostToCheck.hasReusableContainerSupport()
                || !outermostToCheck.getDB().getDatabaseSupportKnowledge().hasRevisionSupport()) {
            return new ConsistencyCheckStatus(Messages.getString("CheckReuseUnits.name"));
        }

        List<ConsistencyCheckStatus> errors;

        // The traversal runs inside both scopes. They close in reverse order when the block exits,
        // including when it exits by an exception.
        try (MDFAutoCloseable noAuth = ((MDFOutermostPackageImpl) outermostToCheck).execWithAuthorityManagementDisabled();
                MDFAutoCloseable noReload = ((MDFOutermostPackageImpl) outermostToCheck).execWithDynamicLoadDisabled()) {
            errors = checkOutermost(outermostToCheck);
        }

        // Zero errors gives the name-only status, and one error is returned as it is. Two or more
        // are wrapped as children of a MultiStatus with ERROR severity.
        if (errors.size() == 0) {
            return new ConsistencyCheckStatus(Messages.getString("CheckReuseUnits.name"));
        } else if (errors.size() == 1) {
            return errors.get(0);
        } else {
            MultiStatus result = new MultiStatus("vellavex.mdf", IStatus.ERROR, errors.toArray(new ConsistencyCheckStatus[errors.size()]),
                    Messages.getString("CheckReuseUnits.msg.failed"), null);
            return result;
        }
    }

    private List<ConsistencyCheckStatus> checkOutermost(MDFOutermostPackage outermost) {

        List<ConsistencyCheckStatus> detectedErrors = new ArrayList<>();

        // Holds the UUIDs of units already handled. A unit returned under more than one base class
        // is checked only once, at its first occurrence.
        Set<String> uuidsAlreadyProcessed = new HashSet<>();

        for (MDFClass mdfClass : outermost.getReuseUnitBaseClasses()) {
            for (Object reuseUnitBaseType : mdfClass.refAllOfType()) {
                // Objects from refAllOfType that are not reuse units are ignored.
                if (reuseUnitBaseType instanceof MDFReuseUnit) {
                    MDFReuseUnit reuseUnit = (MDFReuseUnit) reuseUnitBaseType;
                    if (uuidsAlreadyProcessed.contains(reuseUnit.getUUID())) {
                        continue;
                    }
                    uuidsAlreadyProcessed.add(reuseUnit.getUUID());
                    checkReuseUnit(reuseUnit, detectedErrors);
                }
            }
        }

        return detectedErrors;
    }

    /**
     * The three checks append to detectedErrors in this fixed order, so a unit's errors appear
     * grouped in that order. Because of their isCheckedout guards, checkCoreAndBoundaryCheckedIn
     * can report only for a checked-in unit and checkReusesCheckedIn only for a checked-out one.
     */
    private void checkReuseUnit(MDFReuseUnit reuseUnit, List<ConsistencyCheckStatus> detectedErrors) {
        checkCoreAndBoundaryCheckedIn(reuseUnit, detectedErrors);
        checkReusesCheckedIn(reuseUnit, detectedErrors);
        checkCoreArtefacts(reuseUnit, detectedErrors);
    }

    /**
     * Check for reuses of ReuseUnit if they have the same core artefacts.
     *
     */
    private void checkCoreArtefacts(MDFReuseUnit reuseUnit, List<ConsistencyCheckStatus> detectedErrors) {
        Set<MDFReuseUnit> reuses = MDFObjectUtil.getReUsesOfObject(reuseUnit, false);
        if (reuses.isEmpty()) {
            return;
        }

        // Maps each core artifact of the original unit by its version ID. If two core objects
        // share a version ID, the later one replaces the earlier, but only the presence of a key
        // is looked up later.
        Map<String, MDFObject> versionID2MDFObject = new HashMap<>();
        Collection<MDFObject> reuseUnitCore = reuseUnit.mdfGetReuseUnitCore();
        for (MDFObject mdfObject : reuseUnitCore) {
            versionID2MDFObject.put(mdfObject.mdfGetVersionID(), mdfObject);
        }

        for (MDFReuseUnit reuseOfReuseUnit : reuses) {
            Collection<MDFObject> core = reuseOfReuseUnit.mdfGetReuseUnitCore();
            // The sizes of the two core collections are compared, not the map size. A count
            // mismatch yields a single error naming the original unit and skips the per-artifact
            // comparison for that reuse.
            if (core.size() != reuseUnitCore.size()) {
                ConsistencyCheckStatus error = new ConsistencyCheckStatus(Messages.getString("CheckReuseUnits.name"));
                error.setSeverity(IStatus.ERROR);
                error.setDescription(Messages.getString("CheckReuseUnits.msg.failedCoreBoundary"));
                error.setUuidOfAffectedArtifact(reuseOfReuseUnit.getUUID());
                error.addRelatedArtifacts(reuseUnit.getUUID(), Messages.getString("CheckReuseUnits.msg.differentCountCoreArtifacts"));
                detectedErrors.add(error);
            } else {
                // With equal counts, each reuse core object whose version ID is missing from the
                // original gives its own error. Example: original versions {a, b} and reuse
                // versions {a, c} produce exactly one error, for the object with version c.
                for (MDFObject mdfObject : core) {
                    MDFObject reuseInOriginal = versionID2MDFObject.get(mdfObject.mdfGetVersionID());
                    if (reuseInOriginal == null) {
                        ConsistencyCheckStatus error = new ConsistencyCheckStatus(Messages.getString("CheckReuseUnits.name"));
                        error.setSeverity(IStatus.ERROR);
                        error.setDescription(Messages.getString("CheckReuseUnits.msg.failedCoreBoundary"));
                        error.setUuidOfAffectedArtifact(reuseOfReuseUnit.getUUID());
                        error.addRelatedArtifacts(mdfObject.getUUID(), Messages.getString("CheckReuseUnits.msg.differentArtifactInCore"));
                        detectedErrors.add(error);
                    }
                }
            }
        }
    }

    /**
     * Check for all core and boundary elements of a checked-in ReuseUnit if
     * they are checkedIn. If this is not the case the artifacts could not be
     * used in a reuseUnit
     */
    private void checkCoreAndBoundaryCheckedIn(MDFReuseUnit reuseUnit, List<ConsistencyCheckStatus> detectedErrors) {
        // Stores message and UUID pairs. Identical pairs collapse, but an artifact that is both
        // core and boundary is listed twice because its two messages differ.
        Set<Pair<String, String>> coreBoundaryNotCheckedIn = new HashSet<>();

        // A checked-out unit yields no entries here, so nothing is reported by this check for it.
        if (!reuseUnit.isCheckedout()) {
            // for core artefacts check isCheckedout -> add to the list
            for (MDFObject coreArtifact : reuseUnit.mdfGetReuseUnitCore()) {
                if (coreArtifact.isCheckedout()) {
                    String msg = Messages.getString("CheckReuseUnits.msg.coreNotCheckedIn");
                    coreBoundaryNotCheckedIn.add(new Pair<String, String>(msg, coreArtifact.getUUID()));
                }
            }
            // for boundary artefacts check isCheckedout -> add to the list
            for (MDFObject boundaryArtifact : reuseUnit.mdfGetReuseUnitBoundary()) {
                if (boundaryArtifact.isCheckedout()) {
                    String msg = Messages.getString("CheckReuseUnits.msg.boundaryNotCheckedIn");
                    coreBoundaryNotCheckedIn.add(new Pair<String, String>(msg, boundaryArtifact.getUUID()));
                }
            }
        }

        // All offending artifacts are bundled into one error on the unit. Because the pairs sit in
        // a HashSet, the order of the related artifacts is not defined.
        if (coreBoundaryNotCheckedIn.size() > 0) {
            ConsistencyCheckStatus error = new ConsistencyCheckStatus(Messages.getString("CheckReuseUnits.name"));
            error.setSeverity(IStatus.ERROR);
            error.setDescription(Messages.getString("CheckReuseUnits.msg.failedCoreBoundary"));
            error.setUuidOfAffectedArtifact(reuseUnit.getUUID());

            for (Pair<String, String> msg : coreBoundaryNotCheckedIn) {
                // The arguments are swapped: the pair keeps the message first, but
                // addRelatedArtifacts takes the UUID first.
                error.addRelatedArtifacts(msg.getValue2(), msg.getValue1());
            }
            detectedErrors.add(error);
        }
    }

    /**
     * Reports all reuses of a checked-out ReuseUnit as an error.
     */
    private void checkReusesCheckedIn(MDFReuseUnit reuseUnit, List<ConsistencyCheckStatus> detectedErrors) {
        Set<Pair<String, String>> reuseOfReuseUnitNotCheckedIn = new HashSet<>();

        // Each reuse is reported whatever its own checkout state, since only the original unit's
        // state is tested. Every pair carries the same message, so the set removes duplicates by
        // UUID alone.
        if (reuseUnit.isCheckedout()) {
            // every reuse of a checked-out ReuseUnit -> add to the list
            for (MDFObject reuse : MDFObjectUtil.getReUsesOfObject(reuseUnit, false)) {
                String msg = Messages.getString("CheckReuseUnits.msg.reuseNotCheckedIn");

                reuseOfReuseUnitNotCheckedIn.add(new Pair<String, String>(msg, reuse.getUUID()));
            }
        }

        // No reuses, or a checked-in unit, leaves the set empty and adds no error.
        if (reuseOfReuseUnitNotCheckedIn.size() > 0) {
            ConsistencyCheckStatus error = new ConsistencyCheckStatus(Messages.getString("CheckReuseUnits.name"));
            error.setSeverity(IStatus.ERROR);
            error.setDescription(Messages.getString("CheckReuseUnits.msg.failedReuses"));
            error.setUuidOfAffectedArtifact(reuseUnit.getUUID());

            for (Pair<String, String> msg : reuseOfReuseUnitNotCheckedIn) {
                error.addRelatedArtifacts(msg.getValue2(), msg.getValue1());
            }
            detectedErrors.add(error);
        }
    }

}
