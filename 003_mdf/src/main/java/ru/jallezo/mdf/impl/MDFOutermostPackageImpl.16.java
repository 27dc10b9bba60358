package ru.jallezo.mdf.impl;
import vellavex.log.Log;
import vellavex.mdf.IMDFBridgeConfiguration;
import vellavex.mdf.IMDFModelAccess;
import vellavex.mdf.ITimeSliceReservation;
import vellavex.mdf.IsChangeableEvaluator;
import vellavex.mdf.MDFActivator;
import vellavex.mdf.mmregistry.IMDFMetamodelMetadata;
import vellavex.mdf.scope.IMDFScopeHandler;
import vellavex.mdf.scope.MDFScopeConfiguration;
import vellavex.mdf.util.CheckinUtil;
import vellavex.mmregistry.IMetamodelIdentifier;
import vellavex.utilities.collections.AbstractMultiValueMap;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.collections.MultiValueSetMap;
import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.model.authority.IAccessCacheProvider;
import com.elredor.generalStore.model.authority.IAuthorityProvider;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import javax.jmi.reflect.RefEnum;

import almeRel.MDFObjectStateFlags;
import almeRel.ObjectAccessMap;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;
import ru.jallezo.mdf.ext.IAccessFilterProvider;
import ru.jallezo.mdf.ext.IStateEntry;
import ru.jallezo.mdf.ext.ITimeSliceListener;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.event.MDFContextMappingEvent;
import ru.jallezo.mdf.ext.undo.MDFUndoableAction;
import ru.jallezo.mdf.impl.timeslice.ExistingModelSequence;
import ru.jallezo.mdf.impl.timeslice.IModelSequence;
import ru.jallezo.mdf.impl.timeslice.IModelSequenceProvider;
import ru.jallezo.mdf.impl.timeslice.MDFTimeSliceHandler;
import ru.jallezo.mdf.impl.timeslice.collections.ITimeSliceValueCollection;

public abstract class MDFOutermostPackageImpl extends MDFPackageImpl implements ITimeSliceReservation, MDFOutermostPackage, IInteralMDFOutermostPackage, IModelSequenceProvider {

    /**
     * Keeps both context maps in step and fires a change event on every undo and redo. The event's
     * boolean is true when the mapping is being added.
     */
    static final class ContextMappingUndoableAction implements MDFUndoableAction {

        private final MDFOutermostPackageImpl _outermostPackage;
        private final String _originalContextUUID;
        private final String replacementUUID;

        public ContextMappingUndoableAction(MDFOutermostPackageImpl outermostPackage, String originalContextUUID, String replacementUUID, boolean added) {
            _outermostPackage = outermostPackage;
            _originalContextUUID = originalContextUUID;
            this.replacementUUID = replacementUUID;
            this._added = added;
        }

        /**
         * true -> the mapping was added, so undo removes it and redo adds it again;
         * false -> the other way round
         */
        private boolean _added;

        @Override
        public void undo() {
            if (_added) {
                // Delete
                _outermostPackage._contextReplacementToUUID.remove(replacementUUID);
                _outermostPackage._contextUUIDToReplacement.remove(_originalContextUUID);
                _outermostPackage.fireContextMappingChanged(new MDFContextMappingEvent(this, _originalContextUUID, replacementUUID, false));
            } else {
                // Add
                _outermostPackage._contextReplacementToUUID.put(replacementUUID, _originalContextUUID);
                _outermostPackage._contextUUIDToReplacement.put(_originalContextUUID, replacementUUID);
                _outermostPackage.fireContextMappingChanged(new MDFContextMappingEvent(this, _originalContextUUID, replacementUUID, true));
            }
        }

        @Override
        public void redo() {
            if (_added) {
                // Add
                _outermostPackage._contextReplacementToUUID.put(replacementUUID, _originalContextUUID);
                _outermostPackage._contextUUIDToReplacement.put(_originalContextUUID, replacementUUID);
                _outermostPackage.fireContextMappingChanged(new MDFContextMappingEvent(this, _originalContextUUID, replacementUUID, true));
            } else {
                // Delete
                _outermostPackage._contextReplacementToUUID.remove(replacementUUID);
                _outermostPackage._contextUUIDToReplacement.remove(_originalContextUUID);
                _outermostPackage.fireContextMappingChanged(new MDFContextMappingEvent(this, _originalContextUUID, replacementUUID, false));
            }
        }
    }

