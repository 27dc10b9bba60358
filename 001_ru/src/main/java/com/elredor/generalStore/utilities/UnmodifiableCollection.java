package com.elredor.generalStore.utilities;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * Nicht veraenderbare Sicht auf eine Collection: Lesen geht an die Collection durch, Aendern
 * wirft UnsupportedOperationException.
 */
public class UnmodifiableCollection<T> extends AbstractCollection<T> {

	private final Collection<? extends T> _collection;

	public UnmodifiableCollection(final Collection<? extends T> collection) {
		_collection = collection;
	}

	@Override
	public boolean contains(final Object o) {
		return _collection.contains(o);
	}

	@Override
	public Iterator<T> iterator() {
		return Collections.<T>unmodifiableCollection(_collection).iterator();
	}

	@Override
	public int size() {
		return _collection.size();
	}
}
