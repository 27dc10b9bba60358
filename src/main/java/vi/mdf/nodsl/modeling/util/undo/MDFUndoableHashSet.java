package vi.mdf.nodsl.modeling.util.undo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import ru.jallezo.mdf.ext.undo.IMDFUndoManagerProvider;
import ru.jallezo.mdf.ext.undo.MDFUndoManager;
import ru.jallezo.mdf.ext.undo.MDFUndoableAction;

import vi.mdf.nodsl.modeling.collection.IVolatileRelationCollectionChangeListener;

/**
 * A hash set whose changes are recorded with the undo manager of a model while a command runs
 * (not while undoing or redoing): undo takes an added element out again and puts a removed one
 * back. A change listener, if any, hears of the elements that undo and redo add and remove.
 */
public class MDFUndoableHashSet<E> extends HashSet<E>
{
	private static final long serialVersionUID = 1L;

	private final transient IMDFUndoManagerProvider _undoManagerProvider;

	private final transient IVolatileRelationCollectionChangeListener _changeListener;

	private MDFUndoableHashSet(IMDFUndoManagerProvider undoManagerProvider, IVolatileRelationCollectionChangeListener changeListener)
	{
		_undoManagerProvider = undoManagerProvider;
		_changeListener = changeListener;
	}

	/** A set that records its changes with the undo manager that the provider gives. */
	public static <E> MDFUndoableHashSet<E> build(IMDFUndoManagerProvider undoManagerProvider)
	{
		// Without a listener, undo and redo change the set silently.
		return new MDFUndoableHashSet<>(undoManagerProvider, null);
	}

	/**
	 * A set that records its changes with the undo manager of the model with that context id and
	 * tells changeListener of the elements that undo and redo add and remove.
	 */
	public static <E> MDFUndoableHashSet<E> build(String contextId, IVolatileRelationCollectionChangeListener changeListener)
	{
		return new MDFUndoableHashSet<>(new MDFUndoableHashMap.ContextIDMDFUndoManagerProvider(contextId), changeListener);
	}

	@Override
	public boolean add(E element)
	{
		boolean added = super.add(element);
		// Only a real change is recorded, so adding a duplicate leaves no undo action.
		if (added)
		{
			enlist(new ElementUndoAction(element, true));
		}
		return added;
	}

	@Override
	@SuppressWarnings("unchecked")
	public boolean remove(Object element)
	{
		boolean removed = super.remove(element);
		if (removed)
		{
			// Only an element that was in the set can be removed, which keeps the unchecked cast
			// sound.
			enlist(new ElementUndoAction((E) element, false));
		}
		return removed;
	}

	@Override
	public void clear()
	{
		// The elements are copied first so that each can be recorded, one action each, after
		// clearing.
		List<E> elements = new ArrayList<>(this);
		super.clear();
		for (E element : elements)
		{
			enlist(new ElementUndoAction(element, false));
		}
	}

	private void enlist(MDFUndoableAction action)
	{
		MDFUndoManager undoManager = _undoManagerProvider != null ? _undoManagerProvider.getUndoManager() : null;
		// Recording is skipped during undo and redo so that replaying a change does not record
		// itself again. Outside a running command nothing is recorded.
		if (undoManager != null && undoManager.isExecuting() && !undoManager.isUndoing() && !undoManager.isRedoing())
		{
			undoManager.enlistUndo(action);
		}
	}

	private void addByUndoRedo(E element)
	{
		// super.add bypasses recording. The listener hears only of real changes, and only those
		// made by undo or redo.
		if (super.add(element) && _changeListener != null)
		{
			_changeListener.notifyAdd(element);
		}
	}

	private void removeByUndoRedo(E element)
	{
		if (super.remove(element) && _changeListener != null)
		{
			_changeListener.notifyRemoved(element);
		}
	}

	/** Undoes and redoes the adding (added true) or removing of one element. */
	private final class ElementUndoAction implements MDFUndoableAction
	{
		private final E _element;

		private final boolean _added;

		ElementUndoAction(E element, boolean added)
		{
			_element = element;
			_added = added;
		}

		@Override
		public void undo()
		{
			// Undo reverses the original change, and redo repeats it.
			if (_added)
			{
				removeByUndoRedo(_element);
			}
			else
			{
				addByUndoRedo(_element);
			}
		}

		@Override
		public void redo()
		{
			if (_added)
			{
				addByUndoRedo(_element);
			}
			else
			{
				removeByUndoRedo(_element);
			}
		}
	}
}
