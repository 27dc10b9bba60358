/*
 * Validates the composed UUID of every non-removed object in the package's UUID map. Each UUID
 * needs context and object parts. A non-root object must match its version root's context, and
 * also its revision and branch when the database supports them. With branch support, version roots
 * on the same branch must not share a revision unless one is a reuse of the other. Parsed UUIDs
 * and per-branch roots live in maps local to one run. Findings are grouped per object and category
 * into statuses, which are then aggregated like the other checks.
 */
package vellavex.mdf.consistencychecks.impl;

import vellavex.log.Log;
import vellavex.mdf.consistencychecks.ConsistencyCheckStatus;
import vellavex.mdf.consistencychecks.ConsistencyCheckStatus.RelatedArtifactAndInfo;
import vellavex.mdf.consistencychecks.ConsistencyCheckTypeEnum;
import vellavex.mdf.consistencychecks.IModelConsistencyCheck;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;

import com.vector.annotations.obfuscation.Keep;
import com.vector.annotations.obfuscation.KeepPublicProtectedClassMembers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.osgi.service.component.annotations.Component;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

import vi.mdf.nodsl.modeling.util.uuid.ComposedUUIDUtilMDF;

@Component
@Keep
@KeepPublicProtectedClassMembers
public class DependentArtifactUUIDConsistencyCheck implements IModelConsistencyCheck
{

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

