package ru.jallezo.mdf.impl;

import vellavex.log.Log;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.IDefaultValueHandler;
import vellavex.mdf.IMDFModelAccess;
import vellavex.mdf.ITimeSliceReservation;
import vellavex.mdf.MDFActivator;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.mdf.mmregistry.IMDFMetamodelMetadata;
import vellavex.utilities.collections.HashSet;
import com.elredor.generalStore.model.MDFInvalidTimeSliceException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import org.osgi.util.tracker.ServiceTracker;
import ru.jallezo.mdf.ext.IPostCloneRelationService;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MarkerAttributeTag;
import ru.jallezo.mdf.ext.undo.MDFUndoManager;
import ru.jallezo.mdf.impl.timeslice.DefaultTimeSliceTransaction;
import ru.jallezo.mdf.impl.timeslice.IModelSequence;
import ru.jallezo.mdf.impl.timeslice.IModelSequenceProvider;
import ru.jallezo.mdf.impl.timeslice.MDFTimeSliceHandler;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.TimeSliceSensitiveMap;
import ru.jallezo.mdf.impl.timeslice.exception.MDFCommitTimeSliceException;
import ru.jallezo.mdf.impl.timeslice.exception.MDFMissingTimeSliceReadTransactionException;
import ru.jallezo.mdf.impl.timeslice.exception.MDFMissingTimeSliceWriteTransactionException;

public abstract class MDFOutermostPackageImpl extends MDFPackageImpl implements ITimeSliceReservation, MDFOutermostPackage, IInteralMDFOutermostPackage, IModelSequenceProvider {
	/**
	 * An {@link AutoCloseable} whose close method throws no checked exception.
	 *
	 * @see MDFTimeSliceAutoCloseable
	 */
	public interface MDFAutoCloseable extends AutoCloseable {
		/** Closes the resource */
		@Override
		public void close();
	}

	/**
	 * A closeable time slice transaction that can also be committed.
	 *
	 * @see DefaultTimeSliceTransaction
	 */
	public interface MDFTimeSliceAutoCloseable extends MDFAutoCloseable {
		/** Closes the time slice transaction */
		@Override
		public void close();

		/**
		 * Commits the time slice transaction.
		 *
		 * @throws MDFCommitTimeSliceException
		 */
		public void commit() throws MDFCommitTimeSliceException;

		/**
		 * Commits the time slice transaction.
		 *
		 * @param modelSeqeunecesToBuffer size of the buffer
		 * @throws MDFCommitTimeSliceException
		 */
		public void commit(int modelSeqeunecesToBuffer) throws MDFCommitTimeSliceException;
	}

	/**
	 * Identifier 1 gives a proxy without read access, 2 a normal proxy; any other value throws.
	 */
	public static AbstractMDFObjectProxy buildProxy(short identifier, String uuid, String xmiId, MDFOutermostPackageImpl hostingModel) {
		if (identifier == 1) {
			return hostingModel.createNoReadAccessProxy(uuid, xmiId);
		} else if (identifier == 2) {
			return hostingModel.createMDFObjectProxy(uuid, xmiId);
		}
		throw new RuntimeException(MessageFormat.format("Proxy not available. UUID:{0} XMIID:{1} Identifier:{2}", uuid, xmiId, identifier));
	}

	@Override
	public boolean isVolatileAttribute(String attrName) {
		// Names volatile on every MDF object are checked before asking the bridge.
		if (MDFObjectImpl.getVolatileAttributeNames().contains(attrName)) {
			return true;
		}
		return getBridge().isVolatileAttribute(attrName);
	}

	////////////////////////////////////////////////////////////////////
	///begin Marker Handling///////////////////////////////////////////
	private boolean _isDefaultValueHandlerInitialized = false;
	private MDFUndoManager _undoManager = null;

	/**
	 * see getOutermostPackageStates() for the better variable
	 */
	private MDFOutermostPackageStates _outermostPackageStates = new MDFOutermostPackageStates();

