/*
 * A write-state container that holds no state itself. getState and closeAndReinitialize are
 * forwarded to the container of the future model sequence that the handler ties to the calling
 * thread, so each writing thread sees its own write state.
 */
package ru.jallezo.mdf.impl.timeslice;

import ru.jallezo.mdf.impl.IWriteStateContainer;
import ru.jallezo.mdf.impl.WriteState;

public class ParallelWriteStateDelegator implements IWriteStateContainer {
    private final MDFTimeSliceHandler _timeSliceHandler;

    public ParallelWriteStateDelegator(final MDFTimeSliceHandler timeSliceHandler) {
        _timeSliceHandler=timeSliceHandler;
    }

    @Override
    public WriteState getState() {
        return containerOfCurrentTimeSlice().getState();
    }

    @Override
    public void closeAndReinitialize() {
        containerOfCurrentTimeSlice().closeAndReinitialize();
    }

    @Override
    public IWriteStateContainer replaceForDetachModelReferences() {
        // Returns a new unattached container instead of delegating to the thread's container.
        return WriteState.newContainer(null);
    }

    /**
     * Needs a future sequence registered for the current thread; if the handler returns null, this
     * throws NullPointerException.
     */
    private IWriteStateContainer containerOfCurrentTimeSlice(){
        FutureModelSequence currentModelSequence=_timeSliceHandler.getThreadAssociatedFutureModelSequence();
        return currentModelSequence.getWriteStateContainer();
    }
}
