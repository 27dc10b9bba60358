package vellavex.utilities.collections;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

/**
 * Eine Abbildung von Schluesseln auf mehrere Werte.
 */
public interface IMultiValueMap<K, V> {

	/** Adds the value to the values of the key; false if it was not added. */
	boolean put(K key, V value);

	/** The values of the key, or null if the key has none. */
	Collection<V> get(K key);

	/** Removes the key with its values and returns them (null if the key had none). */
	Collection<V> remove(K key);

	/** Removes the value from the values of the key. */
	boolean remove(K key, V value);

	Set<K> keySet();

	int size();

	void clear();

	/** An empty map that cannot be changed. */
	static <K, V> IMultiValueMap<K, V> empty() {
		// Every change throws, even when nothing would change, and so does clear.
		return new IMultiValueMap<K, V>() {

			@Override
			public boolean put(K key, V value) {
				throw new UnsupportedOperationException("empty multi value map");
			}

			@Override
			public Collection<V> get(K key) {
				// Null here, while AbstractMultiValueMap.get gives an empty collection, so callers
				// of this interface must handle both.
				return null;
			}

			@Override
			public Collection<V> remove(K key) {
				throw new UnsupportedOperationException("empty multi value map");
			}

			@Override
			public boolean remove(K key, V value) {
				throw new UnsupportedOperationException("empty multi value map");
			}

			@Override
			public Set<K> keySet() {
				return Collections.emptySet();
			}

			@Override
			public int size() {
				return 0;
			}

			@Override
			public void clear() {
				throw new UnsupportedOperationException("empty multi value map");
			}
		};
	}
}
