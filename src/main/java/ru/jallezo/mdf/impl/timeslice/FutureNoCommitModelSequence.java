/*
 * A future model sequence that reports commit as not possible and otherwise behaves like its
 * parent.
 */
package ru.jallezo.mdf.impl.timeslice;

public class FutureNoCommitModelSequence extends FutureModelSequence {
	FutureNoCommitModelSequence(Thread thread, ExistingModelSequence startingSequence) {
		super(thread, startingSequence);
	}

	@Override
	public boolean isCommitPossible() {
		return false;
	}
}
