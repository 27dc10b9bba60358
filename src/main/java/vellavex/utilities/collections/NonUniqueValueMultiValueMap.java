package vellavex.utilities.collections;

import java.util.ArrayList;
import java.util.List;

/**
 * Multi-value map whose values per key are a list: the same value may occur several times, in
 * the order it was put.
 */
public class NonUniqueValueMultiValueMap<K, V> extends AbstractMultiValueMap<K, V, List<V>> {

	@Override
	protected List<V> createCollection() {
		// put always adds; remove(key, value) takes out only the first occurrence.
		return new ArrayList<>();
	}
}
