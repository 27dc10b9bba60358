package ru.jallezo.mdf.ext.undo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import vellavex.utilities.IListenerRegistration;

/**
 * Undo-Manager eines Outermost-Packages. Modellaenderungen werden ueber {@link #execute(Supplier)}
 * (oder {@link #execute(Runnable)}) ausgefuehrt; die dabei eingetragenen {@link MDFUndoableAction}s
 * bilden einen Schritt, der als Ganzes rueckgaengig gemacht und wiederholt wird.
 * <p>
 * Waehrend {@link #undo()} und {@link #redo()} werden keine neuen Aktionen eingetragen. Ein neuer
 * Schritt nach einem Undo verwirft die wiederholbaren Schritte.
 */
public class MDFUndoManager {

	/** The recorded steps; the steps before {@link #_position} can be undone, the rest redone. */
	private final List<List<MDFUndoableAction>> _steps = new ArrayList<>();
	private int _position = 0;
	private List<MDFUndoableAction> _currentStep;
	private int _executionDepth = 0;
	private boolean _undoing = false;
	private boolean _redoing = false;
	private boolean _rollingBack = false;
	private final List<Runnable> _flushUndoListeners = new CopyOnWriteArrayList<>();

	/**
	 * Runs the change as one undoable step and returns its result. Nested calls belong to the step
	 * of the outermost call.
	 */
	public synchronized <T> T execute(Supplier<T> change) {
		if (_executionDepth == 0) {
			_currentStep = new ArrayList<>();
		}
		_executionDepth++;
		try {
			return change.get();
		} catch (RuntimeException | Error e) {
			if (_executionDepth == 1) {
				rollbackStep();
			}
			throw e;
		} finally {
			_executionDepth--;
			if (_executionDepth == 0) {
				closeStep();
			}
		}
	}

	/** Runs the change as one undoable step. */
	public void execute(Runnable change) {
		execute(() -> {
			change.run();
			return null;
		});
	}

	private void closeStep() {
		List<MDFUndoableAction> step = _currentStep;
		_currentStep = null;
		if (step.isEmpty()) {
			return;
		}
		discardRedoSteps();
		_steps.add(step);
		_position = _steps.size();
	}

	/** Drops the steps that could be redone; a new step makes them unreachable. */
	protected void discardRedoSteps() {
		while (_steps.size() > _position) {
			_steps.remove(_steps.size() - 1);
		}
	}

	/**
	 * Reverts the actions of the running step (in reverse order) after its change failed; the step
	 * is not recorded.
	 */
	private void rollbackStep() {
		_rollingBack = true;
		try {
			for (int i = _currentStep.size() - 1; i >= 0; i--) {
				_currentStep.get(i).undo();
			}
		} finally {
			_rollingBack = false;
			_currentStep.clear();
		}
	}

	/** Whether a change is running through {@link #execute(Supplier)}, so undo actions are recorded. */
	public synchronized boolean isExecuting() {
		return _executionDepth > 0 && !_undoing && !_redoing && !_rollingBack;
	}

	/** Whether the actions of a failed step are being reverted. */
	public synchronized boolean isRollingBack() {
		return _rollingBack;
	}

	public synchronized boolean isUndoing() {
		return _undoing;
	}

	public synchronized boolean isRedoing() {
		return _redoing;
	}

	/**
	 * Whether the current change does not continue the time line of the model (it is made while an
	 * older state is restored or a reverted one is applied again).
	 */
	public synchronized boolean isProbabalyOutOfTimelineChange() {
		return _undoing || _redoing;
	}

	/** Adds the action to the running step; outside a step, or during undo and redo, it is ignored. */
	public synchronized void enlistUndo(MDFUndoableAction action) {
		if (isExecuting()) {
			_currentStep.add(action);
		}
	}

	/** Adds an action that restores the missing artifact states of the running step. */
	public synchronized void enlistMissingStateUndo(MDFUndoableAction action) {
		enlistUndo(action);
	}

	public synchronized boolean canUndo() {
		return _executionDepth == 0 && _position > 0;
	}

	public synchronized boolean canRedo() {
		return _executionDepth == 0 && _position < _steps.size();
	}

	/** Reverts the last step (its actions in reverse order). */
	public synchronized void undo() {
		if (!canUndo()) {
			throw new IllegalStateException("Nothing to undo");
		}
		List<MDFUndoableAction> step = _steps.get(_position - 1);
		_undoing = true;
		try {
			for (int i = step.size() - 1; i >= 0; i--) {
				step.get(i).undo();
			}
		} finally {
			_undoing = false;
		}
		_position--;
	}

	/** Applies the last reverted step again (its actions in order). */
	public synchronized void redo() {
		if (!canRedo()) {
			throw new IllegalStateException("Nothing to redo");
		}
		List<MDFUndoableAction> step = _steps.get(_position);
		_redoing = true;
		try {
			for (MDFUndoableAction action : step) {
				action.redo();
			}
		} finally {
			_redoing = false;
		}
		_position++;
	}

	/** The number of steps before the current position (that can be undone). */
	protected synchronized int getPosition() {
		return _position;
	}

	/** Forgets all steps and informs the flush listeners. */
	public void flush() {
		synchronized (this) {
			_steps.clear();
			_position = 0;
		}
		for (Runnable listener : _flushUndoListeners) {
			listener.run();
		}
	}

	/** The listener is run each time the undo history is flushed. */
	public IListenerRegistration addFlushUndoListener(Runnable listener) {
		_flushUndoListeners.add(listener);
		return () -> _flushUndoListeners.remove(listener);
	}
}