	private IMDFModelAccess<?, ?> _database = new DefaultMDFModelAccess();
	private Set<MDFObject> _newlyCreatedArtifacts = null;
	private IDefaultValueHandler _defaultValueHandler = null;
	private ServiceTracker<IPostCloneRelationService, IPostCloneRelationService> _cloneRelationService;
	private ThreadLocal<Boolean> _disableAllMarkerSetting = new BooleanThreadLocal(Boolean.FALSE);
	private ThreadLocal<Boolean> _disableDefaultAttributeMarkerSetting = new BooleanThreadLocal(Boolean.FALSE);
	private ThreadLocal<Boolean> _disableChangedMarkerSetting = new BooleanThreadLocal(Boolean.FALSE);
	private IMDFMetamodelMetadata _metaData;

	void registerNewArtifactForMarkerAttributeReset(MDFObject modelElem) {
		// ensure that we are in an environment where its legal to reset marker
		// attributes:
		if (isMarkerAttributeSettingEnabled(null)) {
			if (_newlyCreatedArtifacts == null) {
				_newlyCreatedArtifacts = new HashSet<MDFObject>();
			}
			_newlyCreatedArtifacts.add(modelElem);
		}
	}

	private void resetMarkerAttributesForNewArtifacts() {
		try {
			// Resets happen only while the undo manager is executing. Returning early still runs
			// the finally block, so registered artifacts are dropped, not kept for a later call.
			if (_undoManager == null || !_undoManager.isExecuting()) {
				return;
			}
			if (!getOutermostPackageStates().markerRemovalDisabled) {
				if (_newlyCreatedArtifacts != null) {
					// Both scopes are closed in reverse order and restore their previous state
					// even if a reset throws.
					try (MDFAutoCloseable changeDocClose = execWithChangeDocumentationDisabled()) {
						try (MDFAutoCloseable isChangeableClose = execWithDisabledIsChangeableEvaluation()) {
							for (MDFObject newArtifact : _newlyCreatedArtifacts) {
								// Removed artifacts, and those the database declines to create on
								// an illegal model change, keep their marker attributes.
								if (!newArtifact.mdfIsRemoved() && (_database == null || !_database.isNoNewObjectIfIllegalModelChange(newArtifact))) {
									for (MarkerAttributeTag tag : repository.getMarkerAttributeTags()) {
										if (tag.isResetOnNew()) {
											newArtifact.mdfResetAllMarkerAttributes(tag.getMarker());
										}
									}
								}
							}
						}
					}
				}
			}
		} finally {
			// Cleared on every path, including exceptions, so each batch of new artifacts is
			// processed at most once.
			_newlyCreatedArtifacts = null;
		}
	}

	@Override
	public Set<MarkerAttributeTag> getMarkerAttributeTags() {
		return Collections.<MarkerAttributeTag> emptySet();
	}

	@Override
	public MarkerAttributeTag getMarkerTag(String markerAttribute) {
		return null;
	}

	public MDFAutoCloseable execWithDisabledMarkerAttributeSetting() {
		return new MDFAutoCloseable() {
			private boolean _oldValue;

			{
				// The old value is saved and restored on close, so nested scopes restore the outer
				// state instead of clearing it. The flag is per thread.
				_oldValue = _disableAllMarkerSetting.get().booleanValue();
				_disableAllMarkerSetting.set(true);
			}

			@Override
			public void close() {
				_disableAllMarkerSetting.set(_oldValue);
			}
		};
	}

	public MDFAutoCloseable execWithDisabledDefaultMarkerAttributeSetting() {
		return new MDFAutoCloseable() {
			private boolean _oldValue;

			{
				_oldValue = _disableDefaultAttributeMarkerSetting.get().booleanValue();
				_disableDefaultAttributeMarkerSetting.set(true);
			}

			@Override
			public void close() {
				_disableDefaultAttributeMarkerSetting.set(_oldValue);
			}
		};
	}

	public MDFAutoCloseable execWithDisabledChangedMarkerSetting() {
		return new MDFAutoCloseable() {
			private boolean _oldValue;

			{
				_oldValue = _disableChangedMarkerSetting.get().booleanValue();
				_disableChangedMarkerSetting.set(true);
			}

			@Override
			public void close() {
				_disableChangedMarkerSetting.set(_oldValue);
			}
		};
	}

