package ru.jallezo.mdf.impl;

import vellavex.authentication.ILogin;
import vellavex.commonresources.uidispatch.IModalContextSynchronizer;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.core.mm.container.MoveInContextSync;
import vellavex.log.Log;
import vellavex.mdf.IDefaultValueHandler;
import vellavex.mdf.ITimeSliceReservation;
import vellavex.mdf.MDFActivator;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.mdf.filesupport.CheckForNewerDocumentsEnvironment;
import vellavex.mdf.filesupport.IMDFFileManager;
import vellavex.mdf.scope.IMDFScopeHandler;
import vellavex.mdf.util.IInvisibleArtifactDetector;
import vellavex.utilities.Pair;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.concurrent.ICallable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.jmi.reflect.RefObject;

import almeRel.ObjectAccessMap;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import ru.jallezo.mdf.ext.IMDFStructuredSyncChecker;
import ru.jallezo.mdf.ext.IMDFStructuredSyncCheckerArtifactSet;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFBaseObject;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFFile2;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.event.MDFFeatureListener;
import ru.jallezo.mdf.ext.event.MDFSummarizableFeatureListener;
import ru.jallezo.mdf.ext.event.MDFSyncContextOnlyListener;
import ru.jallezo.mdf.ext.undo.MDFUndoManager;
import ru.jallezo.mdf.impl.timeslice.IModelSequenceProvider;
import ru.jallezo.mdf.impl.timeslice.MDFTimeSliceHandler;
import ru.jallezo.mdf.impl.timeslice.collections.TimeSliceHashMap;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.TimeSliceSensitiveMap;
import ru.jallezo.mdf.ownership.IDetailedOwnershipEvaluator;

