package ru.jallezo.mdf.impl.timeslice.collections.shadow;

/**
 * The instances of this class represent removed entries in a shadow map/set. As the
 * shadow map/set directly uses the original objects as keys, every key could potentially
 * be an entry that is different from the wrapped objects. Only special objects of class
 * RemovedObjectEntry can be kept as values in shadow structures to remove once existing
 * entries. Calling remove on a shadow structure just inserts such a RemovedObjectEntry
 * instance for the key that is to be removed.
 */
class RemovedObjectEntry {
  
  /**
   * Holds the removed object or value, while the shadow key itself identifies the entry.
   */
  private Object _removed;
  
  public RemovedObjectEntry(Object removed) {
    _removed = removed;
  }
  
  public Object getRemoved() {
    return _removed;
  }

}