	/**
	 * Disables the removal of marker attributes.
	 */
	public MDFAutoCloseable execWithDisabledMarkerRemovalSetting() {
		return new MDFAutoCloseable() {
			private boolean _oldValue;

			{
				// Unlike the thread-local flags, this one lives in the package states and is
				// shared by all threads in the same state object.
				_oldValue = getOutermostPackageStates().markerRemovalDisabled;
				getOutermostPackageStates().markerRemovalDisabled = true;
			}

			@Override
			public void close() {
				getOutermostPackageStates().markerRemovalDisabled = _oldValue;
			}
		};
	}

	/**
	 * Checks run in this order: no database support, all markers disabled, then the flag for the
	 * named marker. Any other marker name, or null, passes once the first two checks pass.
	 */
	public boolean isMarkerAttributeSettingEnabled(String marker) {
		if (_database != null && !_database.getDatabaseSupportKnowledge().hasMarkerAttributeSupport()) {
			return false;
		}

		if (_disableAllMarkerSetting.get().booleanValue()) {
			return false;
		}

		if ("ChangedMarker".equals(marker) && _disableChangedMarkerSetting.get().booleanValue()) {
			return false;
		}

		if ("DefaultMarker".equals(marker) && _disableDefaultAttributeMarkerSetting.get().booleanValue()) {
			return false;
		}

		return true;
	}

	public MDFAutoCloseable execWithMarkerAttributeSetting() {
		return new MDFAutoCloseable() {
			private boolean _oldValue;

			{
				_oldValue = getOutermostPackageStates().markerAttributeSetting;
				getOutermostPackageStates().markerAttributeSetting = true;
			}

			@Override
			public void close() {
				getOutermostPackageStates().markerAttributeSetting = _oldValue;
			}
		};
	}

	public boolean isMarkerAttributeSetting() {
		return getOutermostPackageStates().markerAttributeSetting;
	}

	public Object getDefaultValue(MDFObject target, String feature) {
		if (target == null || feature == null || getOutermostPackageStates().defaultValueServicesDisabled) {
			return null;
		}
		Class<?> featureType=null;
		try {
		 featureType = target.mdfGetFeatureType(feature);
		}catch (IllegalArgumentException e) {
			return null;
		}
		return getDefaultValue(target, feature, featureType);
	}

	public Object getDefaultValue(MDFObject target, String feature, Class<?> featureType) {
		if (target == null || feature == null || getOutermostPackageStates().defaultValueServicesDisabled) {
			return null;
		}
		IMDFModelBridge bridge = getBridge();
		// Default values are only offered for the default metamodel identifier; all other bridges
		// get null.
		if (bridge != null && getBridge().getMetamodelIdentifier().isDefault()) {

			// The handler is asked for only once; a null result is cached through the flag and
			// never requested again.
			if (!_isDefaultValueHandlerInitialized && _defaultValueHandler == null) {
				_defaultValueHandler = _metaData.getDefaultValueHanlder(this);
				_isDefaultValueHandlerInitialized = true;
			}
			if (_defaultValueHandler != null) {
				return _defaultValueHandler.getDefaultValue(target, feature, featureType);
			}
		}
		return null;
	}

	public MDFAutoCloseable execWithDisabledDefaultValueServices() {
		return new MDFAutoCloseable() {
			private boolean _oldValue;

			{
				_oldValue = getOutermostPackageStates().defaultValueServicesDisabled;
				getOutermostPackageStates().defaultValueServicesDisabled = true;
			}

			@Override
			public void close() {
				getOutermostPackageStates().defaultValueServicesDisabled = _oldValue;
			}
		};
	}

	///end Marker Handling/////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////

	// time slice
	private MDFTimeSliceHandler _timeSliceHandler = null;

	public <T_Result extends IShadowableObject> T_Result getShadowArtifact(T_Result original, boolean readOnly) {
		checkTimeSliceActive();
		return _timeSliceHandler.getShadowArtifact(original, readOnly);
	}

	@Override
	public void enableTimeSliceMode(long firstModelSequenceNo) {
		// Only the first call creates the handler; later calls are ignored and keep the first
		// sequence number.
		if (!isTimeSliceActive()) {
			_timeSliceHandler = new MDFTimeSliceHandler(firstModelSequenceNo);
		}
	}

