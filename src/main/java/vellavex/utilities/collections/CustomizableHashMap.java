package vellavex.utilities.collections;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Hash map whose key equality, key hash code and key text are given by providers instead of the
 * keys' own equals, hashCode and toString. With {@link #IDENTITY_HASHCODE_PROVIDER} and
 * {@link #IDENTITY_EQUALS_PROVIDER} it is an identity map: keys that are equal but not the same
 * object get separate entries.
 *
 * @param <K> key type
 * @param <V> value type
 */
public class CustomizableHashMap<K, V> extends AbstractMap<K, V>
{
	/** Gives the text of a key. */
	public interface IToStringProvider
	{
		String toString(Object o);
	}

	/** Gives the hash code of a key. */
	public interface IHashCodeProvider
	{
		int hashCode(Object o);
	}

	/** Compares two keys. */
	public interface IEqualsProvider
	{
		boolean equals(Object o1, Object o2);
	}

	/** The key's own toString ("null" for null). */
	public static final IToStringProvider DEFAULT_TOSTRING_PROVIDER = o -> String.valueOf(o);

	/** The identity hash code of the key. */
	public static final IHashCodeProvider IDENTITY_HASHCODE_PROVIDER = o -> System.identityHashCode(o);

	/** Keys are equal only if they are the same object. */
	public static final IEqualsProvider IDENTITY_EQUALS_PROVIDER = (o1, o2) -> o1 == o2;

	private final IToStringProvider _toStringProvider;
	private final IHashCodeProvider _hashCodeProvider;
	private final IEqualsProvider _equalsProvider;

	/**
	 * Each lookup wraps its key anew, so keys match only through the providers, never through
	 * their own equals.
	 */
	private final HashMap<Key, V> _map = new HashMap<Key, V>();

	public CustomizableHashMap(IToStringProvider toStringProvider, IHashCodeProvider hashCodeProvider,
			IEqualsProvider equalsProvider)
	{
		_toStringProvider = toStringProvider;
		_hashCodeProvider = hashCodeProvider;
		_equalsProvider = equalsProvider;
	}

	/**
	 * Wraps a key so that the backing map uses the providers.
	 */
	private final class Key
	{
		private final K _key;

		Key(K key)
		{
			_key = key;
		}

		@Override
		public int hashCode()
		{
			// Keys equal by the equals provider need equal hash codes, else lookups miss them.
			// With the identity providers a null key works: hash 0 and null == null.
			return _hashCodeProvider.hashCode(_key);
		}

		@SuppressWarnings("unchecked")
		@Override
		public boolean equals(Object obj)
		{
			return obj instanceof CustomizableHashMap.Key && _equalsProvider.equals(_key, ((Key) obj)._key);
		}

		@Override
		public String toString()
		{
			return _toStringProvider.toString(_key);
		}
	}

	@SuppressWarnings("unchecked")
	private Key wrap(Object key)
	{
		// get, containsKey and remove take any object; a key of another type is only wrapped and
		// is found only if the providers call it equal.
		return new Key((K) key);
	}

	@Override
	public V put(K key, V value)
	{
		// If an equal key is present, HashMap keeps the stored key object and replaces only the
		// value; the old value is returned.
		return _map.put(wrap(key), value);
	}

	@Override
	public V get(Object key)
	{
		return _map.get(wrap(key));
	}

	@Override
	public boolean containsKey(Object key)
	{
		return _map.containsKey(wrap(key));
	}

	@Override
	public V remove(Object key)
	{
		return _map.remove(wrap(key));
	}

	@Override
	public int size()
	{
		return _map.size();
	}

	@Override
	public void clear()
	{
		_map.clear();
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet()
	{
		return new AbstractSet<Map.Entry<K, V>>()
		{
			@Override
			public Iterator<Map.Entry<K, V>> iterator()
			{
				// Walks the backing map and unwraps each key, so callers see the original keys.
				final Iterator<Map.Entry<Key, V>> it = _map.entrySet().iterator();
				return new Iterator<Map.Entry<K, V>>()
				{
					@Override
					public boolean hasNext()
					{
						return it.hasNext();
					}

					@Override
					public Map.Entry<K, V> next()
					{
						final Map.Entry<Key, V> e = it.next();
						return new Map.Entry<K, V>()
						{
							@Override
							public K getKey()
							{
								return e.getKey()._key;
							}

							@Override
							public V getValue()
							{
								return e.getValue();
							}

							@Override
							public V setValue(V value)
							{
								// Writes through to the backing entry.
								return e.setValue(value);
							}

							@Override
							public String toString()
							{
								// The key's text comes from the toString provider.
								return e.getKey() + "=" + e.getValue();
							}
						};
					}

					@Override
					public void remove()
					{
						// Removes from the backing map.
						it.remove();
					}
				};
			}

			@Override
			public int size()
			{
				// The size comes from the backing map, so the set need not count.
				return _map.size();
			}
		};
	}
}
