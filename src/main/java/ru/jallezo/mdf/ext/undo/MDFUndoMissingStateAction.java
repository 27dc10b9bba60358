/*
 * Undoable action recording a change of an artefact's missing state in
 * IgnoreCheckInStatesAndLocksResult: redo removes the removed state and puts the added one, and
 * undo does the reverse. Either state may be null, so one action can cover a pure addition, a pure
 * removal or a replacement.
 */
package ru.jallezo.mdf.ext.undo;

import vellavex.mdf.modification.ModifiableState;

import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.impl.IgnoreCheckInStatesAndLocksResult;

public class MDFUndoMissingStateAction
	implements MDFUndoableAction
{
	public MDFUndoMissingStateAction(
		IgnoreCheckInStatesAndLocksResult ignoreCheckInStatesAndLockResult,
		MDFObjectWrapper artefact, ModifiableState addedState, ModifiableState removedState)
	{
		_ignoreCheckInStatesAndLockResult = ignoreCheckInStatesAndLockResult;
		_artefact = artefact;
		_addedState = addedState;
		_removedState = removedState;
	}

	@Override
	public void undo()
	{
		// With no result object or no artefact there is nothing to act on, so undo returns
		// silently instead of throwing.
		if (_ignoreCheckInStatesAndLockResult == null || _artefact == null)
			return;

		if (_addedState != null)
			_ignoreCheckInStatesAndLockResult.removeMissingArtifactState(_artefact, _addedState);

		if (_removedState != null)
			_ignoreCheckInStatesAndLockResult.putMissingArtefactState(_artefact, _removedState);
	}

	@Override
	public void redo()
	{
		if (_ignoreCheckInStatesAndLockResult == null || _artefact == null)
			return;

		// Redo runs the steps of undo in reverse order with the two states swapped.
		if (_removedState != null)
			_ignoreCheckInStatesAndLockResult.removeMissingArtifactState(_artefact, _removedState);

		if (_addedState != null)
			_ignoreCheckInStatesAndLockResult.putMissingArtefactState(_artefact, _addedState);
	}

	private ModifiableState _addedState;
	private ModifiableState _removedState;
	private IgnoreCheckInStatesAndLocksResult _ignoreCheckInStatesAndLockResult;
	private MDFObjectWrapper _artefact;
}
