/*
 * Model-level check that walks the containment tree under every root. It reports objects that are
 * checked out beneath a checked-in parent, and checked-in objects whose typeOf targets are checked
 * out. It returns a plain status early when the package lacks reusable container support, or when
 * the database neither supports revisions nor is file-based. The walk runs with authority
 * management and dynamic loading suspended, and all findings go into one shared list. With no
 * findings the result is a plain status; one finding is returned as it is; several are wrapped in
 * an ERROR `MultiStatus`.
 */
package vellavex.mdf.consistencychecks.impl;

import vellavex.mdf.consistencychecks.ConsistencyCheckStatus;
import vellavex.mdf.consistencychecks.ConsistencyCheckTypeEnum;
import vellavex.mdf.consistencychecks.IModelConsistencyCheck;

import com.vector.annotations.obfuscation.Keep;
import com.vector.annotations.obfuscation.KeepPublicProtectedClassMembers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.osgi.service.component.annotations.Component;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

@Component
@Keep
@KeepPublicProtectedClassMembers
public class CheckinStateConsistencyCheck implements IModelConsistencyCheck
{

	@Override
	public ConsistencyCheckTypeEnum getType()
	{
		return ConsistencyCheckTypeEnum.MODEL;
	}

	@Override
	public int getRequiredFlags()
	{
		// With no required bits, `invalidFlags & 0` is always zero, so the service never skips
		// this check because of flags.
		return 0;
	}

	@Override
	@SneakyThrows
	public IStatus checkConsistency(final MDFOutermostPackage outermostToCheck)
	{
		if (!outermostToCheck.hasReusableContainerSupport())
		{
			return new ConsistencyCheckStatus(Messages.getString("CheckCheckinState.name")); //$NON-NLS-1$
		}
		if (!outermostToCheck.getDB().getDatabaseSupportKnowledge().hasRevisionSupport() && !outermostToCheck.getDB().getLoginInfo().isFileBased())
		{
			return new ConsistencyCheckStatus(Messages.getString("CheckCheckinState.name")); //$NON-NLS-1$
		}
		final List<IStatus> errors = new ArrayList<>();
		// Both scopes are closed in reverse order when the blocks exit, even on an exception.
		// `@SneakyThrows` lets checked exceptions thrown by `close()` propagate without being
		// declared.
		try (MDFAutoCloseable noAuth = ((MDFOutermostPackageImpl) outermostToCheck).execWithAuthorityManagementDisabled())
		{
			try (MDFAutoCloseable noReload = ((MDFOutermostPackageImpl) outermostToCheck).execWithDynamicLoadDisabled())
			{
				for (MDFObject root : outermostToCheck.getRoots())
				{
					// Each root starts with `parentCheckedOut` set to true, so a checked-out root
					// is never reported as wrongly checked out.
					checkConsistencyRecursive(root, true, errors);
				}
			}
		}
		if (errors.size() == 0)
		{
			return new ConsistencyCheckStatus(Messages.getString("CheckCheckinState.name")); //$NON-NLS-1$
		} else if (errors.size() == 1)
		{
			return errors.get(0);
		} else
		{
			// Every entry in `errors` is built as a `ConsistencyCheckStatus`, so copying them into
			// a `ConsistencyCheckStatus[]` cannot raise `ArrayStoreException`.
			final MultiStatus result = new MultiStatus("vellavex.mdf", IStatus.ERROR, errors.toArray(new ConsistencyCheckStatus[errors.size()]), //$NON-NLS-1$
					Messages.getString("CheckCheckinState.msg.failed"), null); //$NON-NLS-1$
			return result;
		}
	}

