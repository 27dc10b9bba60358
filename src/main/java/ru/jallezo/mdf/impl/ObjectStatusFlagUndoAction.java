/*
 * Records one status flag change on a model object so it can be undone and redone: undo writes the
 * old boolean into the flag, and redoWithFlags writes the new one. The object's XMI id is kept
 * from construction, so both operations can first swap in a live element with that id if the held
 * object has been removed meanwhile.
 */
package ru.jallezo.mdf.impl;

import ru.jallezo.mdf.ext.MDFObject;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.util.undo.AbstractModelChangingMDFUndoableAction;

final class ObjectStatusFlagUndoAction extends AbstractModelChangingMDFUndoableAction {

	private final int _ojectStatusFlag;
	private MDFObject _object;
	private final boolean _newStatus, _oldStatus;
	private String _xmiid;

	public ObjectStatusFlagUndoAction(IInternalMDFOutermostPackage outermostPackage, MDFObject gmdObject, int objectstatusflag, boolean oldStatus, boolean newStatus) {
		super(outermostPackage);
		_ojectStatusFlag = objectstatusflag;
		_object = gmdObject;
		_xmiid = _object.mdfGetXMIID();

		_oldStatus = oldStatus;
		_newStatus = newStatus;
	}

	public void undo() {
		assureElementExists();
		_object.setFlag(_ojectStatusFlag, _oldStatus);

	}

	public void redoWithFlags() {
		assureElementExists();
		_object.setFlag(_ojectStatusFlag, _newStatus);
	}

	/**
	 * If no element with the saved id is found, the removed object is kept and the flag is still
	 * written to it.
	 */
	private void assureElementExists() {
		if (_object.mdfIsRemoved()) {
			MDFObject elementByXmiId = getOutermostPackage().getElementByXmiId(_xmiid);
			if (elementByXmiId != null) {
				_object = elementByXmiId;
			}
		}
	}

	@Override protected IInternalMDFOutermostPackage getOutermostPackage() {
		return (IInternalMDFOutermostPackage)_object.mdfGetOutermostPackage();
	}

}
