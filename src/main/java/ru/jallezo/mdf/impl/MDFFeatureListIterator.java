/*
 * Iterates a feature list by delegating movement to an iterator over the list's backing list,
 * while remove, set and add route each change through the list so it can check, record and
 * announce it. Each mutating call first runs assureModifiable, which, while a time slice is
 * active, swaps the list for its write shadow and rebuilds the delegate iterator at the same
 * position. Changes are bracketed by operationStarted and operationFinished, the latter in finally
 * blocks so it runs even when a check throws.
 */
package ru.jallezo.mdf.impl;

import vellavex.mdf.MDFNoReadAccessProxy;
import vellavex.mdf.MDFObjectProxy;

import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFObject;

public class MDFFeatureListIterator implements ListIterator<Object> {

	/**
	 * Shared empty list whose iterator stands in when the backing list is null, so hasNext and
	 * hasPrevious report false.
	 */
	private static final List<Object> _emptyList = Collections.emptyList();

	protected MDFFeatureListImpl _actualListToIterate;
	protected ListIterator<Object> _delegateIterator;
	/**
	 * Index of the element last returned by next or previous, or -1 before either is called;
	 * remove and set act on this index.
	 */
	private int _lastIndex = -1;
	/**
	 * Cursor reading taken after the last move: one above _lastIndex after next, one below after
	 * previous, which lets assureModifiable tell which way that move went.
	 */
	private int _currentIndex = -1;

	public MDFFeatureListIterator(MDFFeatureListImpl actualListToIterate, int index) {
		_actualListToIterate = actualListToIterate;
		// The start index only reaches the backing list's iterator; with no backing list it is
		// ignored.
		_delegateIterator = _actualListToIterate._delegate == null ? _emptyList.listIterator() : _actualListToIterate
				.getDelegate().listIterator(index);
	}

	@Override
	public boolean hasNext() {
		return _delegateIterator.hasNext();
	}

	@Override
	public boolean hasPrevious() {
		return _delegateIterator.hasPrevious();
	}

	@Override
	public Object next() {
		_lastIndex = _delegateIterator.nextIndex();
		final Object next = _delegateIterator.next();
		_currentIndex = _delegateIterator.nextIndex();
		return next;
	}

	@Override
	public Object previous() {
		_lastIndex = _delegateIterator.previousIndex();
		final Object previous = _delegateIterator.previous();
		_currentIndex = _delegateIterator.previousIndex();
		return previous;
	}

	@Override
	public void remove() {
		assureModifiable();

		// The element is fetched before removal so its index and value can be passed to
		// operationStarted and elementRemoved.
		final Object toRemove = _actualListToIterate.getFromUnmanagedList(_lastIndex);
		_actualListToIterate.operationStarted(MDFListImpl.OperationKind.REMOVE, _lastIndex, null, toRemove);
		try {
			_actualListToIterate.canBeElementRemoved(toRemove);

			_delegateIterator.remove();

			// switch to an uncached list if feasible
			if (_actualListToIterate.isSwitched()
					&& _actualListToIterate.getDelegateSize() <= MDFListImpl.SWITCH_THRESHOLD) {
				_actualListToIterate.switchToUncachedList();
				// Replacing the backing list invalidates the old iterator, so a new one is opened
				// at the same cursor position.
				_delegateIterator = _actualListToIterate.getDelegate().listIterator(_delegateIterator.nextIndex());
			}

			_actualListToIterate.elementRemoved(_lastIndex, toRemove);

			// Only the flag matching the removed element's proxy kind is recomputed.
			if (toRemove instanceof MDFNoReadAccessProxy) {
				_actualListToIterate.calculateInvisibleProxyFlag();
			} else if (toRemove instanceof MDFObjectProxy) {
				_actualListToIterate.calculateHasProxyFlag();
			}
		} finally {
			_actualListToIterate.operationFinished();
		}
	}

	@Override
	public int nextIndex() {
		return _delegateIterator.nextIndex();
	}

	@Override
	public int previousIndex() {
		return _delegateIterator.previousIndex();
	}

	@Override
	public void set(Object o) {
		assureModifiable();

		final MDFListImpl.OperationKind operationKind = MDFListImpl.OperationKind.SET;

		final Object toRemove = _actualListToIterate.getFromUnmanagedList(_lastIndex);
		_actualListToIterate.operationStarted(operationKind, _lastIndex, toRemove, o);
		try {
			// Setting the same object changes nothing; the finally block still closes the
			// operation.
			if (toRemove == o) {
				return;
			}

			// For a list that holds children, the new element's opposite role is cleared before it
			// is stored.
			if (o instanceof MDFObject && _actualListToIterate.getOppositeRoleName() != null
					&& _actualListToIterate.containsChildren()) {
				((MDFObject) o).mdfSetValue(_actualListToIterate.getOppositeRoleName(), null);
			}
			_delegateIterator.set(o);

			_actualListToIterate.elementRemoved(_lastIndex, toRemove);

			// The element reported as added is the one returned by the owner's preparation, which
			// is what listeners see instead of o itself.
			Object preparedElement = _actualListToIterate._owner.mdfPrepareElementBeforeWithDeactivatedContainerSync(o,
					_actualListToIterate.getCollectionId(), _actualListToIterate.getRoleName(), _actualListToIterate
							.getOppositeCollectionId(), _actualListToIterate.getOppositeRoleName());

			_actualListToIterate.elementAdded(_lastIndex, preparedElement);
		} finally {
			_actualListToIterate.operationFinished();
		}
	}

