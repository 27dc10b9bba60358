package vellavex.utilities.collections;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Map from a key to several values. The values of a key are kept in a collection of type
 * {@code C} that the subclass creates; a key stands in the map as long as it has at least one
 * value.
 *
 * @param <K> key type
 * @param <V> value type
 * @param <C> collection that holds the values of one key
 */
public abstract class AbstractMultiValueMap<K, V, C extends Collection<V>> implements IMultiValueMap<K, V>
{
	/**
	 * Invariant: a key stands in the map as long as it has a collection.
	 */
	private final Map<K, C> _map;

	protected AbstractMultiValueMap()
	{
		this(new HashMap<K, C>());
	}

	/**
	 * Builds a map over the given backing map (used by the unmodifiable view).
	 */
	protected AbstractMultiValueMap(Map<K, C> map)
	{
		_map = map;
	}

	/**
	 * @return a new, empty collection for the values of one key
	 */
	protected abstract C createCollection();

	/**
	 * Adds a value to the values of the key.
	 *
	 * @return true if the values of the key changed
	 */
	public boolean put(K key, V value)
	{
		C values = _map.get(key);
		if (values == null)
		{
			values = createCollection();
			// The collection is put before the value is added, so every put leaves the key in the
			// map.
			_map.put(key, values);
		}
		return values.add(value);
	}

	/**
	 * @return the values of the key; for a key without values an empty collection that is not
	 *         part of the map
	 */
	public C get(K key)
	{
		C values = _map.get(key);
		// The empty collection is new and not in the map: adding to it changes nothing, so use
		// put.
		return values != null ? values : createCollection();
	}

	/**
	 * Removes the key with all its values.
	 *
	 * @return the values the key had, or null
	 */
	public C remove(K key)
	{
		return _map.remove(key);
	}

	/**
	 * Removes one value of the key; the key goes when its last value goes.
	 *
	 * @return true if the value was there
	 */
	public boolean remove(K key, V value)
	{
		C values = _map.get(key);
		if (values == null)
		{
			return false;
		}
		boolean removed = values.remove(value);
		// The key goes only with its last value. For example, with k -> [a], remove(k, a) drops k
		// and size falls by one.
		if (values.isEmpty())
		{
			_map.remove(key);
		}
		return removed;
	}

	/**
	 * The key set, values and entry set are live views of the backing map.
	 */
	public Set<K> keySet()
	{
		return _map.keySet();
	}

	public Collection<C> values()
	{
		return _map.values();
	}

	public Set<Map.Entry<K, C>> entrySet()
	{
		return _map.entrySet();
	}

	/**
	 * @return the number of keys
	 */
	public int size()
	{
		// For example, k -> [a, b] counts as 1.
		return _map.size();
	}

	public void clear()
	{
		_map.clear();
	}

	/**
	 * @return a read-only view of this map; it shows later changes of this map
	 */
	public AbstractMultiValueMap<K, V, C> toUnmodifiable()
	{
		final AbstractMultiValueMap<K, V, C> backing = this;
		// The unmodifiable map wraps the live backing map, so later puts on this map show in the
		// view.
		return new AbstractMultiValueMap<K, V, C>(Collections.unmodifiableMap(_map))
		{
			@Override
			protected C createCollection()
			{
				return backing.createCollection();
			}

			@Override
			public C get(K key)
			{
				// A copy, so the view's caller cannot change this map's values through it.
				C values = createCollection();
				values.addAll(super.get(key));
				return values;
			}

			// remove(key) and clear need no override: the unmodifiable backing map throws
			// UnsupportedOperationException for them.
			@Override
			public boolean put(K key, V value)
			{
				throw new UnsupportedOperationException("read-only multi value map");
			}

			@Override
			public boolean remove(K key, V value)
			{
				throw new UnsupportedOperationException("read-only multi value map");
			}
		};
	}
}
