package vellavex.utilities.collections;

import java.util.ArrayList;
import java.util.List;

/**
 * Multi value map that keeps the values of a key as a list in the order they were put; a
 * value may stand more than once per key.
 *
 * @param <K> key type
 * @param <V> value type
 */
public class MultiValueMap<K, V> extends AbstractMultiValueMap<K, V, List<V>>
{
	@Override
	protected List<V> createCollection()
	{
		// An ArrayList keeps duplicates, so put always returns true.
		return new ArrayList<V>();
	}
}
