package ru.jallezo.mdf.impl.timeslice.collections;

/**
 * Eine Sammlung mit time-slice-Werten; {@link #cleanup()} entfernt Werte, die keine reservierte
 * Modell-Sequenz mehr sieht.
 */
public interface ITimeSliceValueCollection {

	void cleanup();
}
