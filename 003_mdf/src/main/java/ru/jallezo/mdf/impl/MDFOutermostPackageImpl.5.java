package ru.jallezo.mdf.impl;
import vellavex.core.mm.container.IModelChangeVisitor;
import vellavex.core.mm.container.MContainerTypeImpl;
import vellavex.core.mm.container.MoveInContextSync;
import vellavex.log.Log;
import vellavex.mdf.IMDFModelAccess;
import vellavex.mdf.ITimeSliceReservation;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.mdf.dblayer.IDynamicLoadService;
import vellavex.mdf.mdfdeltamodel.ErrorRelevantArtifacts;
import vellavex.mdf.modification.ModifiableState;
import vellavex.mdf.util.UUIDFactory;
import vellavex.utilities.collections.MultiValueMap;
import vellavex.utilities.service.OSGiServiceUse;
import vellavex.utilities.service.OptionalOSGiServiceUse;
import vellavex.utilities.status.IResultStatus;
import vellavex.utilities.status.MultiResultStatus;
import com.elredor.generalStore.model.GIllegalOppositeObjectAccessException;
import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.utilities.GProgressMonitor;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import almeRel.DefaultProgressMonitor;
import almeRel.StructuredSyncResult;
import org.eclipse.core.runtime.IAdaptable;
import ru.jallezo.mdf.ext.IMDFStructuredSyncChecker;
import ru.jallezo.mdf.ext.IMDFStructuredSyncCheckerArtifactSet;
import ru.jallezo.mdf.ext.IOperationService;
import ru.jallezo.mdf.ext.IXMIIDGenerator;
import ru.jallezo.mdf.ext.MDFFeatured;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.event.IMDFOperationStartedFinishedListener;
import ru.jallezo.mdf.ext.event.IUIEventClamp;
import ru.jallezo.mdf.ext.event.MDFFeatureEvent;
import ru.jallezo.mdf.ext.undo.MDFUndoManager;
import ru.jallezo.mdf.impl.memory.MDFMemoryHighWatermark;
import ru.jallezo.mdf.impl.timeslice.IModelSequenceProvider;

public abstract class MDFOutermostPackageImpl extends MDFPackageImpl implements ITimeSliceReservation, MDFOutermostPackage, IInteralMDFOutermostPackage, IModelSequenceProvider
{
    public static interface MDFAutoCloseable extends AutoCloseable
    {
        @Override
        public void close();
    }

    /**
     * Access checking and merging state are captured when the undo entry is enlisted, not when it
     * is replayed.
     */
    public void enlistUndo(MDFFeatured affectedObject, Method forwardMethod, Object[] forwardParameters, Method backwardMethod, Object[] backwardParameters, boolean internalInvocation, boolean synchronizeInContext)
    {
        final MDFUndoManager undoManager = getUndoManager();
        undoManager.enlistUndo(new MethodInvocationUndo(affectedObject, forwardMethod, forwardParameters, backwardMethod, backwardParameters, internalInvocation, synchronizeInContext, isCheckAccess(), isMerging()));
    }

    /**
     * Creating the returned object calls operationStarted at once, and close calls
     * operationFinished, so a try-with-resources block brackets exactly one nesting level.
     */
    public final MDFAutoCloseable operation()
    {
        return new MDFAutoCloseable()
        {
            {
                operationStarted();
            }

            @Override
            public void close()
            {
                operationFinished();
            }
        };
    }


    /**
     * Events are not flushed unless the policy is set to IMMEDIATE.
     */
    protected MDFOutermostPackage.EVENT_POLICY _eventPolicy = MDFOutermostPackage.EVENT_POLICY.DISABLED;

    public int _operationDepthCount = 0;

    private ArrayList<MDFFeatureEvent> _events = new ArrayList<>();

    private boolean _duringDynamicReload;
    private boolean _duringDynamicUnload;
    private MDFMemoryHighWatermark _memoryHighWatermark = null;

    private IXMIIDGenerator _idMasterRepository = null;
    private IMDFModelBridge<?, ?, ?> _modelBridge;

