package ru.jallezo.mdf.ext;

import com.elredor.generalStore.model.ITimeSliceLockedObject;

/**
 * An object that takes part in time slices: a transaction works on a shadow copy of it, which is
 * committed back into the original when the time slice is committed. A shadow is made under the
 * object's time slice read lock.
 */
public interface IShadowableObject extends ITimeSliceLockedObject
{
	/**
	 * @return true if this object is a shadow copy made for a time slice
	 */
	boolean isShadowObject();

	/**
	 * Sets the flag that isShadowObject reports.
	 */
	void setShadowObject(boolean shadow);

	/**
	 * Creates a shadow copy of this object for a time slice in the given mode.
	 */
	IShadowableObject createShadow(TimeSliceMode timeSliceMode);

	/**
	 * Takes the changes of the given shadow copy into this object.
	 */
	void commit(IShadowableObject shadowArtifact);

	/**
	 * Blocks other time slices from this object while it is committed.
	 */
	void lockForTimeSliceCommit();

	/**
	 * Pair each lockForTimeSliceCommit with exactly one release, e.g. in a finally block, so other
	 * time slices are not left blocked.
	 */
	void releaseTimeSliceCommitLock();
}
