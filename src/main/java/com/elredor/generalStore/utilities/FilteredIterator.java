package com.elredor.generalStore.utilities;

import java.util.Iterator;

/**
 * Iterator implementation using a {@link ICollectionFilter} to filter elements
 * of a inner iterator out.
 *
 * @param <T_Element> elements provided by this iterator
 */
public class FilteredIterator<T_Element> implements Iterator<T_Element> {
	/**
	 * Inner iterator for iteration over the elements.
	 */
	private final Iterator<?> _innerIterator;

	/**
	 * Element stored in iterator after calling {@link #hasNext()}
	 */
	private Object _next = null;

	/**
	 * Filter deciding which elements are allowed or not to pass.
	 */
	private final ICollectionFilter _filter;

	/**
	 * The class of the element.
	 */
	private Class<T_Element> _type;


	/**
	 * Standard constructor.
	 *
	 * @param type
	 * @param innerIterator
	 * @param filter
	 */
	public FilteredIterator(final Class<T_Element> type, final Iterator<?> innerIterator, final ICollectionFilter<T_Element> filter) {
		_innerIterator = innerIterator;
		_filter = filter;
		_type = type;
	}

	@Override
	public boolean hasNext() {
		// A cached element is checked against the filter again, because the filter's answer may
		// have changed since it was cached.
		if (_next != null) {
			/*
			 * Element already available and passes filter.
			 * Both conditions are always true during second iteration.
			 */
			if (_filter.passes(_next)) {
				return true;
			}
		}

		/*
		 * On the first run _next is null -> we have to look for the next
		 * element. It is possible we iterate over elements which are entirely
		 * filtered.
		 */
		while (_innerIterator.hasNext()) {
			// Consumed inner elements are lost when rejected; a later remove() acts on the last
			// inner element read, which need not be the last one returned.
			_next = _innerIterator.next();

			if (_filter.passes(_next)) {
				return true; // Object passes filter -> iteration non depleted.
			}
		}

		return false;
	}

	@SuppressWarnings("null") // We know we won't use a corrupt pointer
	@Override
	public T_Element next() {
		// With no cached element, next() scans forward itself, so calling it without hasNext()
		// also works.
		if (_next != null) {
			// Return _next instead of requesting a new object from inner iterator.
			final Object next = _next;
			_next = null;
			/*
			 * The following function call should always succeed. If not you
			 * have switched thread during iteration (see also invoked method
			 * hasNext() above -> delegated call of _innerIterator)
			 */
			if (_filter.passes(next)) {
				return _type.cast(next);
			}
		}

		/*
		 * On the first run _next is null -> we have to look for the next
		 * element. It is possible we iterate over elements which are entirely
		 * filtered.
		 */
		while (_innerIterator.hasNext()) {
			final Object next = _innerIterator.next();
			if (_filter.passes(next)) {
				return _type.cast(next);
			}
		}

		// Returns null instead of throwing NoSuchElementException when the iteration is exhausted.
		return null;
	}

	@Override
	public void remove() {
		_innerIterator.remove();
	}
}
