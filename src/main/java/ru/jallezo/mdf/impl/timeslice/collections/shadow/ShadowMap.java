package ru.jallezo.mdf.impl.timeslice.collections.shadow;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * This class implements the representation of a shadow map. This shadowing 
 * implementation keeps track of keys, whose values were removed by inserting
 * special RemovedObjectEntry instances into the shadow. When the shadowed map is asked
 * for values, it first checks if the key is kept in the shadowed structure; only if it
 * is not, the wrapped map is consulted. Only keys present in the wrapped map are
 * marked as removed.
 * 
 * Currently the implementation is not concurrency-safe.
 */
class ShadowMap<K, V> extends AbstractShadowCollection<Map<K, V>, K>
  implements Map<K, V>
{
  
  /**
   * Counts shadow entries whose key also exists in the wrapped map, so size() does not count such
   * a key twice.
   */
  private int _effectivelyReplacedCounter = 0;
  
  ShadowMap(Map<K, V> wrappedMap) 
  {
    super(wrappedMap);
  }

  public int size() {
    int removedEntryCount = getRemovedEntryCount();
    // Each removal marker hides one wrapped entry and is itself a shadow entry, hence the factor
    // 2. Example: 5 wrapped, shadow of 3 with 1 marker and 1 replacement gives 5 + 3 - 2 - 1 = 5.
    return getWrappedCollection().size() + shadowSize() - 2 * removedEntryCount 
      - _effectivelyReplacedCounter;
  }

  public boolean isEmpty() {
    if(size() == 0)
      return true;
    else
      return false;
  }

  public boolean containsKey(Object key) {
    // A removal marker must be checked before the null test, because it hides a wrapped key.
    Object shadowValue = shadowGet(key);
    if(shadowValue instanceof RemovedObjectEntry) {
      return false;
    }
    if(shadowValue != null) {
      return true;
    }
    return getWrappedCollection().containsKey(key);
  }

  public boolean containsValue(Object value) {
    // Shadow values include removal markers and hidden wrapped values are still searched, so this
    // can report values that get() cannot reach.
    if(shadowContainsValue(value) || getWrappedCollection().containsValue(value)) {
      return true;
    }
    return false;
  }

  public V get(Object key) {
    Object shadowValue = shadowGet(key);
    if (shadowValue instanceof RemovedObjectEntry) {
      return null;
    }
    if (shadowValue != null) {
      return (V) shadowValue;
    }
    return getWrappedCollection().get(key);
  }

  public V put(K key, V value) {
    Object oldValue = shadowPut(key, value);
    // The wrapped value decides whether the new shadow entry overrides an existing key, which is
    // what the replacement counter tracks.
    V wrappedValue = getWrappedCollection().get(key);
    if (oldValue instanceof RemovedObjectEntry) {
      if(wrappedValue != null) {
        _effectivelyReplacedCounter++;
      }
      return null;
    }
    if (oldValue == null) {
      if(wrappedValue != null) {
        _effectivelyReplacedCounter++;
      }
      // The first put over a wrapped key returns the wrapped value as the previous value.
      return wrappedValue;
    }
    return (V) oldValue;
  }

  public V remove(Object obj) 
  {
    // Only keys present in the wrapped map get a removal marker; shadow-only keys are simply
    // dropped from the shadow.
    V value = getWrappedCollection().get(obj);
    if (value != null) {
      Object removedShadowValue = 
        shadowPut((K) obj, new RemovedObjectEntry(value));
      if(removedShadowValue != null && 
        !(removedShadowValue instanceof RemovedObjectEntry))
      {
        // A replacement turns into a removal, so it moves from the replacement count to the
        // removed count.
        _effectivelyReplacedCounter--;
      }
      if (removedShadowValue instanceof RemovedObjectEntry) {
        return null;
      }
      return removedShadowValue != null ? (V) removedShadowValue : value;
    }
    return (V) shadowRemove(obj);
  }

  public void putAll(Map<? extends K, ? extends V> t) 
  {
    for(Map.Entry<? extends K, ? extends V> entry : t.entrySet()) {
      put(entry.getKey(), entry.getValue());
    }
  }

  public void clear() {
    // Clearing is not supported for the shadow.
    throw new UnsupportedOperationException();
  }

  /**
   * The implementation of this method is just done for convenience reasons. Only in 
   * very special cases this method should be used because we don't know if the 
   * implementation is concurrency-safe or not.
   */
  public Set<K> keySet() {
    // The key set shares this map's shadow, so its markers hide the same keys.
    return new ShadowSet<K>(getWrappedCollection().keySet(), _shadow);
  }

  /**
   * The implementation of this method is just done for convenience reasons. Only in 
   * very special cases this method should be used because we don't know if the 
   * implementation is concurrency-safe or not.
   */
  public Collection<V> values() {
    return new AbstractSet<V>() {
      public Iterator<V> iterator() {
        return new ShadowMapValueIterator(new ShadowMapEntrySetIterator());
      }
      
      public int size() {
        return ShadowMap.this.size();
      }  
    };
  }

  /**
   * The implementation of this method is just done for convenience reasons. Only in 
   * very special cases this method should be used because we don't know if the 
   * implementation is concurrency-safe or not.
   */
  public Set<Entry<K, V>> entrySet() {
    return new AbstractSet<Map.Entry<K, V>>() {
      public Iterator<Map.Entry<K, V>> iterator() {
        return new ShadowMapEntrySetIterator();
      }
      
      public int size() {
        return ShadowMap.this.size();
      }
    };
  }
  
  @Override
  public void commit() {
    // Markers delete from the wrapped map and all other entries overwrite it; afterwards
    // super.commit() runs.
    Set<Map.Entry<K, Object>> entrySet = shadowEntrySet();
    for(Map.Entry<K, Object> entry : entrySet) {
      if(entry.getValue() instanceof RemovedObjectEntry) {
        getWrappedCollection().remove(entry.getKey());
      } else {
        getWrappedCollection().put(entry.getKey(), (V) entry.getValue());
      }
    }
    super.commit();
  }

  /**
   * This abstract code models the iteration semantics of the entrySet within the 
   * ShadowMap collection. It wraps the standard iterator of the wrapped collection and
   * the shadow map and merges the data found in the shadow compared to the wrapped
   * collection. The semantic can be formulated in the following way:
   * <li> Entries of the wrapped collection whose key appears in the shadow structure
   * are skipped.
   * <li> Afterwards all shadow entries are returned that are not marked as removed.
   * 
   * The iterator does not support remove()-operations.
   *
   */
  public abstract class AbstractShadowMapEntrySetIterator 
    implements Iterator<Map.Entry<K, V>> 
  {
    
    Iterator<Map.Entry<K, V>> _wrappedSetIterator;
    Iterator<Map.Entry<K, Object>> _shadowIterator;
    Map.Entry<K, V> _next;
    
    public AbstractShadowMapEntrySetIterator() 
    {
      _wrappedSetIterator = getWrappedCollection().entrySet().iterator();
      _shadowIterator = shadowEntrySet().iterator();
      _next = null;
      calculateNext();
    }
    
    /**
     * Moves _next to the next visible entry, or to null if there is none. Shadow
     * entries are returned with the value stored in the shadow.
     */
    private void calculateNext() 
    {
      while(_wrappedSetIterator.hasNext()) {
        Map.Entry<K, V> nextCandidate = _wrappedSetIterator.next();
        
        /* Only add entries from the wrapped set, that are not already
         * available in the overlay. On the first time the candidate is identified
         * that is shadowed, the processing loop will already find an overlay entry
         * (that might also be a delete) */
        if(!shadowContainsKey(nextCandidate.getKey())){
          _next = nextCandidate;
          return;
        }
      }
      while(_shadowIterator.hasNext()) {
        Map.Entry<K, Object> nextCandidate = _shadowIterator.next();
        // Markers exist only to hide wrapped entries and are never returned.
        if(!(nextCandidate.getValue() instanceof RemovedObjectEntry)) {
          _next = (Map.Entry<K, V>) nextCandidate;
          return;
        }
      }
      /* We could not find an entry */
      _next = null;
    }
  
    public boolean hasNext() {
      if(_next != null) return true;
      else return false;
    }
  
    /**
     * Advances one entry ahead, so hasNext() only tests _next.
     */
    public Entry<K, V> getNext() {
      Map.Entry<K, V> e = _next;
      if(e == null) {
        throw new java.util.NoSuchElementException();
      }
      calculateNext();
      return e;
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }
      
  }
  
  /**
   * Plain implementation of the AbstractShadowMapEntrySetIterator that just returns the
   * entry found by this iterator.
   */
  public class ShadowMapEntrySetIterator extends AbstractShadowMapEntrySetIterator {

    public Entry<K, V> next() {
      return getNext();
    }
  }
  
  /**
   * This is a view wrapper around the ShadowMapEntrySetIterator that just returns the 
   * values of the entries returned by the entrySet iterator.
   */
  public class ShadowMapValueIterator implements Iterator<V> {

    private final ShadowMapEntrySetIterator _entrySetIter;
    
    public ShadowMapValueIterator(ShadowMapEntrySetIterator entrySetIter) {
      _entrySetIter = entrySetIter;
    }
    
    public boolean hasNext() {
      return _entrySetIter.hasNext();
    }

    public V next() {
      return _entrySetIter.next().getValue();
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }
    
  }
}
