package ru.jallezo.mdf.ext;

import java.util.Set;

/**
 * Told when a time slice ends and when artifacts that were created in a time slice are dropped
 * again.
 */
public interface ITimeSliceListener
{
	/**
	 * @param modelSequenceNumber the model sequence number of the time slice that was disposed
	 */
	void timesliceDisposed(long modelSequenceNumber);

	/**
	 * Listeners that keep nothing per artifact need not react, so this does nothing unless
	 * overridden.
	 * 
	 * @param disposedArtifacts artifacts created in a time slice that were not committed
	 */
	default void newArtifactDisposed(Set<IShadowableObject> disposedArtifacts)
	{
		// nothing kept per artifact
	}
}
