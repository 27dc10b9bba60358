/*
 * Common base for read and write transactions. The constructor reserves, from the handler, the
 * existing model sequence for the given sequence number. close releases that sequence, asks the
 * handler to dispose sequences no longer used, and then closes the outer time slice if one was
 * added.
 */
package ru.jallezo.mdf.impl.timeslice;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;

abstract class AbstractReadWriteTimeSliceTransaction extends AbstractTimeSliceTransaction {
    protected ExistingModelSequence _startingTransaction;
    protected MDFTimeSliceHandler _timeSliceHandler;

    private MDFAutoCloseable _outerTimeSliceToClose;

    AbstractReadWriteTimeSliceTransaction(MDFTimeSliceHandler timeSliceHandler, long superseedingSequenceNumber) {
        this._timeSliceHandler = timeSliceHandler;
        this._startingTransaction = this._timeSliceHandler.reserveExistingModelSequence(superseedingSequenceNumber);
    }

    @Override
    public void addOuterTimeslice(final MDFAutoCloseable outerTimeSliceToClose) {
        _outerTimeSliceToClose=outerTimeSliceToClose;
    }

    /**
     * The outer time slice is closed last. An exception thrown by either handler call stops close
     * before that step.
     */
    public void close() {
        this._timeSliceHandler.disposeExistingModelSequence(this._startingTransaction);
        this._timeSliceHandler.disposeNoLongerUsedModelSequences();
        if (this._outerTimeSliceToClose != null) {
            this._outerTimeSliceToClose.close();
        }
    }
}
