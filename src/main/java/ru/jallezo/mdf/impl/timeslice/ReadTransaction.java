/*
 * After the base reserves the existing sequence, registers it as the current thread's model
 * sequence; close is inherited.
 */
package ru.jallezo.mdf.impl.timeslice;

public class ReadTransaction extends AbstractReadWriteTimeSliceTransaction {

	ReadTransaction(MDFTimeSliceHandler timeSliceHandler, long superseedingSequenceNumber) {
		super(timeSliceHandler, superseedingSequenceNumber);
		_timeSliceHandler.registerThreadAssociatedModelSequence(_startingTransaction);
	}

}