    private final ResolvingProxyMap _uuid2element = new ResolvingProxyMap(this, new ObjectAccessMap(String.class, Object.class, new MDFObjectAccessFilter(this), this));

    /**
     * Every thread starts with the given default. A set on one thread never affects another.
     */
    static final class BooleanThreadLocal extends ThreadLocal<Boolean> {

        private final Boolean defaultValue;

        public BooleanThreadLocal(Boolean defaultValue) {
            this.defaultValue = defaultValue;
        }

        @Override
        protected Boolean initialValue() {
            return defaultValue;
        }

    }

    /**
     * Each thread's first get builds its own cache through createInitialAccessCacheProvider. Being
     * an inner class, it needs the enclosing package instance.
     */
    final class AccessCacheThreadLocal extends ThreadLocal<IAccessCacheProvider> {

        private AccessCacheThreadLocal() {}

        @Override
        protected IAccessCacheProvider initialValue() {
            return createAccessCache();
        }

        protected IAccessCacheProvider createAccessCache() {
            return createInitialAccessCacheProvider();
        }

    }

    public static class DeSerializationClassCount {
        private final MDFClassImpl mdfClass;

        private final int _count;

        public DeSerializationClassCount(MDFClassImpl mdfClass, int count) {
            this.mdfClass = mdfClass;
            this._count = count;
        }

        public MDFClassImpl getMdfClass() {
            return mdfClass;
        }

        public int getCount() {
            return _count;
        }
    }

    /**
     * Narrows close() to throw no checked exception, so try-with-resources blocks need no catch.
     */
    public static interface MDFAutoCloseable extends AutoCloseable {

        @Override
        public void close();
    }

    private Map<String, String> _branchesUuid2name = new HashMap<String, String>();
    /**
     * Original context UUID to its set of replacements. The reverse map below maps each
     * replacement back to one original.
     */
    private AbstractMultiValueMap<String, String, Set<String>> _contextUUIDToReplacement = new MultiValueSetMap<>();
    private Map<String, String> _contextReplacementToUUID = new HashMap<>();
    private final ThreadLocal<Boolean> _checkAccesses = new BooleanThreadLocal(Boolean.TRUE);
    private IMDFModelAccess<?, ?> _database = new DefaultMDFModelAccess<>();

    /**
     * The active check runs before _timeSliceHandler, which starts as null, is used.
     */
    public Collection<ExistingModelSequence> getTimeSliceReservedModelSequences() {
        checkTimeSliceActive();
        return _timeSliceHandler.getReservedModelSequences();
    }

    @Override
    public Set<IModelSequence> getTimeSliceActiveModelSequences() {
        checkTimeSliceActive();
        return _timeSliceHandler.getActiveModelSequences();
    }

    /**
     * Union of owners over all reserved sequences. Duplicates collapse, and the result is empty
     * when nothing is reserved.
     */
    @Override
    public Collection<String> getAllReservationOwnerIds() {
        checkTimeSliceActive();
        Set<String> allReservationOwnerIds = new HashSet<String>();
        for (ExistingModelSequence modelSequence : getTimeSliceReservedModelSequences()) {
            allReservationOwnerIds.addAll(modelSequence.getReservationOwnerIds());
        }
        return allReservationOwnerIds;
    }

    @Override
    public long getOldestReservedModelSequenceNumber() {
        checkTimeSliceActive();
        return _timeSliceHandler.getOldestReservedSequenceNumber();
    }

    @Override
    public boolean supportsFeatureInfo() {
        return false;
    }

    public boolean supportsReferenceIterator() {
        return false;
    }

    /**
     * Objects collected for automatic check-in.
     */
    private final ThreadLocal<Collection<MDFObject>> _objectsToCheckin = new ThreadLocal<Collection<MDFObject>>();

