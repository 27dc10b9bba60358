package ru.jallezo.mdf.impl.mdfobject;

import java.util.Collection;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Interface for an invalidator of the rights management caches.
 */
public interface IRightsManagementCacheInvalidator {

    /**
     * Invalidates every cache.
     */
    void invalidateAll();
    
    /**
     * Invalidates the caches for the object passed and all its refImmediateComposite.
     * 
     * @param changedObject
     *          {@link MDFObject} to invalidate the cache for
     */
    void invalidateHierarchical(MDFObject changedObject);
    
    /**
     * Invalidates caches for the objects passed in the collection.
     * 
     * @param impactedObjects
     *              {@link Collection} of {@link MDFObject}s to invalidate the caches for
     */
    void invalidatePreCalculated(Collection<MDFObject> impactedObjects);
    
}
