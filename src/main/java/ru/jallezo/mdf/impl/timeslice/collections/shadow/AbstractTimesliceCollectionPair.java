/*
 * Pairs a working collection with a fixed original and forwards every Collection call to the
 * working one. Subclasses can swap the working collection through setWrappedCollection, and later
 * calls then go to the new one, while getOriginal keeps returning the collection given at
 * construction.
 */
package ru.jallezo.mdf.impl.timeslice.collections.shadow;

import java.util.Collection;
import java.util.Iterator;

public abstract class AbstractTimesliceCollectionPair<C extends Collection<E>, E> implements Collection<E>, IModificationLoggingCollection<C, E> {
	/**
	 * Not final because setWrappedCollection may replace it.
	 */
	private C _wrappedCollection;
	private final C _original;

	public AbstractTimesliceCollectionPair(C wrappedCollection, C original) {
		_wrappedCollection = wrappedCollection;
		_original = original;
	}

	public boolean add(E e) {
		return _wrappedCollection.add(e);
	}

	public boolean remove(Object o) {
		return _wrappedCollection.remove(o);

	}

	public boolean addAll(Collection<? extends E> c) {
		return _wrappedCollection.addAll(c);
	}

	public boolean removeAll(Collection<?> c) {
		return _wrappedCollection.removeAll(c);
	}

	public boolean retainAll(Collection<?> c) {
		return _wrappedCollection.retainAll(c);
	}

	public void clear() {
		_wrappedCollection.clear();
	}

	public int size() {
		return _wrappedCollection.size();
	}

	public boolean isEmpty() {
		return _wrappedCollection.isEmpty();
	}

	public boolean contains(Object o) {
		return _wrappedCollection.contains(o);
	}

	public Iterator<E> iterator() {
		return _wrappedCollection.iterator();
	}

	public Object[] toArray() {
		return _wrappedCollection.toArray();
	}

	public <T> T[] toArray(T[] a) {
		return _wrappedCollection.toArray(a);
	}

	public boolean containsAll(Collection<?> c) {
		return _wrappedCollection.containsAll(c);
	}

	@Override
	public C getOriginal() {
		return _original;
	}

	@Override
	public C getWrappedCollection() {
		return _wrappedCollection;
	}
	
	/**
	 * Only the reference is replaced; nothing is copied from the previous working collection.
	 */
	protected void setWrappedCollection(C newWrappedCollection ) {
		_wrappedCollection = newWrappedCollection;
	}
}
