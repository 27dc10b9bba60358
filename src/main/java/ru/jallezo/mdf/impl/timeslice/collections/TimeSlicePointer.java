/*
 * Holds one value that is either plain or a TimeSliceValueCollectionEntry of versions. Without
 * time slicing, get and set use the field directly. With it, set inserts a version at the future
 * sequence number, wrapping the plain value on the first write, and get resolves the version
 * visible at the read sequence. Both register the pointer with the provider at most once per
 * cleanup round, and cleanup unwraps the entry when versions are no longer needed. set and cleanup
 * lock this; get does not.
 */
package ru.jallezo.mdf.impl.timeslice.collections;

import ru.jallezo.mdf.impl.timeslice.IModelSequenceProvider;

/**
 * Time slice aware holder of a single value.
 *
 * @param <V> the type of value being pointed to
 */
public class TimeSlicePointer<V> implements ITimeSliceValueCollection, ITimeSlicePointer<V>
{
  private final IModelSequenceProvider _modelSequenceProvider;
  private Object/*TimeSliceValueCollectionEntry<V> || value */ _value;
  /**
   * Volatile because get reads and sets it without a lock while cleanup resets it.
   */
  private volatile boolean _registeredForCleanup;
  
  private final ITimeSliceCollectionCleanupListener<V> _cleanupListener;

  public TimeSlicePointer(IModelSequenceProvider modelSequenceProvider)
  {
    this(modelSequenceProvider, null);
  }
  
  public TimeSlicePointer(IModelSequenceProvider modelSequenceProvider, ITimeSliceCollectionCleanupListener<V> cleanupListener)
  {
    _modelSequenceProvider = modelSequenceProvider;
    _cleanupListener = cleanupListener;
  }

  
  public V get()
  {
    if (!_modelSequenceProvider.isTimeSliceActive()) {
      return (V)_value;
    }
    else
    {
      // Unlike the map, reads also register the pointer, so an active-mode read alone makes it
      // eligible for cleanup.
      markForCleanup();
      Object current = _value;
      if (current instanceof TimeSliceValueCollectionEntry)
      {
    	// meaning timeslice is active   
        TimeSliceValueCollectionEntry<V> entry = (TimeSliceValueCollectionEntry<V>) current;
        _modelSequenceProvider.checkTimeSliceTransaction(false);
        long startingSequenceNumber = _modelSequenceProvider.getReadModelSequenceNumber();
        return entry.getIntervalForStartingSequence(startingSequenceNumber, 
            _modelSequenceProvider.getOldestReservedModelSequenceNumber(),
            _cleanupListener).getValue(); 
      }
      return (V) current;
    }
  }

  public void set(V value)
  {
    if (!_modelSequenceProvider.isTimeSliceActive()) {
      _value = value;
      return;
    }
    else
    {
      // Synchronized against concurrent writers and cleanup; get is a nonblocking read
      // which might otherwise encounter intermediate states of the structure.
      synchronized(this) {
        Object current = _value;
        markForCleanup();
        if (current instanceof TimeSliceValueCollectionEntry) {
          TimeSliceValueCollectionEntry<V> entry = (TimeSliceValueCollectionEntry<V>) current;
          // The new value becomes a version starting at the future sequence number; insert's
          // result is ignored here.
          entry.insert(_modelSequenceProvider.getFutureModelSequenceNumber(), 
              2147483647L, value);
        } 
        else {
          // On the first active-mode write, the old plain value and the new value go into a fresh
          // entry.
          Object wrapped = wrapValue(current, value);
          _value = wrapped;
        }
      }
    }
  }
  
  private Object/*TimeSliceValueCollectionEntry<V>*/ wrapValue(Object currentWrapped, Object newValue) {
    TimeSliceValueCollectionEntry<Object> timeSliceValueCollection = new TimeSliceValueCollectionEntry<Object>();
    timeSliceValueCollection.initTimeSliceValueCollection(newValue,
        currentWrapped, _modelSequenceProvider);
    return timeSliceValueCollection; 
  }


  private void markForCleanup() {
    if (!_registeredForCleanup) {
      _modelSequenceProvider.registerTimeSliceValueCollection(this);
      _registeredForCleanup = true;
    }
  }
  
  


  @Override
  public void cleanup()
  {
    // Cleared before locking so that any get or set after this point registers the pointer again
    // for the next round.
    _registeredForCleanup = false;
    TimeSliceValueCollectionEntry<V> current = null;
    synchronized(this) {
      Object wrapped = _value;
      if (wrapped instanceof TimeSliceValueCollectionEntry) {
	current = (TimeSliceValueCollectionEntry<V>) wrapped;
        long startingSequenceNumber = _modelSequenceProvider.getReadModelSequenceNumber();
        Object value = current.getIntervalForStartingSequence(
            startingSequenceNumber, 
            _modelSequenceProvider.getOldestReservedModelSequenceNumber(),
            _cleanupListener).getValue();
        // The wrapper is swapped for the value resolved at the read sequence only when the entry
        // reports that versioning is no longer needed; otherwise it stays.
        if (!current.isTimesliceWrappingStillNeeded()) { 
          _value = value;
       }
      }
    }
  }

  public boolean hasTimeSliceValues() {
    // True while the field holds a wrapper rather than a plain value.
    return (_value instanceof TimeSliceValueCollectionEntry);
  }
  
}
