/*
 * Live read-only view that is never copied. Size and contains go straight to the wrapped
 * collection, so later changes to it show through. Iteration goes through a JDK unmodifiable
 * wrapper.
 */
package com.elredor.generalStore.utilities;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * Read-only view of a collection; changes throw UnsupportedOperationException.
 */
public class UnmodifiableCollection<T> extends AbstractCollection<T> {

	private final Collection<? extends T> _collection;

	public UnmodifiableCollection(Collection<? extends T> collection) {
		_collection = collection;
	}

	@Override
	public Iterator<T> iterator() {
		// The wrapper narrows the wildcard element type to T and makes Iterator.remove throw.
		// Because of that, remove and clear inherited from AbstractCollection fail too.
		return Collections.<T>unmodifiableCollection(_collection).iterator();
	}

	@Override
	public int size() {
		return _collection.size();
	}

	@Override
	public boolean contains(Object o) {
		return _collection.contains(o);
	}
}