    /**
     * Per-thread flag, false unless set for the current thread.
     */
    private final ThreadLocal<Boolean> _prohibitedModelChange = new BooleanThreadLocal(Boolean.FALSE);

    private ThreadLocal<String> _threadUUID = new ThreadLocal<>();

    /**
     * Owner, id and nesting count of the running transaction, changed under _transactionSync. The
     * id is also guarded by _transactionUUIDsync.
     */
    private Thread _transactionThread = null;
    private String _transactionUUID = null;
    private int _transactionRecursionCount = 0;
    private IMDFModelAccess<?, ?> _database = new DefaultMDFModelAccess<>();
    private List<IMDFOperationStartedFinishedListener> _operationStartedFinishedListener;
    private DefaultProgressMonitor defaultNullProgressMonitor;
    private Map<String, Boolean> _allMarkedRichTextAsDeletionCandidateMap = null;
    private Boolean _richtextDBActivity = null;

    protected MultiValueMap<MDFObjectWrapper, MDFObjectWrapper> _instancesWithLostTypesDuringOperation = new MultiValueMap<MDFObjectWrapper, MDFObjectWrapper>();
    private List<MoveInContextSync> _movedInContextSyc = new ArrayList<>();
    private Map<String, IMDFStructuredSyncCheckerArtifactSet> _structuredSyncArtifactsToCheck = new HashMap<>();
    private Map<String, IMDFStructuredSyncChecker> _structuredSyncCheckers = null;

    private Object _transactionSync = new Object();

    private Object _transactionUUIDsync = new Object();

    private Map<String, IModelChangeVisitor<Object>> _deltamodelMap;

    /**
     * Visitor registrations made during a transaction, applied when the outermost transaction
     * ends.
     */
    private Map<String, IModelChangeVisitor<Object>> _pendingDeltamodelRegistrations;

    /**
     * Visitor deregistrations made during a transaction, applied after the pending registrations.
     */
    private List<String> _pendingDeltamodelDeregistrations;

    private Object _deltamodelTransactionSync = new Object();

    private String _collectingTransactionUUID;

    private boolean _iteratesOverDeltamodelMap;

    /**
     * Nested starts only raise the depth. The DB notification, the memory watermark and the
     * listeners run only on the step from 0 to 1.
     */
    public final void operationStarted()
    {
        final int currentDeepnessStartCount = _operationDepthCount;

        _operationDepthCount++;

        if (currentDeepnessStartCount == 0)
        {
            notifyDeltaOperationStarted();
            _memoryHighWatermark = MDFMemoryHighWatermark.getInstance(this);

            if (_operationStartedFinishedListener != null)
            {
                for (final IMDFOperationStartedFinishedListener listenerDummy : _operationStartedFinishedListener)
                {
                    listenerDummy.operationStarted();
                }
            }
        }
    }

    /**
     * Does nothing when no DB is attached.
     */
    protected void notifyDeltaOperationStarted()
    {
        final IMDFModelAccess<?, ?> db = getDB();
        if (db == null)
        {
            return;
        }
        db.notifyDeltaOperationStarted();
    }

    protected void notifyDeltaOperationFinished()
    {
        final IMDFModelAccess<?, ?> db = getDB();
        if (db == null)
        {
            return;
        }
        db.notifyDeltaOperationFinished();
    }

    protected void notifyDeltaOperationCountReset()
    {
        final IMDFModelAccess<?, ?> db = getDB();
        if (db == null)
        {
            return;
        }
        db.notifyDeltaOperationCountReset();
    }

    public final void operationFinished()
    {
        operationFinished(defaultNullProgressMonitor);
    }

    /**
     * Throws if no transaction thread is set; callers check for null first.
     */
    private boolean transactingIsCurrentThread()
    {
        return _transactionThread.equals(Thread.currentThread());
    }

    /**
     * True only when this thread's UUID equals the UUID of the collecting transaction.
     */
    public boolean currentThreadIsRegistered()
    {
        final String collectingTransactionUUID = _collectingTransactionUUID;
        if (collectingTransactionUUID != null && collectingTransactionUUID.equals(_threadUUID.get()))
        {
            return true;
        }
        return false;
    }

