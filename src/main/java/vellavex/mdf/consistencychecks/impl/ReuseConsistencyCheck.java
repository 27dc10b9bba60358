/*
 * Runs reuse consistency checks either over a whole outermost package or over the subtrees of
 * given root objects, and turns what it finds into a status tree. Both entry points return an
 * empty named status, without checking, when the outermost package lacks reusable container
 * support. The check runs inside runWithRequiredOutermostStates, which disables authority
 * management, dynamic loading and default value services for its duration. buildResultStatus then
 * files each inconsistency by source UUID into one of four category maps and wraps the resulting
 * statuses in an ERROR MultiStatus.
 */
package vellavex.mdf.consistencychecks.impl;

import vellavex.core.mm.container.lrs.LRSConsistencyCheck;
import vellavex.mdf.consistencychecks.ConsistencyCheckStatus;
import vellavex.mdf.consistencychecks.ConsistencyCheckTypeEnum;
import vellavex.mdf.consistencychecks.IModelConsistencyCheck;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import com.vector.annotations.obfuscation.Keep;
import com.vector.annotations.obfuscation.KeepPublicProtectedClassMembers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import lombok.SneakyThrows;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.osgi.service.component.annotations.Component;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

import vi.mdf.nodsl.modeling.util.ReuseInconsistentInformation;
import vi.mdf.nodsl.modeling.util.ReuseInconsistentInformation.InconsistentInformation;
import vi.mdf.nodsl.modeling.util.ReuseSyncChecker;

/**
 * The service property type=reuse is what distinguishes this check from other
 * IModelConsistencyCheck components.
 */
@Component(property = { "type=reuse" })
@Keep
@KeepPublicProtectedClassMembers
public class ReuseConsistencyCheck implements IModelConsistencyCheck
{
	// Resolved once at class load; if the bundle lacks the entry, the key text itself becomes the
	// name.
	private static final String STATUS_NAME = Messages.getString("CheckReuses.name");
	private static final String STATUS_DESCRIPTION_FAILED_RELATIONS =
		Messages.getString("CheckReuses.msg.failedRelations");

	@Override
	public ConsistencyCheckTypeEnum getType()
	{
		return ConsistencyCheckTypeEnum.MODEL;
	}

	@Override
	public int getRequiredFlags()
	{
		return 0;
	}

	// outermostToCheck is dereferenced at once, so it must not be null.
	@Override
	public IStatus checkConsistency(MDFOutermostPackage outermostToCheck)
	{
		if (outermostToCheck.hasReusableContainerSupport())
		{
			ReuseInconsistentInformation inconsistenciesInformation =
				runWithRequiredOutermostStates(outermostToCheck, () -> checkOutermost(outermostToCheck));
			return buildResultStatus(inconsistenciesInformation);
		}
		else
		{
			return new ConsistencyCheckStatus(STATUS_NAME);
		}
	}

	// Only the first root's outermost package decides support and receives the disabled states for
	// every root; a null or empty collection returns the empty status.
	public IStatus checkConsistency(Collection<MDFObject> rootsToCheck)
	{
		if (rootsToCheck != null && !rootsToCheck.isEmpty())
		{
			MDFOutermostPackage outermost = rootsToCheck.iterator().next().mdfGetOutermostPackage();
			if (outermost.hasReusableContainerSupport())
			{
				ReuseInconsistentInformation inconsistenciesInformation =
					runWithRequiredOutermostStates(outermost, () -> checkArtifacts(rootsToCheck));
				return buildResultStatus(inconsistenciesInformation);
			}
		}
		return new ConsistencyCheckStatus(STATUS_NAME);
	}

	// Visits each object that MDFObject::subtree yields for each root. New objects are checked
	// against their reuses, and existing objects have their changed reuses checked. Every object
	// also gets the individual LRS check. All findings go into one shared
	// ReuseInconsistentInformation.
	private static ReuseInconsistentInformation checkArtifacts(Collection<MDFObject> rootsToCheck)
	{
		ReuseSyncChecker reuseSyncChecker = new ReuseSyncChecker();
		LRSConsistencyCheck lrsChecker = new LRSConsistencyCheck();
		ReuseInconsistentInformation inconsistentInformation = new ReuseInconsistentInformation();
		rootsToCheck.stream().flatMap(MDFObject::subtree).forEach(object -> {
			if (object.refIsNewObject())
			{
				Set<MDFObject> reUsesOfObject =
					MDFObjectUtil.getReUsesOfObject(object, false);
				// For reuses {new, old} this is true; for {new} or no reuses it is false.
				boolean oldReusesExisting = reUsesOfObject.stream().anyMatch(reuse -> !reuse.refIsNewObject());

				reuseSyncChecker.checkNewReuse(object, inconsistentInformation, reUsesOfObject, oldReusesExisting,
					new NullProgressMonitor());
			}
			else
			{
				reuseSyncChecker.checkChangedReuses(inconsistentInformation, object, new NullProgressMonitor());
			}
			lrsChecker.ckeckLRSForIndividual(inconsistentInformation, object);
		});
		return inconsistentInformation;
	}

