/*
 * Gathers xmi ids into six sets, one per lock kind, through add methods that take one id or many.
 * The getters return read-only views of the live sets, and isEmpty tells whether any set holds an
 * id. No id is checked against the other sets.
 */
package ru.jallezo.mdf.impl;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The locks to request for the changes made while check-in states and locks were ignored, by
 * kind: single or tree locks, full (exclusive) or shared, shared locks without read access, and
 * locks on all contexts of reused artifacts. Each set holds xmi ids.
 */
public class LockCollection {

	/**
	 * Each LinkedHashSet keeps ids in the order they were first added and ignores a repeated id,
	 * so adding the same id twice leaves one entry; one id may still sit in several sets.
	 */
	private final Set<String> _singleLocksFull = new LinkedHashSet<>();
	private final Set<String> _singleLocksShared = new LinkedHashSet<>();
	private final Set<String> _singleLocksSharedNoReadAccess = new LinkedHashSet<>();
	private final Set<String> _treeLocksFull = new LinkedHashSet<>();
	private final Set<String> _treeLocksShared = new LinkedHashSet<>();
	private final Set<String> _allContextsLocks = new LinkedHashSet<>();

	public void addSingleLockFull(String xmiId) {
		_singleLocksFull.add(xmiId);
	}

	public void addSingleLockFull(Collection<String> xmiIds) {
		_singleLocksFull.addAll(xmiIds);
	}

	public void addSingleLockShared(String xmiId) {
		_singleLocksShared.add(xmiId);
	}

	public void addSingleLockShared(Set<String> xmiIds) {
		_singleLocksShared.addAll(xmiIds);
	}

	public void addSingleLockSharedNoReadAccess(Set<String> xmiIds) {
		_singleLocksSharedNoReadAccess.addAll(xmiIds);
	}

	public void addTreeLockFull(String xmiId) {
		_treeLocksFull.add(xmiId);
	}

	public void addTreeLockShared(String xmiId) {
		_treeLocksShared.add(xmiId);
	}

	public void addAllContextsLock(Set<String> xmiIds) {
		_allContextsLocks.addAll(xmiIds);
	}

	/**
	 * The view wraps the live set rather than a copy, so ids added later show up in it, while
	 * writes through it throw UnsupportedOperationException.
	 */
	public Set<String> getSingleLocksFull() {
		return Collections.unmodifiableSet(_singleLocksFull);
	}

	public Set<String> getSingleLocksShared() {
		return Collections.unmodifiableSet(_singleLocksShared);
	}

	public Set<String> getSingleLocksSharedNoReadAccess() {
		return Collections.unmodifiableSet(_singleLocksSharedNoReadAccess);
	}

	public Set<String> getTreeLocksFull() {
		return Collections.unmodifiableSet(_treeLocksFull);
	}

	public Set<String> getTreeLocksShared() {
		return Collections.unmodifiableSet(_treeLocksShared);
	}

	public Set<String> getAllContextsLocks() {
		return Collections.unmodifiableSet(_allContextsLocks);
	}

	/**
	 * True only if all six sets are empty; a single tree-shared id makes it false.
	 */
	public boolean isEmpty() {
		return _singleLocksFull.isEmpty() && _singleLocksShared.isEmpty() && _singleLocksSharedNoReadAccess.isEmpty()
				&& _treeLocksFull.isEmpty() && _treeLocksShared.isEmpty() && _allContextsLocks.isEmpty();
	}
}