    public IAccessFilterProvider getAccessFilterProvider() {
        return _clientAccessCacheProvider.getFilterAccessProvider();
    }

    public void checkTimeSliceHandlerValid() {
        _timeSliceHandler.checkValid();
    }

    /**
     * Returns null when no tracker exists or no service is registered, unless the metamodel
     * metadata requires authority; then it throws. With no metadata, null is returned.
     */
    @Override
    public IAuthorityProvider<?, ?, ?> getAuthorityProvider() {
        IAuthorityProvider authorityProvider = null;
        if (this._authorityTracker != null) {
            authorityProvider = this._authorityTracker.getService();
        }
        // keine Rechteprüfung, wenn MetaModell keine Rollen unterstützt
        if (authorityProvider == null && this._metaData != null && this._metaData.supportsAuthority()) {
            throw new RuntimeException("No Rights and Roles available, even if they are required.");
        }
        return authorityProvider;
    }

    /**
     * Read once at class load. Any value other than "true" (case ignored) gives false.
     */
    protected static final boolean NO_DEFAULT_VALUE_SERVICE = Boolean
            .valueOf(System.getProperty("noDefaultValueService", "false")).booleanValue();

    private ServiceTracker<IAuthorityProvider, IAuthorityProvider> _authorityTracker;

    /**
     * Outside a running OSGi bundle no tracker is created, so getAuthorityProvider sees
     * _authorityTracker as null. The tracker stays open once opened.
     */
    private void initTrackers() {
        if (MDFActivator.getDefault() == null) {
            return;
        }
        AuthorityProviderFilter authFilter = new AuthorityProviderFilter(this._metamodelIdentifier, this._metaData);
        BundleContext bundleContext = MDFActivator.getDefault().getBundle().getBundleContext();
        this._authorityTracker = new ServiceTracker<IAuthorityProvider, IAuthorityProvider>(bundleContext, IAuthorityProvider.class, authFilter);
        this._authorityTracker.open();

    }

    /**
     * Marks are buffered per uuid, and a later call for the same uuid overwrites the earlier flag.
     * The buffer is written as one batch once it holds more than 1000 entries, that is on the
     * 1001st distinct uuid. It is reset whether the batch succeeds or throws, and the SQLException
     * is rethrown unchecked.
     */
    public void markRichTextAsDeletionCandidate(String uuid, boolean markedAsCandidate) {
        if (this._allMarkedRichTextAsDeletionCandidateMap == null) {
            this._allMarkedRichTextAsDeletionCandidateMap = new HashMap<String, Boolean>();
        }
        this._allMarkedRichTextAsDeletionCandidateMap.put(uuid, markedAsCandidate);
        if (_allMarkedRichTextAsDeletionCandidateMap.size() > 1000) {
            try {
                MDFRichTextLocalDataBaseManager.markRichTextAsDeletionCandidateBatch(this,
                        _allMarkedRichTextAsDeletionCandidateMap);
            } catch (SQLException e) {
                throw new MDFRuntimeException(e);
            } finally {
                _allMarkedRichTextAsDeletionCandidateMap = null;
            }
        }

    }

    /**
     * Once set to true, the flag is never reset here. Nothing is recorded while flushing is
     * disabled.
     */
    public void markRichtextDBActivity() {
        if (this.isFlushingOfBendingRichtextsDisabled()) {
            return;
        }
        this._richtextDBActivity = true;
    }

    /**
     * Returns true when rights management is inactive, the bundle is not running, or no provider
     * is present (only a warning is logged). Returns false only when the metaclass authority is
     * neither creation nor creation without lock. getAuthorityProvider may throw.
     */
    public static boolean hasCreationRightsInRightsmanagement(final MDFOutermostPackage outermostPkg, Class<?> javaValueEquivalent) {

        // Check only, if there is rightsmanagement and the bundle is active
        if (outermostPkg.isRightsManagementActive() && MDFActivator.getDefault() != null) {
            IAuthorityProvider<?, ?, ?> authorityProvider = outermostPkg.getAuthorityProvider();
            if (authorityProvider != null) {
                RefEnum metaClassAuthority = authorityProvider
                        .getMetaClassAuthority((MDFClass) outermostPkg.getMetaObject(javaValueEquivalent));
                if (!(authorityProvider.getCreationAuthorityEnum().equals(metaClassAuthority)
                        || authorityProvider.getCreationWithoutLockAuthorityEnum().equals(metaClassAuthority))) {
                    return false;
                }
            } else {
                Log.warning("Authority Provider is not present.");
            }
        }
        return true;
    }

