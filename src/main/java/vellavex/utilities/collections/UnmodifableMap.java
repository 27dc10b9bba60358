/*
 * Wraps another map and forwards every read to it, so later changes to that map show through this
 * view. put, remove, putAll and clear throw. Equality, hash code and text are those of the wrapped
 * map.
 */
package vellavex.utilities.collections;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Read-only view of a map: reads go to the map, changes throw UnsupportedOperationException. The
 * estimated size is the one of the map if it can estimate, else its size.
 */
public class UnmodifableMap<K, V> implements IEstimatedSizeMap<K, V> {

	private final Map<K, V> _map;

	@SuppressWarnings("unchecked")
	public UnmodifableMap(Map<? extends K, ? extends V> map) {
		// The unchecked cast only matters for reads, since nothing is written through it, so a map
		// of subtypes can be viewed as a map of K and V.
		_map = (Map<K, V>) map;
	}

	@Override
	public int getEstimatedSize() {
		// Example: a wrapped map that estimates 500 gives 500 even if its size() differs, while a
		// plain HashMap of 3 entries gives 3.
		return _map instanceof IEstimatedSize ? ((IEstimatedSize) _map).getEstimatedSize() : _map.size();
	}

	@Override
	public int size() {
		return _map.size();
	}

	@Override
	public boolean isEmpty() {
		return _map.isEmpty();
	}

	@Override
	public boolean containsKey(Object key) {
		return _map.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		return _map.containsValue(value);
	}

	@Override
	public V get(Object key) {
		return _map.get(key);
	}

	@Override
	public V put(K key, V value) {
		throw new UnsupportedOperationException("unmodifiable map");
	}

	@Override
	public V remove(Object key) {
		throw new UnsupportedOperationException("unmodifiable map");
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> map) {
		throw new UnsupportedOperationException("unmodifiable map");
	}

	@Override
	public void clear() {
		throw new UnsupportedOperationException("unmodifiable map");
	}

	@Override
	public Set<K> keySet() {
		return Collections.unmodifiableSet(_map.keySet());
	}

	@Override
	public Collection<V> values() {
		return Collections.unmodifiableCollection(_map.values());
	}

	@Override
	public Set<Entry<K, V>> entrySet() {
		// Entries go through Collections.unmodifiableMap so that setValue on an entry throws,
		// which wrapping the entry set alone would allow.
		return Collections.unmodifiableMap(_map).entrySet();
	}

	@Override
	public boolean equals(Object obj) {
		return obj == this || _map.equals(obj);
	}

	@Override
	public int hashCode() {
		return _map.hashCode();
	}

	@Override
	public String toString() {
		return _map.toString();
	}
}
