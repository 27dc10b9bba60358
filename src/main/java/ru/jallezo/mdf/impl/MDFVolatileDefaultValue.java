/*
 * Stores one default-value configuration and a separate "is set" flag, and redirects reads and
 * writes to a shadow copy while the repository reports an active time slice. Getters check a read
 * transaction, take a read lock and delegate to an existing shadow. Setters check a write
 * transaction and write into the shadow the repository returns, never into this object. Shadows
 * are shallow clones, and commit copies both fields from a shadow back onto the original. Outside
 * a time slice, and on shadow objects themselves, the fields are read and written directly.
 */
package ru.jallezo.mdf.impl;

import vellavex.mdf.mmregistry.IVolatileConfig;

import com.elredor.generalStore.model.AbstractTimeSliceLockedObject;
import com.elredor.generalStore.model.MDFRuntimeException;

import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.TimeSliceMode;

@Deprecated
public class MDFVolatileDefaultValue extends AbstractTimeSliceLockedObject implements IShadowableObject, Cloneable {
	
	protected final MDFOutermostPackageImpl _repository;
	
        protected IVolatileConfig _defaultValue; // if not set, then this is null!
	/**
	 * Kept apart from _defaultValue, so the configuration and the flag can disagree unless callers
	 * update both.
	 */
	protected boolean _defaultValueSet;
	/**
	 * True only on shadow copies; it makes every accessor skip locking and delegation and use this
	 * object's own fields.
	 */
	private boolean _isShadow;
	
	public MDFVolatileDefaultValue(MDFOutermostPackageImpl repository){
		_repository = repository;
	}

	/**
	 * Reads the flag from the shadow if one exists, otherwise from this object under the
	 * time-slice read lock.
	 */
	public boolean isDefaultValueSet() {
		if (_repository.isTimeSliceActive()) {
			_repository.checkTimeSliceTransaction(false);
			if (!isShadowObject()) {
	            aquireTimeSliceReadLock();
	            final MDFVolatileDefaultValue shadow = _repository.getShadowArtifact(this, false);
	            if (shadow != null) {
	            	// The lock is released before delegating, so it is not held during the
	            	// shadow's call and the finally block below is never reached on this path.
	            	releaseTimeSliceReadLock();
	                return shadow.isDefaultValueSet();  
	            }
	        }
		}
		
		try {
			return _defaultValueSet; 
		}
		finally {
			// Repeats the condition under which the lock was taken, so a lock is released only
			// when one was acquired.
			if (_repository.isTimeSliceActive() && !isShadowObject()) {
				releaseTimeSliceReadLock();	
			}
		}
	}
	
	/**
	 * returns the default value configuration. If the return value of this method is null 
	 * no default value is set.
	 */
        public IVolatileConfig getDefaultValue() {
		if (_repository.isTimeSliceActive()) {
			_repository.checkTimeSliceTransaction(false);
			if (!isShadowObject()) {
	            aquireTimeSliceReadLock();
	            final MDFVolatileDefaultValue shadow = _repository.getShadowArtifact(this, false);
	            if (shadow != null) {
	            	releaseTimeSliceReadLock();
	            	return shadow.getDefaultValue();
	            }
	        }
		}
		try {
			return _defaultValue;
		}
		finally {
			if (_repository.isTimeSliceActive() && !isShadowObject()) {
				releaseTimeSliceReadLock();	
			}
		}
	}

	/**
	 * Passing true asks for a write transaction; no read lock is taken, and the shadow returned is
	 * used without a null check.
	 */
	public void setDefaultValueSet(boolean defaultValueSet) {
		if (_repository.isTimeSliceActive()) {
			_repository.checkTimeSliceTransaction(true);
			if (!isShadowObject()) {
				final MDFVolatileDefaultValue shadow = _repository.getShadowArtifact(this, true);
				shadow.setDefaultValueSet(defaultValueSet);
				return;
			}
		}
		_defaultValueSet = defaultValueSet;
	}
	
	/**
	 * sets the default value configuration
	 */
        public void setDefaultValue(IVolatileConfig defaultValue) {
		if (_repository.isTimeSliceActive()) {
			_repository.checkTimeSliceTransaction(true);
			if (!isShadowObject()) {
				final MDFVolatileDefaultValue shadow = _repository.getShadowArtifact(this, true);
				shadow.setDefaultValue(defaultValue);
				return;
			}
		}
		_defaultValue = defaultValue;
	}
	
	@Override
	public boolean isShadowObject() {
		return _isShadow;
	}

	@Override
	public void setShadowObject(boolean isShadow) {
		_isShadow = isShadow;
	}
	
	@Override
	public IShadowableObject createShadow(TimeSliceMode timeSliceMode) {
		// Object.clone copies every field as is, so the shadow shares _repository and the
		// configuration object and starts with the same _isShadow value as this object.
		try {
			return (IShadowableObject)this.clone();
		} catch (CloneNotSupportedException e) {
			throw new MDFRuntimeException(e);
		}
	}

	@Override
	public void commit(IShadowableObject shadowArtifact) {
		// Copies only the two value fields; the shadow flag and repository of this object stay
		// unchanged.
		final MDFVolatileDefaultValue shadow = (MDFVolatileDefaultValue)shadowArtifact;
		this._defaultValue = shadow._defaultValue;
		this._defaultValueSet = shadow._defaultValueSet;
	}
	
	/**
	 * Same condition the getters use to decide whether to lock.
	 */
	protected boolean needsTimeSliceLock() {
		if (_repository.isTimeSliceActive() && !isShadowObject()) {
			return true;
		}
		return false;
	}
	
}
