/*
 * A mutable model sequence owned by one thread and built on a starting existing sequence; that
 * pair decides equality and hash. It carries its own write-state container and a set of new
 * artifacts. It also holds a future sequence number, which stays -1 until set, and an optional
 * appending existing sequence. Its existing sequence number is read from the starting sequence.
 */
package ru.jallezo.mdf.impl.timeslice;

import java.util.HashSet;
import java.util.Set;

import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.impl.IWriteStateContainer;
import ru.jallezo.mdf.impl.WriteState;

public class FutureModelSequence extends AbstractModelSequence {
	private Thread _thread;
	private ExistingModelSequence _startingSequence;
	private long _futureModelSequenceNumber=-1;
	private ExistingModelSequence _appendingModelSequence;
	private final Set<IShadowableObject> _newArtifacts=new HashSet<>();
	/**
	 * ParallelWriteStateDelegator reaches this per-sequence container through the handler for the
	 * current thread.
	 */
	private final IWriteStateContainer _writeStateContainer=WriteState.newContainer(null);

	FutureModelSequence(Thread thread, ExistingModelSequence startingSequence) {
		super();
		_thread=thread;
		_startingSequence=startingSequence;
	}

	IWriteStateContainer getWriteStateContainer() {
		return _writeStateContainer;
	}

	@Override
	public int hashCode() {
		// Combines the thread and the starting sequence, matching equals. equals compares the
		// starting sequence by reference, not by number.
		return _startingSequence.hashCode() ^ _thread.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if(this==obj) {
			return true;
		}
		if(obj instanceof FutureModelSequence) {
			if(((FutureModelSequence) obj)._thread!=_thread) {
				return false;
			} else if(((FutureModelSequence) obj)._startingSequence==_startingSequence) {
				return true;
			}else {
				return false;
			}
		}else {
			return false;
		}
	}

	@Override
	public IModelSequence getInitialModelSequence() {
		return _startingSequence;
	}

	@Override
	public boolean isMutable() {
		return true;
	}

	public long getFutureModelSequenceNumber() {
		return _futureModelSequenceNumber;
	}

	public void setFutureModelSequenceNumber(long futureModelSequenceNumber) {
		_futureModelSequenceNumber=futureModelSequenceNumber;
	}

	@Override
	public long getExistingModelSequenceNumber() {
		return _startingSequence.getExistingModelSequenceNumber();
	}

	Set<IShadowableObject> getNewArtifacts() {
		return _newArtifacts;
	}

	@Override
	public String toString() {
		String info=super.toString();
		info=info+" Existing Model Sequence: "+_startingSequence.getExistingModelSequenceNumber();
		info=info+" Future Model Sequence: "+_futureModelSequenceNumber;
		info=info+" Accessing Thread: "+_thread;
		return info;
	}

	/**
	 * Keeps only one appending sequence; a later call replaces the earlier one.
	 */
	public void addAppending(ExistingModelSequence existingModelSequence) {
		_appendingModelSequence=existingModelSequence;
	}

	public ExistingModelSequence getAppendingModelSequence() {
		return _appendingModelSequence;
	}

	/**
	 * FutureNoCommitModelSequence overrides this to return false.
	 */
	public boolean isCommitPossible() {
		return true;
	}
}
