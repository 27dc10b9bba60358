/*
 * Implements a Set as a TimeSliceHashMap that maps each element to itself, so membership,
 * iteration and versioning follow the map's time slice rules. The set's cleanup only forwards to
 * the map's cleanup.
 */
package ru.jallezo.mdf.impl.timeslice.collections;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import ru.jallezo.mdf.impl.timeslice.IModelSequenceProvider;

public class TimeSliceHashSet<T_Element> 
extends AbstractTimeSliceValueCollection
implements Set<T_Element>
{
  private final TimeSliceHashMap<T_Element, Object> _timeSliceMap;
  
  public TimeSliceHashSet( 
		  IModelSequenceProvider modelSequenceProvider,
		  Class<T_Element> elementClass ) {
    super(modelSequenceProvider);
    _timeSliceMap =
        new TimeSliceHashMap<T_Element, Object>( modelSequenceProvider, elementClass, Object.class);
  }
  
  public TimeSliceHashSet(Collection<? extends T_Element> collection,
		  IModelSequenceProvider modelSequenceProvider,
		  Class<T_Element> elementClass  )  {
		  // Elements are added one by one through add, so in active mode each one becomes a
		  // versioned entry.
		  this(modelSequenceProvider,elementClass);
          for (T_Element e : collection) {
              add(e);
          }
  }

  public int size()
  {
    return _timeSliceMap.size();
  }

  public boolean isEmpty()
  {
    return _timeSliceMap.isEmpty();
  }

  public boolean contains(Object o)
  {
      // An element counts as present only while its visible value at the read sequence is
      // non-null.
      Object object = _timeSliceMap.get(o);
      if (object != null) {
        return true;
      }
      return false;    
  }

  public Iterator<T_Element> iterator()
  {
    return _timeSliceMap.keySet().iterator();
  }

  public Object[] toArray()
  {
    return _timeSliceMap.keySet().toArray();
  }

  public <T> T[] toArray(T[] a)
  {
    return _timeSliceMap.keySet().toArray(a);
  }

  public boolean add(T_Element e)
  {
    // The element is stored as its own value, and the add is reported as new when put returns
    // null.
    if (_timeSliceMap.put(e, e) == null) {
      return true;
    }
    return false;
  }

  public boolean remove(Object o)
  {
    Object remove = _timeSliceMap.remove(o);
    // Reports a removal only when the map returns a non-null previous value.
    if (remove != null) {
      return true;
    }
    return false;
  }

  public boolean containsAll(Collection<?> c)
  {
    for (Iterator<?> iterator = c.iterator(); iterator.hasNext();) {
      Object object = iterator.next();
      if (! _timeSliceMap.containsKey(object)) {
        return false;
      }
    }
    return true;
  }

  public boolean addAll(Collection<? extends T_Element> c)
  {
    boolean add = false;
    for (T_Element object : c) {
      // The non-short-circuit | makes sure every element is still added after the first true
      // result.
      add = add | add(object);
    }
    return add;
  }

  public boolean retainAll(Collection<?> c)
  {
    throw new UnsupportedOperationException();
  }

  public boolean removeAll(Collection<?> c)
  {
    boolean remove = false;
    for (Object object : c) {
      remove = remove | remove(object);
    }
    return remove;
  }

  public void clear()
  {
    // Throws while time slicing is active, as the map does.
    _timeSliceMap.clear();
  }

  @Override
  protected void internalCleanup() {       
    // The map runs its own cleanup only if a write flagged it since its last cleanup.
    _timeSliceMap.cleanup();
  }

}
