/*
 * Undoable action for an all-contexts lock request on one artefact wrapper: undo removes the
 * request from the IgnoreCheckInStatesAndLocksResult given at construction, and redo adds it back
 * to that same object.
 */
package ru.jallezo.mdf.ext.undo;

import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.impl.IgnoreCheckInStatesAndLocksResult;

public class MDFUndoAllContextsLockRequest
	implements MDFUndoableAction
{
	public MDFUndoAllContextsLockRequest(
		IgnoreCheckInStatesAndLocksResult ignoreCheckInStatesAndLockResult,
		MDFObjectWrapper artefact)
	{
		_ignoreCheckInStatesAndLockResult = ignoreCheckInStatesAndLockResult;
		_artefact = artefact;
	}

	@Override
	public void undo()
	{
		_ignoreCheckInStatesAndLockResult.removeAllContextsLocksRequest(_artefact);
	}

	@Override
	public void redo()
	{
		// The wrapped artifact is fetched from the wrapper each time redo runs, not when the
		// action is built.
		_ignoreCheckInStatesAndLockResult.addAllContextsLockRequest(_artefact, _artefact.getArtifact());
	}

	private IgnoreCheckInStatesAndLocksResult _ignoreCheckInStatesAndLockResult;
	private MDFObjectWrapper _artefact;
}