    public boolean currentThreadBelongsToTransactionThread()
    {
        synchronized (_transactionUUIDsync)
        {
            final String transactionUUID = _transactionUUID;
            if (transactionUUID != null && (transactingIsCurrentThread() || transactionUUID.equals(_threadUUID.get())))
            {
                return true;
            }
            return false;
        }
    }

    private String startTransaction(final IAdaptable ctx)
    {
        return startTransaction(ctx, null);
    }    
        
    /**
     * Returns the transaction UUID to the owning thread, both on first entry and on nested entry,
     * and returns null to any other thread. A given uuid becomes the transaction id; otherwise a
     * new one is created.
     */
    private String startTransaction(final IAdaptable ctx, final String uuid)
    {
        synchronized (_transactionSync)
        {
            // Threads registered for the collecting transaction are not warned about. They still
            // get null below, because only the owning thread may nest.
            if (_transactionThread != null && !transactingIsCurrentThread() && !(currentThreadIsRegistered()) && !(currentThreadBelongsToTransactionThread()))
            {
                Log.warning("Two threads try to change {3} simultaniously: Thread 1: {0} Thread 2: {1}. Lock-Variable = {2}",
                        _transactionThread, Thread.currentThread().getName(), _transactionSync, this.getClass().getSimpleName());

            }
            // no transaction in place, then start it!
            if (_transactionThread == null)
            {
                _transactionThread = Thread.currentThread();
                synchronized (_transactionUUIDsync)
                {
                    if (uuid != null)
                    {
                        _transactionUUID = uuid;
                    }
                    else
                    {
                        _transactionUUID = UUIDFactory.createUUID();
                    }
                }
                // Every successful start must be matched by one stopTransaction from the same
                // thread. For example, two nested starts give a count of 2, and ownership is
                // released only on the second stop.
                _transactionRecursionCount = 1;
                return _transactionUUID;
            }
            // transaction in place by the same thread, then just increase recursion count
            else if (_transactionThread == Thread.currentThread())
            {
                _transactionRecursionCount++;
                return _transactionUUID;
            } // a transaction of another thread is already running
            else
            {
                return null;
            }
        }
    }

    private boolean isTransactionRunninginDifferentThread()
    {
        synchronized (_transactionSync)
        {
            if (_transactionThread != null && !transactingIsCurrentThread() && !(currentThreadIsRegistered()) && !(currentThreadBelongsToTransactionThread()))
            {
                return true;
            }
            return false;
        }
    }

    /**
     * Calls from threads other than the owner change nothing.
     */
    private void stopTransaction(final IAdaptable ctx)
    {
        synchronized (_transactionSync)
        {
            Thread ct = Thread.currentThread();
            final Thread transactionThread = _transactionThread;
            if (transactionThread != null)
            {
                ct = _transactionThread;
            }
            if (transactionThread != null && transactionThread == Thread.currentThread())
            {
                _transactionRecursionCount--;
                if (_transactionRecursionCount == 0)
                {
                    // Ownership is released, and visitor changes deferred during the transaction
                    // are applied, under the delta-model lock.
                    synchronized (_deltamodelTransactionSync)
                    {
                        _transactionThread = null;
                        synchronized (_transactionUUIDsync)
                        {
                            _transactionUUID = null;
                        }
                        _threadUUID.remove();

                        assertNoIterationOverModelChangeVisitorMap();
                        _deltamodelMap.putAll(_pendingDeltamodelRegistrations);
                        // registered() callbacks run in full read-only mode, so they cannot change
                        // the model.
                        try (MDFAutoCloseable dummy = execWithFullReadOnlyMode())
                        {
                            for (final IModelChangeVisitor<Object> modelChangeVisitorDummy : _pendingDeltamodelRegistrations.values())
                            {
                                modelChangeVisitorDummy.registered(this);
                            }
                        }
                        // Registrations are applied before deregistrations. An identifier pending
                        // in both ends up removed, and deregistered() is called on it.
                        _pendingDeltamodelRegistrations.clear();
                        for (final String identifierDummy : _pendingDeltamodelDeregistrations)
                        {
                            final IModelChangeVisitor<Object> removed = _deltamodelMap.remove(identifierDummy);
                            if (removed != null)
                            {
                                removed.deregistered(this);
                            }
                        }
                        _pendingDeltamodelDeregistrations.clear();
                    }
                }
            }
        }
    }

