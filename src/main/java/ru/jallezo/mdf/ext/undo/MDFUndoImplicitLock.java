/*
 * Undoable action for one implicitly locked artefact in a shared
 * IgnoreCheckInStatesAndLocksResult: undo removes the artefact from it and redo adds it again. The
 * wrapper and result object are fixed at construction, so every undo and redo targets the same
 * pair.
 */
package ru.jallezo.mdf.ext.undo;

import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.impl.IgnoreCheckInStatesAndLocksResult;

public class MDFUndoImplicitLock
	implements MDFUndoableAction
{
	public MDFUndoImplicitLock(
		IgnoreCheckInStatesAndLocksResult ignoreCheckInStatesAndLockResult,
		MDFObjectWrapper implicitLockedArtefact)
	{
		_ignoreCheckInStatesAndLockResult = ignoreCheckInStatesAndLockResult;
		_implicitLockedArtefact = implicitLockedArtefact;
	}

	@Override
	public void undo()
	{
		_ignoreCheckInStatesAndLockResult.removeImplicitLockedArtefact(_implicitLockedArtefact);
	}

	@Override
	public void redo()
	{
		_ignoreCheckInStatesAndLockResult.addImplicitLockedArtefact(_implicitLockedArtefact);
	}

	private IgnoreCheckInStatesAndLocksResult _ignoreCheckInStatesAndLockResult;
	private MDFObjectWrapper _implicitLockedArtefact;
}
