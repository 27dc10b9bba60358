package ru.jallezo.mdf.impl;

import java.util.Set;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Manages non-persisted relation collections, keyed by their relation.
 */
public interface IVolatileRelationCache<T extends MDFObject>{
  // === Properties ======================================================================

  /**
   * Returns the collection of the given relation
   * @param key
   * @return the cached relation collection
   */
  public abstract IVolatileRelationCollection<T> get(MDFRelationInfo key);

  /**
   * Returns the keys to this cache, i.e. the relations which are cached
   * @return the cached relations
   */
  public abstract Set< MDFRelationInfo > getCachedRelations();


  // === Operations ===================================================================
  /**
   * Clears the cache for reuse
   */
  public void clear();
}
