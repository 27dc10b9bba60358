package com.elredor.generalStore.model;

/**
 * An object whose state is read under a time slice read lock, so that a time slice commit
 * (which copies the shadow state into the object) never runs during a read.
 */
public interface ITimeSliceLockedObject {

	/**
	 * Each call has to be paired with releaseTimeSliceReadLock, or commits stay blocked.
	 */
	void aquireTimeSliceReadLock();

	void releaseTimeSliceReadLock();
}
