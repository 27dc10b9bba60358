/*
 * Read-only live set view in the manner of UnmodifiableCollection; equals and hashCode are
 * inherited from AbstractSet and walk the iterator.
 */
package com.elredor.generalStore.utilities;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

/**
 * Read-only view of a set; changes throw UnsupportedOperationException.
 */
public class UnmodifiableSet<T> extends AbstractSet<T> {

	private final Set<? extends T> _set;

	public UnmodifiableSet(Set<? extends T> set) {
		_set = set;
	}

	@Override
	public Iterator<T> iterator() {
		// Iterator.remove throws here, so removeAll, retainAll and clear, which go through the
		// iterator, throw as well.
		return Collections.<T>unmodifiableSet(_set).iterator();
	}

	@Override
	public int size() {
		return _set.size();
	}

	@Override
	public boolean contains(Object o) {
		return _set.contains(o);
	}
}
