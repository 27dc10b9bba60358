/*
 * Gives empty defaults for close, both commit variants and addOuterTimeslice, so subclasses
 * override only what they need; ReadTransaction keeps the empty commits, so committing it does
 * nothing.
 */
package ru.jallezo.mdf.impl.timeslice;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFTimeSliceAutoCloseable;
import ru.jallezo.mdf.impl.timeslice.exception.MDFCommitTimeSliceException;

public abstract class AbstractTimeSliceTransaction implements MDFTimeSliceAutoCloseable {

	@Override
	public void close() {
	}

	public void commit() throws MDFCommitTimeSliceException {
	}

	public void commit(int sequenceNumberToAdd) throws MDFCommitTimeSliceException {
	}
	
	public void addOuterTimeslice(final MDFAutoCloseable outerTimeSliceToClose) {
	}

}
