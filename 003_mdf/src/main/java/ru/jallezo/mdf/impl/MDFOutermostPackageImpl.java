package ru.jallezo.mdf.impl;
import vellavex.commonresources.uidispatch.IModalContextSynchronizer;
import vellavex.core.mm.container.IModelChangeVisitor;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.core.mm.container.MoveInContextSync;
import vellavex.mdf.IDefaultValueHandler;
import vellavex.mdf.IMDFModelAccess;
import vellavex.mdf.ITimeSliceReservation;
import vellavex.mdf.IsChangeableEvaluator;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.mdf.creation.IMDFObjectCreator;
import vellavex.mdf.mmregistry.IMDFMetamodelMetadata;
import vellavex.mdf.scope.IMDFScopeHandler;
import vellavex.mmregistry.IMetamodelIdentifier;
import vellavex.utilities.Pair;
import vellavex.utilities.collections.AbstractMultiValueMap;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.collections.MultiValueMap;
import vellavex.utilities.collections.MultiValueSetMap;
import vellavex.uuid.ComposedUUID;
import com.elredor.generalStore.model.authority.IAccessCacheProvider;
import com.elredor.generalStore.model.authority.IAuthorityProvider;

import gnu.trove.map.TObjectByteMap;
import gnu.trove.map.TObjectDoubleMap;
import gnu.trove.map.TObjectFloatMap;
import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.TObjectLongMap;
import gnu.trove.map.TObjectShortMap;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import javax.jmi.reflect.RefClass;

import almeRel.ObjectAccessMap;
import almeRel.DefaultProgressMonitor;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

import ru.jallezo.mdf.ext.DummyMDFContainerKnowledge;
import ru.jallezo.mdf.ext.IExecutionWithIgnoreDisabledReuseByBranching;
import ru.jallezo.mdf.ext.IMContainerStructuredSync;
import ru.jallezo.mdf.ext.IMDFAutoValueSetter;
import ru.jallezo.mdf.ext.IMDFNameProvider;
import ru.jallezo.mdf.ext.IMDFStructuredSyncChecker;
import ru.jallezo.mdf.ext.IMDFStructuredSyncCheckerArtifactSet;
import ru.jallezo.mdf.ext.IPostCloneRelationService;
import ru.jallezo.mdf.ext.IXMIIDGenerator;
import ru.jallezo.mdf.ext.MDFBaseObject;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFContainerKnowledge;
import ru.jallezo.mdf.ext.MDFFile2;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFReuseUnit;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.ext.MDFVolatileMap;
import ru.jallezo.mdf.ext.event.IFlagChangeListener;
import ru.jallezo.mdf.ext.event.IMDFBranchChangedListener;
import ru.jallezo.mdf.ext.event.IMDFContextMappingChangedListener;
import ru.jallezo.mdf.ext.event.IMDFInvalidUndoRedoActionListener;
import ru.jallezo.mdf.ext.event.IMDFOperationStartedFinishedListener;
import ru.jallezo.mdf.ext.event.IMDFRefusedActionListener;
import ru.jallezo.mdf.ext.event.MDFFeatureEvent;
import ru.jallezo.mdf.ext.event.MDFFeatureListener;
import ru.jallezo.mdf.ext.event.MDFRefusedActionEvent;
import ru.jallezo.mdf.ext.event.MDFSummarizableFeatureListener;
import ru.jallezo.mdf.ext.event.MDFSyncContextOnlyListener;
import ru.jallezo.mdf.ext.undo.MDFUndoManager;
import ru.jallezo.mdf.impl.memory.MDFMemoryHighWatermark;
import ru.jallezo.mdf.impl.timeslice.IModelSequenceProvider;
import ru.jallezo.mdf.impl.timeslice.MDFTimeSliceHandler;
import ru.jallezo.mdf.impl.timeslice.collections.TimeSliceHashMap;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.TimeSliceSensitiveMap;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.TimeSliceSensitiveSet;
import ru.jallezo.mdf.ownership.IDetailedOwnershipEvaluator;

/**
 * The implementation of the outermost MDF package.
 */
