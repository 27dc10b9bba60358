package vi.mdf.nodsl.modeling.util.undo;

import ru.jallezo.mdf.ext.undo.MDFUndoableAction;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;

/**
 * Undo action for a change of the model. It keeps the check-access and merging state of the
 * outermost package at the time it is recorded; redo replays the change
 * ({@link #redoWithFlags()}) in that state and restores the check-access setting afterwards.
 */
public abstract class AbstractModelChangingMDFUndoableAction implements MDFUndoableAction
{
	private final boolean _checkAccess;

	private final boolean _merging;

	protected AbstractModelChangingMDFUndoableAction(IInternalMDFOutermostPackage outermostPackage)
	{
		// The flags are read when the action is built, which must happen while the change is made.
		_checkAccess = outermostPackage.isCheckAccess();
		_merging = outermostPackage.isMerging();
	}

	@Override
	public final void redo()
	{
		final IInternalMDFOutermostPackage outermostPackage = getOutermostPackage();
		// Read before anything is set, so the caller's setting comes back even if redo fails.
		final boolean oldCheckAccess = outermostPackage.isCheckAccess();
		// Closing the resource restores merging before the finally block restores check access.
		try (MDFAutoCloseable merging = outermostPackage.execWithIsMerging(_merging))
		{
			outermostPackage.setCheckAccess(_checkAccess);
			redoWithFlags();
		}
		finally
		{
			outermostPackage.setCheckAccess(oldCheckAccess);
		}
	}

	/** Repeats the change; runs with the check-access and merging state recorded with the change. */
	protected abstract void redoWithFlags();

	/** The outermost package of the changed model. */
	protected abstract IInternalMDFOutermostPackage getOutermostPackage();
}
