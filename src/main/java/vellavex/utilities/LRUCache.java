package vellavex.utilities;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that keeps the most recently used entries: when it grows beyond its capacity, the entry
 * used longest ago is dropped.
 */
public class LRUCache<K, V> extends LinkedHashMap<K, V> {

	private static final long serialVersionUID = 1L;

	/** Capacity of a cache made without one. */
	public static final int DEFAULT_CAPACITY = 1000;

	private final int _capacity;

	public LRUCache() {
		this(DEFAULT_CAPACITY);
	}

	public LRUCache(int capacity) {
		// true selects access order: get and put move an entry to the end, so the eldest entry is
		// the one used longest ago.
		super(16, 0.75f, true);
		_capacity = capacity;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		// Checked after each insertion; one entry is dropped at a time, so the size stays at the
		// capacity.
		return size() > _capacity;
	}
}