public abstract class MDFOutermostPackageImpl extends MDFPackageImpl
		implements ITimeSliceReservation, MDFOutermostPackage, IInteralMDFOutermostPackage, IModelSequenceProvider {
	/**
	 * An {@link AutoCloseable} whose {@code close()} throws no checked exception.
	 */
	public interface MDFAutoCloseable extends AutoCloseable {

		@Override
		public void close();
	}

	/**
	 * Puts this thread and package into the loading state, runs the callable under disabled scope
	 * handling, and restores every saved value afterwards. Each value is restored from its saved
	 * copy rather than reset to a default, so nested calls leave the outer caller's state intact.
	 */
	public <T_Result, T_Exception extends Exception> T_Result runWithNecessaryStatesForModelLoading(
			ICallable<T_Result, T_Exception> has) throws T_Exception {
		operationStarted();

		boolean access = _checkAccesses.get();
		setCheckAccess(false);

		// Nesting counter: the finally block decrements it, so it returns to its entry value after
		// each call. Two nested calls raise it by 2 and then lower it back.
		int iSync = _syncContainers.get();
		_syncContainers.set(iSync + 1);

		// Both flags are saved here and restored in the finally block, so the forced values last
		// only for this call.
		boolean lockedForSelfOwned = getOutermostPackageStates().stateFlagB;
		getOutermostPackageStates().stateFlagB = true;
		boolean sendFireRequired = getOutermostPackageStates().stateFlagC;
		getOutermostPackageStates().stateFlagC = false;

		startTransaction(null);

		_structuredSyncCheck.set(_structuredSyncCheck.get() + 1);
		try {
			// The resources close in reverse order: default value services are re-enabled first,
			// then read-only changes, then marker attribute setting. All three close before the
			// outer finally restores the remaining states.
			try (MDFAutoCloseable closeable1 = execWithDisabledMarkerAttributeSetting()) {
				try (MDFAutoCloseable closeable2 = execWithAllowedReadOnlyChange()) {
					try (MDFAutoCloseable closeable3 = execWithDisabledDefaultValueServices()) {
						return runWithChangeDocumentationDisabled(new ICallable<T_Result, T_Exception>() {

							@Override
							public T_Result call() throws T_Exception {
								return MDFOutermostPackageImpl.this.getMdfScopeHandler().runWithScopeStates(
										EnumSet.of(IMDFScopeHandler.MDFScopeState.DISABLED,
												IMDFScopeHandler.MDFScopeState.DISABLED_ADD_NEW_ARTIFACTS_TO_SCOPE),
										has);
							}
						});
					}
				}
			}
		} finally {
			// Restore all states, also when the loading failed
			operationFinished();
			// Ends the transaction begun before the try, also when the callable threw.
			stopTransaction(null);
			setCheckAccess(access);

			_syncContainers.set(_syncContainers.get() - 1);

			getOutermostPackageStates().stateFlagB = lockedForSelfOwned;
			getOutermostPackageStates().stateFlagC = sendFireRequired;

			_structuredSyncCheck.set(_structuredSyncCheck.get() - 1);
		}
	}

	private ArrayList<MDFSummarizableFeatureListener> _summarizableListener = new ArrayList<MDFSummarizableFeatureListener>();

	private ArrayList<MDFFeatureListener> _listeners = new ArrayList<MDFFeatureListener>();
	private final ResolvingProxyMap _uuid2element = new ResolvingProxyMap(this,
			new ObjectAccessMap<String, java.lang.Object>(String.class, Object.class,
					new MDFObjectAccessFilter(this), this));
	
	private final ResolvingProxyMap _xmiid2element = new ResolvingProxyMap(this,
			new ObjectAccessMap<String, java.lang.Object>(String.class, Object.class,
					new MDFObjectAccessFilter(this), this));

	private boolean _valid = true;
	private Map<String, MDFClass> _className2Proxy = new HashMap<String, MDFClass>();
	private IMDFModelBridge<?, ?, ?> _modelBridge;

	private final ThreadLocal<Boolean> _checkAccesses = new BooleanThreadLocal(true);

	private final ThreadLocal<Integer> _syncContainers = new IntegerThreadLocal();

	private final ThreadLocal<Integer> _structuredSyncCheck = new ReentrantCheckCounter();

	/**
	 * Holds the instances of all container types.
	 */
	private Map<String, MContainerType<?>> _containerTypesObjects = new TimeSliceSensitiveMap<String, MContainerType<?>>(
			this, new TimeSliceHashMap<String, MContainerType<?>>(this, String.class, MContainerType.class));

	private final ClientAccessCacheProvider _clientAccessCacheProvider = new ClientAccessCacheProvider();

	private IMDFScopeHandler _mdfScopeHandler;

	private ServiceReference<IDetailedOwnershipEvaluator> _ownershipEvaluatorServiceReference = null;

	private List<MDFObject> _syncContextOnlyArtifacts = new ArrayList<>();

	private Object _changedFilesLock = new Object();
	private Collection<MDFFile2> _possibleFileChanges = new HashSet<MDFFile2>();

	private List<Pair<MDFObject, MDFObject>> _artifactsMovedInContext = new ArrayList<>();
	private List<MoveInContextSync> _movedInContextSyc = new ArrayList<>();

	// Counter for generating model-scope-unique, numeric IDs.
	private long _nextFreeNumericID = 1;
	
	private Map<String,IMDFStructuredSyncCheckerArtifactSet> _structuredSyncArtifactsToCheck = new HashMap<String,IMDFStructuredSyncCheckerArtifactSet>();
	private Map<String, IMDFStructuredSyncChecker> _structuredSyncCheckers = null;
	
	private IDefaultValueHandler _defaultValueHandler = null;

	private ServiceTracker<IModalContextSynchronizer, IModalContextSynchronizer> modalContextTracker;

	protected final Map<Class<?>, MDFBaseObject> _metaObjects = new HashMap<Class<?>, MDFBaseObject>();

	private Map<String, MContainerInstance<?>> _containerInstances = new TimeSliceSensitiveMap<>(this,
			new TimeSliceHashMap<String, MContainerInstance<?>>(this, String.class, MContainerInstance.class));

	public synchronized void registerSyncContextOnlyArtifact(MDFObject artifact) {
		_syncContextOnlyArtifacts.add(artifact);
	}

	public synchronized void registerArtifactCreatedBecauseOfMoveInContext(Pair<MDFObject, MDFObject> createdCombi) {
		this._artifactsMovedInContext.add(createdCombi);
	}

	public void registerMoveInContextEvaluationForOperationFinished(MoveInContextSync moveInContextSync) {
		_movedInContextSyc.add(moveInContextSync);
	}

	private List<MDFSyncContextOnlyListener> _syncContextOnlyListeners;

	@Override
	public synchronized void addSyncContextOnlyArtifactListener(MDFSyncContextOnlyListener listener) {
		// The listener list is created on first registration. Removing a listener before any was
		// added does nothing.
		if (_syncContextOnlyListeners == null) {
			_syncContextOnlyListeners = new ArrayList<>();
		}
		_syncContextOnlyListeners.add(listener);

	}

	@Override
	public synchronized void removeSyncContextOnlyArtifactListener(MDFSyncContextOnlyListener listener) {
		if (_syncContextOnlyListeners != null) {
			_syncContextOnlyListeners.remove(listener);
		}
	}

	@Override
	public long getNextFreeNumericID() {
		return this._nextFreeNumericID;
	}

	@Override
	public long getAndIncrementNextFreeNumericID() {
		// Post-increment: when the counter is 5, this returns 5 and leaves 6. It is not
		// synchronized.
		return this._nextFreeNumericID++;
	}

	public void setNextFreeNumericID(long nextFreesNumericID) {
		this._nextFreeNumericID = nextFreesNumericID;
	}

	/**
	 * Never lowers the counter. At 10, passing 7 keeps 10, while passing 12 sets 12 and not 13.
	 */
	public void updateNextFreeNumericID(long numericID) {
		this._nextFreeNumericID = Math.max(_nextFreeNumericID, numericID);
	}

	/**
	 * Without a file manager, changes are not recorded at all.
	 */
	public void markFileAsChanged(MDFFile2 file) {
		if (getFileManager() == null) {
			return;
		}
		synchronized (_changedFilesLock) {
			this._possibleFileChanges.add(file);
		}
	}

	/**
	 * Pending files stay queued when analysis is disabled on this thread, when there is no context
	 * or connection, or when the login type is 0. They are checked on a later call.
	 */
	private void analyzeChangedFiles() {

		if (_fileAnalysisDisabled.get())
			return;

		synchronized (_changedFilesLock) {
			if (getDB().getContext() == null || !getDB().isConnected()) {
				return;
			}
			IMDFFileManager fileManager = getFileManager();
			if (fileManager != null) {
				ILogin login = getDB().getLoginInfo();
				if (login != null && login.getType() == 0) {
					return;
				}
				if (!_possibleFileChanges.isEmpty()) {
					try {
						fileManager.checkForNewerDocumentsAvailableInReposiotry(
								new CheckForNewerDocumentsEnvironment(_possibleFileChanges));
					} finally {
						// Runs even when the check throws, so a failed batch is dropped and not
						// retried. The set is replaced rather than cleared, so the collection
						// handed to the environment is not emptied afterwards.
						this._possibleFileChanges = new HashSet<MDFFile2>();
					}
				}
			}
		}
	}

	/**
	 * Restores the thread's previous flag, so nested calls do not re-enable analysis for an outer
	 * caller.
	 */
	@Override
	public <T_Result, T_Exception extends Exception> T_Result runWithDisabledFileAnalysis(
			ICallable<T_Result, T_Exception> callable) throws T_Exception {
		Boolean savedFlag = _fileAnalysisDisabled.get();
		_fileAnalysisDisabled.set(true);
		try {
			return callable.call();
		} finally {
			_fileAnalysisDisabled.set(savedFlag);
		}
	}

	private final ThreadLocal<Boolean> _fileAnalysisDisabled = new BooleanThreadLocal(false);
	private final ThreadLocal<Boolean> _flushingRichTextsDisabled = new BooleanThreadLocal(false);
	private MDFTimeSliceHandler _timeSliceHandler = null;

	/**
	 * The flag is set when this object is created, not when a try block is entered. close() must
	 * run on the same thread, because the flag is thread-local.
	 */
	public MDFAutoCloseable execWithDisabledFileAnalysis() {
		return new MDFAutoCloseable() {

			private Boolean savedFileAnalysisDisabled;

			{
				this.savedFileAnalysisDisabled = MDFOutermostPackageImpl.this._fileAnalysisDisabled.get();
				MDFOutermostPackageImpl.this._fileAnalysisDisabled.set(true);
			}

			@Override
			public void close() {
				MDFOutermostPackageImpl.this._fileAnalysisDisabled.set(savedFileAnalysisDisabled);
			}

		};
	}

	public boolean isFileAnalysisDisabled() {
		return _fileAnalysisDisabled.get();
	}

	/**
	 * Same pattern as execWithDisabledFileAnalysis, but for the rich-text flushing flag.
	 */
	public MDFAutoCloseable execWithDisabledFlushingRichTexts() {
		return new MDFAutoCloseable() {

			private Boolean savedFlushingRichTextsDisabled;

			{
				this.savedFlushingRichTextsDisabled = MDFOutermostPackageImpl.this._flushingRichTextsDisabled.get();
				MDFOutermostPackageImpl.this._flushingRichTextsDisabled.set(true);
			}

			@Override
			public void close() {
				MDFOutermostPackageImpl.this._flushingRichTextsDisabled.set(savedFlushingRichTextsDisabled);
			}

		};
	}

	public boolean isFlushingOfBendingRichtextsDisabled() {
		return _flushingRichTextsDisabled.get();
	}

	/**
	 * The meta class is resolved once per name and cached. A name the XMI reader cannot map to an
	 * MDFObject subtype fails in asSubclass.
	 */
	public MDFObject getLinkedValue(String refClassName, String insideComponent, Object key) {
		MDFClass metaClass = _className2Proxy.get(refClassName);

		if (metaClass == null) {
			metaClass = getMetaObjectProxyFromInterface(repository.getXMIReader().getClass4LocalName(refClassName)
					.asSubclass(MDFObject.class));
			_className2Proxy.put(refClassName, metaClass);
		}
		MDFObject result = (MDFObject) getLinkedWithCache(metaClass, insideComponent).get(key);
		
		if (result != null)
		{
			// While a time slice is active, a shadow found in the cache is replaced by its
			// original.
			if (isTimeSliceActive())
			{
				if (((IShadowableObject)result).isShadowObject())
				{
					MDFObject getTheShadow = (MDFObject) _timeSliceHandler.getOriginalForShadow((IShadowableObject) result);

					// Without an original the shadow itself is returned
					if (getTheShadow != null) {
						result = getTheShadow;
					}
					
				}
			}
		}
		
		return result;
	}

	public void registerLinkedValue(String metaClassName, String insideComponent, Object key, MDFObject object) {
		MDFClass metaClass = _className2Proxy.get(metaClassName);

		if (metaClass == null) {
			metaClass = getMetaObjectProxyFromInterface(repository.getXMIReader().getClass4LocalName(metaClassName)
					.asSubclass(MDFObject.class));
			_className2Proxy.put(metaClassName, metaClass);
		}
		getLinkedWithCache(metaClass, insideComponent).put(key, object);

	}

	/**
	 * If the name was never resolved, nothing can have been registered under it through
	 * registerLinkedValue, because that method caches the class first.
	 */
	public void unregisterLinkedValue(String metaClassName, String insideComponent, Object key) {
		MDFClass metaClass = _className2Proxy.get(metaClassName);
		if (metaClass != null) {
			getLinkedWithCache(metaClass, insideComponent).remove(key);

		}

	}

	/**
	 * Returns true as soon as any registered detector reports the artifact. With no detectors
	 * registered the loop is empty and the result is false.
	 */
	@Override
	public boolean isInvisibleArtefact(RefObject possibleInvisibleArtifcat,
			boolean potentiallyIsAnDestructedUnresolvableRef) {

		try {

			Collection<ServiceReference<IInvisibleArtifactDetector>> detectors = MDFActivator.getDefault().getBundle()
					.getBundleContext().getServiceReferences(IInvisibleArtifactDetector.class, null);

			for (ServiceReference<IInvisibleArtifactDetector> detectorRef : detectors) {
				IInvisibleArtifactDetector detector = MDFActivator.getDefault().getBundle().getBundleContext()
						.getService(detectorRef);

				if (detector != null && detector.isInvisibleArtifact(possibleInvisibleArtifcat,
						potentiallyIsAnDestructedUnresolvableRef)) {
					return true;
				}

			}

		} catch (InvalidSyntaxException e) {
			Log.logException("", e, new Object[0]);
		}

		return false;
	}

	/**
	 * Collects every detector currently obtainable. Services that yield null are skipped.
	 */
	public Collection<IInvisibleArtifactDetector> getInvisibleArtifactDetector() {

		Collection<IInvisibleArtifactDetector> result = new ArrayList<IInvisibleArtifactDetector>();
		try {

			Collection<ServiceReference<IInvisibleArtifactDetector>> detectors = MDFActivator.getDefault().getBundle()
					.getBundleContext().getServiceReferences(IInvisibleArtifactDetector.class, null);

			for (ServiceReference<IInvisibleArtifactDetector> detectorRef : detectors) {
				IInvisibleArtifactDetector detector = MDFActivator.getDefault().getBundle().getBundleContext()
						.getService(detectorRef);

				if (detector != null) {
					result.add(detector);
				}

			}

		} catch (InvalidSyntaxException e) {
			Log.logException("", e, new Object[0]);
		}

		return result;
	}

	/**
	 * Teardown runs under the model-loading states, so the changes it makes pass without access
	 * checks. Exceptions are logged, not rethrown, and cleanup() runs afterwards in either case.
	 */
	public void detachModelReferences() {

		synchronized (this) {

			operationStarted();
			try (MDFAutoCloseable closeable = execWithAuthorityManagementDisabled()) {
				runWithNecessaryStatesForModelLoading(new ICallable<Void, Exception>() {

					@Override
					public Void call() throws Exception {

						// Each element is detached before the maps themselves drop their
						// references.
						for (MDFObject object : _uuid2element.values()) {
							((MDFObjectImpl) object).detachModelReferences();
						}

						_uuid2element.detachModelReferences();
						_xmiid2element.detachModelReferences();

						_possibleFileChanges.clear();

						// After this, the container maps are null and _valid is false. The package
						// must not be used for model access again.
						_containerInstances = null;
						_containerTypesObjects = null;
						_valid = false;
						_clientAccessCacheProvider.detachModelReferences();
						_metaObjects.clear();
						internalDetachModelReferences();

						_summarizableListener.clear();

						_listeners.clear();

						_modelBridge = null;
						_mdfScopeHandler.cleanup();

						if (_defaultValueHandler != null) {
							_defaultValueHandler.dispose();
						}
						// Set to null after disposing, so the dispose in cleanup() is skipped and
						// the handler is not disposed twice.
						_defaultValueHandler = null;

						return null;
					}
				});
			} catch (Exception e) {
				Log.logException("", e, new Object[0]);
			}
			operationFinished();

			cleanup();
		}
	}

	/**
	 * Can run twice, from detachModelReferences and again from finalize. The null check on the
	 * handler keeps a second dispose from happening.
	 */
	private void cleanup() {
		if (_ownershipEvaluatorServiceReference != null) {
			MDFActivator.getDefault().getBundle().getBundleContext()
					.ungetService(_ownershipEvaluatorServiceReference);
		}

		if (this.modalContextTracker != null) {
			this.modalContextTracker.close();
		}

		// Make sure to dispose the handler
		if (this._defaultValueHandler != null) {
			this._defaultValueHandler.dispose();
		}
		this._defaultValueHandler = null;
		
		MDFRichTextLocalDataBaseManager.closeConnection(this, false);
	}

	@Override
	public void finalize() throws Throwable {
		try {
			this.cleanup();
		} finally {
			super.finalize();
		}

	}

	public void internalDetachModelReferences() {
		// Does nothing here; sub-classes may override it.
	}

	/**
	 * Ignored while undoing and when structured sync checking is off. The artifact set for an
	 * extent is created lazily from its checker.
	 */
	public void registerStructuredSyncChangedArtifact(MDFObject object, String fid, Object value,
			String structuredSyncID, String extentIdentityName) {

		MDFUndoManager undoManager = this.getUndoManager();
		boolean result = undoManager == null || !undoManager.isUndoing();

		if (this.isStructuredSyncChecking() && result) {

			IMDFStructuredSyncCheckerArtifactSet myExtent = this._structuredSyncArtifactsToCheck
					.get(extentIdentityName);

			if (myExtent == null) {

				ensureStructuredSyncServices();

				IMDFStructuredSyncChecker actSyncChecker = this._structuredSyncCheckers.get(extentIdentityName);
				// Extents without a checker get no set, and the lookup is repeated on each later
				// call.
				if (actSyncChecker != null) {
					myExtent = actSyncChecker.createArtifactSet();
					this._structuredSyncArtifactsToCheck.put(extentIdentityName, myExtent);

				}
			}

			// Only MDFObject or null values are recorded, which makes the cast below valid. Other
			// value types are ignored.
			if (myExtent != null && (value instanceof MDFObject || value == null)) {
				myExtent.registerArtifact(MDFObjectImpl.getReferenceObjectForTimeSlice(object), fid,
						MDFObjectImpl.getReferenceObjectForTimeSlice((MDFObject) value), structuredSyncID);
			}

		}

	}
}
