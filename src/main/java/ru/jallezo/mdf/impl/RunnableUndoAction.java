/*
 * An undoable action whose undo and redo each run a callback given at construction, bound to the
 * outermost package passed to the superclass.
 */
package ru.jallezo.mdf.impl;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.util.undo.AbstractModelChangingMDFUndoableAction;

public final class RunnableUndoAction extends AbstractModelChangingMDFUndoableAction
{
	private IInternalMDFOutermostPackage _outermost;
	private Runnable _undo;
	private Runnable _redo;
	
	RunnableUndoAction(IInternalMDFOutermostPackage outermost, Runnable undo, Runnable redo)
	{
		super(outermost);
		_outermost = outermost;
		// Callbacks are stored as given; a null one fails with NullPointerException only when undo
		// or redo is called.
		_undo = undo;
		_redo = redo;
	}
	
	public void undo()
	{
		_undo.run();
	}
	
	protected void redoWithFlags()
	{
		_redo.run();
	}
	
	@Override
	protected IInternalMDFOutermostPackage getOutermostPackage()
	{
		return _outermost;
	}
}