    /**
     * Undo removes the key outright; it does not restore a name the key held before.
     */
    static final class BranchNameUndoableAction implements MDFUndoableAction {

        private final MDFOutermostPackageImpl _outermostPackage;
        private final String _key;
        private final String _value;

        public BranchNameUndoableAction(MDFOutermostPackageImpl outermostPackage, String key, String value) {
            this._outermostPackage = outermostPackage;
            this._key = key;
            this._value = value;
        }

        @Override
        public void undo() {
            _outermostPackage._branchesUuid2name.remove(this._key);
        }

        @Override
        public void redo() {
            _outermostPackage._branchesUuid2name.put(this._key, this._value);
        }
    }

    private Map<String, Boolean> _allMarkedRichTextAsDeletionCandidateMap = null;
    /** null until richtext database activity has been marked, then true. */
    private Boolean _richtextDBActivity = null;
    private boolean _disableUUIDs = false;

    /**
     * A null configuration is ignored. A scope handler is required only when scope definition mode
     * is on.
     */
    @Override
    public void configure(IMDFBridgeConfiguration configuration) {
        if (configuration != null) {
            this._metamodelIdentifier = configuration.getMetamodelIdentifier();
            this._metaData = (IMDFMetamodelMetadata) configuration.getMetamodelMetadata();
            // Must run after _metamodelIdentifier and _metaData are set, because the tracker
            // filter is built from them.
            initTrackers();
            if (configuration.hasScopeDefinitionMode()) {
                IMDFScopeHandler mdfScopeHandler = getMdfScopeHandler();
                if (mdfScopeHandler == null) {
                    throw new RuntimeException("MDFOutermostPackageImpl.missingScopeDefinitionHandler");
                }
                MDFScopeConfiguration mdfConfiguration = new MDFScopeConfiguration();
                // hasScopeDefinitionMode is always true at this point.
                mdfConfiguration.setScopeDefinitionMode(configuration.hasScopeDefinitionMode());
                mdfScopeHandler.configure(mdfConfiguration);
            }
        }
    }

    public void addTimeSliceListener(ITimeSliceListener timeSliceListener) {
        if (isTimeSliceActive()) {
            checkTimeSliceHandlerValid();
            _timeSliceHandler.addTimeSliceListener(timeSliceListener);
        }
    }

    /**
     * Unknown database knowledge (null) counts as supported. Only an explicit lack of marker
     * attribute support, or the system property, turns this off.
     */
    public boolean supportsMarkerAttributes() {

        if (NO_DEFAULT_VALUE_SERVICE) {
            return false;
        }

        if (_database != null && _database.getDatabaseSupportKnowledge() != null && !_database.getDatabaseSupportKnowledge().hasMarkerAttributeSupport()) {
            return false;
        }
        return true;
    }

    private IMetamodelIdentifier _metamodelIdentifier;

    private IMDFMetamodelMetadata _metaData;

    private MDFTimeSliceHandler _timeSliceHandler = null;

    private static long SERIALVERSION_ID_OUTERMOST = 8;

    /**
     * Example: a package serial version of 3 gives 3 + 8 = 11, and the string form becomes "<model
     * name>:11".
     */
    @Override
    public long getCombinedSerialVersionId() {
        return this.getSerialVersionID() + MDFOutermostPackageImpl.SERIALVERSION_ID_OUTERMOST;
    }

    @Override
    public String getCombinedSerialVersionString() {
        return this.mdfGetModelName() + ":" + this.getCombinedSerialVersionId();
    }

