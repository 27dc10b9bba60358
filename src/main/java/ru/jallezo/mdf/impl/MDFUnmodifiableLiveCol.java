package ru.jallezo.mdf.impl;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import vellavex.utilities.collections.IEstimatedSize;

/**
 * A collection that callers can read but not change, while the repository keeps it up to date
 * through {@link #internalAdd(Object)} and {@link #internalRemove(Object)} (e.g. all instances of a
 * class, all links of an association).
 */
public class MDFUnmodifiableLiveCol<T> extends AbstractCollection<T> implements IEstimatedSize {

	/** The elements; subclasses that pass false to the constructor set it themselves. */
	protected Collection<T> list;

	public MDFUnmodifiableLiveCol() {
		this(true);
	}

	/**
	 * @param createList whether the element list is created here
	 */
	public MDFUnmodifiableLiveCol(boolean createList) {
		if (createList) {
			list = new ArrayList<>();
		}
	}

	/**
	 * No duplicate check is made, so with the default list an element added twice is held twice
	 * and counted twice by size.
	 */
	public void internalAdd(T element) {
		list.add(element);
	}

	/**
	 * Only one occurrence is removed per call, and an element that is not held is ignored.
	 */
	public void internalRemove(T element) {
		list.remove(element);
	}

	/** The internal collection of the elements. */
	protected Collection<T> getInternalSet() {
		return list;
	}

	/** A read-only view of the elements. */
	public Collection<T> getCollection() {
		return Collections.unmodifiableCollection(list);
	}

	@Override
	public Iterator<T> iterator() {
		// The unmodifiable wrapper makes Iterator.remove throw, so the inherited remove, removeAll
		// and retainAll cannot change the list either.
		return Collections.unmodifiableCollection(list).iterator();
	}

	@Override
	public int size() {
		return list.size();
	}

	@Override
	public boolean contains(Object o) {
		return list.contains(o);
	}

	/** The number of held elements, access restrictions aside. */
	@Override
	public int getEstimatedSize() {
		return list.size();
	}
}
