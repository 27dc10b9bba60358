/*
 * One node in a singly linked list of value intervals. It holds a value that readers treat as
 * valid from startSequenceNumber inclusive up to endSequenceNumber exclusive. Bounds and link are
 * mutable so insert can shorten a node and splice a new one after it.
 */
package ru.jallezo.mdf.impl.timeslice.collections;

public class TimeSliceValue<V> {
    private long startSequenceNumber;
    private long endSequenceNumber;
    private V _value;

    /**
     * Following interval in the list, or null for the last one.
     */
    private TimeSliceValue<V> next;

    public TimeSliceValue(long startSequenceNumber, long endSequenceNumber, V value)
    {
        this.startSequenceNumber = startSequenceNumber;
        this.endSequenceNumber = endSequenceNumber;
        _value = value;
    }

    public long getStartSequenceNumber() {
        return startSequenceNumber;
    }

    public void setStartSequenceNumber(long startSequenceNumber) {
        this.startSequenceNumber = startSequenceNumber;
    }

    public long getEndSequenceNumber() {
        return endSequenceNumber;
    }

    public void setEndSequenceNumber(long endSequenceNumber) {
        this.endSequenceNumber = endSequenceNumber;
    }

    public V getValue() {
        return _value;
    }

    public void setValue(V value) {
        _value = value;
    }

    public TimeSliceValue<V> getNext() {
        return next;
    }

    public void setNext(TimeSliceValue<V> next) {
        this.next = next;
    }
}