	@Override
	@SneakyThrows
	public IStatus checkConsistency(final MDFOutermostPackage outermostToCheck)
	{
		if (!outermostToCheck.hasReusableContainerSupport())
		{
			return new ConsistencyCheckStatus(Messages.getString("CheckDependentArtifactUUID.name.common")); //$NON-NLS-1$
		}
		// The two support flags are read once per run and decide whether the revision and branch
		// comparisons apply at all.
		final boolean branchSupport = outermostToCheck.getDB().getDatabaseSupportKnowledge().hasBranchSupport();
		final boolean revisionSupport = outermostToCheck.getDB().getDatabaseSupportKnowledge().hasRevisionSupport();
		List<IStatus> errors = new ArrayList<>();
		// `string2comp` caches parse results, so a version root's UUID is parsed once even though
		// many children compare against it. `branches` holds the roots already seen per branch
		// UUID.
		Map<String, ComposedUUID> string2comp = new HashMap<>();
		Map<String, List<MDFObject>> branches = new HashMap<>();
		MDFOutermostPackageImpl outermostImpl = (MDFOutermostPackageImpl) outermostToCheck;
		try (MDFAutoCloseable noAuth = outermostImpl.execWithAuthorityManagementDisabled())
		{
			try (MDFAutoCloseable noReload = outermostImpl.execWithDynamicLoadDisabled())
			{
				// The traversal order of this map decides which of two conflicting roots is
				// reported in the branch check.
				for (Map.Entry<String, MDFObject> entry : outermostImpl.getUUID2MDFObject().entrySet())
				{
					MDFObject objectToCheck = entry.getValue();
					if (objectToCheck.mdfIsRemoved())
					{
						continue;
					}
					ComposedUUID objId;
					objId = getComposedUUID(string2comp, objectToCheck.getUUID());
					String contextUUID = objId.getContextUUID();
					MDFObject root = getVersionRoot(objectToCheck);
					// A null root means the composite chain ended without reaching a container
					// root; such an object is logged and excluded from all further checks.
					if (root == null)
					{
						Log.errorMessage("Object without parent: " + objectToCheck.refGetType() + " " + objectToCheck, new Object[0]); //$NON-NLS-1$ //$NON-NLS-2$
						getVersionRoot(objectToCheck);
						continue;
					}
					// These common findings, a missing context part or object part, are reported
					// against the version root and go into their own status, separate from the
					// dependent-artifact findings.
					List<RelatedArtifactAndInfo> relatedArtifactInfoCommon = new ArrayList<>();
					if (contextUUID == null)
					{
						RelatedArtifactAndInfo info = new RelatedArtifactAndInfo(root.getUUID(),
								Messages.getString("CheckDependentArtifactUUID.msg.noContextUUID")); //$NON-NLS-1$
						relatedArtifactInfoCommon.add(info);
					}
					if (objId.getObjectUUID() == null)
					{
						RelatedArtifactAndInfo info = new RelatedArtifactAndInfo(root.getUUID(),
								Messages.getString("CheckDependentArtifactUUID.msg.noObjectUUID")); //$NON-NLS-1$
						relatedArtifactInfoCommon.add(info);
					}
					addInfosToErrorList(objectToCheck, relatedArtifactInfoCommon, errors, Messages.getString("CheckDependentArtifactUUID.name.common"), //$NON-NLS-1$
							Messages.getString("CheckDependentArtifactUUID.msg.failed.common")); //$NON-NLS-1$
					if (!objectToCheck.mdfIsMDFContainerRoot())
					{
						ComposedUUID parentId = getComposedUUID(string2comp, root.getUUID());
						List<RelatedArtifactAndInfo> relatedArtifactInfo = new ArrayList<>();
						// This is a null-safe comparison: two null values count as equal, and null
						// against non-null counts as a mismatch. For example, object context "c1"
						// against parent context "c2" yields `wrongContextId`.
						if ((contextUUID == null && parentId.getContextUUID() != null) || (contextUUID != null && !contextUUID.equals(parentId.getContextUUID())))
						{
							RelatedArtifactAndInfo info = new RelatedArtifactAndInfo(root.getUUID(), Messages.getString("CheckDependentArtifactUUID.msg.wrongContextId")); //$NON-NLS-1$
							relatedArtifactInfo.add(info);
						}
						// The same null-safe comparison applies to the revision, but only when the
						// database supports revisions.
						if (revisionSupport && ((objId.getRevision() == null && parentId.getRevision() != null) || (objId.getRevision() != null && !objId.getRevision().equals(parentId.getRevision()))))
						{
							RelatedArtifactAndInfo info = new RelatedArtifactAndInfo(root.getUUID(), Messages.getString("CheckDependentArtifactUUID.msg.wrongRevision")); //$NON-NLS-1$
							relatedArtifactInfo.add(info);
						}
						if (branchSupport && ((objId.getBranchUUID() == null && parentId.getBranchUUID() != null) || (objId.getBranchUUID() != null && !objId.getBranchUUID().equals(parentId.getBranchUUID()))))
						{
							RelatedArtifactAndInfo info = new RelatedArtifactAndInfo(root.getUUID(), Messages.getString("CheckDependentArtifactUUID.msg.wrongBranchId")); //$NON-NLS-1$
							relatedArtifactInfo.add(info);
						}
						addInfosToErrorList(objectToCheck, relatedArtifactInfo, errors, Messages.getString("CheckDependentArtifactUUID.name.dependentArtifact"), //$NON-NLS-1$
								Messages.getString("CheckDependentArtifactUUID.msg.failed.dependentArtifact")); //$NON-NLS-1$
					} else
					{
						// A version root has no parent to compare against; its only extra check is
						// branch uniqueness, and only when branches are supported.
						List<RelatedArtifactAndInfo> relatedArtifactInfo = new ArrayList<>();
						if (branchSupport)
						{
							checkBranchUniqueness(objectToCheck, branches, string2comp, relatedArtifactInfo);
						}
						addInfosToErrorList(objectToCheck, relatedArtifactInfo, errors, Messages.getString("CheckDependentArtifactUUID.name.versionArtifact"), //$NON-NLS-1$
								Messages.getString("CheckDependentArtifactUUID.msg.failed.versionArtifact")); //$NON-NLS-1$
					}
				}
			}
		}
		if (errors.isEmpty())
		{
			return new ConsistencyCheckStatus(Messages.getString("CheckDependentArtifactUUID.name.common")); //$NON-NLS-1$
		} else if (errors.size() == 1)
		{
			return errors.get(0);
		} else
		{
			// Every entry in `errors` is built as a `ConsistencyCheckStatus` by
			// `addInfosToErrorList`, so the typed array copy succeeds.
			final MultiStatus result = new MultiStatus("vellavex.mdf", IStatus.ERROR, errors.toArray(new ConsistencyCheckStatus[errors.size()]), //$NON-NLS-1$
					Messages.getString("CheckDependentArtifactUUID.msg.failed.common"), null); //$NON-NLS-1$
			return result;
		}
	}

