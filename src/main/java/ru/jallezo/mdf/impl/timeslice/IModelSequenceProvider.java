package ru.jallezo.mdf.impl.timeslice;

import ru.jallezo.mdf.impl.timeslice.collections.ITimeSliceValueCollection;

/**
 * Liefert den time-slice-Kontext des aktuellen Threads fuer time-slice-faehige Werte: welche
 * Modell-Sequenz gelesen bzw. geschrieben wird und ab welcher Sequenz alte Werte entfallen duerfen.
 */
public interface IModelSequenceProvider {

	/** Whether time slices are active at all; without them values are plain. */
	boolean isTimeSliceActive();

	/** The model sequence number the current thread reads. */
	long getReadModelSequenceNumber();

	/** The model sequence number the current write transaction will create. */
	long getFutureModelSequenceNumber();

	/** The oldest model sequence number that is still reserved (older values may be dropped). */
	long getOldestReservedModelSequenceNumber();

	/** Registers a collection that holds time-sliced values and must be cleaned up later. */
	void registerTimeSliceValueCollection(ITimeSliceValueCollection timeSliceValueCollection);

	/**
	 * Checks that the current thread has a time slice transaction (a write transaction if
	 * {@code write} is set).
	 */
	void checkTimeSliceTransaction(boolean write);
}
