/*
 * Runs each bound structured-sync checker against an outermost package and turns every non-OK
 * checker result into a ConsistencyCheckStatus. The caller gets a plain named status when nothing
 * was reported, the single status when one was reported, or an ERROR MultiStatus wrapping all of
 * them. The checks run with authority management and dynamic loading disabled. Outside test runs
 * the "disableAllStructureSyncCheck" system property is forced to false for the duration and then
 * restored. Checkers, an info model factory and an info service arrive through OSGi dynamic
 * references and are kept in fields.
 */
package vellavex.mdf.consistencychecks.impl;

import vellavex.mdf.consistencychecks.ConsistencyCheckStatus;
import vellavex.mdf.consistencychecks.ConsistencyCheckTypeEnum;
import vellavex.mdf.consistencychecks.IModelConsistencyCheck;

import com.elredor.generalStore.model.MDFStructureInfo;
import com.vector.annotations.obfuscation.Keep;
import com.vector.annotations.obfuscation.KeepPublicProtectedClassMembers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;

import ru.jallezo.mdf.ext.IMDFStructuredSyncChecker;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

import vi.info.service.IInfoModelFactory;
import vi.info.service.IInfoService;
import vellavex.utilities.status.IResultStatus;
import vi.testenv.nodsl.base.util.info.TestRunInfo;

@Component
@Keep
@KeepPublicProtectedClassMembers
public class StructuredSyncConsistencyCheck implements IModelConsistencyCheck {

	/**
	 * Filled and emptied by the bind and unbind methods below, which lock on this collection while
	 * changing it.
	 */
	private Collection<IMDFStructuredSyncChecker> _checkers = new ArrayList<IMDFStructuredSyncChecker>();

	@Override
	public ConsistencyCheckTypeEnum getType() {
		return ConsistencyCheckTypeEnum.STRUCTURE;
	}

	@Override
	public int getRequiredFlags() {
		return 0;
	}

	@Override
	public IStatus checkConsistency(final MDFOutermostPackage outermostToCheck) {
		List<ConsistencyCheckStatus> errors = null;
		// Both modes last only for the checkOutermost call, and the resources are closed in
		// reverse order of opening, dynamic load first.
		try (final @SuppressWarnings("unused")
		MDFAutoCloseable noAuth = ((MDFOutermostPackageImpl) outermostToCheck).execWithAuthorityManagementDisabled();
				final @SuppressWarnings("unused") MDFAutoCloseable noReload = ((MDFOutermostPackageImpl) outermostToCheck)
						.execWithDynamicLoadDisabled()) {
			// check models
			errors = checkOutermost(outermostToCheck);
		}

		// errors is never null here because checkOutermost always returns a list. For example,
		// three statuses produce a MultiStatus with three children and ERROR severity, whatever
		// their own severities.
		if (errors.size() == 0) {
			return new ConsistencyCheckStatus(Messages.getString("CheckStructuredSync.name")); //$NON-NLS-1$
		} else if (errors.size() == 1) {
			return errors.get(0);
		}

		// build MultiStatus with all errors
		final MultiStatus result = new MultiStatus("vellavex.mdf", //$NON-NLS-1$
				IStatus.ERROR,
				errors.toArray(new ConsistencyCheckStatus[errors.size()]),
				Messages.getString("CheckStructuredSync.msg.failed"), //$NON-NLS-1$
				null);
		return result;

	}

	private List<ConsistencyCheckStatus> checkOutermost(final MDFOutermostPackage outermost) {
		final List<ConsistencyCheckStatus> detectedErrors = new ArrayList<ConsistencyCheckStatus>(); // collection of all detected errors

		final String disableAllStructureCheckKey = "disableAllStructureSyncCheck"; //$NON-NLS-1$
		// The prior value is kept so the finally block can put it back; null means the property
		// was unset, so it is cleared rather than set.
		final String originalFlagDisableStructureCheckException = System.getProperty(disableAllStructureCheckKey);
		// During test runs the property is left as found, so a value set by the test still
		// applies.
		if (!TestRunInfo.isTestCaseRun()) {
			System.setProperty(disableAllStructureCheckKey, Boolean.FALSE.toString());
		}
		try { // check the structured sync
			checkStructuredSync(outermost, detectedErrors);
		} finally {
			if (originalFlagDisableStructureCheckException == null) {
				System.clearProperty(disableAllStructureCheckKey);
			} else {
				System.setProperty(disableAllStructureCheckKey, originalFlagDisableStructureCheckException);
			}
		}
		return detectedErrors;
	}

	private void checkStructuredSync(final MDFOutermostPackage outermost,
			final List<ConsistencyCheckStatus> detectedErrors) {
		for (final IMDFStructuredSyncChecker checker : _checkers) {
			final IResultStatus<MDFStructureInfo> checkOutermostPackageWitResult = checker
					.checkOutermostPackageWitResult(outermost);
			if (!checkOutermostPackageWitResult.isOK()) {
				// Only ERROR gets the error prefix; any other non-OK severity, such as WARNING,
				// gets the warning prefix. The checker's own message follows after one space.
				String message = checkOutermostPackageWitResult.getSeverity() == IStatus.ERROR
						? Messages.getString("CheckStructuredSync.msg.error") //$NON-NLS-1$
						: Messages.getString("CheckStructuredSync.msg.warning"); //$NON-NLS-1$
				message += " " + checkOutermostPackageWitResult.getMessage(); //$NON-NLS-1$
				final ConsistencyCheckStatus error = new ConsistencyCheckStatus(
						Messages.getString("CheckStructuredSync.name")); //$NON-NLS-1$
				// The checker's severity is copied, so a warning result yields a warning status
				// rather than an error.
				error.setSeverity(checkOutermostPackageWitResult.getSeverity());
				error.setDescription(message);
				// Needs at least one root, because next() on an empty iterator throws; the status
				// is attached to whichever root the iterator yields first.
				error.setUuidOfAffectedArtifact(outermost.getRoots().iterator().next().getUUID());
				// Keeps the checker's full result so its details stay reachable from this status.
				error.setWrappedStatus(checkOutermostPackageWitResult);
				detectedErrors.add(error); // add error to list of errors
			}
		}

	}

	@Reference(cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC)
	public void bindCoreCheckers(final IMDFStructuredSyncChecker coreChecker) {
		synchronized (_checkers) {
			_checkers.add(coreChecker);
		}
	}

	public void unbindCoreCheckers(final IMDFStructuredSyncChecker coreChecker) {
		synchronized (_checkers) {
			_checkers.remove(coreChecker);
		}
	}

	private AtomicReference<IInfoModelFactory> _infoFactory = new AtomicReference<>();

	@Reference(cardinality = ReferenceCardinality.OPTIONAL, policy = ReferencePolicy.DYNAMIC)
	public void bindIInfoModelFactory(final IInfoModelFactory infoFactory) {
		_infoFactory.set(infoFactory);
	}

	public void unbindIInfoModelFactory(final IInfoModelFactory infoFactory) {
		// compareAndSet clears the field only if it still holds this instance, so a replacement
		// bound before this unbind is not lost.
		_infoFactory.compareAndSet(infoFactory, null);
	}

	private AtomicReference<IInfoService> _infoService = new AtomicReference<>();

	@Reference(cardinality = ReferenceCardinality.OPTIONAL, policy = ReferencePolicy.DYNAMIC)
	public void bindIInfoService(final IInfoService infoService) {
		_infoService.set(infoService);
	}

	public void unbindIInfoService(final IInfoService infoService) {
		_infoService.compareAndSet(infoService, null);
	}
}