    /**
     * Fails fast with an explicit message instead of a later ConcurrentModificationException while
     * the visitor map is being iterated.
     */
    private void assertNoIterationOverModelChangeVisitorMap()
    {
        if (_iteratesOverDeltamodelMap)
        {
            throw new UnsupportedOperationException(new StringBuilder("Change of model-change-visitor-map during iteration. This may lead into ").append(ConcurrentModificationException.class.getCanonicalName()).append(". Caller stack-trace:").toString());
        }
    }

    /**
     * Only the step from depth 1 to 0 runs the post-processing. The depth stays at 1 until the
     * finally block, so operations started by listeners or checks during post-processing only nest
     * and never trigger a second full pass.
     */
    public final void operationFinished(final GProgressMonitor progressMonitor)
    {
        // An unmatched finish is logged and the depth is clamped to 0 instead of going negative.
        if (_operationDepthCount <= 0)
        {
            String identifier = "<none>";
            if (_database != null && _database.getContext() != null)
            {
                identifier = _database.getContext().getId();
            }
            Log.errorMessage("Error in outermost-package''s operation-count-depth. Depth is at {0} and should be decremented again. Setting depth to 0. Metamodel : {1} Context Id: {2}", _operationDepthCount, _modelBridge.getMetamodelIdentifier(), identifier);
            _operationDepthCount = 0;
        }
        else
        {
            final int dekrementedDepth = _operationDepthCount - 1;
            if (dekrementedDepth == 0)
            {
                processAutoValues();

                // The map is swapped before the loop, so lost types recorded while processing go
                // into the fresh map for the next operation.
                MultiValueMap<MDFObjectWrapper, MDFObjectWrapper> currentLostTypes = _instancesWithLostTypesDuringOperation;
                _instancesWithLostTypesDuringOperation = new MultiValueMap<MDFObjectWrapper, MDFObjectWrapper>();

                // we have to check the ignoreStates - list!
                for (final MDFObjectWrapper mdfObjectWrapperDummy : currentLostTypes.keySet())
                {
                    // Without an ignore result, the first lost-type object aborts the finish with
                    // an exception; processAutoValues has already run at that point.
                    if (repository._ignoreCheckInStatedAndLocksResult == null)
                    {
                        throw new GIllegalOppositeObjectAccessException("Object is not checked-out.", mdfObjectWrapperDummy.getArtifact());
                    }

                    if (!repository.isIgnoreCheckinStatesInStorageForIllegalChanges())
                    {
                        repository._ignoreCheckInStatedAndLocksResult.putMissingArtefactState(mdfObjectWrapperDummy, ModifiableState.CHECKED_OUT);
                    }
                }
                analyzeChangedFiles();

                try
                {
                    // Two units: each flushEvents call in flushAndResetMarkerAttributes takes a
                    // sub-monitor of 1.
                    progressMonitor.beginTask(2);
                    checkForInvalidContainerTypes();
                    // If the container-type check was cancelled, the structured sync check is
                    // skipped.
                    if(!progressMonitor.isCanceled())
                    {
                    	mdfImmediateCheckStructuredTypeOf();
                    }

                    if (!_movedInContextSyc.isEmpty())
                    {

                        // The list is swapped before iterating, so moves scheduled while executing
                        // land in the new list and are not added to the one being iterated.
                        List<MoveInContextSync> copy = _movedInContextSyc;
                        _movedInContextSyc = new ArrayList<>();

                        for (final MoveInContextSync moveInContextSyncDummy : copy)
                        {
                            MContainerTypeImpl.evaluateAndExcecuteMoveInContext(moveInContextSyncDummy);
                        }
                    }

                    if (_operationStartedFinishedListener != null)
                    {
                        for (final IMDFOperationStartedFinishedListener listenerDummy : _operationStartedFinishedListener)
                        {
                            listenerDummy.operationFinished();
                        }
                    }

                    flushOrDeferEvents(progressMonitor);

                    flushBendingRichtextToDB();
                }
                finally
                {
                    progressMonitor.done();
                    _operationDepthCount = 0;
                    notifyDeltaOperationFinished();

                    if (_memoryHighWatermark != null)
                    {
                        _memoryHighWatermark.close();
                        _memoryHighWatermark = null;
                    }
                }
            }
            else
            {
                _operationDepthCount = dekrementedDepth;
            }
        }
    }