	// The three resources close in reverse order even if the supplier throws, so default value
	// services come back first and authority management last. The cast throws ClassCastException
	// for any other MDFOutermostPackage implementation. @SneakyThrows lets checked exceptions from
	// close propagate undeclared.
	@SneakyThrows
	private static <T> T runWithRequiredOutermostStates(MDFOutermostPackage outermostToCheck, Supplier<T> supplier)
	{
		try (MDFAutoCloseable noAuth = ((MDFOutermostPackageImpl) outermostToCheck).execWithAuthorityManagementDisabled())
		{
			try (MDFAutoCloseable noReload = ((MDFOutermostPackageImpl) outermostToCheck).execWithDynamicLoadDisabled())
			{
				try (MDFAutoCloseable noDefaultValues =
					((MDFOutermostPackageImpl) outermostToCheck).execWithDisabledDefaultValueServices())
				{
					return supplier.get();
				}
			}
		}
	}

	// The full-model reuse sync check runs first, then the LRS check adds its findings to the same
	// result object.
	private static ReuseInconsistentInformation checkOutermost(MDFOutermostPackage outermost)
	{
		ReuseSyncChecker reuseSyncChecker = new ReuseSyncChecker();
		ReuseInconsistentInformation inconsistentInformation = new ReuseInconsistentInformation();
		reuseSyncChecker.checkFullModel(outermost, inconsistentInformation, new NullProgressMonitor());

		LRSConsistencyCheck lrsConsistencyCheck = new LRSConsistencyCheck();
		lrsConsistencyCheck.checkForLRS(outermost, inconsistentInformation);
		return inconsistentInformation;
	}

	// Child statuses are ordered by group (attribute, composite, association, type), but order
	// within a group follows HashMap iteration and is unspecified.
	private static IStatus buildResultStatus(ReuseInconsistentInformation inconsistenciesInformation)
	{
		if (inconsistenciesInformation.isEmpty())
		{
			return new ConsistencyCheckStatus(STATUS_NAME);
		}
		else
		{
			// One status per source UUID per map, so several inconsistencies of one source in the
			// same group become related artifacts of a single status.
			Map<String, ConsistencyCheckStatus> attributeErrors = new HashMap<>();
			Map<String, ConsistencyCheckStatus> compositeErrors = new HashMap<>();
			Map<String, ConsistencyCheckStatus> associationErrors = new HashMap<>();
			Map<String, ConsistencyCheckStatus> typeErrors = new HashMap<>();

			inconsistenciesInformation.getInconsistencies().flattenedValues()
				.forEach(inconsistency -> buildConsistencyCheckStatus(attributeErrors, compositeErrors, associationErrors, typeErrors, inconsistency));

			List<ConsistencyCheckStatus> inconsistencies = new ArrayList<>();
			inconsistencies.addAll(attributeErrors.values());
			inconsistencies.addAll(compositeErrors.values());
			inconsistencies.addAll(associationErrors.values());
			inconsistencies.addAll(typeErrors.values());

			return new MultiStatus("vellavex.mdf", IStatus.ERROR, inconsistencies.toArray(new ConsistencyCheckStatus[inconsistencies.size()]),
					Messages.getString("CheckReuses.msg.failed"), null);
		}
	}

