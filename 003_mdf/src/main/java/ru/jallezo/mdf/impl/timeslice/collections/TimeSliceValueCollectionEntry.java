/*
 * Keeps the history of one map value as a linked list of TimeSliceValue intervals whose head sits
 * in an AtomicReference. initTimeSliceValueCollection seeds two intervals split at the future
 * sequence number, insert splits an existing interval, and lookup returns the interval covering a
 * sequence number.
 */
package ru.jallezo.mdf.impl.timeslice.collections;

import com.elredor.generalStore.model.MDFRuntimeException;

import java.util.concurrent.atomic.AtomicReference;

import ru.jallezo.mdf.impl.timeslice.IModelSequenceProvider;

public class TimeSliceValueCollectionEntry<V> {

    private AtomicReference<TimeSliceValue<V>> slices = new AtomicReference<TimeSliceValue<V>>(null);

    public TimeSliceValueCollectionEntry() {
    }

    /**
     * Intervals are half-open. Any interval passed over whose end is at or below
     * oldestReservedSequence becomes the new head's predecessor, unlinking it. If no interval
     * covers the sequence number, an exception is thrown.
     */
    public TimeSliceValue<V> getIntervalForStartingSequence(long startSequenceNumber, long oldestReservedSequence) {
        TimeSliceValue<V> result = slices.get();
        while (result != null) {
            if(result.getStartSequenceNumber() <= startSequenceNumber && result.getEndSequenceNumber() > startSequenceNumber) {
                return result;
            } else {
                if (result.getEndSequenceNumber() <= oldestReservedSequence) {
                    slices.set(result.getNext());
                }
                result = result.getNext();
            }
        }
        throw new MDFRuntimeException("No time slice value found for sequence: " + startSequenceNumber);
    }

    /**
     * Picks the first interval that starts strictly before start and ends at or after end,
     * shortens it to end at start, and links the new interval after it. Example: [F1,MAX) holding
     * A, then insert at F2 greater than F1, gives [F1,F2) A and [F2,MAX) new, returning A. If no
     * interval qualifies, nothing is linked and null is returned.
     */
    public V insert(long startSequenceNumber, long endSequenceNumber, V value) {
        TimeSliceValue<V> sliceValue = new TimeSliceValue<V>(startSequenceNumber, endSequenceNumber, value);
        TimeSliceValue<V> curResult = slices.get();
        V oldValue = null;
        while(curResult != null) {
            if(startSequenceNumber > curResult.getStartSequenceNumber() && endSequenceNumber <= curResult.getEndSequenceNumber()) {
                curResult.setEndSequenceNumber(startSequenceNumber);
                oldValue = curResult.getValue();
                TimeSliceValue<V> next = curResult.getNext();
                curResult.setNext(sliceValue);
                sliceValue.setNext(next);
                break;
            } else {
                curResult = curResult.getNext();
            }
        }
        return oldValue;
    }

    public void initTimeSliceValueCollection(V newValue, V oldValue, IModelSequenceProvider modelSequenceProviderImpl) {
        // The old value covers 0 up to the future sequence number and the new value covers from
        // there to Long.MAX_VALUE, so every sequence number maps to an interval.
        TimeSliceValue<V> slice = new TimeSliceValue<V>(0, modelSequenceProviderImpl.getFutureModelSequenceNumber(), oldValue);
        slices.set(slice);
        slice.setNext(new TimeSliceValue<V>(modelSequenceProviderImpl.getFutureModelSequenceNumber(), Long.MAX_VALUE, newValue));
    }


    /**
     * True while more than one interval remains; the list must be non-empty here.
     */
    public boolean isTimesliceWrappingStillNeeded() {
        if (slices.get().getNext() != null) {
            return true;
        } else {
            return false;
        }
    }


}
