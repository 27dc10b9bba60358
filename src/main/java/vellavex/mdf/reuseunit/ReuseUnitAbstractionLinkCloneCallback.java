package vellavex.mdf.reuseunit;

import vellavex.mdf.IReuseUnitCloneCallback;

import lombok.SneakyThrows;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFReuseUnit;
import ru.jallezo.mdf.impl.CloneEnvironment;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

import vi.mdf.nodsl.modeling.internal.iterator.IIterableWithSet;
import vi.mdf.nodsl.modeling.util.reuseunit.MDFReuseUnitUtility;

/**
 * This class is used to set the abstraction links on the clones of the objects.
 */
public class ReuseUnitAbstractionLinkCloneCallback implements IReuseUnitCloneCallback {

	/**
	 * This method is called after cloning the Reuse Unit.
	 */
	@Override
	@SneakyThrows
	public IStatus reuseUnitCloned(final MDFReuseUnit originalReuseUnit, final MDFReuseUnit clonedReuseUnit,
			final CloneEnvironment cloneEnvironment) {
		// Stays OK when there is nothing to link; only a missing clone environment reports an
		// error.
		IStatus status = Status.OK_STATUS;

		if (cloneEnvironment != null) {
			final MDFOutermostPackageImpl outermost = (MDFOutermostPackageImpl) originalReuseUnit.mdfGetOutermostPackage();
			// Adding abstractions touches objects whose check-in state would otherwise reject the
			// change, so those checks are suspended until the block closes.
			try (final MDFAutoCloseable ignoreIllegalChanges = outermost.execWithIgnoreCheckinStatesInStorageForIllegalChanges();) {
				createAbstractionLinkForReuseUnit(originalReuseUnit, cloneEnvironment);
			}
		} else {
			status = new Status(IStatus.ERROR, "vellavex.mdf", "error setting abstraction links: invalid reuse unit or clone enviroment");
		}
		return status;
	}

	/**
	 * Creates abstraction links for all Core and Boundary artifacts of the Reuse Unit.
	 */
	private void createAbstractionLinkForReuseUnit(final MDFReuseUnit originalReuseUnit,
			final CloneEnvironment cloneEnvironment) {
		// Without duplicates, so an artifact shared by core and boundary gets just one abstraction
		// link.
		final IIterableWithSet<MDFObject> completeCoreBoundaryIterableWithoutDuplicates = MDFReuseUnitUtility
				.getCompleteCoreBoundaryIterableWithoutDuplicates(originalReuseUnit);

		for (final MDFObject mdfObject : completeCoreBoundaryIterableWithoutDuplicates) {
			createAbstractionLinkForArtifact(cloneEnvironment, mdfObject);
		}
	}

	/**
	 * Creates an abstraction link from the clone of the given artifact to the artifact.
	 */
	private void createAbstractionLinkForArtifact(final CloneEnvironment cloneEnvironment,
			final MDFObject originalArtifact) {
		/* find the corresponding clone for the original artifact */
		MDFObject clonedArtifact = cloneEnvironment._originalToClone.get(originalArtifact);

		// Skips artifacts that were not cloned or map to themselves, which would otherwise get a
		// link to themselves.
		if (clonedArtifact != null && clonedArtifact != originalArtifact) {
			clonedArtifact.mdfGetAbstractions().add(originalArtifact);
		}
	}

}
