/*
 * Lazily creates and keeps one VolatileRelationCollection per relation name, each bound to the
 * same owner. Repeated lookups of a name therefore share one collection and its tracked additions
 * and removals.
 */
package ru.jallezo.mdf.impl;

import java.util.HashMap;
import java.util.Map;

import ru.jallezo.mdf.ext.MDFObject;

/*
 * Holds one VolatileRelationCollection per relation name of the owner,
 * created on first access.
 */
public class VolatileRelationCache<T extends MDFObject> {
    
    private Map<String,VolatileRelationCollection<T>> _relationCache = new HashMap<>();
    private MDFObject _owner;
    
    public VolatileRelationCache( MDFObject owner ) {
        _owner = owner;
    }
    
    /**
     * Returns the stored collection for the name, building and storing it on the first request. A
     * null name is a legal HashMap key and gets its own entry.
     */
    public VolatileRelationCollection<T> get( String relationName ) {
        VolatileRelationCollection<T> volatileRelationCollection = _relationCache.get(relationName);
        if( volatileRelationCollection == null ) {
            volatileRelationCollection = new VolatileRelationCollection<>(relationName, _owner);
            _relationCache.put(relationName, volatileRelationCollection);
        }
        return volatileRelationCollection;
    }

}
