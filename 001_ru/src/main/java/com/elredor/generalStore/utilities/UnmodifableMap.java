package com.elredor.generalStore.utilities;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Nicht veraenderbare Sicht auf eine Map: Lesen geht an die Map durch, Aendern wirft
 * UnsupportedOperationException.
 */
public class UnmodifableMap<T, U> extends AbstractMap<T, U> {

	private final Map<T, U> _map;

	public UnmodifableMap(final Map<T, U> map) {
		_map = map;
	}

	@Override
	public U get(final Object key) {
		return _map.get(key);
	}

	@Override
	public boolean containsKey(final Object key) {
		return _map.containsKey(key);
	}

	@Override
	public int size() {
		return _map.size();
	}

	@Override
	public Set<Map.Entry<T, U>> entrySet() {
		return Collections.unmodifiableMap(_map).entrySet();
	}
}
