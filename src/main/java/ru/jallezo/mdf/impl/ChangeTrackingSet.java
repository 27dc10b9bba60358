package ru.jallezo.mdf.impl;

import java.util.HashSet;
import java.util.Set;

/**
 * Tracks which objects were added and which were removed.
 *
 * @param <T> type of the tracked objects
 */
public class ChangeTrackingSet<T> {
	private Set<T> _added;
	private Set<T> _removed;

	public ChangeTrackingSet() {
		_added = new HashSet<>();
		_removed = new HashSet<>();
	}

	/**
	 * Adding an object that was removed earlier cancels the removal, so an object is never in both
	 * sets.
	 */
	public void add(T object) {
		_added.add(object);
		_removed.remove(object);
	}

	/**
	 * Removing cancels an earlier add and records the object as removed, even if it was never
	 * added.
	 */
	public void remove(T object) {
		_added.remove(object);
		_removed.add(object);
	}

	/**
	 * The live internal set is returned, so callers' changes affect tracking.
	 */
	public Set<T> getAdded() {
		return _added;
	}

	public Set<T> getRemoved() {
		return _removed;

	}
	public boolean isModified() {
		if (_removed.isEmpty() && _added.isEmpty()) {
			return false;
		}
		return true;
	}

}
