/*
 * Holds the shared state of a model sequence: a lifecycle state, a creation timestamp and three
 * lookup tables that subclasses and same-package code fill while the sequence is in use. One table
 * maps each shadow back to its original, one maps each original to its shadow, and one maps a
 * time-slice-sensitive collection to its registered shadow collection. registerShadow2Original and
 * registerShadow fill their tables separately, so registering one direction never fills the other.
 * isMutable is not defined here, and toString relies on it to label the sequence as write or read.
 */
package ru.jallezo.mdf.impl.timeslice;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.impl.outermost.state.IMDFOutermostPackageStates;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.IShadowCollection;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.ITimeSliceSensitiveCollection;

import vi.collections.concurrent.IdentityDirtyReadHashMap;

public abstract class AbstractModelSequence implements IModelSequence {
	public enum ModelSequenceState {
		ACTIVE,
		COMMITING,
		COMMITED,
		ROLLEDBACKED,
		DISPOSED,
		ERROR,
	}

	/**
	 * There is no initializer, so the state stays null until setState is called, and a fresh
	 * sequence is not valid.
	 */
	private ModelSequenceState _state;
	private final Date _creationTime;

	private final Map<IShadowableObject,IShadowableObject> _shadow2Original=new IdentityDirtyReadHashMap<>(IShadowableObject.class, IShadowableObject.class, ()->true);
	private final Map<ITimeSliceSensitiveCollection<?>,IShadowCollection> _modifiedCollections = new IdentityDirtyReadHashMap<>(ITimeSliceSensitiveCollection.class, IShadowCollection.class, ()->true);
	private final Map<IShadowableObject,IShadowableObject> _shadowArtifacts=new IdentityDirtyReadHashMap<>(IShadowableObject.class, IShadowableObject.class, ()->true);

	private IMDFOutermostPackageStates _outermostPackageStates=null;

	public AbstractModelSequence() {
		// Captured once at construction. In this class it is read only by getCreationTime and
		// toString.
		_creationTime=Calendar.getInstance().getTime();
	}

	public void setState(ModelSequenceState state) {
		_state=state;
	}
	public ModelSequenceState getState() {
		return _state;
	}

	public Date getCreationTime() {
		return _creationTime;
	}

	/**
	 * Only ACTIVE counts as valid. Calling equals on the constant keeps this working while _state
	 * is still null.
	 */
	public boolean isValid() {
		return ModelSequenceState.ACTIVE.equals(_state);
	}

	@Override
	public void registerShadow2Original(IShadowableObject shadow, IShadowableObject original) {
		_shadow2Original.put(shadow, original);
	}

	@Override
	public IShadowableObject getOriginal(IShadowableObject shadow) {
		return _shadow2Original.get(shadow);
	}

	/**
	 * Tests the key itself, whereas getOriginal only returns the mapped value.
	 */
	public boolean isRegistered(IShadowableObject shadow) {
		return _shadow2Original.containsKey(shadow);
	}

	@Override
	public IMDFOutermostPackageStates getOutermostPackageStates() {
		return _outermostPackageStates;
	}

	@Override
	public void setOutermostPackageStates(IMDFOutermostPackageStates outermostPackageStates) {
		_outermostPackageStates=outermostPackageStates;
	}

	@Override
	public void registerModifiedCollection(ITimeSliceSensitiveCollection<?> timeSliceCollection, IShadowCollection collection) {
		_modifiedCollections.put(timeSliceCollection, collection);
	}

	@Override
	public IShadowCollection getShadowCollection(ITimeSliceSensitiveCollection<?> timeSliceCollection) {
		return _modifiedCollections.get(timeSliceCollection);
	}

	@Override
	public IShadowableObject getShadow(IShadowableObject original) {
		return _shadowArtifacts.get(original);
	}

	/**
	 * Returns the live map rather than a copy, so package code that changes it changes this
	 * sequence's own state.
	 */
	Map<ITimeSliceSensitiveCollection<?>, IShadowCollection> getModifiedCollections() {
		return _modifiedCollections;
	}

	Map<IShadowableObject, IShadowableObject> getShadowArtifacts() {
		return _shadowArtifacts;
	}

	@Override
	public void registerShadow(IShadowableObject original, IShadowableObject shadow) {
		_shadowArtifacts.put(original, shadow);
	}

	/**
	 * Counts only original-to-shadow entries; pairs added only through registerShadow2Original are
	 * not included.
	 */
	public long getShadowCount() {
		return _shadowArtifacts.size();
	}

	@Override
	public String toString() {
		// Example result: "Creation Time: <local date-time> Transaction Type: write Shadows: 3
		// State: ACTIVE", where the date text depends on the default locale.
		DateFormat dateFormat=DateFormat.getDateTimeInstance();
		String info="Creation Time: "+dateFormat.format(_creationTime);
		info=info+" Transaction Type: ";
		if(isMutable()) {
			info=info+"write";
		}else {
			info=info+"read";
		}
		info=info+" Shadows: "+getShadowCount();
		info=info+" State: "+_state;
		return info;
	}
}
