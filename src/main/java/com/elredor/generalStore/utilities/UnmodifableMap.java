package com.elredor.generalStore.utilities;

import java.util.Map;

/**
 * Read-only view of a map (the callers of this package name the class here; it is
 * {@link vellavex.utilities.collections.UnmodifableMap}).
 */
public class UnmodifableMap<K, V> extends vellavex.utilities.collections.UnmodifableMap<K, V> {

	/**
	 * All map behavior comes from the superclass; this constructor only passes the map on.
	 */
	public UnmodifableMap(Map<? extends K, ? extends V> map) {
		super(map);
	}
}
