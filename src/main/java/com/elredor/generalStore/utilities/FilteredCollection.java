package com.elredor.generalStore.utilities;

import vellavex.utilities.collections.IEstimatedSize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A collection view on an inner {@link Collection} instance. The provided
 * filter is able to deny access on elements contained in the inner collection.
 *
 * @param <T_Element> elements which should be provided
 * @param <T_Inner> elements provided by inner collection
 *
 */
public class FilteredCollection <T_Element, T_Inner> implements Collection<T_Element>, IEstimatedSize {
	/**
	 * The raw filter type lets passes accept inner elements of any type.
	 */
	private final ICollectionFilter _filter;
	private final Collection<T_Inner> _innerCollection;

	private Class<T_Element> _type;
	private Class<T_Inner>   _innerType;


	public FilteredCollection(    final Class<T_Element> type, final Class<T_Inner> innerType,
			                      final Collection<T_Inner> innerCollection, final ICollectionFilter filter) {
		_innerCollection = innerCollection;
		_filter = filter;
		_type = type;
		_innerType = innerType;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * This method iterates the inner collection an performs a check with each
	 * object using the filter to figure out if the elements passes or not.
	 */
	@Override
	public int size() {
		// Linear in the inner collection's size on every call; a filter that changes its answer
		// gives a different count each time.
		int size = 0;
		for (Object object : _innerCollection) {
			if (_filter.passes(object)) {
				size++;
			}
		}

		return size;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * This method is different from the inner collection's isEmpty(), because we are
	 * only interested in elements which passes the filter.
	 */
	@Override
	public boolean isEmpty() {
		// Goes through size(), so even a large inner collection with no passing element reports
		// empty, at the cost of a full scan.
		if (size() == 0) // We do not care of the inner collection, size is what we need here.
			return true;
		else
			return false;
	}

	@Override
	public boolean contains(Object o) {
		// inner collection, filter allows element
		if (_innerCollection.contains(o) && _filter.passes(o))
			return true;
		else
			return false;
	}

	@Override
	public Iterator<T_Element> iterator() {
		// Delegation iterator which filters unwanted elements
		return new FilteredIterator<T_Element>(_type, _innerCollection.iterator(), _filter);
	}

	@Override
	public Object[] toArray() {
		// Sized for the inner collection, which is an upper bound on the filtered count.
		final List<Object> result = new ArrayList<>(_innerCollection.size());
		final Iterator<T_Element> t = this.iterator();
		while (t.hasNext()) {
			result.add(t.next());
		}
		return result.toArray();
	}

	@Override
	public <T> T[] toArray( final T[] a ) {
		final List<Object> result = new ArrayList<>(_innerCollection.size());
		final Iterator<T_Element> t = this.iterator();
		while (t.hasNext()) {
			result.add(t.next());
		}
		return result.toArray( a );
	}

	@Override
	public boolean add(T_Element e) {
		// Throws ClassCastException if the element is not an instance of the inner type.
		return _innerCollection.add(_innerType.cast(e));
	}

	/**
	 * The following methods delegate without filtering, so they also see and change elements the
	 * filter hides; for example, containsAll can be true for an element that contains() rejects.
	 */
	@Override
	public boolean remove(Object o) {
		return _innerCollection.remove(o);
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		return _innerCollection.containsAll(c);
	}

	@Override
	public boolean addAll(final Collection<? extends T_Element> c) {
		boolean changed = false;
		for (final T_Element element : c) {
			changed |= _innerCollection.add(_innerType.cast(element));
		}

		return changed;
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		return _innerCollection.removeAll(c);
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		return _innerCollection.retainAll(c);
	}

	@Override
	public void clear() {
		_innerCollection.clear();
	}

	@Override
	public int getEstimatedSize() {
		if (_innerCollection instanceof IEstimatedSize) {
			return ((IEstimatedSize) _innerCollection).getEstimatedSize();
		}

		return _innerCollection.size();
	}
}
