/*
 * Tracks whether a time-slice collection has pending history to collapse. The first markForCleanup
 * registers the collection with the sequence provider once. cleanup then runs the subclass's
 * internalCleanup only while the dirty flag is set, and clears the flag afterwards.
 */
package ru.jallezo.mdf.impl.timeslice.collections;

import ru.jallezo.mdf.impl.timeslice.IModelSequenceProvider;

public abstract class AbstractTimeSliceValueCollection implements ITimeSliceValueCollection {
    private boolean registered = false;
    protected IModelSequenceProvider _modelSequenceProvider;

    public AbstractTimeSliceValueCollection(IModelSequenceProvider modelSequenceProvider) {
        _modelSequenceProvider = modelSequenceProvider;
    }

    private boolean dirty = false;

    protected void markForCleanup() {
        if (registered == false) {
            _modelSequenceProvider.registerTimeSliceValueCollection(this);
            registered = true;
        }
        dirty = true;
    }

    @Override
    final public void cleanup() {
        // A second cleanup with no mark in between does nothing, because dirty is reset only after
        // internalCleanup returns.
        if (dirty) {
            internalCleanup();
            dirty = false;
        }
    }

    protected abstract void internalCleanup();
}
