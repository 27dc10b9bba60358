/*
 * A write transaction that creates its own future sequence for the calling thread, marks it ACTIVE
 * and registers it with the handler. Commits go to the handler.
 */
package ru.jallezo.mdf.impl.timeslice;

import ru.jallezo.mdf.impl.timeslice.exception.MDFCommitTimeSliceException;

class WriteTransaction extends AbstractReadWriteTimeSliceTransaction {
	/**
	 * Field initializers run after the super constructor, so _startingTransaction is already
	 * reserved when this sequence is built.
	 */
	private FutureModelSequence _futureModelSequence=new FutureModelSequence(Thread.currentThread(), _startingTransaction);

	public WriteTransaction(MDFTimeSliceHandler timeSliceHandler, final long superseedingSequenceNumber) {
		super(timeSliceHandler, superseedingSequenceNumber);
		_futureModelSequence.setState(AbstractModelSequence.ModelSequenceState.ACTIVE);
		_timeSliceHandler.registerThreadAssociatedModelSequence(_futureModelSequence);
	}

	@Override
	public void close() {
		// The future sequence is deregistered after the base close. The write lock is released in
		// the finally block even if closing fails.
		try {
			super.close();
			_timeSliceHandler.deregisterFutureModelSequence(_futureModelSequence);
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