	// Picks both the builder and the target map by inconsistency type. TYPE_OF, INNER,
	// INNER_REUSE_UNIT and ASSET_CORE share the association map, and TYPE, LRS_CONFLICT and
	// CI_STATUS_CONFLICT share the type map. Within a shared map, the first inconsistency seen for
	// a source fixes that status's description. For example, TYPE followed by LRS_CONFLICT for one
	// UUID files the LRS references under the different-type status.
	private static void buildConsistencyCheckStatus(Map<String, ConsistencyCheckStatus> attributeErrors,
			Map<String, ConsistencyCheckStatus> compositeErrors, Map<String, ConsistencyCheckStatus> associationErrors,
			Map<String, ConsistencyCheckStatus> typeErrors,
			InconsistentInformation inconsistency)
	{
		String srcUuid = inconsistency.getReuseToCheck().getUUID();
		// With no reference, dstUuid stays null and is passed on as the related artifact id.
		String dstUuid = inconsistency.getReference() != null ? inconsistency.getReference().getUuid() : null;

		switch (inconsistency.getType())
		{
		case VERSION_ATTRIBUTE:
			buildVersionAttributeConsistentyCheckStatus(attributeErrors, inconsistency, srcUuid, dstUuid);
			break;
		case COMPOSITE:
			buildCompositeConsistentyCheckStatus(compositeErrors, inconsistency, srcUuid, dstUuid);
			break;
		case TYPE_OF:
			buildTypeOfConsistentyCheckStatus(associationErrors, inconsistency, srcUuid, dstUuid);
			break;
		case INNER:
			// intentional fall-through
		case INNER_REUSE_UNIT:
			buildInnerRelationConsistentyCheckStatus(associationErrors, inconsistency, srcUuid, dstUuid);
			break;
		// TYPE adds no related artifact; repeats for the same source leave the existing status
		// unchanged.
		case TYPE:
			typeErrors.computeIfAbsent(srcUuid,
					key -> createConsistencyCheckStatus(Messages.getString("CheckReuses.differentType"), srcUuid));
			break;
		case ASSET_CORE:
			buildAssetCoreConsistentyCheckStatus(associationErrors, inconsistency, srcUuid, dstUuid);
			break;
		case LRS_CONFLICT:
			buildLRSConflictConsistentyCheckStatus(typeErrors, inconsistency, srcUuid);
			break;
		case CI_STATUS_CONFLICT:
			buildCIConflictConsistentyCheckStatus(typeErrors, inconsistency, srcUuid, dstUuid);
			break;
		// Types not listed here produce no status at all.
		default:
			break;
		}
	}

	// dstTargetUuid is read the same way as dstUuid, so both carry the reference UUID; this case
	// needs a non-null reference.
	private static void buildCIConflictConsistentyCheckStatus(Map<String, ConsistencyCheckStatus> typeErrors,
			InconsistentInformation inconsistency, String srcUuid, String dstUuid)
	{
		ConsistencyCheckStatus checkStatus =
			typeErrors.computeIfAbsent(srcUuid, key -> createConsistencyCheckStatus(
							Messages.getString("CheckReuses.msg.differentCheckInStates"), srcUuid));

		String dstTargetUuid = inconsistency.getReference().getUuid();
		checkStatus.addRelatedArtifacts(dstUuid,
			Messages.getString("CheckReuses.msg.differentCheckInStates.detail"),
			dstTargetUuid);
	}

	// Adds one related artifact per reference, its message filled with the local reuse sequence of
	// that reference's container. The value is boxed for the varargs formatter, which for a plain
	// {0} formats with locale grouping (e.g. 1234 as "1,234" in English).
	private static void buildLRSConflictConsistentyCheckStatus(Map<String, ConsistencyCheckStatus> typeErrors,
			InconsistentInformation inconsistency, String srcUuid)
	{
		ConsistencyCheckStatus checkStatus =
			typeErrors.computeIfAbsent(srcUuid, key -> createConsistencyCheckStatus(
							Messages.getString("CheckReuses.multipleLrs"), srcUuid));

		for (MDFObject reference : inconsistency.getReferences())
		{
			checkStatus.addRelatedArtifacts(reference.getUUID(),
				Messages.getString("CheckReuses.multipleLrs.reason",
					Integer.valueOf(reference.mdfGetMDFContainer().mdfGetLocalReuseSequence())));
		}
	}

	// Unlike the relation builders, one inconsistency here may add several related artifacts, one
	// per new value artifact.
	private static void buildAssetCoreConsistentyCheckStatus(Map<String, ConsistencyCheckStatus> associationErrors,
			InconsistentInformation inconsistency, String srcUuid, String dstUuid)
	{
		ConsistencyCheckStatus checkStatus = associationErrors.computeIfAbsent(srcUuid,
				key -> createConsistencyCheckStatus(STATUS_DESCRIPTION_FAILED_RELATIONS, srcUuid));
		createRelatedArtifactForAssetCore(inconsistency, dstUuid, checkStatus);
	}

	// When getDestinationTargetUUID finds no single candidate, the target is null and
	// MessageFormat prints it as "null".
	private static void buildTypeOfConsistentyCheckStatus(Map<String, ConsistencyCheckStatus> associationErrors,
			InconsistentInformation inconsistency, String srcUuid, String dstUuid)
	{
		ConsistencyCheckStatus checkStatus = associationErrors.computeIfAbsent(srcUuid,
				key -> createConsistencyCheckStatus(STATUS_DESCRIPTION_FAILED_RELATIONS, srcUuid));
		String dstTargetUuid = getDestinationTargetUUID(inconsistency);
		checkStatus.addRelatedArtifacts(dstUuid,
			Messages.getString("CheckReuses.msg.missingTypeOfRelation", inconsistency.getRoleName(),
				dstTargetUuid),
			dstTargetUuid);
	}