	@Override
	public void add(Object o) {
		assureModifiable();

		if (_actualListToIterate._delegate == null) {
			// create and attach the backing list on the first add
			_actualListToIterate.ensureUnmanagedListExist();
			_actualListToIterate.attachList();
			// The previous iterator came from the empty list, so a fresh one is opened on a
			// SingleElementDelegate of this list at index 0.
			_delegateIterator = new SingleElementDelegate(_actualListToIterate).listIterator(0);
		}

		MDFListImpl.OperationKind operationKind = MDFListImpl.OperationKind.ADD;
		int index = -1;

		// The insertion index is not known before the add, so -1 is passed here and the real index
		// is given to elementAdded.
		_actualListToIterate.operationStarted(operationKind, index, null, o);
		try {
			_actualListToIterate.canBeElementAdded(o);

			// switch to managed list if necessary
			if (!_actualListToIterate.isSwitched()
					&& _actualListToIterate.getDelegateSize() + 1 > MDFListImpl.SWITCH_THRESHOLD) {
			    // The switch triggers when one more element would exceed SWITCH_THRESHOLD, e.g.
			    // when the size already equals it; the current backing list is wrapped in a cached
			    // list and the iterator is reopened at the same cursor.
			    _actualListToIterate.setSwitched(true);
			    _actualListToIterate._delegate = new MDFUnmanagedCachedArrayList<>(_actualListToIterate.getDelegate());
				_delegateIterator = _actualListToIterate.getDelegate().listIterator(_delegateIterator.nextIndex());
			}

			if (o instanceof MDFObject && _actualListToIterate.getOppositeRoleName() != null
					&& _actualListToIterate.containsChildren()) {
				((MDFObject) o).mdfSetValue(_actualListToIterate.getOppositeRoleName(), null);
			}
			_delegateIterator.add(o);

			Object preparedElement = _actualListToIterate._owner.mdfPrepareElementBeforeWithDeactivatedContainerSync(o,
					_actualListToIterate.getCollectionId(), _actualListToIterate.getRoleName(), _actualListToIterate
							.getOppositeCollectionId(), _actualListToIterate.getOppositeRoleName());

			// The add is reported at the cursor position where the element was inserted.
			_actualListToIterate.elementAdded(_delegateIterator.previousIndex(), preparedElement);
		} finally {
			_actualListToIterate.operationFinished();
		}
	}

	private void assureModifiable() {
		MDFOutermostPackageImpl outermost = (MDFOutermostPackageImpl) _actualListToIterate.getOutermostPackage();
		// While a time slice is active, changes must go to a write shadow; a list that already is
		// one is used as is.
		if (outermost.isTimeSliceActive() && !isWriteShadow()) {
			_actualListToIterate = createWriteShadow();

			if (_actualListToIterate._delegate == null) {
				_delegateIterator = _emptyList.listIterator();
				return;
			}

			// No element has been returned yet, so only the cursor needs restoring.
			if (_lastIndex < 0) {
				_delegateIterator = _actualListToIterate.getDelegate().listIterator(_delegateIterator.nextIndex());
				return;
			}

			// After next returned index 2 (_currentIndex 3), the new iterator starts at 2 and next
			// returns element 2 again, leaving the cursor at 3; after previous returned index 2
			// (_currentIndex 1), it starts at 3 and previous returns element 2, leaving the cursor
			// at 2. Either way the shadow iterator's last-returned element matches, so remove and
			// set act on it.
			int startIndex = _lastIndex < _currentIndex ? _lastIndex : _lastIndex + 1;
			_delegateIterator = _actualListToIterate.getDelegate().listIterator(startIndex);

			if (_lastIndex < _currentIndex) {
				_delegateIterator.next();
			} else {
				_delegateIterator.previous();
			}
		}
	}

	private boolean isWriteShadow() {
		MDFOutermostPackageImpl outermost = (MDFOutermostPackageImpl) _actualListToIterate.getOutermostPackage();
		// A list counts as a write shadow only if it is a shadow object and the package knows an
		// original for it.
		if (_actualListToIterate.isShadowObject()) {
			IShadowableObject originalForShadow = outermost.getOriginalForShadow(_actualListToIterate);
			if (originalForShadow != null) {
				return true;
			}
		}
		return false;
	}

	private MDFFeatureListImpl createWriteShadow() {
		MDFOutermostPackageImpl outermost = (MDFOutermostPackageImpl) _actualListToIterate.getOutermostPackage();

		// A non-shadow list gets its shadow directly; a shadow list is first mapped back to its
		// original through the initial model sequence, and the original's shadow is then fetched
		// with the true flag.
		if (!_actualListToIterate.isShadowObject()) {
			return outermost.getShadowArtifact(_actualListToIterate, true);
		}

		IShadowableObject original = getOriginalFromShadow(outermost);
		return (MDFFeatureListImpl) outermost.getShadowArtifact(original, true);
	}

	private IShadowableObject getOriginalFromShadow(MDFOutermostPackageImpl outermost) {
		return outermost.getThreadAssociatedModelSequenceUsage().getModelSequence().getInitialModelSequence()
				.getOriginal(_actualListToIterate);
	}
}
