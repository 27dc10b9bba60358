package ru.jallezo.mdf.impl.timeslice.collections.shadow;

import java.util.Map;
import java.util.Set;

import ru.jallezo.mdf.impl.timeslice.exception.MDFInvalidShadowObject;

/**
 * Shadow keeps per-key changes made on top of the wrapped collection; the removed-entry count
 * tracks how many keys are marked with RemovedObjectEntry.
 */
public abstract  class AbstractShadowCollection<T_Wrapped , E> implements IShadowCollection {
	private final T_Wrapped _wrappedCollection;
	protected final DeletedCountingMap<E> _shadow;
	protected boolean _cleared = false;
	protected boolean _commited = false;

	AbstractShadowCollection(T_Wrapped wrappedCollection){
		this(wrappedCollection,new DeletedCountingMap<E>());
	}

	AbstractShadowCollection(T_Wrapped wrappedCollection, DeletedCountingMap<E> shadow){
		_wrappedCollection = wrappedCollection;
		_shadow = shadow;
	}

	protected T_Wrapped getWrappedCollection() {
		checkAccess();
		return _wrappedCollection;
	}

	/**
	 * After commit every access through getWrappedCollection throws.
	 */
	protected void checkAccess()
	{
		if(_commited){
			throw new MDFInvalidShadowObject("TimeSlice has been commited - shadow is invalid");
		}
	}

	public void commit() {
		_commited = true;
	}
	
	protected Object shadowPut(E key, Object value){
		Object object = _shadow.put(key, value);
		// Counts a removal marker only when the key held no marker before, and uncounts it when a marker is
		// replaced by a real value, so the count matches the markers in the map.
		if(value instanceof RemovedObjectEntry && !(object instanceof RemovedObjectEntry)){
			//Wrapped object will be removed on commit
			_shadow.incrementRemovedEntryCount();
		}else if(object instanceof RemovedObjectEntry && !(value instanceof RemovedObjectEntry)){
			//The object was deleted in shadow, but will now be added again
			_shadow.decrementRemovedEntryCount();
		}
		return object;
	}

	/**
	 * Removing a marker also lowers the count, keeping it in step with the map.
	 */
	protected Object shadowRemove(Object key){
		Object remove = _shadow.remove(key);
		if(remove instanceof RemovedObjectEntry ){
			_shadow.decrementRemovedEntryCount();
		}
		return remove;
	}

	protected boolean shadowContainsKey(E key){
		return _shadow.containsKey(key);
	}
	
	protected Object shadowGet(Object key){
		return _shadow.get(key);
	}
	
	protected Set<Map.Entry<E, Object>> shadowEntrySet(){
		return _shadow.entrySet();
	}

	protected int getRemovedEntryCount() {
		return _shadow.getRemovedEntryCount();
	}

	protected int shadowSize() {
		return _shadow.size();
	}

	protected Set<E> shadowKeySet() {
		return _shadow.keySet();
	}

	protected boolean shadowContainsValue(Object value) {
		return _shadow.containsValue(value);
	}
}
