package ru.jallezo.mdf.impl;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerInstanceImpl;
import vellavex.log.Log;
import vellavex.log.utility.WorkBenchWorkspaceHelper;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.ITimeSliceReservation;
import vellavex.mdf.scope.IMDFScopeHandler;
import vellavex.mdf.util.UUIDFactory;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.collections.Triple;
import vellavex.utilities.concurrent.ICallable;
import vellavex.utilities.fileaccess.FileUtil;
import com.elredor.generalStore.model.MDFDuplicateUUIDException;
import com.elredor.generalStore.model.MDFDuplicateXMIIDException;
import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.model.authority.IAccessCacheProvider;
import com.elredor.generalStore.utilities.UnmodifableMap;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import javax.jmi.reflect.RefClass;

import almeRel.FlagOps;
import almeRel.MDFObjectStateFlags;
import almeRel.ObjectAccessMap;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFReuseUnit;
import ru.jallezo.mdf.ext.event.IFlagChangeListener;
import ru.jallezo.mdf.ext.event.MDFRefusedActionEvent;
import ru.jallezo.mdf.impl.timeslice.IModelSequenceProvider;
import ru.jallezo.mdf.impl.timeslice.collections.TimeSliceHashMap;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.TimeSliceSensitiveMap;

public abstract class MDFOutermostPackageImpl extends MDFPackageImpl
        implements ITimeSliceReservation, MDFOutermostPackage, ru.jallezo.mdf.impl.IInteralMDFOutermostPackage, IModelSequenceProvider {

    public interface MDFAutoCloseable extends AutoCloseable {
        @Override
        void close();
    }

    private final ResolvingProxyMap _uuid2element = new ResolvingProxyMap(this,
			new ObjectAccessMap<String, Object>(String.class, Object.class,
					new MDFObjectAccessFilter(this), this));
	private final ResolvingProxyMap _xmiid2element = new ResolvingProxyMap(this,
			new ObjectAccessMap<String, Object>(String.class, Object.class,
					new MDFObjectAccessFilter(this), this));

	/**
	 * Cache for getLinkedWithCache(): attribute name -> RefClass -> map of keys to linked MDFObjects.
	 */
	private Map<String, Map<RefClass, Map<Object, MDFObject>>> _linkedWithCacheByAttribute;

	private Thread _oldThread = null;

	// Maps branch uuid to branch name
	private Map<String, String> _branchesUuid2name = new HashMap<String, String>();

	private final ThreadLocal<Boolean>     _fixingRevisionBranch4NonVersionObjects = new BooleanThreadLocal(Boolean.FALSE);
	private final ThreadLocal<Integer>    _syncContainers                  = new IntegerThreadLocal();
/** If true, enlistArtifact does not register the UUID of the element. */
    private boolean _disableUUIDs = false;

	private final ThreadLocal<IAccessCacheProvider> _threadLocalAccessCacheProvider = new AccessCacheThreadLocal();
    private LinkedList<MDFRefusedActionEvent> _lastActionRefusedEvents = new LinkedList<MDFRefusedActionEvent>();
    
    
    public void setAccessCacheProvider(IAccessCacheProvider accessCacheProvider) {
        _threadLocalAccessCacheProvider.set(accessCacheProvider);
    }
    
    public MDFRefusedActionEvent[] getLastActionRefusedEvents() { 
        synchronized (_lastActionRefusedEvents) {
            // Copies under the list's lock so the caller gets a snapshot that later changes do not
            // affect.
            return _lastActionRefusedEvents.toArray(new MDFRefusedActionEvent[_lastActionRefusedEvents.size()]);
        }
    }

	public void setSyncContainers(boolean syncContainers) {
		
		// The thread-local is a counter, not a flag. It moves only when the requested state
		// differs from the current one, so repeated calls with the same value leave it unchanged.
		// Enabling decrements it and disabling increments it.
		if(isSyncContainers()!=syncContainers) {
			if(syncContainers) {
				_syncContainers.set(_syncContainers.get()-1);
			}
			else {
				_syncContainers.set(_syncContainers.get()+1);
			}

		}
	}
    
    /** Object status flags that are considered for undo. */
    private int _objectStatusFlagConsideredForUndo = 2;

	
    @Override
    public void addObjectStatusFlagConsideredForUndo(int objectStatusFlag) {
    	// Adds the given flag to the current set. The set starts with the value 2.
    	_objectStatusFlagConsideredForUndo = FlagOps.combineFlags(_objectStatusFlagConsideredForUndo, objectStatusFlag);
    }

    @Override
    public int getObjectStatusFlagConsideredForUndo() {
    	return _objectStatusFlagConsideredForUndo;
    }

    @Override
    public void setObjectStatusFlagConsideredForUndo(int newObjectStatusFlagConsideredForUndo) {
    	// Replaces the whole set, combining the given flag with no others.
    	_objectStatusFlagConsideredForUndo = FlagOps.combineFlags(0, newObjectStatusFlagConsideredForUndo);
    }
	
	public void clearBranchesUuid2NameMap(){
		_branchesUuid2name.clear();
	}
	
	
    private Object _containerInstancesSync = new Object();

	/** Indicates the directory of the data base that should be used for the rich text transfer. */
    private File _richTextWorkspaceDirectory;
    
    
    @Override
    public File getRichTextWorkspaceDirectory() {
    	if (_richTextWorkspaceDirectory == null) {
    		// Created lazily on first access as a fresh UUID-named subfolder under richtexts, so
    		// each package gets its own folder.
    		_richTextWorkspaceDirectory = WorkBenchWorkspaceHelper.getWorkspaceFolderAsFile("richtexts/"+UUIDFactory.createUUID(), false);
    	}
    	return _richTextWorkspaceDirectory;
    }

    @Override
	public void forceSetRichTextWorkspaceDirectory(File richTextWorkspaceDirectory, boolean merge) {
		// The connection to the current directory is closed only when that directory exists and is
		// being replaced by a different one. Setting the same directory again keeps the connection
		// open.
		if (_richTextWorkspaceDirectory != null && _richTextWorkspaceDirectory.exists() && !_richTextWorkspaceDirectory.equals(richTextWorkspaceDirectory)) {
		    MDFRichTextLocalDataBaseManager.closeConnection(_richTextWorkspaceDirectory);
		}

		// The field is assigned before merging, and the merge receives this package rather than
		// the target directory, so keep this order.
		File oldDirectory = _richTextWorkspaceDirectory;
	    _richTextWorkspaceDirectory = richTextWorkspaceDirectory;

	    // Merging happens only when the previous directory exists and holds a rich text database.
	    // A missing target is created and receives a full copy. A target with its own database is
	    // merged into, and any other target receives a copy.
	    if (merge && oldDirectory != null && oldDirectory.exists() && MDFRichTextLocalDataBaseManager.directoryHasRichTextDatabase(oldDirectory)) {
		    try {
		    	if (!richTextWorkspaceDirectory.exists()) {
		    		richTextWorkspaceDirectory.mkdirs();
		    		FileUtil.copyDir(oldDirectory, richTextWorkspaceDirectory, true);
		    	} else if (MDFRichTextLocalDataBaseManager.directoryHasRichTextDatabase(richTextWorkspaceDirectory)) {
					MDFRichTextLocalDataBaseManager.mergeRichTextDatabases(oldDirectory, this);
		    	} else {
		    		FileUtil.copyDir(oldDirectory, richTextWorkspaceDirectory, true);
		    	}
			} catch (Exception e) {
				// Any failure while copying or merging is rethrown unchecked, after the field
				// already points to the new directory.
				throw new MDFRuntimeException(e);
			}
		}
	}

	/**
     * Sets the rich text workspace directory without forcing it.
     * @param richTextWorkspaceDirectory Is the new rich text workspace directory.
     */
    @Override
    public void setRichTextWorkspaceDirectory(File richTextWorkspaceDirectory) {
    	setRichTextWorkspaceDirectory(richTextWorkspaceDirectory, false);
	}

	/**
     * Sets the rich text workspace directory.
     * @param richTextWorkspaceDirectory Is the new rich text workspace directory.
     * @param force If true, or if no other existing directory is set, the directory is replaced. Otherwise the
     *        current directory is kept and the database of the given directory is merged into it if merging is enabled.
     */
    public void setRichTextWorkspaceDirectory(File richTextWorkspaceDirectory, boolean force) {
    	// The given directory replaces the current one when forced, when none is set, when the
    	// current one no longer exists on disk, or when both are equal. Otherwise the current
    	// directory is kept, and the given one is merged into it only if it exists and merging is
    	// enabled.
    	if (force || _richTextWorkspaceDirectory == null || !_richTextWorkspaceDirectory.exists() || _richTextWorkspaceDirectory.equals(richTextWorkspaceDirectory)) {
    		_richTextWorkspaceDirectory = richTextWorkspaceDirectory;
    	} else if (richTextWorkspaceDirectory != null && richTextWorkspaceDirectory.exists()) {
			if (isMergeOfRichTextDataBasesEnabled()) {
	    		try {
					MDFRichTextLocalDataBaseManager.mergeRichTextDatabases(richTextWorkspaceDirectory, this);
				} catch (Exception e) {
					throw new MDFRuntimeException(e);
				}
			}
    	}
	}

	/**
     * Sets the rich text workspace directory, copying only the given rich texts.
     * @param richTextWorkspaceDirectory Is the new rich text workspace directory.
     * @param mergedRichTexts The MDFRichText-objects whose texts are copied from the given directory while another existing directory is set. If null, the directory is set as by {@link #setRichTextWorkspaceDirectory(File)}.
     */
	@Override
	public void setRichTextWorkspaceDirectory(File richTextWorkspaceDirectory, List<MDFRichText> mergedRichTexts) {
    	// A null list behaves like the single-argument setter.
    	if (mergedRichTexts == null) {
    		setRichTextWorkspaceDirectory(richTextWorkspaceDirectory);
    	} else if (_richTextWorkspaceDirectory == null || !_richTextWorkspaceDirectory.exists() || _richTextWorkspaceDirectory.equals(richTextWorkspaceDirectory)) {
    		_richTextWorkspaceDirectory = richTextWorkspaceDirectory;
    	} else if (richTextWorkspaceDirectory.exists()) {
	    	try {
	    		// Only the rich texts whose UUIDs are collected here are copied, and duplicate
	    		// UUIDs collapse into one entry.
	    		Set<String> ids = new HashSet<String>();
	    		for (MDFRichText richText : mergedRichTexts) {
	    			ids.add(richText.getUUID());
				}
				MDFRichTextLocalDataBaseManager.copyRichTexts(richTextWorkspaceDirectory, this, ids);
			} catch (Exception e) {
				throw new MDFRuntimeException(e);
			}
    	}
	}

	
    
    private void removeFromMapAuthorityDisabled(Map<String, MDFObject> innerMap, String rid) {
    	// Rights management is switched off only around the map operation. The previous value, not
    	// true, is restored in finally, so nested calls and exceptions leave the thread's setting
    	// as it was.
    	Boolean oldAccess = getIsRightsManagementActiveThreadLocal().get();
		getIsRightsManagementActiveThreadLocal().set(false);
		try {
			innerMap.remove(rid);
		} finally {
			getIsRightsManagementActiveThreadLocal().set(oldAccess);
		}	
    }

	/**
	 * Synchronizes on the cache map itself, so callers that lock the same map are serialized with
	 * this put.
	 */
	private void addToMapAuthorityDisabled(Map<String, MDFObject> cache, String rid, MDFObject linkedWith) {
    	synchronized (cache) {
			Boolean oldAccess = getIsRightsManagementActiveThreadLocal().get();
			getIsRightsManagementActiveThreadLocal().set(false);
			try {
				cache.put(rid, linkedWith);
			} finally {
				getIsRightsManagementActiveThreadLocal().set(oldAccess);
			}	
		}
	}

    /**
     * Executes the callable by temporary disabling the recalculation of the local numeric
     * reuse sequence.
     * @param callable Code to run.
     * @return Result of the callable.
     * @throws Exception The actual exception that the callable has thrown.
     */
    public <T_Result> T_Result runDisabledLocalReuseSequenceRecalculation(Callable<T_Result> callable) throws Exception {
    	// The previous value is restored rather than true, so nested calls keep the outer setting.
    	boolean recalculateLocalReuseSequences = getOutermostPackageStates().recalculateLocalReuseSequences;
    	try {
    		getOutermostPackageStates().recalculateLocalReuseSequences = false;
    		return callable.call();
    	} finally {
    		getOutermostPackageStates().recalculateLocalReuseSequences = recalculateLocalReuseSequences;
    	}
    }

    /**
     * Executes the callable by temporary disabling the recalculation of the local numeric
     * reuse sequence.
     * @param callable Code to run.
     * @return Result of the callable.
     * @throws T_CallException The actual exception that the callable has thrown.
     */
    public <T_Result, T_CallException extends Exception> T_Result runDisabledLocalReuseSequenceRecalculation(ICallable<T_Result, T_CallException> callable) throws T_CallException {
    	boolean recalculateLocalReuseSequences = getOutermostPackageStates().recalculateLocalReuseSequences;
    	try {
    		getOutermostPackageStates().recalculateLocalReuseSequences = false;
    		return callable.call();
    	} finally {
    		getOutermostPackageStates().recalculateLocalReuseSequences = recalculateLocalReuseSequences;
    	}
    }

    public boolean isRecalculateLocalReuseSequences() {
    	return getOutermostPackageStates().recalculateLocalReuseSequences;
    }

    public boolean isFixingRevisionBranch4NonVersionObjects() {
		return _fixingRevisionBranch4NonVersionObjects.get();
	}

	public <T_Result, T_CallException extends Exception> T_Result runWithFixingRevisionBranch4NonVersionObjects(
			ICallable<T_Result, T_CallException> callable) throws T_CallException {
    	// Thread-local, so only the calling thread sees the fixing mode. The previous value is
    	// restored even if the callable throws.
    	Boolean fixingRevisionBranch4NonVersionObjects = _fixingRevisionBranch4NonVersionObjects.get();
		_fixingRevisionBranch4NonVersionObjects.set(true);
		try {
			return callable.call();
		} finally {
			_fixingRevisionBranch4NonVersionObjects.set(fixingRevisionBranch4NonVersionObjects);
		}
	}

	@Override
	public MContainerInstance<?> getOrCreateMDFContainer(String classUuid) {
		// The lock makes lookup and registration one step, so two threads asking at the same time
		// get a single container.
		synchronized (_containerInstancesSync) {
			MContainerInstance<?> reusedContainer = mdfGetOutermostPackage().getReusedContainerByUUID(classUuid);
			if (reusedContainer == null) {
				reusedContainer = new MContainerInstanceImpl<>(MDFObject.class, mdfGetOutermostPackage());
				mdfGetOutermostPackage().addReusedContainer(reusedContainer);
			}
			return reusedContainer;
		}
	}

	private Set<IFlagChangeListener> _flagChangeListeners = new HashSet<IFlagChangeListener>();

	public void notifyGMDObjectFlagChanged(MDFObjectStateFlags flagHandler, int flagValue, boolean flagPositiveValue, boolean linked) {
		for (IFlagChangeListener listener: _flagChangeListeners) {
			listener.notifyFlagSet(flagHandler, flagValue, flagPositiveValue, linked);
		}	
	}
	
    private Map<MDFReuseUnit, Boolean> _cachedIsNewestRevisionOfReuseUnit;
    private Object _cachedIsNewestRevisionOfReuseUnitSync = new Object();
    
    /**
     * Returns null when no value is cached, which differs from a cached false.
     */
    public Boolean getCachedIsNewestRevision(MDFReuseUnit mdfReuseUnit) {
    	synchronized (_cachedIsNewestRevisionOfReuseUnitSync) {
        	if (_cachedIsNewestRevisionOfReuseUnit != null) {
        		return _cachedIsNewestRevisionOfReuseUnit.get(mdfReuseUnit);
        	} else {
        		return null;
        	}
    	}
    }

    /**
     * Returns the stored value so a caller can cache and return in one expression.
     */
    public boolean setCachedIsNewestRevision(MDFReuseUnit mdfReuseUnit, boolean newest) {
    	synchronized (_cachedIsNewestRevisionOfReuseUnitSync) {
        	if (_cachedIsNewestRevisionOfReuseUnit == null) {
        		_cachedIsNewestRevisionOfReuseUnit = new HashMap<MDFReuseUnit, Boolean>();
        	}
    		_cachedIsNewestRevisionOfReuseUnit.put(mdfReuseUnit, newest);
    	}
    	return newest;
    }
    
    /**
     * After a flush every lookup returns null until a value is stored again.
     */
    public void flushCachedIsNewestRevisionOfReuseUnit() {
    	synchronized (_cachedIsNewestRevisionOfReuseUnitSync) {
        	if (_cachedIsNewestRevisionOfReuseUnit != null) {
        		// Dropping the reference lets the garbage collector reclaim the cache.
        		_cachedIsNewestRevisionOfReuseUnit = null;
        	}
    	}
    }

	@Override
	public Collection<MDFClass> getFileBaseClasses() {
		return Collections.emptyList();
	}

	@Override
	public Collection<MDFClass> getReuseUnitBaseClasses() {
		return Collections.emptyList();
	}

	private IMDFScopeHandler _mdfScopeHandler;

	@Override
	public IMDFScopeHandler getMdfScopeHandler() {
		return _mdfScopeHandler;
	}
	
	@Override
	public void setMdfScopeHandler(IMDFScopeHandler mdfScopeHandler) {
		// The previous handler is cleaned up before being replaced, and null is accepted as the
		// new handler.
		if (_mdfScopeHandler != null) {
			_mdfScopeHandler.cleanup();
		}
		_mdfScopeHandler = mdfScopeHandler;
	}

	public boolean isChangeDocumentaionEnabled() {
		return getOutermostPackageStates().changeDocumentationEnabled;
	}

	public <T_Result> T_Result runWithChangeDocumentationDisabled(final Callable<T_Result> callable) throws Exception {
		return runWithChangeDocumentationDisabled(new ICallable<T_Result, Exception>() {
			@Override
			public T_Result call() throws Exception {
				return callable.call();
			}
		});
	}

	public <T_Result, T_CallException extends Exception> T_Result runWithChangeDocumentationDisabled(
			ICallable<T_Result, T_CallException> callable) throws T_CallException {
		// try-with-resources restores the previous flag even when the callable throws.
		try (MDFAutoCloseable closeable = execWithChangeDocumentationDisabled()) {
			return callable.call();
		}
	}

	/**
	 * The instance initializer saves the current value and disables delayed checkout as soon as
	 * the object is created. The caller must close it, usually with try-with-resources, or the
	 * flag stays off.
	 */
	public MDFAutoCloseable execWithDisabledDelayedCheckout() {
		return new MDFAutoCloseable() {
			private boolean oldDelayedCheckoutEnabled;

			{
				oldDelayedCheckoutEnabled = MDFOutermostPackageImpl.this.getOutermostPackageStates().delayedCheckoutEnabled;
				MDFOutermostPackageImpl.this.getOutermostPackageStates().delayedCheckoutEnabled = false;
			}

			@Override
			public void close() {
				MDFOutermostPackageImpl.this.getOutermostPackageStates().delayedCheckoutEnabled = oldDelayedCheckoutEnabled;
			}
		};
	}

	public MDFAutoCloseable execWithChangeDocumentationDisabled() {
		return new MDFAutoCloseable() {
			boolean oldChangeDocumentationEnabled;

			{
				// Warns when change documentation is already disabled by another thread that is
				// not part of the transaction thread. The mode is still entered, so the warning
				// only reports the overlap and does not stop it. The calling thread then becomes
				// the recorded owner in _oldThread.
				oldChangeDocumentationEnabled = MDFOutermostPackageImpl.this.getOutermostPackageStates().changeDocumentationEnabled;
				// Report a concurrent use of the disabled mode by another thread
				if (!oldChangeDocumentationEnabled && MDFOutermostPackageImpl.this._oldThread != null
						&& Thread.currentThread() != MDFOutermostPackageImpl.this._oldThread
						&& !MDFOutermostPackageImpl.this.currentThreadBelongsToTransactionThread()) {
					Log.errorMessageWithStacktrace(true,
							"Threads {0} and {1} tried to concurrently run in a documentation disable mode. Changing State _changeDocumentationEnabled from false to false!",
							new Object[]{MDFOutermostPackageImpl.this._oldThread, Thread.currentThread()});
					Log.dumpThreads();
				}
				MDFOutermostPackageImpl.this._oldThread = Thread.currentThread();
				MDFOutermostPackageImpl.this.getOutermostPackageStates().changeDocumentationEnabled = false;
			}

			@Override
			public void close() {
				// The owner is cleared only when closing actually changes the flag back, which
				// happens in the outermost scope. For example, nested on one thread, the outer
				// scope saves true and the inner saves false. The inner close leaves _oldThread
				// set, and the outer close clears it.
				if (oldChangeDocumentationEnabled != MDFOutermostPackageImpl.this.getOutermostPackageStates().changeDocumentationEnabled) {
					MDFOutermostPackageImpl.this._oldThread = null;
				}
				MDFOutermostPackageImpl.this.getOutermostPackageStates().changeDocumentationEnabled = oldChangeDocumentationEnabled;
			}
		};
	}

	public MDFAutoCloseable execWithLostTypeCheckingDisabled() {
		return new MDFAutoCloseable() {
			boolean oldLostTypeCheckingEnabled;

			{
				oldLostTypeCheckingEnabled = MDFOutermostPackageImpl.this.getOutermostPackageStates().lostTypeCheckingEnabled;
				// Shares _oldThread with the change-documentation mode, so entering either mode
				// overwrites the owner recorded by the other.
				MDFOutermostPackageImpl.this._oldThread = Thread.currentThread();
				MDFOutermostPackageImpl.this.getOutermostPackageStates().lostTypeCheckingEnabled = false;
			}

			@Override
			public void close() {
				if (oldLostTypeCheckingEnabled != MDFOutermostPackageImpl.this.getOutermostPackageStates().lostTypeCheckingEnabled) {
					MDFOutermostPackageImpl.this._oldThread = null;
				}
				MDFOutermostPackageImpl.this.getOutermostPackageStates().lostTypeCheckingEnabled = oldLostTypeCheckingEnabled;
			}
		};
	}

	public boolean isLostTypeCheckingEnabled() {
		return getOutermostPackageStates().lostTypeCheckingEnabled;
	}

	public void addProxyToMaps(AbstractMDFObjectProxy referencInMDFObject) {

		// Unlike enlistArtifact, proxies are put under both keys without any duplicate check.
		_uuid2element.put(referencInMDFObject.getUuid(), referencInMDFObject);
		_xmiid2element.put(referencInMDFObject.getXmiid(), referencInMDFObject);
	}
	
	void enlistArtifact(String uuid, String xmiid, MDFObject newObject) {
    	// With _disableUUIDs set, the UUID map is not touched at all. A UUID clash throws before
    	// the XMIID is registered. Both duplicate tests rely on the value returned by put.
    	if (!_disableUUIDs && _uuid2element.put(uuid, newObject) != null) {
    		throw new MDFDuplicateUUIDException("Element with UUID: " + uuid +" already exists in the repository");
    	}
		if (_xmiid2element.put(xmiid, newObject) != null) {
			throw new MDFDuplicateXMIIDException("Element with XMIID: " + xmiid +" already exists in the repository");
		}
	}
	
	@Override
	public Map<String, MDFObject> getLoadedUUID2MDFObject() {
		return new UnmodifableMap<>(_uuid2element.getLoadedMap());
	}
	
	public Collection<Triple<String, String, Boolean>> getArtifactsUuidToXmiId() {
		final Collection<Triple<String, String, Boolean>> result = new ArrayList<Triple<String, String, Boolean>>();
		// Entries are either loaded MDFObjects or proxies, and values of any other type are
		// skipped. Read access of a loaded object is evaluated with authority temporarily enabled,
		// while proxies are always reported as readable.
		for (Map.Entry<String, Object> entry : _uuid2element.getInnerMap().entrySet()) {
			if (entry.getValue() instanceof MDFObject) {
				final MDFObject mdfObject = (MDFObject) entry.getValue();
				runWithTemporaryEnabledAuthority(new ICallable<Object, RuntimeException>() {
					@Override
					public Object call() {
						result.add(new Triple<String, String, Boolean>(mdfObject.getUUID(),  mdfObject.getXMIID(), mdfObject.hasReadAccess()));
						return null;
					}
				});

			} else if (entry.getValue() instanceof AbstractMDFObjectProxy) {
				final AbstractMDFObjectProxy value = (AbstractMDFObjectProxy) entry.getValue();
				result.add(new Triple<String, String, Boolean>(value.getUuid(),  value.getXmiid(), true));
			}
		}
		return result;
	}
	
	@Override
	public Map<String, MDFObject> getLoadedXMIID2MDFObject() {
		return _xmiid2element.getLoadedMap();
	}

	public Map<Object, MDFObject> getLinkedWithCache(RefClass refClass, String cacheName) {

		// Two-level cache created lazily: first by cache name, then by RefClass. Each leaf map is
		// time-slice sensitive and is created on first request.
		if (_linkedWithCacheByAttribute == null) _linkedWithCacheByAttribute = new HashMap<String, Map<RefClass,Map<Object,MDFObject>>>();
		Map<RefClass, Map<Object, MDFObject>> cacheCache = _linkedWithCacheByAttribute.get(cacheName);
		if (cacheCache == null) {
			cacheCache = new HashMap<RefClass, Map<Object, MDFObject>>();
			_linkedWithCacheByAttribute.put(cacheName, cacheCache);
		}
		
		Map<Object, MDFObject> cache = cacheCache.get(refClass);
		
		if (cache == null) {
			cache = new TimeSliceSensitiveMap<Object, MDFObject>(this, new TimeSliceHashMap<Object, MDFObject>(this, Object.class, MDFObject.class));
			cacheCache.put(refClass, cache);
		}
		
		return cache;
	}

	
	@Override
	public boolean isInTrustworthyMode() {
		return false;
	}

	@Override
	public IStatus renameBranch(MDFObject mdfo, String newBranchName) {
		
		String branchId = mdfo.mdfGetBranch();
		
		// An invalid branch id or name yields an error status instead of an exception.
		if ((branchId == null) || (branchId.length() == 0)) {
			return new Status(IStatus.ERROR, "vellavex.mdf", Messages.getString("MDFOutermostPackageImpl.error.renameBranch.InvalidBranchId"));
		}

		if ((newBranchName == null) || (newBranchName.length() == 0)) {
			return new Status(IStatus.ERROR, "vellavex.mdf", Messages.getString("MDFOutermostPackageImpl.error.renameBranch.InvalidBranchName"));
		}

		if (MDFObjectUtil.isRenameOfBranchAllowed(mdfo)) {
			// Success is judged by reading the name back from the map, not by a return value.
			addBranchUuid2Name(branchId, newBranchName);
			if (!newBranchName.equals(getBranchesUuid2NameMap().get(branchId))) {
				return new Status(IStatus.ERROR, "vellavex.mdf", Messages.getString("MDFOutermostPackageImpl.error.renameBranch.ActionFailed"));
			} else {
				return Status.OK_STATUS;
			}
		} else {
			return new Status(IStatus.ERROR, "vellavex.mdf", Messages.getString("MDFOutermostPackageImpl.error.renameBranch.ActionNotAllowed"));
		}
	}
}
