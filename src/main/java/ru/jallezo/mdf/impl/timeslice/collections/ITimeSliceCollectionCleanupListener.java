package ru.jallezo.mdf.impl.timeslice.collections;

/**
 * Wird informiert, wenn beim Aufraeumen ein alter time-slice-Wert entfernt wird.
 */
public interface ITimeSliceCollectionCleanupListener<V> {

	/**
	 * Receives a value that cleanup has removed from its collection.
	 */
	void timeSliceValueCleaned(V value);
}