public abstract class MDFOutermostPackageImpl extends MDFPackageImpl implements ITimeSliceReservation,
		MDFOutermostPackage, IInteralMDFOutermostPackage, IModelSequenceProvider {

	
	/**
	 * Read once when the class loads, from the system property "delayedCheckout" with "true" as
	 * the default. Boolean.valueOf gives false for any value other than "true" in any letter case,
	 * so a misspelt value turns the feature off.
	 */
	protected static final boolean DELAYED_CHECKOUT = Boolean.valueOf(System.getProperty("delayedCheckout", "true"));
	
	
	/**
	 * Not static, so every thread's first get() builds its cache through this package's
	 * createInitialAccessCacheProvider. Each thread therefore gets its own provider, tied to the
	 * package that owns the field.
	 */
	final class AccessCacheThreadLocal extends ThreadLocal {

		/**
		 * Private, so the only instance is the one created in this class's own field initialiser.
		 */
		private AccessCacheThreadLocal() {
		}

		// This ThreadLocal (like BooleanThreadLocal and IntegerThreadLocal) only exists to give
		// ThreadLocal a default value.
		protected IAccessCacheProvider createAccessCache() {
			// Runs lazily on the first get() in a thread, and again after remove(), not when the
			// ThreadLocal is constructed.
			return MDFOutermostPackageImpl.this.createInitialAccessCacheProvider();
		}

		@Override
		protected Object initialValue() {
			return createAccessCache();
		}
		
	}
	
	/**
	 * Every thread starts with the default given here. A set() in one thread never shows in
	 * another, and remove() brings that thread back to the default.
	 */
	final static class BooleanThreadLocal extends ThreadLocal<Boolean>{
		private final Boolean defaultValue;
		public BooleanThreadLocal(Boolean defaultValue) {
			super();
			this.defaultValue = defaultValue;
		}
		@Override
		protected Boolean initialValue() {
			return defaultValue;
		};
	}
	private boolean _isDefaultValueHandlerInitialized = false;
	
	/**
	 * Collects the artifacts that need a branch while the package-wide
	 * _ignoreDisabledReuseByBranching is set. After close() the collection is gone, so the
	 * instance must not be used any further.
	 */
	public class IgnoreDisabledReuseByBranching implements IExecutionWithIgnoreDisabledReuseByBranching {
		
		private Collection<MDFObject> artifactsRequiringBranch = new HashSet<MDFObject>();

		@Override
		public void close() {
			// This clears the package-wide field, whichever instance is stored there. One close()
			// therefore ends the mode for the whole package.
			_ignoreDisabledReuseByBranching = null;
			// From here on getArtifactsRequiringBranch returns null and putArtifactRequiringBranch
			// throws NullPointerException.
			artifactsRequiringBranch = null;
		}

		@Override
		public Collection<MDFObject> getArtifactsRequiringBranch() {
			return artifactsRequiringBranch;
		}

		@Override
		public void putArtifactRequiringBranch(MDFObject artifact) {
			artifactsRequiringBranch.add(artifact);
		}
	}

	/**
	 * A per-thread counter that starts at 0. Unlike a boolean flag it can record nested entries,
	 * because each level can raise and later lower it.
	 */
	static final class ReentrantCheckCounter extends ThreadLocal<Integer> {
		private ReentrantCheckCounter() {
		}

		@Override
		protected Integer initialValue() {
			return 0;
		}
	}

	/**
	 * Same behaviour as ReentrantCheckCounter, a per-thread integer starting at 0, kept as its own
	 * type for the container-sync counter.
	 */
	static final class IntegerThreadLocal extends ThreadLocal<Integer> {
		private IntegerThreadLocal() {
		}

		@Override
		protected Integer initialValue() {
			return 0;
		}
	}

	private String _newXmiidPrefix = "a";
	private static final int MAX_COUNT_OF_REMEBERED_REFUSED_ACTIONS = 10;
	public static final String NAME_UNIQUENESS_SUFFIX_MAP = "nameUniquenessSuffixMap";
	private XMI11WriterSAX2 _xmiWriter;
	private XMI11ReaderSAX2 _xmiReader;
	private Set<IMDFNameProvider> _mdfNameProviders;

	/** Reference to the undo manager. */
	private MDFUndoManager _undoManager = null;
	/**
	 * Events start out disabled. Listeners get nothing until the policy is changed.
	 */
	protected MDFOutermostPackage.EVENT_POLICY _eventPolicy = MDFOutermostPackage.EVENT_POLICY.DISABLED;
	public int _operationDepthCount = 0;
	private ArrayList<MDFSummarizableFeatureListener> _summarizableListener = new ArrayList<MDFSummarizableFeatureListener>();
	private ArrayList<MDFFeatureListener> _listeners = new ArrayList<MDFFeatureListener>();
	/**
	 * The roots of this package.
	 */
	private Set<MDFObject> _roots = new TimeSliceSensitiveSet<MDFObject>(this, new HashSet<MDFObject>());
	
	/**
	 * Separate mutex for _roots. The set itself is a time-slice sensitive wrapper, so this lock
	 * guards compound operations on it.
	 */
	private final Object _rootsSync = new Object();

	/**
	 * Time-slice sensitive, so entries follow the active time slice like _roots does. Access it
	 * under _tempLastParentObjectSyncer.
	 */
	private Map<MDFObject, MDFOutermostPackageImpl.LastParentInfo> _tempLastParentObject = new TimeSliceSensitiveMap<>(this, new TimeSliceHashMap<>(this, MDFObject.class, MDFOutermostPackageImpl.LastParentInfo.class));
	// Separate mutex for _tempLastParentObject.
	private final Object _tempLastParentObjectSyncer = new Object();
	/**
	 * The maximum temporary root count.
	 */
	private int _temporaryMaxRootCount = 0;
	private ArrayList<MDFFeatureEvent> _events = new ArrayList<MDFFeatureEvent>();
	/**
	 * Here we store objects by uuid.
	 */
	private final ResolvingProxyMap _uuid2element = new ResolvingProxyMap(this,new ObjectAccessMap<>(String.class, Object.class,new MDFObjectAccessFilter(this), this));

	/**
	 * Here we store objects by xmi id.
	 */
	private final ResolvingProxyMap _xmiid2element = new ResolvingProxyMap(this, new ObjectAccessMap<>(String.class, Object.class,	new MDFObjectAccessFilter(this), this));
	/**
	 * All of this stuff is for disabling the rights management temporarily:
	 */
	public boolean _isRightsManagementInitiallyEnabled = false;
	private boolean _isRightsManagementDisabledForAllThreads = false;
	/**
	 * Per-thread switch that starts as false.
	 */
	private final ThreadLocal<Boolean> _disabledInvisibleChildrenException = new BooleanThreadLocal(Boolean.FALSE);

	/**
	 * Explicit lock, separate from the _fullReadOnly flag it sits beside.
	 */
	private ReentrantLock _fullReadOnlyLock = new ReentrantLock();

	/**
	 * Per-thread counterpart of _dynamicLoadEnabled. Every thread starts with dynamic loading on.
	 */
	private final ThreadLocal<Boolean> _dynamicLoadEnabledThreadLocal = new BooleanThreadLocal(true);
	/**
	 * If "true", rights checking is actually active. Threadwise.
	 * Created lazily, see getIsRightsManagementActiveThreadLocal().
	 */
	private ThreadLocal<Boolean> _isRightsManagementActive;
	
	/**
	 * If "false" -> don't load anything dynamically anymore.
	 */
	private boolean _dynamicLoadEnabled = true;
	/**
	 * The package starts out valid.
	 */
	private boolean _valid = true;

	private boolean _duringDynamicReload;
	private boolean _duringDynamicUnload;

	private Object _extendedMoveSync = new Object();

	/**
	 * The last thread which has tried to access this package.
	 */
	private Thread _oldThread = null;

	private MDFMemoryHighWatermark _memoryHighWatermark = null;

	/** this is a map of a multi-value map, which maps a lower bound type onto a map that maps a reference onto the inverse linked object**/
	private Map<String, Map<RefClass, Map<Object, MDFObject>>> _linkedWithCacheByAttribute;
	
	private Map<String, MDFClass> _className2Proxy = new HashMap<String, MDFClass>();
	
	private MDFOutermostPackageStates _outermostPackageStates = new MDFOutermostPackageStates();

	/**
	 * For disabling reloading of Richtexts at all. Default Value is true.
	 */
	private final ThreadLocal<Boolean> _isReloadingOfRichTextsEnabled = new BooleanThreadLocal(true);

	/**
	 * For disabling reloading of empty Richtexts. Default Value is true.
	 */
	private final ThreadLocal<Boolean> _isReloadingOfEmptyRichTextsEnabled = new BooleanThreadLocal(true);

	private ThreadLocal<Boolean> _isMergeOfRichTextDataBasesEnabled = new BooleanThreadLocal(Boolean.TRUE);
	private ThreadLocal<Boolean> _isRunningWithEnsuredContext = new BooleanThreadLocal(Boolean.FALSE);

	/**
	 * Counters for xmi id allocation. Both the permanent and the temporary counter start at 0.
	 */
	private long _xmiIdAllocCounter = 0l;
	private IXMIIDGenerator _idMasterRepository = null;
	private long _temporaryXmiIdAllocCounter = 0;
	private String _modelName;
	private String _versionName;
	
	private IMDFModelBridge<?,?,?> _modelBridge;
	private Map<String, String> _branchesUuid2name = new HashMap<String, String>();
	private AbstractMultiValueMap<String, String, Set<String>> _contextUUIDToReplacement = new MultiValueSetMap();
	private Map<String, String> _contextReplacementToUUID = new HashMap<String, String>();
	
	/**
	 * If false the checking of the user accesses for checking in/out is disabled.
	 */
	private final ThreadLocal<Boolean> _checkAccesses = new BooleanThreadLocal(Boolean.TRUE);
	private final ThreadLocal<Boolean> _automaticallyPropagateCheckinFromParent = new BooleanThreadLocal(Boolean.FALSE);

	/** used for deferred checkin. **/
	private final ThreadLocal<Collection<MDFObject>> _objectsToCheckin = new ThreadLocal<>();

	/**
	 * If true there will be tests to assure that there is only one modifier running on an object.
	 */
	private final ThreadLocal<Boolean> _checkLockState = new BooleanThreadLocal(Boolean.TRUE);
	
	/**
	 *  If true there is only read access allowed on any object except administrative operations.
	 */
	private final ThreadLocal<Boolean> _readOnly = new BooleanThreadLocal(Boolean.FALSE);

	/**
	 * If true it is allowed to fix objects that do not really have revision branch but have been
	 * set by wrong algorithms.
	 */
	private final ThreadLocal<Boolean> _fixingRevisionBranch4NonVersionObjects = new BooleanThreadLocal(Boolean.FALSE);
	

	private boolean _fullReadOnly = false;

	
	/**
	 * Flag for enabling the filter for visible object. If true, 
	 * the roots of this package will reflect this flag
	 * and miss all construction objects (wizard and container containers).
	 */
	private final ThreadLocal<Boolean> _visibleObjectsFilterActive = new BooleanThreadLocal(Boolean.FALSE);

	private final ThreadLocal<Boolean> _runUndoable = new BooleanThreadLocal(Boolean.TRUE);

	private final ThreadLocal<Boolean> _treatAllRelationsAsInternal = new BooleanThreadLocal(Boolean.FALSE);

	/** is streamlining of containers enabled? */
    private final ThreadLocal<Integer> _syncContainers = new IntegerThreadLocal();
	
    /**
     * Per-thread depth counter starting at 0, so nested structured-sync checks in one thread can
     * be told apart from the outermost one.
     */
    private final ThreadLocal<Integer> _structuredSyncCheck = new ReentrantCheckCounter();
    
    private final ThreadLocal<Boolean> _structuredSyncCheckOnModelInit = new BooleanThreadLocal(Boolean.FALSE);
	
    private final ThreadLocal<Boolean> _prohibitedModelChange = new BooleanThreadLocal(Boolean.FALSE);
    
	/**
	 * A plain ThreadLocal with no initial value. get() returns null in every thread until that
	 * thread sets it.
	 */
	private ThreadLocal<String> _threadUUID = new ThreadLocal<String>();
    
	/**
	 * Together with _transactionUUID and _transactionRecursionCount this holds the state of the
	 * current transaction. _transactionSync and _transactionUUIDsync are the mutexes declared for
	 * it.
	 */
	private Thread _transactionThread = null;

	private String _transactionUUID = null;
	
    private int _transactionRecursionCount = 0;
    
	/**
	 * Starts with a default implementation, so the field is never null at construction.
	 */
	private IMDFModelAccess<?, ?> _database = new DefaultMDFModelAccess<>();


	/**
	 * This is the reference to the map implementation used by all volatile features. The key is the name of
	 * the feature.
	 */
	private final Map<String, MDFVolatileMap> _volatileMaps = new HashMap<String, MDFVolatileMap>();

	private Map<String, TObjectByteMap<MDFObject>> _lazyByteFeatures;

	private Map<String, TObjectShortMap<MDFObject>> _lazyShortFeatures;
	
	private Map<String, TObjectIntMap<MDFObject>> _lazyIntFeatures;

	private Map<String, TObjectLongMap<MDFObject>> _lazyLongFeatures;

	private Map<String, TObjectFloatMap<MDFObject>> _lazyFloatFeatures;
	
	private Map<String, TObjectDoubleMap<MDFObject>> _lazyDoubleFeatures;
	
	private Map<String, Map<MDFObject, Object>> _lazyObjectFeatures;

	private Map<String, Map<MDFObject, Object>> _lazyTo1Features;

	private Map<String, Map<MDFObject, List>> _lazyToManyFeatures;
	
	private List<IMDFOperationStartedFinishedListener> _operationStartedFinishedListener;
	
	/**
	 * keeps track which artifacts have been created, if dynamic load is off
	 */
	private Set<MDFObject> _newlyCreatedArtifacts = null;
	private DefaultProgressMonitor defaultNullProgressMonitor;
	
	/**
	 * Indicates if a richtext deletion candidate is active or not.
	 */
	private Map<String, Boolean> _allMarkedRichTextAsDeletionCandidateMap = null;
	private Boolean _richtextDBActivity = null;
	
	private final ThreadLocal<Boolean> _isDisabledExceptionForReuseRelativeRevisionNotAllowed = new BooleanThreadLocal(Boolean.FALSE);
	private boolean _disableUUIDs = false;
	

	private IsChangeableEvaluator _isChangeableEvaluator = null;
	private boolean _isChangeableEvaluatorInitialized = false;

	private final Object _containerTypesSync = new Object();
	private Map<String, MContainerType<?>> _containerTypesObjects = new TimeSliceSensitiveMap<>(this, new TimeSliceHashMap<>(this, String.class, MContainerType.class));
	
	private boolean _reusableContainerSupport = false;

	/**
	 * Static, so one instance is shared by every outermost package in the JVM.
	 */
	private static final MDFContainerKnowledge _mdfContainerKnowledge = new DummyMDFContainerKnowledge();

	private List<IMDFRefusedActionListener> _mdfRefusedActionListener = new ArrayList<IMDFRefusedActionListener>();

	private List<IMDFInvalidUndoRedoActionListener> _mdfUndoRedoActionListener = new ArrayList<IMDFInvalidUndoRedoActionListener>();

	private LinkedHashSet<IMDFBranchChangedListener> _mdfBranchChangedListener = new LinkedHashSet<IMDFBranchChangedListener>();

	private List<IMDFContextMappingChangedListener> _mdfContextMappingChangedListener = new ArrayList<IMDFContextMappingChangedListener>();

	protected MultiValueMap<MDFObjectWrapper, MDFObjectWrapper> _instancesWithLostTypesDuringOperation = new MultiValueMap<MDFObjectWrapper, MDFObjectWrapper>();

	protected boolean _hasThreadLocalAccessCache = false;

	/**
	 * Per-thread cache provider, built lazily through AccessCacheThreadLocal on each thread's
	 * first access.
	 */
	private final ThreadLocal<IAccessCacheProvider> _threadLocalAccessCacheProvider = new AccessCacheThreadLocal();

	private final ClientAccessCacheProvider _clientAccessCacheProvider = new ClientAccessCacheProvider();

	private Set<MDFObject> _readOnlyArtifacts = new HashSet<MDFObject>();
	
	private LinkedList<MDFRefusedActionEvent> _lastActionRefusedEvents = new LinkedList<MDFRefusedActionEvent>();

	/**
	 * Static and not final, so a change made from one package applies to all of them. -1 is the
	 * starting value.
	 */
	private static long LOG_LONGRUNNING_LISTENER = -1;

	private static final String DEBUG_LONGRUNNING_LISTENER = "LogMDFListenerLongerThan";
	
	/**
	 * Mask of the object status bits that are considered for the undo/redo mechanism.
	 *  "1" indicates that the bit is considered for the undo/redo mechanism.<br/>
	 *  "0" indicates the bit is not considered.
	 */
	private int _objectStatusFlagConsideredForUndo = 2;
	
	private IMDFScopeHandler _mdfScopeHandler;
	private IDetailedOwnershipEvaluator _ownershipEvaluator = null;
	private ServiceReference<IDetailedOwnershipEvaluator> _ownershipEvaluatorServiceReference = null;
	
	
	private List<MDFObject> _syncContextOnlyArtifacts = new ArrayList<MDFObject>();
	
	private Object _changedFilesLock = new Object();
	
	private Collection<MDFFile2> _possibleFileChanges = new HashSet<MDFFile2>();
	
	private List<Pair<MDFObject, MDFObject>> _artifactsMovedInContext = new ArrayList<Pair<MDFObject,MDFObject>>();

	private List<MoveInContextSync> _movedInContextSyc = new ArrayList<MoveInContextSync>();

	/**
	 * Only the uuid map is touched; the xmi id map keeps its flags. The inner map must be a
	 * TimeSliceSensitiveMap that wraps an ObjectAccessMap, otherwise either cast throws
	 * ClassCastException.
	 */
	public void setUUIDMapConrolFlag(int sizeControl, boolean checkAccess) {
		TimeSliceSensitiveMap<?, ?> map = (TimeSliceSensitiveMap<?, ?>) _uuid2element.getInnerMap();
		ObjectAccessMap<?,?> ooMap = (ObjectAccessMap<?, ?>) map.getWrappedCollection();
		ooMap.setControlFlag(sizeControl, checkAccess);
	}
	
	
	private long _nextFreeNumericID = 1l;
	
	private Map<String, IMDFStructuredSyncCheckerArtifactSet> _structuredSyncArtifactsToCheck = new HashMap<String, IMDFStructuredSyncCheckerArtifactSet>();
	private Map<String, IMDFStructuredSyncChecker> _structuredSyncCheckers = null;
	private IDefaultValueHandler _defaultValueHandler= null;
	
	private Set<IMContainerStructuredSync> _containerStructuredSync;

	private Set<MContainerType<? extends MDFObject>> _containerTypesToCheckInOperationFinished = new HashSet<>();
	
	private Properties _domainMetaClassProperties = null;
	
	private ServiceTracker<IModalContextSynchronizer, IModalContextSynchronizer>  modalContextTracker;
	
	
	public static final String ALLOW_FACTORY_SETTING_MODIFICATION = "allowFactorySettingModification";
	
	private ServiceTracker<IPostCloneRelationService, IPostCloneRelationService> _cloneRelationService;

	/**
	 * A boxed Boolean starting at false. Assigning null here would make an unboxing read throw.
	 */
	private Boolean _disableAuthorityInvalidation = false;

	private ThreadLocal<Boolean> _disableAllMarkerSetting = new BooleanThreadLocal(Boolean.FALSE);
	private ThreadLocal<Boolean> _disableDefaultAttributeMarkerSetting = new BooleanThreadLocal(Boolean.FALSE);
	private ThreadLocal<Boolean> _disableChangedMarkerSetting = new BooleanThreadLocal(Boolean.FALSE);
	private boolean _disableTemporaryRoots = false;

	private Object _transactionSync = new Object();
	private Object _transactionUUIDsync = new Object();

	private ResourceBundle _bundle;

	private Map<String, String> _additionalMetamodelNLS;

	private boolean _notYetTriedToLoadBundle = true;

	private final HashMap<String, String> _nlsMap = new HashMap<String, String>();

	private Map<Class<? extends RefClass>, Class<? extends MDFObject>> _metaObjectProxyClass2InterfaceClass = new HashMap<>();
	
	protected final Map<Class<?>, MDFBaseObject> _metaObjects = new HashMap<>();

	private MDFOutermostPackage _metaRepository = null;

	private Object _containerInstancesSync = new Object();

	private Map<String,MContainerInstance<?>> _containerInstances = new TimeSliceSensitiveMap<>(this, new TimeSliceHashMap<>(this, String.class, MContainerInstance.class));

	private IMDFObjectCreator _mdfObjectCreator;

	/**
	 * The result is kept alongside a counter, so nested uses can share one result.
	 */
	IgnoreCheckInStatesAndLocksResult _ignoreCheckInStatedAndLocksResult = null;
	int _ignoreCheckInStatedAndLocksResultCounter = 0;

	/**
	 * Per-thread override that starts as false in every thread.
	 */
	ThreadLocal<Boolean> _forceDynamicLoad = new BooleanThreadLocal(Boolean.FALSE);
	
	/**
	 * Null while the ignore-disabled-reuse-by-branching mode is not active.
	 * IgnoreDisabledReuseByBranching.close() puts it back to null.
	 */
	IgnoreDisabledReuseByBranching _ignoreDisabledReuseByBranching = null;
	

	/**
	 * If true, no check point is done on the RichText data bases.
	 */
	private final ThreadLocal<Boolean> _richtextDBCheckpointDisabled = new BooleanThreadLocal(Boolean.FALSE);
	/**
	 * when UUIDs are changed, template and attachment files should be copied to
	 * follow their objects. This flag disables it.
	 */
	private final ThreadLocal<Boolean> _movingOfFileOnUuidChangeDisabled = new BooleanThreadLocal(Boolean.FALSE);

	/**
	 * delta model map
	 */
	private Map<String, IModelChangeVisitor<Object>> _deltamodelMap;
	/**
	 * Registrations and deregistrations are held here, apart from _deltamodelMap;
	 * _iteratesOverDeltamodelMap marks an iteration over that map.
	 */
	private Map<String, IModelChangeVisitor<Object>> _pendingDeltamodelRegistrations;
	private List<String> _pendingDeltamodelDeregistrations;
	/**
	 * Mutex for the delta model map and its pending changes.
	 */
	private Object _deltamodelTransactionSync = new Object();

	private Map<String, ComposedUUID> _illegalReusageUUIDs2OldVersionObjectUUID = new HashMap<String, ComposedUUID>();
	
	private Map<String, String> _morphedUUIDsForNewVersionObjects = new HashMap<String, String>();

	private String _collectingTransactionUUID;

	/**
	 * Path where all binary files used in Richtexts are stored.
	 */
	private File _richTextWorkspaceDirectory;

	private Set<IFlagChangeListener> _flagChangeListeners = new HashSet<>();

	private Map<MDFReuseUnit, Boolean> _cachedIsNewestRevisionOfReuseUnit;
	
	/**
	 * Mutex for _cachedIsNewestRevisionOfReuseUnit, which starts out null.
	 */
	private Object _cachedIsNewestRevisionOfReuseUnitSync = new Object();

	private boolean _iteratesOverDeltamodelMap;

	private List<MDFSyncContextOnlyListener> _syncContextOnlyListeners;
	
	private final ThreadLocal<Boolean> _fileAnalysisDisabled = new BooleanThreadLocal(Boolean.FALSE);

	private boolean _temporaryOutermost = false;
	
	/**
	 * If true, RichText binary files are not flushed.
	 */
	private final ThreadLocal<Boolean> _flushingRichTextsDisabled = new BooleanThreadLocal(Boolean.FALSE);

	private static long SERIALVERSION_ID_OUTERMOST = 8L;

	protected Set<String> _nsURIs;

	private IMetamodelIdentifier _metamodelIdentifier;

	private long _allObjectsCountStatic = 0L;

	private IMDFMetamodelMetadata _metaData;

	/**
	 * Read once at class load from the system property "evaluateMDFIsChangeable". Missing means
	 * true; any value other than "true" means false.
	 */
	private static final boolean IS_CHANGEABLE_EVALUATION = Boolean.valueOf(System.getProperty("evaluateMDFIsChangeable",
			"true"));

	private Map<MDFTag, Map<MDFObject, List<String>>> _autoValue2MDFObjectsAutoValueAttribute = null;

	private Set<IMDFAutoValueSetter> _autoValueSetters;

	private MDFTimeSliceHandler _timeSliceHandler = null;

	private ServiceTracker<IAuthorityProvider, IAuthorityProvider> _authorityTracker;

	/**
	 * Read once at class load from the system property "noDefaultValueService". Only the value
	 * "true", in any letter case, makes it true.
	 */
	protected static final boolean NO_DEFAULT_VALUE_SERVICE = Boolean.valueOf(System.getProperty("noDefaultValueService",
			"false"));

	// Created lazily with the initial rights management state as default value.
	private ThreadLocal<Boolean> getIsRightsManagementActiveThreadLocal() {
		// The default is captured from _isRightsManagementInitiallyEnabled on the first call.
		// Changing that field afterwards does not change the starting value of threads that have
		// not yet set their own.
		if (_isRightsManagementActive == null) {
			_isRightsManagementActive = new BooleanThreadLocal(_isRightsManagementInitiallyEnabled);
		}
		return _isRightsManagementActive;
	}

}
