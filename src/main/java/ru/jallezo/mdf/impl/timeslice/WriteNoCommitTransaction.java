/*
 * A write transaction over a caller-supplied no-commit future sequence. It reserves the existing
 * sequence that the future sequence starts from and ties the future sequence to the current
 * thread. Both commit calls are passed to the handler.
 */
package ru.jallezo.mdf.impl.timeslice;

import ru.jallezo.mdf.impl.timeslice.exception.MDFCommitTimeSliceException;

class WriteNoCommitTransaction extends AbstractReadWriteTimeSliceTransaction {
	FutureNoCommitModelSequence _futureModelSequence;

	public WriteNoCommitTransaction(MDFTimeSliceHandler timeSliceHandler, FutureNoCommitModelSequence futureModelSequence) {
		super(timeSliceHandler, futureModelSequence.getExistingModelSequenceNumber());
		_futureModelSequence=futureModelSequence;
		_timeSliceHandler.registerThreadAssociatedModelSequence(_futureModelSequence);
	}

	@Override
	public void close() {
		// The thread's sequence is deregistered only after the base close. The finally block
		// releases the write lock even if either step throws.
		try {
			super.close();
			_timeSliceHandler.deregisterThreadAssociatedModelSequence();
		}finally {
			_timeSliceHandler.releaseWriteLock();
		}
	}

	@Override
	public void commit() throws MDFCommitTimeSliceException {
		_timeSliceHandler.commit();
	}

	@Override
	public void commit(final int successionsToAdd) throws MDFCommitTimeSliceException {
		_timeSliceHandler.commit(successionsToAdd);
	}
}
