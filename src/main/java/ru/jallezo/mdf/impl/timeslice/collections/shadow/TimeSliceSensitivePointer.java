/*
 * Presents a single-value time-slice pointer: get reads from the shadow requested with false, and
 * set writes through the shadow requested with true. The base class holds the delegate pointer and
 * calls createShadowCollection to wrap it in a ShadowPointer.
 */
package ru.jallezo.mdf.impl.timeslice.collections.shadow;

import ru.jallezo.mdf.impl.timeslice.collections.ITimeSlicePointer;
import ru.jallezo.mdf.impl.timeslice.collections.TimeSlicePointer;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;

public class TimeSliceSensitivePointer<V> extends AbstractTimeSliceSensitiveCollection<ITimeSlicePointer<V>>
        implements ITimeSlicePointer<V> {

    public TimeSliceSensitivePointer(IInternalMDFOutermostPackage modelSequenceProvider, TimeSlicePointer<V> delegate) {
        super(modelSequenceProvider, delegate);
    }

    @Override
    public V get() {
        return this.getShadowCollection(false).get();
    }

    @Override
    public void set(V value) {
        this.getShadowCollection(true).set(value);
    }

    @Override
    protected ITimeSlicePointer<V> createShadowCollection(ITimeSlicePointer<V> delegate) {
        return new ShadowPointer<>(delegate);
    }

}
