/*
 * HashMap from element to stored object that also keeps a counter of removal markers. put and
 * remove leave the counter alone; callers adjust it explicitly.
 */
package ru.jallezo.mdf.impl.timeslice.collections.shadow;

import java.util.HashMap;

class DeletedCountingMap<E> extends HashMap<E, Object> {

	private static final long serialVersionUID = 3448468892689560514L;
	private int _removedEntryCount = 0;

	public int getRemovedEntryCount() {
		return _removedEntryCount;
	}

	public void incrementRemovedEntryCount() {
		_removedEntryCount++;
	}

	public void decrementRemovedEntryCount() {
		_removedEntryCount--;
	}
}
