package ru.jallezo.mdf.impl;

import vellavex.utilities.collections.HashSet;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import ru.jallezo.mdf.ext.MDFObject;

import vi.mdf.nodsl.modeling.internal.volatilerelation.IVolatileRelationEvictedArtifactsHandler;
import vi.mdf.nodsl.modeling.internal.volatilerelation.IVolatileRelationsHandler;

/**
 * Implementation of {@link IVolatileRelationsHandler} for managing the volatile relations
 * of {@link MDFObject}s. This handler is responsible for maintaining a cache of volatile 
 * relations and tracking changes to these relations.
 * It integrates with eviction handlers to manage the evicted artifacts when relations are cleared.
 * 
 */
public class ChangeTrackingVolatileRelationsHandler implements IVolatileRelationsHandler {

    // Cache used to store volatile relations for the MDFObjects.
    private Map<MDFObject, ChangeTrackingVolatileRelationCache<? extends MDFObject>> _volatileRelationsCache =
            new ConcurrentHashMap<MDFObject, ChangeTrackingVolatileRelationCache<? extends MDFObject>>();
    /**
     * A concurrent set, so handlers can be registered while a clear notifies them.
     */
    private final Set<IVolatileRelationEvictedArtifactsHandler> _evictionHandlers =
            ConcurrentHashMap.newKeySet();

    /**
     * Deep clears the volatile relations map.
     * Every cached relation cache is cleared before the map itself is cleared and replaced.
     */
    @Override
    public void deepClearVolatileRelationsMap() {
        // Each cache is cleared before the map is dropped, so collections held elsewhere are
        // emptied too; clearVolatileRelationsMap only swaps in a new map.
        for (ChangeTrackingVolatileRelationCache<?> cache : _volatileRelationsCache.values()) {
            cache.clear();
        }

        _volatileRelationsCache.clear();
        _volatileRelationsCache = new ConcurrentHashMap<MDFObject, ChangeTrackingVolatileRelationCache<? extends MDFObject>>();
    }

    /**
     * Registers a handler to be called when artifacts are evicted from the volatile relations map.
     *
     * @param requestHandler the handler to register
     */
    public void registerVolatileRelationEvictionHandler(IVolatileRelationEvictedArtifactsHandler requestHandler) {
        _evictionHandlers.add(requestHandler);
    }

    /**
     * Unregisters all previously registered eviction handlers.
     */
    public void unregisterAllVolatileRelationEvictionHandler() {
        _evictionHandlers.clear();
    }

    /**
     * Notifies the eviction handlers about all cached artifacts and replaces the cache with an empty one.
     */
    public void clearVolatileRelationsMap() {
        // Handlers receive the live key set of the old map, before the reference is replaced by a
        // fresh map.
        _evictionHandlers.stream().forEach(handler -> handler.handleEvicted(_volatileRelationsCache.keySet()));
        _volatileRelationsCache = new ConcurrentHashMap<MDFObject, ChangeTrackingVolatileRelationCache<? extends MDFObject>>();
    }

    /**
     * Clears volatile relations up to a specific version 
     *
     * @param clearUpToIncludingVersion the version number up to which relations should be cleared
     */
    public void clearVolatileRelationsMap(long clearUpToIncludingVersion) {
        executeClear(collection -> collection.clearHistoric(clearUpToIncludingVersion));
    }

    /**
     * Clears the head version of volatile relations.
     */
    public void clearVolatileRelationsMapHeadVersion() {
        executeClear(collection -> collection.clearHead());
    }

    /**
     * Drops caches whose collections are all unmodified, or whose owner has been removed. Eviction
     * handlers are not notified here.
     */
    public void cleanupObsoleteCollections() {
        Set<Map.Entry<MDFObject, ChangeTrackingVolatileRelationCache<? extends MDFObject>>> entries = this._volatileRelationsCache.entrySet();
        Set<MDFObject> artifactsWithUnmodifiedCaches = new HashSet<MDFObject>();
        for (Map.Entry<MDFObject, ChangeTrackingVolatileRelationCache<? extends MDFObject>> entry : entries) {
            ChangeTrackingVolatileRelationCache<? extends MDFObject> cache = entry.getValue();
            MDFObject artifact = entry.getKey();
            if (artifact.mdfIsRemoved()) {
                artifactsWithUnmodifiedCaches.add(artifact);
            } else {
                Set<ChangeTrackingVolatileRelationCollection<? extends MDFObject>> collections = this.getCollections(cache);

                boolean allCollectionsUnmodified = collections.stream().allMatch(collection -> {

                    return !collection.isModified();
                });
                if (allCollectionsUnmodified) {
                    artifactsWithUnmodifiedCaches.add(artifact);
                }
            }
        }

        for (MDFObject toRemove : artifactsWithUnmodifiedCaches) {
            this._volatileRelationsCache.remove(toRemove);
        }

    }

