/*
 * A read-only model sequence identified by its sequence number, which alone decides equality and
 * hash. Besides the inherited tables, it tracks the threads currently accessing it and the ids of
 * owners that have reserved it. Both sets are synchronized, and the add, remove and iteration
 * steps also lock the set itself. hasAccessingThreads and hasReservationOwnerIds show whether the
 * sequence is still in use.
 */
package ru.jallezo.mdf.impl.timeslice;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ExistingModelSequence extends AbstractModelSequence {
	public static final String EXISTING_MODEL_SEQUENCE_OUTPUT_TEXT = "Exiting Model Sequence: {0}";
	private long _sequenceNumber;
	private Set<String> _reservationOwnerIds=Collections.synchronizedSet(new HashSet<String>());
	private Set<Thread> _accessingThreads=Collections.synchronizedSet(new HashSet<Thread>());

	public ExistingModelSequence(long sequence) {
		_sequenceNumber=sequence;
	}

	public boolean hasAccessingThreads() {
		return !_accessingThreads.isEmpty();
	}

	/**
	 * A set holds each thread once, so one removeAccessThread undoes any number of adds from the
	 * same thread.
	 */
	public void addAccessThread() {
		synchronized(_accessingThreads) {
			_accessingThreads.add(Thread.currentThread());
		}
	}

	public void removeAccessThread() {
		synchronized(_accessingThreads) {
			_accessingThreads.remove(Thread.currentThread());
		}
	}

	public boolean hasReservationOwnerIds() {
		return !_reservationOwnerIds.isEmpty();
	}

	/**
	 * A read-only view of the live set, so later additions and removals show through it.
	 */
	public Collection<String> getReservationOwnerIds(){
		return Collections.unmodifiableCollection(_reservationOwnerIds);
	}

	/**
	 * Null ids are ignored, so they never appear among the owners.
	 */
	public void addReservationOwnerId(String reservationOwnerId) {
		if(reservationOwnerId!=null) {
			synchronized(_reservationOwnerIds) {
				_reservationOwnerIds.add(reservationOwnerId);
			}
		}
	}

	public void removeReservationOwnerId(String reservationOwnerId) {
		synchronized(_reservationOwnerIds) {
			_reservationOwnerIds.remove(reservationOwnerId);
		}
	}

	public boolean containsReservationOwnerId(String reservationOwnerId) {
		return _reservationOwnerIds.contains(reservationOwnerId);
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit number into an int the same way Long.hashCode does, e.g. 5 gives 5.
		// Equal numbers therefore give equal hashes, as equals requires.
		return (int)(_sequenceNumber ^ (_sequenceNumber >>> 32));
	}

	@Override
	public boolean equals(Object obj) {
		if(this==obj) {
			return true;
		}
		if(obj instanceof ExistingModelSequence) {
			if(((ExistingModelSequence) obj)._sequenceNumber==(_sequenceNumber)) {
				return true;
			}else {
				return false;
			}
		}else {
			return false;
		}
	}

	@Override
	public String toString() {
		StringBuilder result=new StringBuilder();
		result.append(super.toString());
		result.append(" ");
		result.append(MessageFormat.format(EXISTING_MODEL_SEQUENCE_OUTPUT_TEXT, _sequenceNumber));
		result.append(" Accessing Threads: ");
		// Each set is locked while it is read, because the synchronized wrapper does not guard
		// iteration.
		synchronized(_accessingThreads) {
			result.append(_accessingThreads);
		}
		StringBuilder reservationOwnerIds=new StringBuilder();
		synchronized(_reservationOwnerIds) {
			for(String reservationOwnerId:_reservationOwnerIds) {
				if(reservationOwnerIds.length()!=0) {
					reservationOwnerIds.append(", ");
				}
				reservationOwnerIds.append(reservationOwnerId);
			}
		}
		result.append(" Reservation Owner Ids: ");
		result.append(reservationOwnerIds.toString());
		return result.toString();
	}
	
	@Override
	public IModelSequence getInitialModelSequence() {
		// An existing sequence has no initial sequence, so callers get null here.
		return null;
	}

	@Override
	public boolean isMutable() {
		return false;
	}

	public long getExistingModelSequenceNumber() {
		return _sequenceNumber;
	}
}
