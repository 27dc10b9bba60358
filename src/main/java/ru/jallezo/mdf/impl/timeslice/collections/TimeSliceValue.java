/*
 * One version of a value, tagged with start and end sequence numbers, and with _next linking
 * versions into a singly linked chain. The fields are plain mutable state with setters, so keeping
 * start and end consistent and keeping the chain in order is left to the code that builds it.
 */
package ru.jallezo.mdf.impl.timeslice.collections;

public class TimeSliceValue<V>
{
  private long _startSequenceNumber;
  private long _endSequenceNumber;
  private V _value;
  private TimeSliceValue<V> _next;


  public TimeSliceValue(long startSequenceNumber, long endSequenceNumber, V value)
  {
    _startSequenceNumber = startSequenceNumber;
    _endSequenceNumber = endSequenceNumber;
    _value = value;
  }


  public long getStartSequenceNumber()
  {
    return _startSequenceNumber;
  }


  public void setStartSequenceNumber(long startSequenceNumber)
  {
    _startSequenceNumber = startSequenceNumber;
  }


  public long getEndSequenceNumber()
  {
    return _endSequenceNumber;
  }


  public void setEndSequenceNumber(long endSequenceNumber)
  {
    _endSequenceNumber = endSequenceNumber;
  }


  public V getValue()
  {
    return _value;
  }


  public void setValue(V value)
  {
    _value = value;
  }


  public TimeSliceValue<V> getNext()
  {
    return _next;
  }


  public void setNext(TimeSliceValue<V> next)
  {
    _next = next;
  }
}