	private void checkConsistencyRecursive(MDFObject toProcess, boolean parentCheckedOut, List<IStatus> detectedErrors)
	{
		boolean checkedOut = toProcess.isCheckedout();
		boolean stateToCheck;
		// This is the faulty case: the object is checked out while its container chain above it is
		// checked in.
		if (!parentCheckedOut && checkedOut)
		{
			final ConsistencyCheckStatus error = new ConsistencyCheckStatus(Messages.getString("CheckCheckinState.name")); //$NON-NLS-1$
			error.setSeverity(IStatus.ERROR);
			error.setDescription(Messages.getString("CheckCheckinState.msg.failed")); //$NON-NLS-1$
			error.setUuidOfAffectedArtifact(toProcess.getUUID());
			// The related artifact is the version root of the object's direct composite, or an
			// empty UUID when that lookup yields null.
			MDFObject parentVersion = getVersionRoot(toProcess.refImmediateComposite());
			String parentUuid = parentVersion != null ? parentVersion.getUUID() : ""; //$NON-NLS-1$
			error.addRelatedArtifacts(parentUuid, Messages.getString("CheckCheckinState.msg.wrongCheckoutState")); //$NON-NLS-1$
			detectedErrors.add(error);
			// After a report, children inherit the parent's checked-in state, not this object's.
			// So with A checked in and B and C checked out beneath it in a chain, both B and C are
			// reported.
			stateToCheck = parentCheckedOut;
		} else
		{
			stateToCheck = checkedOut;
		}
		if (!checkedOut)
		{
			// The types of a checked-out object need not be checked in,
			// so only check typeOf relations when this object is checked in.
			final Set<String> oppositeTypeOfs = toProcess.mdfGetTypeOfRelationNames();
			for (String oppositeTypeOf : oppositeTypeOfs)
			{
				// A typeOf relation may hold a single object or a collection. Any other value,
				// such as null, and any non-`MDFObject` collection element are ignored.
				final Object typeArtifacts = toProcess.mdfGetValue(oppositeTypeOf);
				if (typeArtifacts instanceof MDFObject)
				{
					MDFObject typeObject = (MDFObject) typeArtifacts;
					checkIsCheckedIn(toProcess, typeObject, oppositeTypeOf, detectedErrors);
				} else if (typeArtifacts instanceof Collection)
				{
					for (Object typeArtifact : (Collection<?>) typeArtifacts)
					{
						if (typeArtifact instanceof MDFObject)
						{
							checkIsCheckedIn(toProcess, (MDFObject) typeArtifact, oppositeTypeOf, detectedErrors);
						}
					}
				}
			}
		}
		// The recursion depth equals the containment depth, and every child receives
		// `stateToCheck` as its parent state.
		for (MDFObject child : toProcess.mdfGetElementContents())
		{
			checkConsistencyRecursive(child, stateToCheck, detectedErrors);
		}
	}

	/**
	 * Resolves the version root containing the given object.
	 * 
	 * @param obj The object whose containing version root should be resolved.
	 * 
	 * @return The root.
	 */
	private MDFObject getVersionRoot(MDFObject obj)
	{
		// A container root is its own version root. Any other object asks its container for that
		// container's root.
		if (obj.mdfIsMDFContainerRoot())
		{
			return obj;
		}
		return obj.mdfGetMDFContainer().mdfGetRoot();
	}

	/**
	 * Reports `instance` when the `type` it refers to through `relationName` is checked out. The
	 * relation name is included in the related-artifact message.
	 */
	private void checkIsCheckedIn(MDFObject instance, MDFObject type, String relationName, List<IStatus> detectedErrors)
	{
		if (type.isCheckedout())
		{
			final ConsistencyCheckStatus error = new ConsistencyCheckStatus(Messages.getString("CheckCheckinState.name")); //$NON-NLS-1$
			error.setSeverity(IStatus.ERROR);
			error.setDescription(Messages.getString("CheckCheckinState.msg.failed")); //$NON-NLS-1$
			error.setUuidOfAffectedArtifact(instance.getUUID());
			error.addRelatedArtifacts(type.getUUID(), Messages.getString("CheckCheckinState.msg.typeIsCheckedOut", relationName)); //$NON-NLS-1$
			detectedErrors.add(error);
		}
	}
}
