/*
 * One log entry: the element affected and whether it was added, removed or cleared. The element is
 * null for CLEAR entries written by the logging collection.
 */
package ru.jallezo.mdf.impl.timeslice.collections.shadow;

public class CollectionModification<E> {
	private final E _object;
	private final IModificationLoggingCollection.ModificationType _type;

	public CollectionModification(E object, IModificationLoggingCollection.ModificationType type) {
		_object = object;
		_type = type;
	}

	public E getObject() {
		return _object;
	}

	public IModificationLoggingCollection.ModificationType getType() {
		return _type;
	}
}