	// Serves both INNER and INNER_REUSE_UNIT, which therefore produce identical messages.
	private static void buildInnerRelationConsistentyCheckStatus(Map<String, ConsistencyCheckStatus> associationErrors,
			InconsistentInformation inconsistency, String srcUuid, String dstUuid)
	{
		ConsistencyCheckStatus checkStatus = associationErrors.computeIfAbsent(srcUuid,
				key -> createConsistencyCheckStatus(STATUS_DESCRIPTION_FAILED_RELATIONS, srcUuid));
		String dstTargetUuid = getDestinationTargetUUID(inconsistency);
		checkStatus.addRelatedArtifacts(dstUuid,
			Messages.getString("CheckReuses.msg.missingTypedRelation", inconsistency.getRoleName(),
				dstTargetUuid),
			dstTargetUuid);
	}

	// Composite problems get their own map, so they never merge with association statuses for the
	// same source.
	private static void buildCompositeConsistentyCheckStatus(Map<String, ConsistencyCheckStatus> compositeErrors,
			InconsistentInformation inconsistency, String srcUuid, String dstUuid)
	{
		ConsistencyCheckStatus checkStatus =
			compositeErrors.computeIfAbsent(srcUuid,
				key -> createConsistencyCheckStatus(
					Messages.getString("CheckReuses.msg.failedCompositeChildren"), srcUuid));
		String dstTargetUuid = getDestinationTargetUUID(inconsistency);
		checkStatus.addRelatedArtifacts(dstUuid,
			Messages.getString("CheckReuses.msg.missingCompositeRelation", inconsistency.getRoleName(),
				dstTargetUuid),
			dstTargetUuid);
	}

	// Uses the two-argument overload because the message names only the role, not a target
	// artifact.
	private static void buildVersionAttributeConsistentyCheckStatus(Map<String, ConsistencyCheckStatus> attributeErrors,
			InconsistentInformation inconsistency, String srcUuid, String dstUuid)
	{
		ConsistencyCheckStatus checkStatus =
			attributeErrors.computeIfAbsent(srcUuid,
				key -> createConsistencyCheckStatus(
					Messages.getString("CheckReuses.msg.failedVersionAttributes"), srcUuid));

		checkStatus.addRelatedArtifacts(dstUuid,
			Messages.getString("CheckReuses.msg.wrongAttributeValue", inconsistency.getRoleName()));
	}

	// Prefers a sole new value artifact, then a sole reference value artifact. For example, two
	// new values and one reference value yields the reference value's UUID, while two of each
	// yields null.
	private static String getDestinationTargetUUID(InconsistentInformation inconsistency)
	{
		Collection<MDFObject> newValueArtifacts = inconsistency.getNewValueArtifacts();
		if (newValueArtifacts.size() == 1)
		{
			return newValueArtifacts.iterator().next().getUUID();
		}
		Collection<MDFObject> referenceValueArtifacts = inconsistency.getReferenceValueArtifacts();
		if (referenceValueArtifacts.size() == 1)
		{
			return referenceValueArtifacts.iterator().next().getUUID();
		}
		return null;
	}

	// An empty new value collection is reported once, with the differentNumberOfCoreArtifacts
	// message and a null target.
	private static void createRelatedArtifactForAssetCore(InconsistentInformation inconsistency,
			String dstUuid, ConsistencyCheckStatus checkStatus)
	{
		Collection<MDFObject> newValueArtifacts = inconsistency.getNewValueArtifacts();
		if (newValueArtifacts.isEmpty())
		{
			checkStatus.addRelatedArtifacts(dstUuid,
				Messages.getString("CheckReuses.msg.differentNumberOfCoreArtifacts"), null);
		}
		else
		{
			newValueArtifacts.forEach(artifact -> addRelatedArtifactsToCheckStatus(dstUuid, checkStatus, artifact));
		}
	}

	private static void addRelatedArtifactsToCheckStatus(String dstUuid, ConsistencyCheckStatus checkStatus,
			MDFObject targetObject)
	{
		String dstTargetUuid = targetObject.getUUID();
		checkStatus.addRelatedArtifacts(dstUuid,
			Messages.getString("CheckReuses.msg.missingCoreArtifact", dstTargetUuid), dstTargetUuid);
	}

	// Every grouped status is built here with ERROR severity, the shared name and the source UUID
	// as its affected artifact.
	private static ConsistencyCheckStatus createConsistencyCheckStatus(String description,
			String uuidOfAffectedArtifact)
	{
		ConsistencyCheckStatus error = new ConsistencyCheckStatus(STATUS_NAME);
		error.setSeverity(IStatus.ERROR);
		error.setDescription(description);
		error.setUuidOfAffectedArtifact(uuidOfAffectedArtifact);
		return error;
	}

}
