package vellavex.utilities.collections;

import java.util.Set;

/**
 * Multi value map that keeps the values of a key as a set: a value stands at most once per key.
 *
 * @param <K> key type
 * @param <V> value type
 */
public class MultiValueSetMap<K, V> extends AbstractMultiValueMap<K, V, Set<V>>
{
	@Override
	protected Set<V> createCollection()
	{
		// This is the HashSet of this package, not java.util's. Putting a value the key already
		// has returns false.
		return new HashSet<V>();
	}
}
