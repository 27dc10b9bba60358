/*
 * A Set view that forwards all calls to the wrapped set. Replaying changes onto a target throws
 * UnsupportedOperationException, so it serves only sequential write mode.
 */
package ru.jallezo.mdf.impl.timeslice.collections.shadow;

import java.util.Set;

public class MDFTimeSliceSequentialWriteSetPair<E> extends AbstractTimesliceCollectionPair<Set<E>, E>
	implements Set<E>{

	public MDFTimeSliceSequentialWriteSetPair(Set<E> wrappedCollection, Set<E> original) {
		super(wrappedCollection, original);
	}


	@Override
	public void replayModifications(Set<E> targetCollection) {
		throw new UnsupportedOperationException("Parallel changes on collection are not supported - this set can only be used in timeslice sequential write mode");
	}

}
