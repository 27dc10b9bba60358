/*
 * Implements a Map whose slots in one DirtyReadHashMap hold either a plain value or a
 * TimeSliceValueCollectionEntry carrying versions tied to model sequence numbers. Each public
 * operation first asks the model sequence provider whether time slicing is active. If it is not,
 * the call goes straight to the inner map. If it is, reads resolve wrapped slots at the provider's
 * read sequence number, and writes insert a version at the future sequence number and register the
 * map for cleanup. internalCleanup later turns wrappers that no longer need versioning back into
 * plain values, or drops the key when the resolved value is null. Writes and cleanup lock
 * _modificationSync; reads do not.
 */
package ru.jallezo.mdf.impl.timeslice.collections;

import vellavex.utilities.collections.IEstimatedSize;

import com.elredor.generalStore.model.MDFRuntimeException;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Function;

import ru.jallezo.mdf.impl.timeslice.IModelSequenceProvider;
import ru.jallezo.mdf.impl.timeslice.exception.MDFTimeSliceUnsupportedOperationException;

import vi.collections.concurrent.DirtyReadHashMap;

public class TimeSliceHashMap <K,V> 
extends AbstractTimeSliceValueCollection
implements Map<K,V>, IEstimatedSize
{
  /**
   * Typed Object because a slot holds either a V or a TimeSliceValueCollectionEntry<V>; callers
   * cast through _valueClass after resolving.
   */
  private final DirtyReadHashMap<K,Object> _internalTimeSliceMap;
  /**
   * Used to cast raw slot contents and, in putWithTimeslice and remove, to tell a plain V apart
   * from anything else stored.
   */
  private final Class<V> _valueClass;
  private final Class<K> _keyClass;
  private static final int DEFAULT_INITIAL_CAPACITY = 16;
  public static final float DEFAULT_LOAD_FACTOR = 0.75f;
  
  /**
   * Lookahead iterator: _movedToNext means _next already holds the entry fetched by hasNext, so
   * repeated hasNext calls do not skip entries and next consumes the cached one.
   */
  private class EntrySetIterator implements Iterator<Entry<K, V>> {
    private final Iterator<Map.Entry<K, Object>> _dirtyReadMapIterator;
    private Map.Entry<K, V> _next;
    private boolean _movedToNext = false;

    protected EntrySetIterator() {
      _dirtyReadMapIterator = _internalTimeSliceMap.entrySet().iterator();
    }

    public Map.Entry<K, V> next() {
      if (!_movedToNext) {
	// Example: hasNext fetches entry A and sets the flag; the following next returns A without
	// advancing and clears the flag, so the next hasNext fetches B.
	_next = moveToNext();
      }
      if (_next == null) {
	throw new NoSuchElementException();
      }
      _movedToNext = false;
      return _next;
    }

    public boolean hasNext() {
      if (!_movedToNext) {
	_next = moveToNext();
      }
      if (_next != null)
	return true;
      else
	return false;
    }

    /**
     * Entries are immutable snapshots built in moveToNext, so removing one through this iterator
     * is refused.
     */
    public void remove() {
      throw new MDFTimeSliceUnsupportedOperationException("Remove is not supported");
    }

    /**
     * Advances the raw iterator until it reaches either a plain value, which is returned as is, or
     * a wrapped value that resolves to non-null at the read sequence; returns null when the raw
     * entries run out.
     */
    protected Map.Entry<K, V> moveToNext() {
      _movedToNext = true;
      Map.Entry<K, Object> next;
      V tsValue;
      do {
	if (!_dirtyReadMapIterator.hasNext())
	  return null;
	next = _dirtyReadMapIterator.next();
	Object value = next.getValue();
	if (!(value instanceof TimeSliceValueCollectionEntry)) {
	  return new AbstractMap.SimpleImmutableEntry<K, V>(next.getKey(), _valueClass
	      .cast(next.getValue()));
	}
	tsValue = getTimeSliceValue((TimeSliceValueCollectionEntry<V>) value);
      }
      while (tsValue == null);
      return new AbstractMap.SimpleImmutableEntry<K, V>(next.getKey(), tsValue);
    }

  }

  public TimeSliceHashMap(
  					IModelSequenceProvider modelSequenceProvider,
  					Class<K> keyClass,
    				Class<V> valueClass) 	{
    // Uses capacity 16 and load factor 0.75.
    this(modelSequenceProvider, keyClass, valueClass, DEFAULT_INITIAL_CAPACITY, DEFAULT_LOAD_FACTOR);
  }

  /**
   * Primary constructor. Initializes the contained structures.
   * 
   * @param valueClass the class of objects covered by the map
   * @param modelSequenceProvider the TimeSlice transaction controller
   */
  public TimeSliceHashMap(
  					IModelSequenceProvider modelSequenceProvider,
      				Class<K> keyClass,
    				Class<V> valueClass,
    				int initialCapacity,
    				float loadFactor) 	{
    super(modelSequenceProvider);
    _valueClass = valueClass;
    _keyClass = keyClass;
    // The lambda queries the provider's time slice state each time the inner map invokes it,
    // instead of capturing the state once at construction.
    _internalTimeSliceMap = new DirtyReadHashMap<K, Object>(initialCapacity, loadFactor, keyClass, Object.class, () -> modelSequenceProvider.isTimeSliceActive());
  }

  /**
   * Special for filling the map where time slicing isn't necessary anyway and where the  
   * collection isn't yet in effect.
   * 
   * Helper for some initial map copying where it is OK to bypass the timeslice
   */
  public void putAllIgnoringTimeSlice(Map<? extends K,? extends V> initialContent) {
    // Stores the values as plain slots without wrapping and without registering for cleanup,
    // whatever the current mode.
    _internalTimeSliceMap.putAll(initialContent);
  }

  public int size() {
    if (!_modelSequenceProvider.isTimeSliceActive()) {
      return _internalTimeSliceMap.size();
    }
    else {
      // In active mode the size is counted by walking the filtered entry view, costing one full
      // pass. Example: three keys, one of them wrapped and resolving to null, gives 2.
      int size = 0;
      for (Iterator<Entry<K, V>> iterator = entrySet().iterator(); iterator.hasNext();) {
        iterator.next();
        size ++;
      }
      return size;
    }
  }
  
  public boolean isEmpty() {
    if (!_modelSequenceProvider.isTimeSliceActive()) {
      return _internalTimeSliceMap.isEmpty();
    }
    else {
      // Emptiness is decided by whether the filtered iterator finds a first visible entry.
      return (! entrySet().iterator().hasNext());
    }
  }
  
  public boolean containsKey(Object key) {
    // Goes through get, so a key whose visible value is null is reported as absent.
    if (get(key) != null) {
        return true;
      }
      return false;     
  }
  /**
   * Traverses the map for the first value found by equals in the whole time slice and
   * returns therefore true even if this value was not present at the desired modelsequence
   * 
   */
  public boolean containsValue(Object value) {
    return _internalTimeSliceMap.containsValue(value);
  }
  
  public V get(Object key) {
    if (!_modelSequenceProvider.isTimeSliceActive()) {
      return _valueClass.cast(_internalTimeSliceMap.get(key));
    }
    else {
      return getWithTimeslice(key);
    }
  }
  
  
  /**
   * A raw lookup miss yields null through the cast; a wrapper is resolved at the current read
   * sequence.
   */
  private V getWithTimeslice(Object key) {
    Object value = _internalTimeSliceMap.get(key);
    if (value instanceof TimeSliceValueCollectionEntry) {
      return getTimeSliceValue((TimeSliceValueCollectionEntry<V>)value);
    }
    else {
      // plain value or no value at all for this key
      return _valueClass.cast(value);
    }
  }

  public V put(K key, V value) {
    if (!_modelSequenceProvider.isTimeSliceActive()) {
      return _valueClass.cast(_internalTimeSliceMap.put(key, value));
    }
    else {
      return putWithTimeslice(key, value);
    }
  }
  
  private V putWithTimeslice(K key, V value) {
    // Registration happens before the lock is taken, so cleanup is flagged even if the put then
    // throws.
    markForCleanup();
    synchronized (_modificationSync) {
      Object object = _internalTimeSliceMap.get(key);
      if (object instanceof TimeSliceValueCollectionEntry) {
        // meaning timeslice is active   
        return ((TimeSliceValueCollectionEntry<V>)object).insert(
            _modelSequenceProvider.getFutureModelSequenceNumber(), 
            2147483647L, 
            value);      
      }
      else if (object != null && ! _valueClass.isAssignableFrom(object.getClass())) {
        // Input Value type does not fit to internal Type       
        throw new MDFRuntimeException("Undefined state in time slice map");
      }
      else {
        // plain value or no value at all for this key, wrap it
        Object valueToPut = wrapValue(value, _valueClass.cast(object));
        // The first versioned write for a key replaces the plain slot with a wrapper holding both
        // the new and the old value; this branch returns null.
        _internalTimeSliceMap.put(key, valueToPut);
        return null;
      }
    } 
  }
  
  public V computeIfAbsent(K key, Function<? super K, ? extends V> mappingFunction) {
    if(!_modelSequenceProvider.isTimeSliceActive())
      return _valueClass.cast(_internalTimeSliceMap.computeIfAbsent(key,mappingFunction));
    else
    {
      // The lookup, the mapping function and the put run as separate steps; only putWithTimeslice
      // takes _modificationSync.
      V getvalue = getWithTimeslice(key);
      if( getvalue != null )
        return getvalue;
      V computedvalue = mappingFunction.apply(key);
      // A null result from the mapping function is still stored, as a null version.
      putWithTimeslice(key,computedvalue);
      return computedvalue;
    }
  }

  /**
   * In active mode, removal writes a null version instead of deleting the key. Example: a plain
   * slot holding 5 becomes a wrapper with null as its newest value and 5 as its old one, and 5 is
   * returned. Missing keys, and slots whose content is not a V, are left unchanged and return
   * null.
   */
  public V remove(Object key) {
    if (!_modelSequenceProvider.isTimeSliceActive()) {
      return _valueClass.cast(_internalTimeSliceMap.remove(key));
    }
    else {
      markForCleanup();
      synchronized (_modificationSync) {
        Object object = _internalTimeSliceMap.get(key);
        if (object instanceof TimeSliceValueCollectionEntry) {
          // meaning timeslice is active   
          return ((TimeSliceValueCollectionEntry<V>)object).insert(
              _modelSequenceProvider.getFutureModelSequenceNumber(), 
              2147483647L, 
              null);      
        }
        else if (object == null || ! _valueClass.isAssignableFrom(object.getClass())) {
          // nothing to remove or input Value type does not fit to internal Type       
          return null;
        }
        else {
          // plain value gets wrapped with null as its successor
          Object valueToPut = wrapValue(null, _valueClass.cast(object));
          // remove receives an Object key, so it is cast to K before being written back.
          _internalTimeSliceMap.put(_keyClass.cast(key), valueToPut);
          return _valueClass.cast(object);
        }

      }
    }
  }

  public void putAll(Map<? extends K, ? extends V> m) {
    if (_modelSequenceProvider.isTimeSliceActive()) {
      for (Entry<? extends K, ? extends V> entry : m.entrySet()) {
        // Each entry goes through put so that it is versioned individually; the inactive branch
        // copies in bulk without wrapping.
        put(entry.getKey(), entry.getValue());
      }
    }
    else {
      _internalTimeSliceMap.putAll(m);
    }
  }

  public void clear() {
    if (!_modelSequenceProvider.isTimeSliceActive()) {
      _internalTimeSliceMap.clear();
    }
    else {
      // Clearing is refused while time slicing is active, because removals in that mode are
      // recorded as versions.
      throw new UnsupportedOperationException();
    }
  }

  public Set<K> keySet() {
    if (!_modelSequenceProvider.isTimeSliceActive()) {
      // Inactive mode hands out the inner map's own key set, unfiltered; active mode returns a
      // view that hides keys resolving to null.
      return _internalTimeSliceMap.keySet();
    }
    else {
      return new TimeSliceKeySet();
    }
  }

  public Collection<V> values() {
    if (!_modelSequenceProvider.isTimeSliceActive()) {
      // Double cast because the inner map is typed to Object values; in this mode the slots are
      // read as plain values.
      return (Collection<V>) (Collection<?>) _internalTimeSliceMap.values();
    }
    else {
      return new TimeSliceValueSet();
    }
  }

  public Set<Entry<K, V>> entrySet() {
    // even if timeslice is not active we need to filter all null-entries as they represent entries that have been deleted
    return new TimeSliceEntrySet();
  }
  
  public boolean hasTimeSliceValues() {
    // Linear scan over the raw slots that stops at the first wrapper.
    Set<Map.Entry<K,Object>> entrySet = _internalTimeSliceMap.entrySet();
    for (Iterator<Entry<K, Object>> iterator = entrySet.iterator(); iterator.hasNext();) {
      Entry<K, Object> entry = iterator.next();
      if (entry.getValue() instanceof TimeSliceValueCollectionEntry) {
        return true;
      }
    }
    return false;
  }
  
 /**
  * Resolves the interval visible at the read sequence number, passing the oldest reserved sequence
  * number and the cleanup listener along to the entry, and casts that interval's value.
  */
 private V getTimeSliceValue(TimeSliceValueCollectionEntry<V> tsCollection)  {
      long startingSequenceNumber = _modelSequenceProvider.getReadModelSequenceNumber();
      return _valueClass.cast(
          tsCollection.getIntervalForStartingSequence(startingSequenceNumber, 
          _modelSequenceProvider.getOldestReservedModelSequenceNumber(),
          _cleanupListener).getValue());
  }
  
  
  /**
   * Outside time slicing the new value is stored plainly and oldValue is ignored; otherwise a
   * fresh entry is initialised with the new value over the old one.
   */
  private Object wrapValue(V value, V oldValue) {
    if (_modelSequenceProvider.isTimeSliceActive()) {
      TimeSliceValueCollectionEntry<V> tsValue = new TimeSliceValueCollectionEntry<V>();
      tsValue.initTimeSliceValueCollection(value, oldValue, _modelSequenceProvider);
      return tsValue;
    }
    else {
      return value;
    }
  }
  
  
  /**
   * Adapts the filtered entry iterator to keys or values: hasNext and remove delegate, so remove
   * on these views ends in EntrySetIterator.remove and throws.
   */
  protected abstract class WrappedEntrySetIterator<T_Element> implements Iterator<T_Element>
  {
    protected Iterator<Map.Entry<K, V>> _wrappedIterator;
  
    public WrappedEntrySetIterator(Iterator<Map.Entry<K, V>> wrapped) 
    {
      _wrappedIterator = wrapped;
    }
  
    public boolean hasNext() 
    {
      return _wrappedIterator.hasNext();
    }
  
    public void remove() 
    {
      _wrappedIterator.remove();
    }
  }


  protected final class KeySetIterator extends WrappedEntrySetIterator<K>
  {
    public KeySetIterator(Iterator<Map.Entry<K, V>> wrapped) 
    {
      super(wrapped);
    }
  
    public K next() 
    {
      return _wrappedIterator.next().getKey();
    }
  }
  
  
  
  protected final class ValueSetIterator extends WrappedEntrySetIterator<V>
  {
    public ValueSetIterator(Iterator<Map.Entry<K, V>> wrapped) 
    {
      super(wrapped);
    }
  
    public V next() 
    {
      return _wrappedIterator.next().getValue();
    }
  }
  
  
  protected abstract class AbstractTimeSliceEntrySet<T> extends AbstractSet<T> {
    /**
     * Delegates to the map's size, so in active mode every size call on a view walks the whole
     * map.
     */
    public int size() {
      return TimeSliceHashMap.this.size();
    }
  }
  
  protected class TimeSliceEntrySet extends AbstractTimeSliceEntrySet<Map.Entry<K, V>>
  {
  
    protected TimeSliceEntrySet() 
    {
      super();
    }
  
    public Iterator<Map.Entry<K, V>> iterator() 
    {
      return new EntrySetIterator();
    }
  }
  
  
  protected class TimeSliceKeySet extends AbstractTimeSliceEntrySet<K>
  {
  
    protected TimeSliceKeySet() {
      super();
    }
  
    public Iterator<K> iterator() {
      return new KeySetIterator(TimeSliceHashMap.this.entrySet().iterator());
    }
    
    @Override
    public boolean contains(Object o) {
      return TimeSliceHashMap.this.containsKey(o);
    }
    
    @Override
    public boolean containsAll(Collection<?> c) {
      for (Iterator<?> iterator = c.iterator(); iterator.hasNext();) {
        Object object = iterator.next();
        if (!TimeSliceHashMap.this.containsKey(object)) {
          return false;
        }
      }
      return true;
    }
  }
  
  
  /**
   * No contains override here, so contains falls back to AbstractCollection's scan over the
   * filtered values.
   */
  protected class TimeSliceValueSet extends AbstractTimeSliceEntrySet<V> 
  {
    protected TimeSliceValueSet() 
    {
      super();
    }
  
    public Iterator<V> iterator() 
    {
      return new ValueSetIterator(TimeSliceHashMap.this.entrySet().iterator());
    }
  }

  /**
   * Walks the raw slots. For each wrapper it resolves the current value, and if the entry reports
   * that versioning is no longer needed, it stores that value as a plain slot or removes the key
   * when the value is null. The lock is taken per entry rather than for the whole pass, so writers
   * can interleave between entries.
   */
  protected void internalCleanup() {
    Iterator<Entry<K, Object>> iterator = _internalTimeSliceMap.entrySet().iterator();
    while (iterator.hasNext()) {
      synchronized (_modificationSync) {
	Entry<K, Object> entry = iterator.next();
	Object value = entry.getValue();
	if (value instanceof TimeSliceValueCollectionEntry) {
	  TimeSliceValueCollectionEntry<V> tsCollection = (TimeSliceValueCollectionEntry<V>) value;
	  V current = getTimeSliceValue(tsCollection);
	  if (tsCollection.isTimesliceWrappingStillNeeded() == false) {
	    // the time slice collection has become useless
	    if (current == null) {
	      _internalTimeSliceMap.remove(entry.getKey());
	    }
	    else {
	      _internalTimeSliceMap.put(entry.getKey(), current);
	    }
	  }
	}
      }
    }
  }

  @Override
  public int getEstimatedSize() {
    // Counts raw slots, including keys hidden at the current sequence, without the full pass that
    // size needs in active mode.
    return _internalTimeSliceMap.size();
  }

  
  /**
   * Monitor shared by putWithTimeslice, remove and internalCleanup; get and the iterators read
   * without it.
   */
  private final Object _modificationSync = new Object();
  
  public void setCleanUpListener(ITimeSliceCollectionCleanupListener<V> cleanupListener) {
    // The listener is handed to every interval lookup and stays null until this is called.
    _cleanupListener = cleanupListener;
  }
  
  private ITimeSliceCollectionCleanupListener<V> _cleanupListener;
}
