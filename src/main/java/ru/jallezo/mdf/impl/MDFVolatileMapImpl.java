/*
 * Maps model objects to values for one attribute, plus an optional default that, once set,
 * replaces every per-object value on get. When a time slice is active, keys are first translated
 * to their time-slice reference object. put, remove, clear and the default-value changes run
 * inside a repository operation and schedule change events unless the repository's event policy is
 * DISABLED; the silent variants change the map without events. The default configuration and its
 * flag live in an MDFVolatileDefaultValue, which handles time-slice shadowing on its own. update
 * combines silent removal and silent puts with one collection event.
 */
package ru.jallezo.mdf.impl;

import vellavex.log.Log;
import vellavex.mdf.mmregistry.IVolatileConfig;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;
import ru.jallezo.mdf.ext.MDFFeatured;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.ext.MDFVolatileMap;
import ru.jallezo.mdf.ext.event.MDFVolatileFeatureEvent;
import ru.jallezo.mdf.ext.event.MDFVolatileValueChangedCollectionEvent;
import ru.jallezo.mdf.impl.timeslice.collections.TimeSliceHashMap;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.TimeSliceSensitiveMap;

public class MDFVolatileMapImpl implements MDFVolatileMap {
		
	// member variables	
	private final MDFVolatileDefaultValue _volatileDefaultValue;

	// member variables block for time slice
	private Map<MDFObject, Object> _map;
	private final MDFOutermostPackageImpl _repository;

	private final MDFAttributeInfo _attributeInfo;
	
	public MDFVolatileMapImpl(MDFOutermostPackageImpl repository, MDFAttributeInfo attributeInfo) {
		_repository = repository;
		_attributeInfo = attributeInfo;
		// The backing map is replaced rather than cleared by clear and silentClear, so views taken
		// from it earlier keep pointing at the old instance.
		_map = new TimeSliceSensitiveMap<>(_repository, new TimeSliceHashMap<>(_repository, MDFObject.class, Object.class));
		_volatileDefaultValue = new MDFVolatileDefaultValue(repository);
	}

	/**
	 * fires a simple single-value set event for this FeatureForMDF
	 * @param attr the changed feature
	 */
	private final void firePropertySetSingleEvent(final MDFFeatured theCallingObject, final MDFAttributeInfo attr, final Object oldValue, final Object newValue) {
		// Events are only scheduled through the repository; with the policy DISABLED nothing is
		// created.
		if (_repository._eventPolicy != MDFOutermostPackage.EVENT_POLICY.DISABLED)
			fireEvent(new MDFVolatileFeatureEvent(theCallingObject, attr, 2, oldValue, newValue));
	}

	/**
	 * fires a simple collection set event for this FeatureForMDF
	 * @param attr the changed feature
	 */
	private final void firePropertySetCollectionEvent(final MDFFeatured theCallingObject, final MDFAttributeInfo attr, final Object oldValue, final Object newValue) {
		if (_repository._eventPolicy != MDFOutermostPackage.EVENT_POLICY.DISABLED)
			fireEvent(new MDFVolatileValueChangedCollectionEvent(theCallingObject, attr, 2, oldValue, newValue));
	}

	private void fireEvent(final MDFVolatileFeatureEvent evt) {
		_repository.scheduleEvent(evt);
	}
		
	/**
	 * With a default set, every key yields the configuration's default value, even keys that have
	 * their own entry in the map; the key translation then has no effect.
	 */
	public Object get(final MDFObject mdfObject) {
		MDFObject key;
		if (_repository.isTimeSliceActive()) {
			key = MDFObjectImpl.getReferenceObjectForTimeSlice(mdfObject);
		} else {
			key = mdfObject;
		}		
		
		if (_volatileDefaultValue.isDefaultValueSet()) {
			return _volatileDefaultValue.getDefaultValue().getDefaultValue();
		}
		return _map.get(key);
	}

	public Object put(final MDFObject mdfObject, final Object newValue) {
		MDFObject key;
		if (_repository.isTimeSliceActive()) {
			key = MDFObjectImpl.getReferenceObjectForTimeSlice(mdfObject);
		} else {
			key = mdfObject;
		}
		
		if (_volatileDefaultValue.isDefaultValueSet()) {
			// Only logs, with a fresh exception for the stack trace; the put below still happens
			// and stays hidden by get until the default is reset.
			Log.logExceptionSilent("default value for this VolatileMap is activated! restet default before put.",new RuntimeException());
		}
		
		Object res = null;
		try (MDFAutoCloseable operation = _repository.operation()) {
			final Object oldValue = _map.get(key);
			// Compares by reference, so a new but equal value still counts as a change, while
			// putting the identical object is a no-op that fires no event.
			if (oldValue != newValue) {
				res = _map.put(key, newValue);
				
				// The key must be an MDFObjectImpl, and the event names the translated key rather
				// than the object the caller passed.
				if (((MDFObjectImpl)key).needEvent()) {
					firePropertySetSingleEvent(key, _attributeInfo, oldValue, newValue);
				}
			}
		}
		return res;
	}
	
