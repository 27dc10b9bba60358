package ru.jallezo.mdf.impl.timeslice.collections;

import ru.jallezo.mdf.impl.timeslice.collections.shadow.TimeSliceSensitivePointer;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;

public interface ITimeSlicePointer<V> 
{
  /**
   * Returns the value visible in this transaction.
   * If within a transaction a call to <code>set</code> happened the 
   * value set in the transaction will be returned, otherwise the value 
   * set in the visible another Transaction will be visible.
   * 
   * @see #set(Object)
   * 
   * @return the value visible in this transaction
   */
  V get();
  
  /**
   * Sets the value to be returned in this or a future transaction.
   * 
   * @see #get()
   * 
   * @param value the value visible in the future
   */
  void set(V value);

  /**
   * The plain pointer is wrapped by a time-slice-sensitive pointer; both get the same package as
   * sequence provider.
   */
  public static <V> ITimeSlicePointer<V> create(IInternalMDFOutermostPackage modelSequenceProvider) {
    return new TimeSliceSensitivePointer<V>(modelSequenceProvider, new TimeSlicePointer<V>(modelSequenceProvider));
  }
}
