package com.elredor.generalStore.model;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Base of objects that take part in time slices. Readers hold the read lock while they read the
 * object (or decide to read its shadow); a commit holds the write lock while it copies the shadow
 * state into the object. Releasing the read lock is allowed where the thread holds none (callers
 * release in finally blocks regardless of whether a time slice was active).
 */
public abstract class AbstractTimeSliceLockedObject implements ITimeSliceLockedObject {

	/**
	 * Created lazily by double-checked locking. volatile makes the published lock visible to all
	 * threads, and transient keeps it out of serialization.
	 */
	private transient volatile ReentrantReadWriteLock _timeSliceLock;

	private ReentrantReadWriteLock timeSliceLock() {
		// Read once into a local, avoiding a second volatile read.
		ReentrantReadWriteLock lock = _timeSliceLock;
		if (lock == null) {
			synchronized (this) {
				lock = _timeSliceLock;
				if (lock == null) {
					lock = new ReentrantReadWriteLock();
					_timeSliceLock = lock;
				}
			}
		}
		return lock;
	}

	@Override
	public void aquireTimeSliceReadLock() {
		timeSliceLock().readLock().lock();
	}

	@Override
	public void releaseTimeSliceReadLock() {
		// No lock is created just to release. A missing lock means nothing is held.
		ReentrantReadWriteLock lock = _timeSliceLock;
		// getReadHoldCount counts only the current thread's holds.
		if (lock != null && lock.getReadHoldCount() > 0) {
			lock.readLock().unlock();
		}
	}

	/** Waits until no thread reads the object and blocks new readers until the commit lock is released. */
	public void lockForTimeSliceCommit() {
		// A thread that still holds the read lock blocks forever here, because
		// ReentrantReadWriteLock cannot upgrade a read lock.
		timeSliceLock().writeLock().lock();
	}

	public void releaseTimeSliceCommitLock() {
		ReentrantReadWriteLock lock = _timeSliceLock;
		// Unlocking without holding the lock would throw IllegalMonitorStateException. This check
		// turns such a release into a no-op.
		if (lock != null && lock.isWriteLockedByCurrentThread()) {
			lock.writeLock().unlock();
		}
	}
}
