package ru.jallezo.mdf.impl.timeslice.collections.shadow;

/**
 * Eine Sammlung, die in schreibenden Modell-Sequenzen ueber einen Schatten geaendert wird.
 *
 * @param <T> Typ der eingepackten Sammlung
 */
public interface ITimeSliceSensitiveCollection<T> {

	T getWrappedCollection();
}
