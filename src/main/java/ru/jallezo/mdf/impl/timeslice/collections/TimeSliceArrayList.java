package ru.jallezo.mdf.impl.timeslice.collections;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.RandomAccess;

import ru.jallezo.mdf.impl.timeslice.IModelSequenceProvider;

/**
 * List whose size and elements are time-slice values: a reader in an older model sequence sees
 * the size and elements of its sequence while a writer commits a newer state. Each position is a
 * {@link TimeSlicePointer}; positions are created on growth and kept (a shrunken list only lowers
 * its size), so older readers still find their elements.
 */
public class TimeSliceArrayList<E> extends AbstractList<E> implements RandomAccess, ITimeSliceValueCollection {

	private final IModelSequenceProvider _modelSequenceProvider;
	private final ArrayList<TimeSlicePointer<E>> _positions;
	private final TimeSlicePointer<Integer> _size;

	public TimeSliceArrayList(IModelSequenceProvider modelSequenceProvider, Class<E> elementClass) {
		_modelSequenceProvider = modelSequenceProvider;
		_positions = new ArrayList<>();
		_size = new TimeSlicePointer<>(modelSequenceProvider);
		_size.set(Integer.valueOf(0));
	}

	/** The list starts with the given content (written as the current state, not time sliced). */
	public TimeSliceArrayList(IModelSequenceProvider modelSequenceProvider, List<E> initialContent, Class<E> elementClass) {
		_modelSequenceProvider = modelSequenceProvider;
		_positions = new ArrayList<>(initialContent.size());
		for (E element : initialContent) {
			TimeSlicePointer<E> position = new TimeSlicePointer<>(modelSequenceProvider);
			position.set(element);
			_positions.add(position);
		}
		_size = new TimeSlicePointer<>(modelSequenceProvider);
		_size.set(Integer.valueOf(initialContent.size()));
	}

	/** Makes room for the given number of elements without changing the size. */
	public synchronized void ensureCapacity(int minCapacity) {
		_positions.ensureCapacity(minCapacity);
	}

	@Override
	public int size() {
		Integer size = _size.get();
		// A missing size reads as an empty list.
		return size == null ? 0 : size.intValue();
	}

	private void checkIndex(int index, int size) {
		if (index < 0 || index >= size) {
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
		}
	}

	@Override
	public E get(int index) {
		// A position exists for every index below the size, because positions are never removed.
		checkIndex(index, size());
		TimeSlicePointer<E> position;
		// Only the lookup in the shared ArrayList is locked; the pointer itself is read outside
		// the lock.
		synchronized (this) {
			position = _positions.get(index);
		}
		return position.get();
	}

	@Override
	public synchronized E set(int index, E element) {
		checkIndex(index, size());
		TimeSlicePointer<E> position = _positions.get(index);
		E old = position.get();
		position.set(element);
		return old;
	}

	@Override
	public synchronized void add(int index, E element) {
		int size = size();
		if (index < 0 || index > size) {
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
		}
		// After removals, _positions may be longer than the size, so a kept position is reused and
		// the list grows only when every position is in use.
		if (_positions.size() == size) {
			_positions.add(new TimeSlicePointer<>(_modelSequenceProvider));
		}
		// Shifting from the end reads each slot before overwriting it: with size 3 and index 1,
		// slot 3 gets slot 2, then slot 2 gets slot 1.
		for (int i = size; i > index; i--) {
			_positions.get(i).set(_positions.get(i - 1).get());
		}
		_positions.get(index).set(element);
		_size.set(Integer.valueOf(size + 1));
		modCount++;
	}

	@Override
	public synchronized E remove(int index) {
		int size = size();
		checkIndex(index, size);
		E old = _positions.get(index).get();
		for (int i = index; i < size - 1; i++) {
			_positions.get(i).set(_positions.get(i + 1).get());
		}
		// The freed slot stays in _positions for older readers but no longer holds the element for
		// current ones.
		_positions.get(size - 1).set(null);
		_size.set(Integer.valueOf(size - 1));
		modCount++;
		return old;
	}

	@Override
	public synchronized void cleanup() {
		// The positions themselves are never dropped; each one only sheds values that are no
		// longer visible.
		_size.cleanup();
		for (TimeSlicePointer<E> position : _positions) {
			position.cleanup();
		}
	}
}
