/*
 * Undoable record of one change to the outermost package's mapping from a branch UUID to a name
 * for an artifact. undo restores the earlier state and redoWithFlags re-applies the new name, both
 * through the same package that is passed to the superclass.
 */
package ru.jallezo.mdf.impl;

import ru.jallezo.mdf.ext.MDFObject;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.util.undo.AbstractModelChangingMDFUndoableAction;

final class BranchUUIDUndoAction extends AbstractModelChangingMDFUndoableAction {

	private final IInternalMDFOutermostPackage _outermost;
	private final MDFObject _artifact;
	private final String _branchUuid;
	private final String _oldName;
	private final String _newName;

	public BranchUUIDUndoAction(IInternalMDFOutermostPackage outermost, MDFObject artifact, String branchUuid, String oldName, String newName) {
		super(outermost);
		_outermost = outermost;
		_artifact = artifact;
		_branchUuid = branchUuid;
		_oldName = oldName;
		_newName = newName;
	}

	@Override
	protected IInternalMDFOutermostPackage getOutermostPackage() {
		return _outermost;
	}

	/**
	 * A null old name means the entry did not exist before the change, so undo removes it instead
	 * of re-adding a name.
	 */
	public void undo() {
		if (_oldName == null) {
			_outermost.removeBranchUuid2Name(_branchUuid);
		} else {
			_outermost.addBranchUuid2Name(_artifact, _branchUuid, _oldName);
		}
	}

	public void redoWithFlags() {
		_outermost.addBranchUuid2Name(_artifact, _branchUuid, _newName);
	}
}
