/*
 * Lazily creates and caches one change-tracking collection per relation for a single owner object.
 * The map is a ConcurrentHashMap, so concurrent get calls for the same relation share one
 * collection, and clear empties each collection before forgetting it.
 */
package ru.jallezo.mdf.impl;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import ru.jallezo.mdf.ext.MDFObject;

public class ChangeTrackingVolatileRelationCache<T extends MDFObject> implements IVolatileRelationCache<T> {

	private Map<MDFRelationInfo, ChangeTrackingVolatileRelationCollection<T>> _relationCache;
	private MDFObject _owner;

	public ChangeTrackingVolatileRelationCache(MDFObject owner) {
		_relationCache = new ConcurrentHashMap<>();
		_owner = owner;
	}

	@Override
	public ChangeTrackingVolatileRelationCollection<T> get(MDFRelationInfo relation) {
		// computeIfAbsent creates at most one collection per relation, bound to the owner given at
		// construction.
		return _relationCache.computeIfAbsent(relation, r -> new ChangeTrackingVolatileRelationCollection<T>(r, _owner));
	}

	@Override
	public void clear() {
		// Collections are emptied before the map is cleared, so callers still holding one see it
		// empty.
		for (IVolatileRelationCollection<T> relationCollection : _relationCache.values()) {
			relationCollection.clear();
		}
		_relationCache.clear();
	}

	@Override
	public Set<MDFRelationInfo> getCachedRelations() {
		// Live key view of the map; it grows with new get calls and empties on clear.
		return _relationCache.keySet();
	}

	public Set<ChangeTrackingVolatileRelationCollection<T>> getCollections() {
		// Copies the current collections into a new set; later cache changes are not reflected in
		// it.
		return getCachedRelations().stream().map(relation -> _relationCache.get(relation)).collect(Collectors.toSet());
	}

}
