package ru.jallezo.mdf.impl.mdfobject;

import java.util.Collection;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Implementation of an {@link IRightsManagementCacheInvalidator} that does not invalidate any caches.
 */
public class NullRightsManagementCacheInvalidator implements IRightsManagementCacheInvalidator {

    /**
     * Intentionally empty: this implementation invalidates nothing.
     */
    @Override
    public void invalidateAll() {

    }
    
    /**
     * No-op; no hierarchy is walked.
     */
    @Override
    public void invalidateHierarchical(MDFObject changedObject) {
    
    }
    
    /**
     * No-op; the collection is ignored and may be null.
     */
    @Override
    public void invalidatePreCalculated(Collection<MDFObject> impactedObjects) {
        
    }

}
