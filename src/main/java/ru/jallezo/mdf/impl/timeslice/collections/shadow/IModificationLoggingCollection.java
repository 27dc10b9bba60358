/*
 * Contract for a collection that sits on top of an original, exposes both, and can replay its
 * recorded changes onto a target.
 */
package ru.jallezo.mdf.impl.timeslice.collections.shadow;

import java.util.Collection;

public interface IModificationLoggingCollection<C extends Collection<E>, E> {

	public C getOriginal();

	public C getWrappedCollection();

	public void replayModifications(C targetCollection);

	/**
	 * CLEAR entries clear the target on replay.
	 */
	public enum ModificationType {
		ADD, REMOVE, CLEAR;
	}

}