	/**
	 * Same as put, but outside a repository operation and without events.
	 */
	public Object silentPut(final MDFObject mdfObject, final Object newValue) {
		MDFObject key;
		if (_repository.isTimeSliceActive()) {
			key = MDFObjectImpl.getReferenceObjectForTimeSlice(mdfObject);
		} else {
			key = mdfObject;
		}
		
		if (_volatileDefaultValue.isDefaultValueSet()) {
			Log.logExceptionSilent("default value for this VolatileMap is activated! restet default before put.",new RuntimeException());
		}
		
		Object res = null;
		final Object oldValue = _map.get(key);
		if (oldValue != newValue) {
			res = _map.put(key, newValue);
		}
				
		return res;
	}

	@Override
	public Object remove(final MDFObject mdfObject) {
		MDFObject key;
		if (_repository.isTimeSliceActive()) {
			key = MDFObjectImpl.getReferenceObjectForTimeSlice(mdfObject);
		} else {
			key = mdfObject;
		}
		
		Object res = null;
		try (MDFAutoCloseable operation = _repository.operation()) {
			res = _map.remove(key);
			// No event for a key that was absent or mapped to null, since both give a null result.
			if (((MDFObjectImpl)key).needEvent() && res != null ) {
				firePropertySetSingleEvent(key, _attributeInfo, res, null);
			}
		}
		return res;
	}
	
	public Object silentRemove(final MDFObject mdfObject) {
		MDFObject key;
		if (_repository.isTimeSliceActive()) {
			key = MDFObjectImpl.getReferenceObjectForTimeSlice(mdfObject);
		} else {
			key = mdfObject;
		}
		
		return _map.remove(key);
	}
	
	public void clear() {
		try (MDFAutoCloseable operation = _repository.operation()) {
			// Fires one event per entry before the map is replaced, so each event still carries
			// that entry's old value.
			for (Map.Entry<MDFObject, Object> entry : _map.entrySet()) {
				final MDFObjectImpl key = (MDFObjectImpl)entry.getKey();
				if (key.needEvent() ) {
					firePropertySetSingleEvent(key, _attributeInfo, entry.getValue(), null);
				}
			}

			_map =  new TimeSliceSensitiveMap<>(_repository, new TimeSliceHashMap<>(_repository, MDFObject.class, Object.class));
		}
	}

	public void silentClear() {
		try (MDFAutoCloseable operation = _repository.operation()) {
			_map =  new TimeSliceSensitiveMap<>(_repository, new TimeSliceHashMap<>(_repository, MDFObject.class, Object.class));
		}
	}

	/**
	 * These views act on the map as it is now and do not translate keys for the time slice.
	 */
	public int size() {
		return _map.size();
	}

	public boolean isEmpty() {
		return _map.isEmpty();
	}

	public boolean containsKey(final MDFObject key) {
		return _map.containsKey(key);
	}

	public Set<Map.Entry<MDFObject, Object>> entrySet() {
		return _map.entrySet();
	}
	
	public Set<MDFObject> keySet() {
		return _map.keySet();
	}
		
	//special methods
	
	/**
	 * Sets the default value for all map entries to be returned by the get method.
	 * 
	 * @param volatileConfig may not be null, use {@link #resetDefaultValue}
	 * @param cause the model that cause the change 
	 */
        public void setDefaultValue(IVolatileConfig volatileConfig, MDFObject cause) {
		// Attributes tagged INTERNAL reject all default-value changes.
		if (_attributeInfo.getTags().contains(MDFTag.INTERNAL))
		{
			throw new UnsupportedOperationException("cannot change default value of INTERNAL attribute "+_attributeInfo.getName());
		}
		try (MDFAutoCloseable operation = _repository.operation()) {
			// set value
			_volatileDefaultValue.setDefaultValue(volatileConfig);
			_volatileDefaultValue.setDefaultValueSet(true);
			
			// Sends one event per instance of the declaring class unless the configuration asks
			// for a single collection event and a cause is given; for example, a null cause always
			// falls back to per-instance events.
			if (!volatileConfig.shallOneCollectionEventBeSend() || cause == null)
			{
				for (MDFObject object : allOfType())
				{
					firePropertySetSingleEvent(object, _attributeInfo, null, volatileConfig.getDefaultValue());
				}					
			}
			else
			{
				firePropertySetCollectionEvent(cause, _attributeInfo, null, volatileConfig.getDefaultValue());
			}
		}
	}
	