	/**
	 * Adds nothing for an empty list, so an object without findings contributes no status.
	 * Otherwise it adds one ERROR status per object and category, carrying each finding as a
	 * related artifact.
	 */
	private static void addInfosToErrorList(MDFObject objectToCheck, List<RelatedArtifactAndInfo> relatedArtifactInfo, List<IStatus> errors, String statusName,
			String failedMessage)
	{
		if (!relatedArtifactInfo.isEmpty())
		{
			final ConsistencyCheckStatus error = new ConsistencyCheckStatus(statusName);
			error.setSeverity(IStatus.ERROR);
			error.setDescription(failedMessage);
			error.setUuidOfAffectedArtifact(objectToCheck.getUUID());
			for (RelatedArtifactAndInfo info : relatedArtifactInfo)
			{
				error.addRelatedArtifacts(info.getUuid(), info.getInfo());
			}
			errors.add(error);
		}
	}

	private ComposedUUID getComposedUUID(Map<String, ComposedUUID> string2comp, String uuid)
	{
		// The map acts as a memo keyed by the raw UUID string, so repeated lookups of the same
		// UUID reuse one parsed object.
		ComposedUUID result = string2comp.get(uuid);
		if (result == null)
		{
			result = ComposedUUIDParser.parseComposedUUID(uuid);
			string2comp.put(uuid, result);
		}
		return result;
	}

	private MDFObject getVersionRoot(MDFObject child)
	{
		if (child.mdfIsMDFContainerRoot())
		{
			return child;
		}
		// Walks up the immediate composites until a container root appears.
		MDFObject toCheck = child.refImmediateComposite();
		while (toCheck != null)
		{
			if (toCheck.mdfIsMDFContainerRoot())
			{
				return toCheck;
			}
			toCheck = toCheck.refImmediateComposite();
		}
		// This line is reached only when the chain ends without a container root, so the returned
		// value is null.
		return toCheck;
	}

	/**
	 * Every root seen for a branch UUID is kept; a later root with that branch is reported against
	 * each earlier one that it is not a reuse of and that has the same revision. Roots with a null
	 * branch UUID share one key.
	 */
	private void checkBranchUniqueness(MDFObject objectToCheck, Map<String, List<MDFObject>> branches, Map<String, ComposedUUID> string2comp,
			List<RelatedArtifactAndInfo> relatedArtifactInfo)
	{
		String branchUUID = getComposedUUID(string2comp, objectToCheck.getUUID()).getBranchUUID();
		// A `HashMap` accepts a null key, which is what lets null branch UUIDs collect in one
		// list.
		List<MDFObject> sameBranch = branches.computeIfAbsent(branchUUID, key -> new ArrayList<>());
		for (MDFObject existingObject : sameBranch)
		{
			if (!objectToCheck.isReuseOf(existingObject) && ComposedUUIDUtilMDF.isSameRevision(objectToCheck, existingObject))
			{
				relatedArtifactInfo.add(new RelatedArtifactAndInfo(objectToCheck.getUUID(), Messages.getString("CheckDependentArtifactUUID.msg.sameBranchId"), //$NON-NLS-1$
						existingObject.getUUID()));
			}
		}
		// The object is added only after the comparison, so it is never compared with itself. For
		// two roots R1 and R2 with the same branch and revision and no reuse, only whichever comes
		// second is reported, with the first as the related UUID.
		sameBranch.add(objectToCheck);
	}

}
