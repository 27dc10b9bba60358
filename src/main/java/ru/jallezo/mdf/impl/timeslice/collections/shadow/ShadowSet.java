package ru.jallezo.mdf.impl.timeslice.collections.shadow;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * This class implements the representation of a shadow set. This shadowing 
 * implementation keeps track of objects that were removed by inserting
 * special RemovedObjectEntry instances into the shadow. When the shadowed set is asked
 * for objects, it first checks if the object is kept in the shadowed structure; only if
 * it is not, the wrapped set is consulted. Only objects present in the wrapped set are
 * marked as removed.
 * 
 * Currently the implementation is not concurrency-safe.
 */
public class ShadowSet<E> extends AbstractShadowCollection<Set<E>, E>
  implements Set<E> 
{
  
  /**
   * Creates a shadow of its own; the other constructor shares an existing one, as
   * ShadowMap.keySet() does.
   */
  ShadowSet(Set<E> wrappedSet) {
    super(wrappedSet);
  }
  
  ShadowSet(Set<E> wrappedSet, DeletedCountingMap<E> shadow) {
    super(wrappedSet, shadow);
  }

  public int size() {
    // Wrapped elements minus the ones hidden by markers, plus shadow entries that are not markers.
    return getWrappedCollection().size() - getRemovedEntryCount() + 
      (shadowSize() - getRemovedEntryCount());
  }

  public boolean isEmpty() {
    if(size() == 0)
      return true;
    else
      return false;
  }

  public boolean contains(Object o) 
  {
    Object oldValue = shadowGet(o);
    if(oldValue instanceof RemovedObjectEntry) {
      return false;
    }
    if(oldValue != null) {
      return true;
    }
    return getWrappedCollection().contains(o);
  }

  /**
   * The implementation of this method is just done for convenience reasons. Only in 
   * very special cases this method should be used because we don't know if the 
   * implementation is concurrency-safe or not.
   */
  public Iterator<E> iterator() {
    return new ShadowSetIterator();
  }

  /**
   * This is a shadowing iterator implementation that returns all values of 
   * the wrapped collection that have no shadow entry with a RemovedObjectEntry value.  
   * Afterwards all shadow entries that are not RemovedObjectEntry instances are returned.
   *
   */
  private class ShadowSetIterator implements Iterator<E> {
    
    Iterator<E> _wrappedSetIterator;
    Iterator<Map.Entry<E, Object>> _shadowIterator;
    E _next;
    
    public ShadowSetIterator() 
    {
      _wrappedSetIterator = getWrappedCollection().iterator();
      _shadowIterator = shadowEntrySet().iterator();
      _next = null;
      calculateNext();
    }
    
    private void calculateNext() {
      while(_wrappedSetIterator.hasNext()) {
        // A wrapped element is hidden only by a marker; a plain shadow entry for it is still
        // returned here.
        _next = _wrappedSetIterator.next();
        Object shadowEntry = shadowGet(_next);
        if(!(shadowEntry instanceof RemovedObjectEntry)) {
          return;
        }
      }
      while(_shadowIterator.hasNext()) {
        // A shadow element that also exists in the wrapped set is returned a second time, unlike
        // the ShadowMap entry iterator, which skips such keys.
        _next = _shadowIterator.next().getKey();
        Object shadowEntry = shadowGet(_next);
        if(!(shadowEntry instanceof RemovedObjectEntry)) {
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
    
    public E next() {
      E e = _next;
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

  public Object[] toArray() 
  {
    // A HashSet removes duplicates between wrapped and shadow elements, so the array order does
    // not follow the iterator.
    Set<Object> collectedShadows = new HashSet<Object>();
    Set<E> wrappedCollection = getWrappedCollection();
    for(E e : wrappedCollection) {
      Object shadowValue = shadowGet(e);
      if(shadowValue instanceof RemovedObjectEntry) {
        continue;
      }
      collectedShadows.add(e);
    }
    Set<E> shadowKeys = shadowKeySet();
    for(E e : shadowKeys) {
      if(shadowGet(e) instanceof RemovedObjectEntry) {
        continue;
      }
      collectedShadows.add(e);
    }
    return collectedShadows.toArray();
  }

  public <T> T[] toArray(T[] a) 
  {
    Set<Object> collectedShadows = new HashSet<Object>();
    Set<E> wrappedCollection = getWrappedCollection();
    for(E e : wrappedCollection) {
      Object shadowValue = shadowGet(e);
      if(shadowValue instanceof RemovedObjectEntry) {
        continue;
      }
      collectedShadows.add(e);
    }
    Set<E> shadowKeys = shadowKeySet();
    for(E e : shadowKeys) {
      if(shadowGet(e) instanceof RemovedObjectEntry) {
        continue;
      }
      collectedShadows.add(e);
    }
    return collectedShadows.toArray(a);
  }

  public boolean add(E e) {
    if(!getWrappedCollection().contains(e)) {
      // The element maps to itself. If a shadow entry already existed, it is put back and false is
      // returned.
      Object oldValue = shadowPut(e, e);
      if(oldValue == null) {
        /* This should be a newly added so return true */
        return true;
      } else {
        /* Replace again */
        shadowPut(e, oldValue);
      }
    } else {
      /* Note, that the object itself might be different (even custom equals 
       * behavior) so we just throw the shadow away. */
      if(shadowGet(e) instanceof RemovedObjectEntry) {
        // Re-adding a removed wrapped element only drops its marker, so the wrapped instance stays
        // in place.
        shadowRemove(e);
        return true;
      }
    }
    return false;
  }

  public boolean remove(Object o) 
  {
    if(getWrappedCollection().contains(o)) {
      // Puts a marker for an element held by the wrapped set. The result is false only when the
      // element was already marked.
      E oldValue = (E) shadowPut((E) o, new RemovedObjectEntry(o));
      if(oldValue instanceof RemovedObjectEntry) {
        return false;
      } else {
        return true;
      }
    } else {
      // Elements that exist only in the shadow are simply removed from it.
      Object remove = shadowRemove(o);
      if(remove != null) {
        return true;
      }
    }
    return false;
  }

  public boolean containsAll(Collection<?> c) {
    for(Object object : c) {
      if(!contains(object)) {
        return false;
      }
    }
    return true;
  }

  public boolean addAll(Collection<? extends E> c) {
    boolean added = false;
    for(E e : c) {
      // The non-short-circuit | makes sure add runs for every element.
      added = added | add(e);
    }
    return added;
  }

  public boolean retainAll(Collection<?> c) {
    throw new UnsupportedOperationException();
  }

  public boolean removeAll(Collection<?> c) 
  {
    boolean removed = false;
    for(Object object : c) {
      removed = removed | remove(object);
    }
    return removed;
  }

  public void clear() {
    throw new UnsupportedOperationException();
  }
  
  @Override
  public void commit() {
    Set<Map.Entry<E, Object>> entrySet = shadowEntrySet();
    for(Map.Entry<E, Object> entry : entrySet) {
      if(entry.getValue() instanceof RemovedObjectEntry) {
        getWrappedCollection().remove(entry.getKey());
      } else {
        // Non-marker entries are added, so an element the wrapped set already holds is left as it
        // is.
        getWrappedCollection().add(entry.getKey());
      }
    }
    super.commit();
  }
  
}
