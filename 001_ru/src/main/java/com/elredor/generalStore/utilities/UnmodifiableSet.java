package com.elredor.generalStore.utilities;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

/**
 * Nicht veraenderbare Sicht auf ein Set: Lesen geht an das Set durch, Aendern wirft
 * UnsupportedOperationException.
 */
public class UnmodifiableSet<T> extends AbstractSet<T> {

	private final Set<T> _set;

	public UnmodifiableSet(final Set<T> set) {
		_set = set;
	}

	@Override
	public boolean contains(final Object o) {
		return _set.contains(o);
	}

	@Override
	public Iterator<T> iterator() {
		return Collections.unmodifiableSet(_set).iterator();
	}

	@Override
	public int size() {
		return _set.size();
	}
}