    /**
     * SQL failures are rethrown unchecked. The finally block always clears the candidate map and
     * sets the activity flag, so any later flush with a non-null map checkpoints even when the map
     * is empty.
     */
    private void flushBendingRichtextToDB()
    {
        if (isFlushingOfBendingRichtextsDisabled())
        {
            return;
        }
        try
        {

            if (_allMarkedRichTextAsDeletionCandidateMap != null)
            {

                final boolean writeRichTextData2DB = _allMarkedRichTextAsDeletionCandidateMap.isEmpty() == false;
                if (writeRichTextData2DB)
                {
                    MDFRichTextLocalDataBaseManager.markRichTextAsDeletionCandidateBatch(this, _allMarkedRichTextAsDeletionCandidateMap);
                }

                // check-point only if there was rich-text DB activity or candidates were written
                if (_richtextDBActivity != null || writeRichTextData2DB)
                {
                    MDFRichTextLocalDataBaseManager.checkPoint(this);
                }
            }
        }
        catch (final SQLException sqlException)
        {
            throw new MDFRuntimeException(sqlException);
        }
        finally
        {
            // reset DB-Access Map
            _allMarkedRichTextAsDeletionCandidateMap = null;
            // set dbaccess-flag
            _richtextDBActivity = true;
        }
    }

    /**
     * Events are diverted into the UI event clamp only when all three optional services are
     * present and the stated conditions hold. In that case the flush and the marker reset are both
     * skipped. A failing service lookup is logged, and the code falls through to a normal flush.
     */
    public void flushOrDeferEvents(final GProgressMonitor progressMonitor)
    {
        // While the UIEventClamp processes a UI event during a dynamic reload called from the UI
        // and no operation is running, the events are enqueued in the clamp instead of being flushed.
        if (_eventPolicy == MDFOutermostPackage.EVENT_POLICY.IMMEDIATE)
        {
            try
            {
                try (OSGiServiceUse<IOperationService> osgiOperationService = new OptionalOSGiServiceUse<>(this.getClass(), IOperationService.class))
                {
                    try (OSGiServiceUse<IUIEventClamp> osgiEventClamp = new OptionalOSGiServiceUse<>(this.getClass(), IUIEventClamp.class))
                    {
                        try (OSGiServiceUse<IDynamicLoadService> osgiLoadService = new OptionalOSGiServiceUse<>(this.getClass(), IDynamicLoadService.class))
                        {
                            IOperationService operationService = osgiOperationService.getService();
                            IUIEventClamp eventClamp = osgiEventClamp.getService();
                            IDynamicLoadService loadService = osgiLoadService.getService();

                            if (eventClamp != null && operationService != null && loadService != null && operationService.isOperationRunning(this) == false && eventClamp.isProcessingEvent() && _duringDynamicReload && loadService.isCalledFromUI())
                            {
                                eventClamp.enqueue(this);
                                return;
                            }
                        }
                    }
                }
            }
            catch (final Exception e)
            {
                Log.logException("Could not execute Services", e);
            }
        }
        flushAndResetMarkerAttributes(progressMonitor);
    }

