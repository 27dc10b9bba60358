package ru.jallezo.mdf.impl.timeslice.collections;

import java.util.AbstractList;
import java.util.List;
import java.util.RandomAccess;

/**
 * A read-only snapshot of a list, taken in a read time slice: the content visible at creation is
 * copied, later changes of the source are not seen.
 */
public class TimeSliceReadOnlyArrayList<E> extends AbstractList<E> implements RandomAccess {

	private final Object[] _elements;

	public TimeSliceReadOnlyArrayList(List<E> source) {
		// toArray copies the elements, so later changes to source are not seen; AbstractList's
		// mutators throw UnsupportedOperationException.
		_elements = source.toArray();
	}

	@SuppressWarnings("unchecked")
	@Override
	public E get(int index) {
		if (index < 0 || index >= _elements.length) {
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + _elements.length);
		}
		return (E) _elements[index];
	}

	@Override
	public int size() {
		return _elements.length;
	}
}