    /**
     * Executes a clear operation based on a provided predicate (such as clearing historic versions or the head version)
     * and notifies the eviction handlers about the affected artifacts.
     * 
     * @param clearMethod a predicate that defines the clear operation
     */
    private void executeClear(Predicate<ChangeTrackingVolatileRelationCollection<?>> clearMethod) {
        Set<Map.Entry<MDFObject, ChangeTrackingVolatileRelationCache<? extends MDFObject>>> entries = this._volatileRelationsCache.entrySet();
        Set<MDFObject> affectedartifacts = new HashSet<MDFObject>();
        for (Map.Entry<MDFObject, ChangeTrackingVolatileRelationCache<? extends MDFObject>> entry : entries) {
            ChangeTrackingVolatileRelationCache<? extends MDFObject> cache = entry.getValue();
            MDFObject artifact = entry.getKey();
            if (artifact.mdfIsRemoved()) {
                /* removed artifacts are skipped */
            } else {
                Set<ChangeTrackingVolatileRelationCollection<? extends MDFObject>> collections = this.getCollections(cache);

                boolean anyCleared = collections.stream().map(collection -> {

                    // isModified is checked first, so unmodified collections are never cleared and
                    // never count as affected.
                    if (collection.isModified() && clearMethod.test(collection)) {
                        return true;
                    } else {
                        return false;
                    }

                }).reduce(false, (accumulated, current) -> accumulated || current);

                if (anyCleared) {

                    affectedartifacts.add(artifact);
                }
            }
        }

        // Handlers are always called, even with an empty set.
        _evictionHandlers.stream().forEach(handler -> handler.handleEvicted(affectedartifacts));
    }

    public Set<ChangeTrackingVolatileRelationCollection<? extends MDFObject>> getCollections( ChangeTrackingVolatileRelationCache<? extends MDFObject> cache) {
        // Collected into a set, so a collection returned for two relations is visited once.
        return cache.getCachedRelations().stream().map(relation -> cache.get(relation)).collect(Collectors.toSet());
    }

    /**
     * The same version number is applied to every collection; one already holding that number or a
     * higher one only logs a warning and is skipped.
     */
    public void versionizeCurrentVolatileRelationsMapHeadVersion(long versionToSaveHeadUnder) {
        Set<Map.Entry<MDFObject, ChangeTrackingVolatileRelationCache<? extends MDFObject>>> entries = _volatileRelationsCache.entrySet();

        for (Map.Entry<MDFObject, ChangeTrackingVolatileRelationCache<? extends MDFObject>> entry : entries) {
            ChangeTrackingVolatileRelationCache<? extends MDFObject> cache = entry.getValue();
            this.getCollections(cache).stream().forEach(collection -> collection.versionizeCurrentHeadChangeTracking(versionToSaveHeadUnder));
        }
    }

    /**
     * Retrieves a collection of volatile relations for the specified owner and relation.
     * 
     * @param owner the {@link MDFObject} for which the relation is being queried
     * @param relation the {@link MDFRelationInfo} describing the relation between the owner object and the related objects
     * @return a collection of related {@link MDFObject}s
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public <T extends MDFObject> Collection<T> getVolatileRelations(MDFObject owner, MDFRelationInfo relation) {
        ChangeTrackingVolatileRelationCache<? extends MDFObject> volatileRelationCache =
                _volatileRelationsCache.computeIfAbsent(owner, (key) -> new ChangeTrackingVolatileRelationCache<MDFObject>(owner));

        return (Collection<T>) (Collection) volatileRelationCache.get(relation);
    }

    /**
     * Retrieves the volatile relations cache for the specified owner.
     * 
     * @param owner the {@link MDFObject} whose volatile relations cache is being requested
     * @return the {@link IVolatileRelationCache} containing the relations for the owner object
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public <T extends MDFObject> IVolatileRelationCache<T> getVolatileRelationsCache(MDFObject owner) {

        ChangeTrackingVolatileRelationCache<? extends MDFObject> volatileRelationCache =
                _volatileRelationsCache.computeIfAbsent(owner, (key) -> new ChangeTrackingVolatileRelationCache<T>(owner));
        return (IVolatileRelationCache<T>) (IVolatileRelationCache) volatileRelationCache;
    }

}