    /**
     * Pending events are flushed before the marker reset. The events caused by the reset are then
     * flushed in full read-only mode, so listeners cannot change the model. Under any other policy
     * only the reset runs and the events stay queued.
     */
    public void flushAndResetMarkerAttributes(final GProgressMonitor progressMonitor)
    {
        if (_eventPolicy == MDFOutermostPackage.EVENT_POLICY.IMMEDIATE)
        {
            flushEvents(progressMonitor.createSubProgressMonitor(1));
        }
        resetMarkerAttributesForNewArtifacts();

        // flush the events caused by the reset in full read-only mode
        if (_eventPolicy == MDFOutermostPackage.EVENT_POLICY.IMMEDIATE)
        {
            try (MDFAutoCloseable dummy = execWithFullReadOnlyMode())
            {
                flushEvents(progressMonitor.createSubProgressMonitor(1));
            }
        }
    }

    @Override
    public IResultStatus<StructuredSyncResult> mdfImmediateCheckStructuredTypeOf()
    {
        // The null binds to the ErrorRelevantArtifacts overload, so this variant resets the
        // pending set.
        return mdfImmediateCheckStructuredTypeOf(null);
    }

    @Override
    public IResultStatus<StructuredSyncResult> mdfImmediateCheckStructuredTypeOf(boolean resetSyncCheckerSet)
    {
        return mdfImmediateCheckStructuredTypeOf(null, resetSyncCheckerSet);
    }

    @Override
    public IResultStatus<StructuredSyncResult> mdfImmediateCheckStructuredTypeOf(ErrorRelevantArtifacts errorRelevantArtifacts)
    {
        return mdfImmediateCheckStructuredTypeOf(errorRelevantArtifacts, true);
    }

    /**
     * Returns an empty status when checking is off, nothing is pending, or the DB is a historic
     * version. If resetSyncCheckerSet is false, the pending artifacts stay queued and are checked
     * again next time. Entries whose key has no registered checker are skipped.
     */
    private IResultStatus<StructuredSyncResult> mdfImmediateCheckStructuredTypeOf(ErrorRelevantArtifacts errorRelevantArtifacts, boolean resetSyncCheckerSet)
    {
        MultiResultStatus ret = MultiResultStatus.create("", null);
        if (isStructuredSyncChecking() && !_structuredSyncArtifactsToCheck.isEmpty() && (getDB() == null || !getDB().isHistoricVersion()))
        {
            ensureStructuredSyncServices();
            Map<String, IMDFStructuredSyncCheckerArtifactSet> artifactSetMap = _structuredSyncArtifactsToCheck;
            if (resetSyncCheckerSet)
            {
                _structuredSyncArtifactsToCheck = new HashMap<>();
            }
            for (Map.Entry<String, IMDFStructuredSyncCheckerArtifactSet> entryDummy : artifactSetMap.entrySet())
            {
                IMDFStructuredSyncChecker syncChecker = _structuredSyncCheckers.get(entryDummy.getKey());
                if (syncChecker != null)
                {
                    IResultStatus<StructuredSyncResult> syncResult = syncChecker.checkArtifactSet(entryDummy.getValue(), errorRelevantArtifacts
                            , getOutermostPackageStates().structuredSyncState
                    );
                    if (syncResult != null)
                    {
                        ret.add(syncResult);
                    }
                }
            }

        }
        return ret;
    }

    /**
     * Tags the event with the undo, redo, merge, reload and unload state current at scheduling
     * time. The prohibited flag is per thread.
     */
    final void scheduleEvent(final MDFFeatureEvent event)
    {
        if (_prohibitedModelChange.get())
        {
            event.setProhibitedModelChange(true);
        }

        final MDFUndoManager undoManager = getUndoManager();
        if (undoManager != null)
        {
            event.setCausedByUndo(undoManager.isUndoing());
            event.setCausedByRedo(undoManager.isRedoing());
        }
        event.setCausedByMerging(isMerging());

        event.setCausedByReload(_duringDynamicReload);
        event.setCausedByUnload(_duringDynamicUnload);

        _events.add(event);
    }

    /**
     * A non-null provider deletes all existing roots in context. Null only clears the provider.
     */
    public void setIdMasterRepository(final IXMIIDGenerator provider)
    {
        _idMasterRepository = provider;

        if (_idMasterRepository != null)
        {
            // remove the existing root elements
            for (final MDFObject mdfObjectDummy : getRoots())
            {
                mdfObjectDummy.mdfDeleteInContext();
            }
        }
    }
}
