/*
 * Holds a working copy of a pointer's value. get and set act only on that copy, and commit()
 * writes it back to the wrapped pointer.
 */
package ru.jallezo.mdf.impl.timeslice.collections.shadow;

import ru.jallezo.mdf.impl.timeslice.collections.ITimeSlicePointer;

class ShadowPointer<V> implements IShadowCollection, ITimeSlicePointer<V> {
  
  private final ITimeSlicePointer<V> _wrapped;
  private V _newValue;
  
  public ShadowPointer(ITimeSlicePointer<V> wrapped) {
    _wrapped = wrapped;
    // The value is read once, here; later direct changes to the wrapped pointer are not seen by
    // get().
    _newValue = wrapped.get();
  }

  public V get() {
    return _newValue;
  }

  public void set(V value) {
    _newValue = value;
  }

  public void commit() {
    _wrapped.set(_newValue);
  }

}