	public void enableTimeSliceMode(long firstModelSequenceNo, boolean readOnly) {
		if (!isTimeSliceActive()) {
			_timeSliceHandler = new MDFTimeSliceHandler(firstModelSequenceNo, readOnly ? MDFTimeSliceHandler.TimeSliceMode.PARALLEL_WRITE : MDFTimeSliceHandler.TimeSliceMode.SEQUENTIAL_WRITE);
		}
	}

	@Override
	public boolean reserveExistingModelSequence(long modelSequenceNumber, String reservationOwnerId) {
		checkTimeSliceActive();
		// A reservation counts as made when the handler returns a non-null result.
		if (_timeSliceHandler.reserveExistingModelSequence(modelSequenceNumber, reservationOwnerId) != null) {
			return true;
		}
		return false;
	}

	@Override
	public void reserveExistingModelSequence(long modelSequenceNumber) {
		checkTimeSliceActive();
		_timeSliceHandler.reserveExistingModelSequence(modelSequenceNumber);
	}

	@Override
	public long getTimeSliceForReservationOwnerId(String reservationOwnerId) {
		checkTimeSliceActive();
		return _timeSliceHandler.getTimeSliceForReservationOwnerId(reservationOwnerId);
	}

	@Override
	public void removeReservationOwnerId(String reservationOwnerId) {
		checkTimeSliceActive();
		_timeSliceHandler.removeReservationOwnerId(reservationOwnerId);
	}

	@Override
	public boolean isTimeSliceActive() {
		if (_timeSliceHandler != null) {
			return true;
		}
		return false;
	}

	public void checkTimeSliceActive(){
		if(!isTimeSliceActive()){
			throw new MDFInvalidTimeSliceException("MDF is not in TimeSliceMode");
		}
	}

	public MDFTimeSliceAutoCloseable execWithTimeSliceMode(boolean write, long modelSequenceNo) {
		// A write inside a read transaction is rejected. Any other call inside an open transaction
		// gets a DefaultTimeSliceTransaction instead of a nested one, which the direct read and
		// write methods would reject.
		if (write && hasOpenTimeSliceReadTransaction()) {
			throw new MDFInvalidTimeSliceException("Time slice write transaction could not be executed inside a time slice read transaction!");
		} else if (hasOpenTimeSliceWriteTransaction() || hasOpenTimeSliceReadTransaction()) {
			return new DefaultTimeSliceTransaction();
		}
		if (write) {
			return execWithTimeSliceWrite(modelSequenceNo);
		}
		return execWithTimeSliceRead(modelSequenceNo);
	}

	public MDFTimeSliceAutoCloseable execWithTimeSliceRead() {
		return execWithTimeSliceRead(-1);
	}

	public MDFTimeSliceAutoCloseable execWithTimeSliceRead(long existingModelSequenceNumber) {
		checkTimeSliceActive();
		// Only one time slice transaction per thread; read and write are both counted.
		if (!hasOpenTimeSliceWriteTransaction() && !hasOpenTimeSliceReadTransaction()) {
			return _timeSliceHandler.execWithTimeSliceRead(existingModelSequenceNumber);
		} else {
			throw new MDFInvalidTimeSliceException("Nested time slice is not allowed!");
		}
	}

	public MDFTimeSliceAutoCloseable execWithTimeSliceWrite() {
		return execWithTimeSliceWrite(-1);
	}

	public MDFTimeSliceAutoCloseable execWithTimeSliceWrite(long futureModelSequenceNumber) {
		checkTimeSliceActive();
		if (!hasOpenTimeSliceWriteTransaction() && !hasOpenTimeSliceReadTransaction()) {
			return _timeSliceHandler.execWithTimeSliceWrite(futureModelSequenceNumber);
		}
		throw new MDFInvalidTimeSliceException("Nested time slice is not allowed!");
	}

	public void commitTimeSlice() throws MDFCommitTimeSliceException {
		checkTimeSliceActive();
		// Without an open write transaction on the repository this does nothing and raises no
		// error.
		if (repository.hasOpenTimeSliceWriteTransaction()) {
			_timeSliceHandler.commit();
		}
	}