    /**
     * One-way switch: nothing here turns UUIDs back on. The flag is set before the objects are
     * stripped, so it stays true even if a removal throws. Every value in the identity map must be
     * an MDFObjectImpl for the cast below.
     */
    public void disableUUIDs() {
        if (!_disableUUIDs) {
            if (hasReusableContainerSupport()) {
                throw new IllegalStateException("disabling UUIDs is not possible for models with reuse support");
            }
            _disableUUIDs = true;
            /* Remove the UUIDs of all objects and clear the identity map */
            try (
                    MDFAutoCloseable close = execWithAuthorityManagementDisabled();) {
                final Iterator<?> iterator = _uuid2element.entrySet().iterator();
                while (iterator.hasNext()) {
                    final Map.Entry<?, ?> entry = (Map.Entry<?, ?>) iterator.next();
                    ((MDFObjectImpl) entry.getValue()).removeUUIDSilent();
                }
                _uuid2element.clear();
            }
        }
    }

    public boolean areUUIDsDisabled() {
        return _disableUUIDs;
    }

    private final ThreadLocal<Boolean> _disabledInvisibleChildrenException = new BooleanThreadLocal(Boolean.FALSE);

    /**
     * Unlike the other exec methods, this flag is a plain field shared by all threads, not a
     * ThreadLocal. close() puts back the value held when the object was created.
     */
    public MDFAutoCloseable execDisabledAuthorityInvalidation() {
        return new MDFAutoCloseable() {

            private Boolean previousValue;

            {
                this.previousValue = _disableAuthorityInvalidation;
                previousValue = _disableAuthorityInvalidation;
                _disableAuthorityInvalidation = true;
            }

            @Override
            public void close() {
                if (this.previousValue != null) {
                    _disableAuthorityInvalidation = this.previousValue;
                }
            }
        };
    }

    private Boolean _disableAuthorityInvalidation = false;

    public boolean isInvisibleChildrenExceptionDisabled() {
        return this._disabledInvisibleChildrenException.get().booleanValue();
    }

    @Override
    public void registerTimeSliceValueCollection(ITimeSliceValueCollection timeSliceValueCollection) {
        _timeSliceHandler.registerTimeSliceValueCollection(timeSliceValueCollection);
    }

    private final ClientAccessCacheProvider _clientAccessCacheProvider = new ClientAccessCacheProvider();
    protected boolean _hasThreadLocalAccessCache = false;

    /**
     * Only the shared client cache is evicted. With thread-local access caches this does nothing.
     */
    void removeArtifactFromAuthorityCaches(MDFBaseObjectImpl mdfObject) {
        if (!_hasThreadLocalAccessCache) {
            _clientAccessCacheProvider.removeFromCache(mdfObject);
        }
    }

    /**
     * Read once at class load. It defaults to true and is the global switch checked first in
     * isEvaluatingIsChangeable.
     */
    private static final boolean IS_CHANGEABLE_EVALUATION =
            Boolean.valueOf(System.getProperty("evaluateMDFIsChangeable", "true")).booleanValue();
    private IsChangeableEvaluator _isChangeableEvaluator = null;
    private boolean _isChangeableEvaluatorInitialized = false;

    /**
     * Resolved only once. A null result is kept, including one from a call made before configure
     * set _metaData.
     */
    IsChangeableEvaluator getIsChangeableEvaluator() {
        if (!_isChangeableEvaluatorInitialized) {
            if (this._metaData != null) {
                this._isChangeableEvaluator = this._metaData.getIsChangeableEvaluator();
            }
            this._isChangeableEvaluatorInitialized = true;
        }
        return _isChangeableEvaluator;
    }

    /**
     * Restores the previous per-package state on close, so nested blocks keep the outer setting.
     */
    public MDFAutoCloseable execWithDisabledIsChangeableEvaluation() {
        return new MDFAutoCloseable() {
            private boolean previousValue;

            {
                previousValue = getOutermostPackageStates().isChangeableEvaluation;
                getOutermostPackageStates().isChangeableEvaluation = false;
            }

            @Override
            public void close() {
                getOutermostPackageStates().isChangeableEvaluation = this.previousValue;
            }
        };
    }