	private Collection<? extends MDFObject> allOfType() {
		// Instances come from the meta-object proxy of the class that declares this attribute.
		return _repository.getMetaObjectProxy(_attributeInfo.getDeclaringClass()).refAllOfType();
	}

	/**
	 * sets the initial default value; fails if a default value is already set
	 * 
	 * @param volatileConfig the default value configuration
	 */
	public void setInitialDefaultValue(IVolatileConfig volatileConfig)
	{
		if (_attributeInfo.getTags().contains(MDFTag.INTERNAL))
		{
			throw new UnsupportedOperationException("cannot change default value of INTERNAL attribute "+_attributeInfo.getName());
		}
		
		// Runs outside a repository operation and fires no events; throws IllegalStateException if
		// a default is already set.
		if (!_volatileDefaultValue.isDefaultValueSet())
		{
			_volatileDefaultValue.setDefaultValue(volatileConfig);
			_volatileDefaultValue.setDefaultValueSet(true);
		}
		else
		{
			throw new IllegalStateException();
		}
	}

	/**
	 * marks the map to have no more default value
	 * 
	 * @param cause the MDF Object that cause the change
	 */
	public void resetDefaultValue(final MDFObject cause) {
		if (_attributeInfo.getTags().contains(MDFTag.INTERNAL))
		{
			throw new UnsupportedOperationException("cannot change default value of INTERNAL attribute "+_attributeInfo.getName());
		}	
		try (MDFAutoCloseable operation = _repository.operation()) {
			// The flag is cleared first, and the old configuration is read before it is set to
			// null, so its value can still go into the events.
			_volatileDefaultValue.setDefaultValueSet(false);
			IVolatileConfig volatileConfig = _volatileDefaultValue.getDefaultValue();
			_volatileDefaultValue.setDefaultValue(null);
			
			if (volatileConfig != null)
			{
				if (!volatileConfig.shallOneCollectionEventBeSend())
				{
					for (MDFObject object : allOfType())
					{
						firePropertySetSingleEvent(object, _attributeInfo, null,volatileConfig.getDefaultValue());
					}					
				}
				else if (cause != null)
				{
					firePropertySetCollectionEvent(cause, _attributeInfo, null, volatileConfig.getDefaultValue());
				}
			}
		}
	}

	protected boolean needEvent(final MDFObjectImpl key) {
		return key.needEvent();
	}

	public void update(final Collection<MDFObject> newContent, final Object value, final MDFObject root) {
		silentUpdate(newContent, value);
		//update value to this new collection
		firePropertySetCollectionEvent(root, _attributeInfo, null, value);
	}
	
	/**
	 * Removes keys missing from newContent, then sets the value for every key in newContent; for
	 * example, with entries {a, b} and newContent {b, c}, a is removed and b and c get the value.
	 */
	private void silentUpdate(final Collection<MDFObject> newContent, final Object value) {
		removeAllAssociatedWithValueButNotInNewContent(newContent);
		
		overrideVolatileMapActiveAreaOfResponsibility(newContent, value);
	}
	
	/**
	 * Removes all keys which are not present in the new content, without firing events.
	 * @param newContent the keys to keep
	 * @return The set of removed keys. 
	 */
	private Collection<MDFObject> removeAllAssociatedWithValueButNotInNewContent(final Collection<MDFObject> newContent) {
		final Set<MDFObject> removedKeys = new HashSet<>();
		Set<MDFObject> keySet =  Collections.unmodifiableSet(_map.keySet());
		for (final MDFObject key : keySet)
		{
			if (!newContent.contains(key))
			{
				silentRemove(key);
				removedKeys.add(key);
			}
		}
		return removedKeys;
	}
	
	/**
	 * Puts the value for all given keys without firing events
	 * @param keysToOverride the keys to set the value for
	 */
	private void overrideVolatileMapActiveAreaOfResponsibility(final Collection<MDFObject> keysToOverride, Object value) {
		for (final MDFObject key : keysToOverride) {
			silentPut(key, value);
		}
	}
	
	public boolean isDefaultValueSet() {
		return _volatileDefaultValue.isDefaultValueSet();
	}

	/**
	 * Signals a change on cause with both old and new values null.
	 */
	public void fireCollectionEvent(MDFObject cause) {
		firePropertySetCollectionEvent(cause,_attributeInfo,null, null);
		
	}
		
	/**
	 * disposes the map by cutting the reference to its content
	 */
	@Override
	public void dispose() {
		// No other method that reads the map may be called after this.
		_map = null;
	}

}
