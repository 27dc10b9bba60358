package ru.jallezo.mdf.ext.event;

import java.util.List;

/**
 * Feature listener that can take the events of an operation together. When an operation
 * raises more events than {@link #getMaximumAllowedSingleEvents()}, the listener only learns
 * their number; otherwise it gets the list ({@link #supportsProcessingEventLists()}) or the
 * single events through the {@link MDFFeatureListener} methods.
 */
public interface MDFSummarizableFeatureListener extends MDFFeatureListener
{
	/**
	 * @return the greatest number of events that the listener still wants to see one by one
	 */
	int getMaximumAllowedSingleEvents();

	/**
	 * More events than {@link #getMaximumAllowedSingleEvents()} occurred.
	 *
	 * @param numberOfEvents how many
	 */
	void summarizedEventsOccured(int numberOfEvents);

	/**
	 * @return true if the listener takes the events of an operation as one list
	 *         ({@link #eventsOccured(List)})
	 */
	boolean supportsProcessingEventLists();

	/**
	 * The events of an operation, in the order they occurred.
	 */
	void eventsOccured(List<MDFFeatureEvent> events);
}
