/*
 * Collects time slice settings and applies them to an outermost package when enable is called. The
 * mode, which defaults to sequential write, and the cleanup handler supplier, which defaults to
 * the asynchronous handler, are read only inside enable. For that reason setMode and
 * synchronousGarbageCollection must be called before it. enable first checks that the meta model
 * supports time slices, then installs a new handler seeded with the initial model sequence number.
 */
package ru.jallezo.mdf.impl;

import com.elredor.generalStore.model.MDFInvalidTimeSliceException;

import java.util.function.Supplier;

import ru.jallezo.mdf.ext.TimeSliceMode;
import ru.jallezo.mdf.impl.timeslice.AsyncMDFTimesliceCleanupHandler;
import ru.jallezo.mdf.impl.timeslice.MDFTimeSliceHandler;
import ru.jallezo.mdf.impl.timeslice.MDFTimesliceCleanupHandler;
import ru.jallezo.mdf.impl.timeslice.ParallelWriteStateDelegator;
import ru.jallezo.mdf.impl.timeslice.SyncMDFTimesliceCleanupHandler;

import vi.mdf.nodsl.modeling.internal.ITimeSliceModeBuilder;

public final class TimeSliceModeBuilder implements ITimeSliceModeBuilder {

    private final long _initialModelSequenceNumber;
    private TimeSliceMode _mode = TimeSliceMode.SEQUENTIAL_WRITE;
    private final MDFOutermostPackageImpl _mdfOutermostPackageImpl;
    private Supplier<MDFTimesliceCleanupHandler> _cleanupHandlerSupplier = AsyncMDFTimesliceCleanupHandler::new;

    public TimeSliceModeBuilder(MDFOutermostPackageImpl mdfOutermostPackage, long initialModelSequenceNumber) {
        this._mdfOutermostPackageImpl = mdfOutermostPackage;
        this._initialModelSequenceNumber = initialModelSequenceNumber;
    }

    @Override
    public void enable() {
        // An unsupported meta model throws MDFInvalidTimeSliceException here, before the package
        // is changed.
        checkTimeSliceSupport();

        // If time slicing is already active, the existing handler is kept and this builder's mode
        // and cleanup choice are ignored.
        if (!_mdfOutermostPackageImpl.isTimeSliceActive()) {
            MDFTimeSliceHandler timeSliceHandler = new MDFTimeSliceHandler(_initialModelSequenceNumber, _mode, _cleanupHandlerSupplier.get());
            _mdfOutermostPackageImpl.setTimeSliceHandler(timeSliceHandler);
            // Only non-sequential modes replace the package's write state container, with a
            // ParallelWriteStateDelegator built on the new handler.
            if (_mode != TimeSliceMode.SEQUENTIAL_WRITE) {
                _mdfOutermostPackageImpl.setWriteStateContainer(new ParallelWriteStateDelegator(timeSliceHandler));
            }
        }
    }

    /**
     * Check time slice support. Throws if the meta model does not support time slice mode.
     */
    private void checkTimeSliceSupport() {
        if (!_mdfOutermostPackageImpl.mdfHasTimeSliceSupport()) {
            throw new MDFInvalidTimeSliceException("Meta model " + _mdfOutermostPackageImpl.mdfGetModelName() + ":" + //
                    _mdfOutermostPackageImpl.mdfGetModelVersion() + " does not support time slice mode!");
        }
    }

    public ITimeSliceModeBuilder setMode(TimeSliceMode mode) {
        this._mode = mode;
        return this;
    }

    public ITimeSliceModeBuilder synchronousGarbageCollection() {
        // The supplier is invoked once each time enable installs a handler, so every handler gets
        // its own cleanup handler instance.
        this._cleanupHandlerSupplier = SyncMDFTimesliceCleanupHandler::new;
        return this;
    }
}