	public void commitTimeSlice(long futureModelSequenceNo) throws MDFCommitTimeSliceException {
		checkTimeSliceActive();
		if (repository.hasOpenTimeSliceWriteTransaction()) {
			_timeSliceHandler.commit(futureModelSequenceNo);
		}
	}

	public boolean mdfSupportsTimeSlice() {
		return false;
	}

	public boolean isAllowedReadOnlyChange() {
		if (!getOutermostPackageStates().allowedReadOnlyChange) {
			// While the flag is false, the system property allowFactorySettingModification is read
			// again on each call, e.g. -DallowFactorySettingModification=true. Once it is true it
			// stays true in this state object, until a scope opened while it was false closes and
			// restores the old value.
			getOutermostPackageStates().allowedReadOnlyChange = Boolean.getBoolean("allowFactorySettingModification");

		}
		return getOutermostPackageStates().allowedReadOnlyChange;
	}

	public MDFAutoCloseable execWithAllowedReadOnlyChange() {
		return new MDFAutoCloseable() {
			private boolean _oldValue;

			{
				_oldValue = getOutermostPackageStates().allowedReadOnlyChange;
				getOutermostPackageStates().allowedReadOnlyChange = true;
			}

			@Override
			public void close() {
				getOutermostPackageStates().allowedReadOnlyChange = _oldValue;
			}
		};
	}

	public MDFAutoCloseable execWithIsMerging() {
		return execWithIsMerging(true);
	}

	public MDFAutoCloseable execWithIsMerging(boolean merging) {
		return new MDFAutoCloseable() {
			private boolean _oldValue;

			{
				_oldValue = getOutermostPackageStates().merging;
				getOutermostPackageStates().merging = merging;
			}

			@Override
			public void close() {
				getOutermostPackageStates().merging = _oldValue;
			}
		};
	}

	/**
	 * Merging, undoing and redoing count as trusted changes; everything else does not.
	 */
	public boolean isInTrustedModelChange() {
		if (getOutermostPackageStates().merging) {
			return true;
		}

		MDFUndoManager undoManager = this.getUndoManager();
		if (undoManager != null) {
			if (undoManager.isUndoing() || undoManager.isRedoing()) {
				return true;
			}
		}

		return false;
	}

	@Override
	public boolean isMerging() {
		return getOutermostPackageStates().merging;
	}

	public boolean isCheckingReuseUnitConstraints() {
		return getOutermostPackageStates().checkingReuseUnitConstraints;
	}

	public MDFAutoCloseable execWithDisabledCheckingReuseUnitConstraints() {
		return new MDFAutoCloseable() {
			boolean oldValue;

			{
				oldValue = getOutermostPackageStates().checkingReuseUnitConstraints;
				// This scope turns the check off (false), the opposite of the other scopes, and
				// restores the previous value on close.
				getOutermostPackageStates().checkingReuseUnitConstraints = false;
			}

			@Override
			public void close() {
				getOutermostPackageStates().checkingReuseUnitConstraints = oldValue;
			}
		};
	}

	///end Merge Handling
	///////////////////////////////////////////////

	public IModelSequence getThreadAssociatedModelSequence() {
		checkTimeSliceActive();
		return _timeSliceHandler.getThreadAssociatedModelSequence().get();
	}

	public long getExistingModelSequenceNumber() {
		checkTimeSliceActive();
		return _timeSliceHandler.getExistingModelSequenceNumber();
	}

	@Override
	public long getReadModelSequenceNumber() {
		checkTimeSliceActive();
		return _timeSliceHandler.getExistingModelSequenceNumber();
	}

	@Override
	public long getFutureModelSequenceNumber() {
		checkTimeSliceActive();
		return _timeSliceHandler.getFutureModelSequenceNumber();
	}

	public boolean hasOpenTimeSliceReadTransaction() {
		// Returns false instead of throwing when time slice mode is off, because
		// getThreadAssociatedModelSequence requires it to be on.
		if (!isTimeSliceActive()) {
			return false;
		}
		IModelSequence modelSequence = getThreadAssociatedModelSequence();
		// A read transaction is a valid, non-mutable sequence bound to this thread; a write
		// transaction is a valid, mutable one.
		if (modelSequence != null && !modelSequence.isMutuable() && modelSequence.isValid()) {
			return true;
		}
		return false;
	}

