/*
 * Records a change as two reflective calls on one target object: undo invokes the undo method with
 * its arguments, and redoWithFlags invokes the redo method with its arguments. Each failure is
 * wrapped in an IllegalStateException, and undo first logs the method, the target and the
 * arguments. The owning repository is worked out from the target's type: a model object, a list
 * through its owner, or the repository itself. The string form joins both methods and their
 * arguments under the target's identity hash.
 */
package ru.jallezo.mdf.impl;

import vellavex.log.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import ru.jallezo.mdf.ext.MDFObject;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.util.undo.AbstractModelChangingMDFUndoableAction;

/**
 * NOTE: this class or any of its methods is not synchronized
 */
final class MethodUndoAction extends AbstractModelChangingMDFUndoableAction {
	private Object _obj;
	private Method _undoMethod;
	private Object[] _undoArgs;
	private Method _redoMethod;
	private Object[] _redoArgs;

	MethodUndoAction(
		final Object obj,
		final Method undoMethod,
		final Object[] undoArguments,
		final Method redoMethod,
		Object[] redoArguments,
		IInternalMDFOutermostPackage outermostPackage) {
		super(outermostPackage);
		
		_obj = obj;
		_undoMethod = undoMethod;
		_undoArgs = undoArguments;
		_redoMethod = redoMethod;
		_redoArgs = redoArguments;
	}

	public void undo() {
		try {
			// A null argument array is accepted by Method.invoke for methods that take no
			// parameters.
			_undoMethod.invoke(_obj, _undoArgs);
		} catch (final IllegalAccessException | InvocationTargetException | RuntimeException ex) {
			Log.errorMessage("undoMethod = " + _undoMethod, new Object[0]);
			Log.errorMessage("obj = " + _obj, new Object[0]);
			Log.errorMessage("undoArgs = " + Arrays.toString(_undoArgs), new Object[0]);
			throw new IllegalStateException("invalid undo object", ex);
		}
	}

	/**
	 * Invokes the redo method with the redo arguments.
	 */
	public void redoWithFlags() {
		try {
			_redoMethod.invoke(_obj, _redoArgs);
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
			throw new IllegalStateException("invalid undo object", ex);
		}
	}

	@Override
	protected MDFOutermostPackageImpl getOutermostPackage() {
		// Checked in order; a target of any other type yields null.
		if (_obj instanceof MDFObject) {
			return (MDFOutermostPackageImpl) ((MDFObject)_obj).mdfGetOutermostPackage();
		}
		if (_obj instanceof MDFListImpl) {
			return (MDFOutermostPackageImpl) ((MDFListImpl)_obj)._owner.mdfGetOutermostPackage();
		}
		if (_obj instanceof MDFOutermostPackageImpl) {
			return (MDFOutermostPackageImpl) _obj;
		}
		return null;
	}

	@Override
	public String toString() {
		return getIdentifier()+" Undo " + _undoMethod.getName() + " <- " + (_undoArgs != null ? Arrays.toString(_undoArgs) : "no undoArgs") + " |-| Redo " + _redoMethod.getName() + " -> " + (_redoArgs != null ? Arrays.toString(_redoArgs) : "no redoArgs");
	}

	private int getIdentifier() {
		// The identity hash ignores equals and hashCode overrides, so log lines for the same
		// target instance share one number.
		return System.identityHashCode(_obj);
	}

}
