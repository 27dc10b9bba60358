package ru.jallezo.mdf.impl.timeslice.collections.shadow;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.RandomAccess;

import ru.jallezo.mdf.impl.timeslice.exception.MDFInvalidShadowObject;

/**
 * Shadow of a list in a writing model sequence. Positions shift on every insert and remove, so the
 * shadow is a copy of the wrapped list taken when the sequence first changes it; all changes go to
 * the copy. {@link #commit()} brings the wrapped list to the content of the copy, writing only the
 * positions that differ.
 * <p>
 * Currently the implementation is not concurrency-safe.
 */
public class ShadowList<E> extends AbstractList<E> implements IShadowCollection, RandomAccess {

	private final List<E> _wrappedList;
	private final List<E> _shadow;
	private boolean _commited = false;

	ShadowList(List<E> wrappedList) {
		_wrappedList = wrappedList;
		// Copied once here, so later changes to the wrapped list are not seen and get overwritten
		// by commit.
		_shadow = new ArrayList<>(wrappedList);
	}

	private List<E> shadow() {
		if (_commited) {
			throw new MDFInvalidShadowObject("TimeSlice has been commited - shadow is invalid");
		}
		return _shadow;
	}

	@Override
	public E get(int index) {
		return shadow().get(index);
	}

	@Override
	public int size() {
		return shadow().size();
	}

	@Override
	public E set(int index, E element) {
		// set is not structural, so modCount stays unchanged as AbstractList expects.
		return shadow().set(index, element);
	}

	@Override
	public void add(int index, E element) {
		shadow().add(index, element);
		modCount++;
	}

	@Override
	public E remove(int index) {
		modCount++;
		return shadow().remove(index);
	}

	@Override
	public void clear() {
		modCount++;
		shadow().clear();
	}

	@Override
	public void commit() {
		List<E> shadow = shadow();
		int common = Math.min(shadow.size(), _wrappedList.size());
		for (int i = 0; i < common; i++) {
			E element = shadow.get(i);
			// Compared by identity, so an equal but distinct object is still written.
			if (_wrappedList.get(i) != element) {
				_wrappedList.set(i, element);
			}
		}
		// Trims from the end so lower indices stay valid; wrapped size 5 and shadow size 3 remove
		// index 4, then 3.
		for (int i = _wrappedList.size() - 1; i >= shadow.size(); i--) {
			_wrappedList.remove(i);
		}
		for (int i = common; i < shadow.size(); i++) {
			_wrappedList.add(shadow.get(i));
		}
		// Set only after the writes; a second commit throws in shadow().
		_commited = true;
	}
}