	public boolean hasOpenTimeSliceWriteTransaction() {
		if (!isTimeSliceActive()) {
			return false;
		}
		IModelSequence modelSequence = getThreadAssociatedModelSequence();
		if (modelSequence != null && modelSequence.isMutuable() && modelSequence.isValid()) {
			return true;
		}
		return false;
	}

	void registerNewArtifactInTimeSlice(IShadowableObject artifact) {
		checkTimeSliceActive();
		_timeSliceHandler.registerNewArtifact(artifact);
	}

	void checkShadhow(IShadowableObject object) {
		checkTimeSliceActive();
		// Non-shadow objects are rejected before the handler validates the shadow.
		if (!object.isShadowObject()) {
			throw new IllegalArgumentException("Given object is no shadow");
		}
		_timeSliceHandler.validateShadowObject(object);
	}

	public boolean mdfHasTimeSliceSupport() {
		return false;
	}

	public void checkTimeSliceTransaction(boolean writeNeedsWriteTransaction) {
		if (writeNeedsWriteTransaction) {
			if (!repository.hasOpenTimeSliceWriteTransaction()) {
				throw new MDFMissingTimeSliceWriteTransactionException("No time slice write transaction on "+this.mdfGetModelName());
			}
		} else {
			// An open write transaction also satisfies a read check.
			if (!repository.hasOpenTimeSliceReadTransaction() && !repository.hasOpenTimeSliceWriteTransaction()) {
				// The exception message collects repository, database, context and bridge so that
				// a missing read transaction can be traced.
				Log.errorMessage("This outermost: {0} - repository outermost: {1}", this, repository);
				String metaModelInfoStr = repository.getMetaModelInfo();
				IMDFModelAccess<?, ?> modelAccess = repository.getDB();
				if (modelAccess != null) {
					metaModelInfoStr = metaModelInfoStr + " - DB" + modelAccess + " - Context: " + modelAccess.getContext();
				}
				metaModelInfoStr += " - Bridge: " + this.getModelBridge();
				throw new MDFMissingTimeSliceReadTransactionException(metaModelInfoStr, "No time slice read transaction "+this.mdfGetModelName());
			}
		}
	}

	public long getCurrentTimeSliceModelSequenceNumber() {
		checkTimeSliceActive();
		return _timeSliceHandler.getCurrentModelSequenceNumber();
	}

	public IShadowableObject getOriginalForShadow(IShadowableObject shadow) {
		checkTimeSliceActive();
		return _timeSliceHandler.getOriginalForShadow(shadow);
	}

	public <K, V> Map<K, V> createTimeSliceSensitiveMap(Map<K, V> innerMap) {
		// A null inner map is rejected at once rather than failing later inside the wrapper.
		if (innerMap == null) {
			throw new IllegalArgumentException("The wrapped map may not be null.");
		}
		return new TimeSliceSensitiveMap<K, V>(this, innerMap);
	}

	public IPostCloneRelationService ensureCloneRelationService() {
		// The tracker is created and opened once on first use and kept open afterwards. getService
		// returns null while no service is registered.
		if (_cloneRelationService == null) {
			_cloneRelationService = new ServiceTracker<IPostCloneRelationService, IPostCloneRelationService>(MDFActivator.getDefault().getBundle().getBundleContext(), IPostCloneRelationService.class, null);
			_cloneRelationService.open();
		}
		return _cloneRelationService.getService();

	}

	/**
	 * desired access to member only via this method
	 */
	private MDFOutermostPackageStates getOutermostPackageStates() {
		// While time slice mode is active every flag below is looked up per current model
		// sequence, so the execWith... scopes affect only that sequence; otherwise one shared
		// state object is used.
		if (isTimeSliceActive()) {
			return _timeSliceHandler.getOutermostPackageStatesForCurrentModelSequence(_outermostPackageStates);
		} else {
			return _outermostPackageStates;
		}
	}

}