    public boolean isEvaluatingIsChangeable() {
        if (!IS_CHANGEABLE_EVALUATION) { // overall disabled
            return false;
        }
        // Disabled for this call
        if (!getOutermostPackageStates().isChangeableEvaluation) {
            return false;
        }
        // no evaluation present
        if (getIsChangeableEvaluator() == null) {
            return false;
        }
        // otherwise
        return true;
    }

    /**
     * Disables inferred identity handling until the returned object is closed.
     */
    public MDFAutoCloseable execWithDisabledInferredIdentityHandling() {
        return new MDFAutoCloseable() {
            private boolean previousValue;

            {
                previousValue = getOutermostPackageStates().inferredIdentityHandling;
                getOutermostPackageStates().inferredIdentityHandling = false;
            }

            @Override
            public void close() {
                getOutermostPackageStates().inferredIdentityHandling = this.previousValue;
            }
        };
    }

    /**
     * Returns the state flag itself. It is false while an execWithDisabledInferredIdentityHandling
     * block is open.
     */
    public boolean isDisabledInferredIdentityHandling() {
        return getOutermostPackageStates().inferredIdentityHandling;
    }

    /**
     * Starts an operation as marked by {@link MDFOutermostPackageImpl#operationStarted()} and
     * {@link MDFOutermostPackageImpl#operationFinished()}.
     */
    public MDFAutoCloseable execAsOperation() {
        // operationStarted runs on creation and operationFinished on close. Used with
        // try-with-resources, every start gets its finish even when the body throws.
        return new MDFAutoCloseable() {

            {
                operationStarted();
            }

            @Override
            public void close() {
                operationFinished();
            }
        };
    }

    /**
     * Whether the lock state is checked. It can be disabled so that set actions are
     * possible regardless of the current lock state.
     */
    private final ThreadLocal<Boolean> _checkLockState = new BooleanThreadLocal(Boolean.TRUE);

    /**
     * Disables the lock state check until the returned object is closed.
     */
    public MDFAutoCloseable execWithDisabledCheckLockState() {
        // Per thread. close() restores the saved value rather than true, so nested blocks work: an
        // inner close leaves the outer block still disabled.
        return new MDFAutoCloseable() {

            private Boolean previousValue;

            {
                this.previousValue = _checkLockState.get();
                _checkLockState.set(false);
            }

            @Override
            public void close() {
                _checkLockState.set(this.previousValue);
            }
        };
    }

    public MDFAutoCloseable execWithDisabledCheckAccess() {
        return new MDFAutoCloseable() {

            private Boolean previousValue;

            {
                this.previousValue = _checkAccesses.get();
                _checkAccesses.set(false);
            }

            @Override
            public void close() {
                _checkAccesses.set(this.previousValue);
            }
        };
    }

    /**
     * The constructor replaces this thread's check-in set with a new empty one, dropping earlier
     * contents. It also turns off access checks and turns on check-in propagation. close()
     * restores both saved flags.
     */
    class AutoCheckinPropagation implements IStateEntry {

        private boolean savedCheckAccess;
        private boolean savedAutoPropagateCheckin;

        public AutoCheckinPropagation() {
            _objectsToCheckin.set(new HashSet<MDFObject>());
            savedCheckAccess = isCheckAccess();
            savedAutoPropagateCheckin = isAutomaticallyPropagateCheckinFromParent();
            setCheckAccess(false);
            setAutomaticallyPropagateCheckinFromParent(true);
        }

        @Override
        public void close() {
            try {
                final Iterator<?> autoCheckInIterator = CheckinUtil
                        .collectNeedObjectsForCheckinJustHierarchy(_objectsToCheckin.get()).iterator();
                while (autoCheckInIterator.hasNext()) {
                    final MDFObject next = (MDFObject) autoCheckInIterator.next();
                    if (next instanceof MDFObjectStateFlags) {
                        ((MDFObjectStateFlags) next).setCheckoutStatus(false);
                    }
                }
            } finally {
                _objectsToCheckin.set(new HashSet<MDFObject>());
                setCheckAccess(savedCheckAccess);
                setAutomaticallyPropagateCheckinFromParent(savedAutoPropagateCheckin);
            }
        }
    }

}
