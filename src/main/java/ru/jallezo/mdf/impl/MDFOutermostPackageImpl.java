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

import ru.jallezo.mdf.impl.outermost.DeltaListenerRegistration;
import ru.jallezo.mdf.impl.outermost.MDFObjectMap;
import ru.jallezo.mdf.impl.outermost.OutermostPackageTransactionHandler;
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
import vi.mdf.nodsl.modeling.util.filesupport.richtext.MDFRichTextLocalDataBaseManager;
import ru.jallezo.mdf.ext.undo.MDFUndoManager;
import ru.jallezo.mdf.impl.memory.MDFMemoryHighWatermark;
import ru.jallezo.mdf.impl.timeslice.IModelSequenceProvider;
import ru.jallezo.mdf.impl.timeslice.MDFTimeSliceHandler;
import ru.jallezo.mdf.impl.timeslice.collections.TimeSliceHashMap;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.TimeSliceSensitiveMap;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.TimeSliceSensitiveSet;
import ru.jallezo.mdf.ownership.IDetailedOwnershipEvaluator;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.internal.authority.IUnfilteredArtifactsAccess;
import com.elredor.generalStore.model.FeatureChangeEvent;
import com.elredor.generalStore.model.IFeatureChangeCallback;
import com.elredor.generalStore.model.IFeatureChangeCallbackFactory;
import ru.jallezo.mdf.impl.mdfobject.NearestCommonParentForCheckoutChecker;
import ru.jallezo.mdf.impl.mdfobject.RelationAccessChecker;
import vi.mdf.nodsl.modeling.datatypes.ModelArtefactReferenceID;
import ru.jallezo.mdf.ext.xmi.XMIReader;
import ru.jallezo.mdf.ext.xmi.XMIWriter;
import java.time.Instant;
import java.util.Locale;
import vellavex.mdf.dblayer.IModelInfo;
import vi.mdf.nodsl.modeling.internal.serialization.SerializationConfigFactory;
import java.util.Objects;
import java.util.Optional;
import ru.jallezo.mdf.ext.IMDFLocalizationSupport;
import ru.jallezo.mdf.ext.IMDFMarkerPropagation;
import ru.jallezo.mdf.ext.MDFLocale;
import ru.jallezo.mdf.impl.timeslice.IModelSequenceUsage;
import ru.jallezo.mdf.impl.timeslice.collections.ITimeSliceCollectionCleanupListener;
import vellavex.utilities.IListenerRegistration;
import vellavex.utilities.ISafeAutoCloseable;
import ru.jallezo.mdf.ext.undo.IMDFUndoManagerProvider;
import javax.jmi.reflect.IAccessRestricted;
import vellavex.core.mm.container.lrs.ILRSKnowledgeBase;
import vellavex.core.mm.container.sync.MDFReuseSyncHint;
import vellavex.utilities.collections.IntCollection;
import vi.mdf.nodsl.modeling.internal.LostRelationsCollector;
import vi.mdf.nodsl.modeling.internal.ModelCacheConfiguration;
import vi.mdf.nodsl.modeling.internal.serialization.SerializationConfiguration;
import vi.mdf.nodsl.modeling.internal.localization.AbstractMDFLocalized;
import vi.mdf.nodsl.modeling.internal.lazyloading.IIncompletelyLoadedArtefactsFacade;

import vellavex.log.Log;
import vellavex.mdf.MDFActivator;
import vellavex.mdf.scope.MDFClientScopeHandler;
import vellavex.utilities.service.OSGIServiceUtil;
import gnu.trove.map.hash.THashMap;
import gnu.trove.map.hash.TObjectByteHashMap;
import gnu.trove.map.hash.TObjectDoubleHashMap;
import gnu.trove.map.hash.TObjectFloatHashMap;
import gnu.trove.map.hash.TObjectIntHashMap;
import gnu.trove.map.hash.TObjectLongHashMap;
import gnu.trove.map.hash.TObjectShortHashMap;
import ru.jallezo.mdf.ext.event.MDFRefusedAlreadyDeletedAction;
import ru.jallezo.mdf.ext.event.MDFRefusedCreationAccessAction;
import ru.jallezo.mdf.ext.event.MDFRefusedDisabledDynamicLoadAction;
import ru.jallezo.mdf.ext.event.MDFRefusedFeatureAccessAction;
import ru.jallezo.mdf.ext.event.MDFRefusedFeatureChangeAction;
import ru.jallezo.mdf.ext.event.MDFRefusedMetaClassAccessAction;
import ru.jallezo.mdf.ext.event.MDFRefusedMetaClassChangeAction;
import ru.jallezo.mdf.ext.event.MDFRefusedMissingLockAction;
import ru.jallezo.mdf.ext.event.MDFRefusedMissingSharedLockAction;
import ru.jallezo.mdf.ext.event.MDFRefusedNoDynamicLoadInOfflineAction;
import ru.jallezo.mdf.ext.event.MDFRefusedObjectAccessAction;
import ru.jallezo.mdf.ext.event.MDFRefusedObjectChangeAction;
import ru.jallezo.mdf.ext.event.MDFRefusedObjectProxyAccessAction;
import ru.jallezo.mdf.ext.event.MDFRefusedReadOnlyAction;
import ru.jallezo.mdf.ext.event.MDFRefusedReadOnlyAttributeAction;
import ru.jallezo.mdf.ext.event.RefuseReason;
import ru.jallezo.mdf.mof.impl.model.MOFModelPackageImpl;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.MDFObjectProxy;
import vellavex.mdf.ForeignOutermostProxyBuilder;
import vellavex.mdf.dblayer.StrategyHint;
import vellavex.utilities.concurrent.ICallable;
import vellavex.uuid.ComposedUUIDParser;
import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.utilities.GProgressMonitor;
import com.elredor.generalStore.utilities.UnmodifableMap;
import com.elredor.generalStore.utilities.UnmodifiableSet;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.TooManyListenersException;
import javax.jmi.reflect.RefObject;
import ru.jallezo.mdf.ext.MDFFeatured;
import java.lang.reflect.Method;
import javax.jmi.reflect.RefEnum;
import javax.jmi.reflect.RefStruct;
import ru.jallezo.mdf.ext.undo.MDFUndoProxyRelationChanged;
import ru.jallezo.mdf.ext.undo.MDFUndoProxyReplaced;
import ru.jallezo.mdf.ext.undo.MDFUndoProxyReplacedInOutermost;
import ru.jallezo.mdf.ext.undo.MDFUndoableAction;
import vellavex.core.mm.container.MContainerTypeImpl;
import vellavex.mdf.dblayer.IDynamicLoadService;
import vellavex.mdf.mdfdeltamodel.ErrorRelevantArtifacts;
import vellavex.mdf.modification.ModifiableState;
import vellavex.mdf.util.UUIDFactory;
import vellavex.utilities.service.OSGiServiceUse;
import vellavex.utilities.service.OptionalOSGiServiceUse;
import vellavex.utilities.status.IResultStatus;
import vellavex.utilities.status.MultiResultStatus;
import com.elredor.generalStore.model.GIllegalOppositeObjectAccessException;
import java.sql.SQLException;
import java.util.ConcurrentModificationException;
import com.elredor.generalStore.model.MDFStructureInfo;
import org.eclipse.core.runtime.IAdaptable;
import ru.jallezo.mdf.ext.IOperationService;
import ru.jallezo.mdf.ext.event.IUIEventClamp;
import vellavex.mdf.INLSResolver;
import vellavex.mdf.OSGiNLSResolver;
import vellavex.mdf.mmregistry.MetamodelNLSMetadataServiceHelper;
import vellavex.mmregistry.IMetamodelMetadata;
import vellavex.mmregistry.MetamodelIdentifier;
import vellavex.mmregistry.MetamodelMetadataServiceHelper;
import com.elredor.generalStore.model.GIllegalModelAccessException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import java.text.MessageFormat;
import javax.jmi.model.MofContainer;
import javax.jmi.reflect.RefBaseObject;
import java.util.concurrent.Callable;
import ru.jallezo.mdf.ext.IExecutionWithIgnoreCheckInStatesAndLocks;
import ru.jallezo.mdf.ext.IIgnoreCheckInStatesAndLocksResult;
import ru.jallezo.mdf.ext.IIgnoreDisabledReuseByBranching;
import ru.jallezo.mdf.ext.IStateEntry;
import ru.jallezo.mdf.impl.timeslice.exception.MDFTimeSliceUnsupportedOperationException;
import vellavex.utilities.concurrent.CallableAdapter;
import vellavex.utilities.status.ResultStatus;
import com.elredor.generalStore.model.IModelBridge;
import com.elredor.generalStore.utilities.UnmodifiableCollection;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.Status;
import ru.jallezo.mdf.ext.undo.MDFUndoTemporarilyReadonlyAttributeAction;
import vellavex.core.mm.container.AbstractMDFModelChange;
import vellavex.core.mm.container.MDFBranchChange;
import vellavex.core.mm.container.MDFContextMappingChange;
import vellavex.mdf.filesupport.IMDFFileManager;
import vellavex.utilities.ObjectUtils;
import javax.jmi.reflect.RefPackage;
import ru.jallezo.mdf.ext.event.MDFBranchEvent;
import ru.jallezo.mdf.ext.event.MDFContextMappingEvent;
import vellavex.core.mm.container.MContainerInstanceImpl;
import vellavex.log.utility.WorkBenchWorkspaceHelper;
import vellavex.utilities.collections.Triple;
import vellavex.utilities.fileaccess.FileUtil;
import com.elredor.generalStore.model.MDFDuplicateUUIDException;
import com.elredor.generalStore.model.MDFDuplicateXMIIDException;
import almeRel.FlagOps;
import almeRel.MDFObjectStateFlags;
import org.eclipse.core.runtime.IStatus;
import vellavex.authentication.ILogin;
import vellavex.mdf.filesupport.CheckForNewerDocumentsEnvironment;
import vellavex.mdf.util.IInvisibleArtifactDetector;
import java.util.EnumSet;
import org.osgi.framework.InvalidSyntaxException;
import ru.jallezo.mdf.ext.IShadowableObject;
import com.elredor.generalStore.model.MDFInvalidRepositoryRuntimeException;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map.Entry;
import org.osgi.framework.BundleContext;
import vellavex.mdf.MDFNoReadAccessProxy;
import vellavex.modelbridge.BridgeFactoryHelper;
import com.elredor.generalStore.model.MDFIncorrectSerializationException;
import java.util.ListIterator;
import org.eclipse.core.runtime.IProgressMonitor;
import ru.jallezo.mdf.ext.ISerializedModelInfoChecker;
import almeRel.StructuredSyncResults;
import ru.jallezo.mdf.ext.MDFFile;
import com.elredor.generalStore.model.MDFInvalidTimeSliceException;
import ru.jallezo.mdf.ext.MarkerAttributeTag;
import ru.jallezo.mdf.impl.timeslice.DefaultTimeSliceTransaction;
import ru.jallezo.mdf.impl.timeslice.IModelSequence;
import ru.jallezo.mdf.impl.timeslice.ExistingModelSequence;
import ru.jallezo.mdf.impl.timeslice.exception.MDFCommitTimeSliceException;
import ru.jallezo.mdf.impl.timeslice.exception.MDFMissingTimeSliceReadTransactionException;
import ru.jallezo.mdf.impl.timeslice.exception.MDFMissingTimeSliceWriteTransactionException;
import vellavex.mdf.IMDFBridgeConfiguration;
import vellavex.mdf.scope.MDFScopeConfiguration;
import vellavex.mdf.util.CheckinUtil;
import ru.jallezo.mdf.ext.IAccessFilterProvider;
import ru.jallezo.mdf.ext.ITimeSliceListener;
import ru.jallezo.mdf.impl.timeslice.AsyncMDFTimesliceCleanupHandler;
import ru.jallezo.mdf.ext.TimeSliceMode;
import vellavex.mdf.TimeSliceReservation;
import ru.jallezo.mdf.impl.timeslice.collections.ITimeSliceValueCollection;
import vellavex.core.mm.container.MContainer;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.set.hash.THashSet;
import ru.jallezo.mdf.ext.IAttributeValue;
import ru.jallezo.mdf.ext.IRelationChange;
import ru.jallezo.mdf.ext.event.IReadModelListener;

/**
 * The implementation of the outermost MDF package.
 */
public abstract class MDFOutermostPackageImpl extends MDFPackageImpl implements ITimeSliceReservation,
		MDFOutermostPackage, IInternalMDFOutermostPackage, IUnfilteredArtifactsAccess, IModelSequenceProvider,
		IMDFUndoManagerProvider {

	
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
	private Map<MDFObject, LastParentInfo> _tempLastParentObject = new TimeSliceSensitiveMap<>(this, new TimeSliceHashMap<>(this, MDFObject.class, LastParentInfo.class));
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
	private MDFObjectMap _uuid2element = new MDFObjectMap(this, new MDFObjectAccessFilter(this), MDFObjectMap.EMDFObjectMapType.UUID);

	/**
	 * Here we store objects by xmi id.
	 */
	private MDFObjectMap _xmiid2element = new MDFObjectMap(this, new MDFObjectAccessFilter(this), MDFObjectMap.EMDFObjectMapType.XMID);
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
	
	private MDFOutermostPackageStates _outermostPackageStates = MDFOutermostPackageStates.build();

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
	AbstractMultiValueMap<String, String, Set<String>> _contextUUIDToReplacement = new MultiValueSetMap();
	Map<String, String> _contextReplacementToUUID = new HashMap<String, String>();
	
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
	/**
	 * Transactions and the delta listeners that depend on them are kept by this handler.
	 */
	private final OutermostPackageTransactionHandler _transactionHandler = new OutermostPackageTransactionHandler(this);
    
	/**
	 * Starts with a default implementation, so the field is never null at construction.
	 */
	private IMDFModelAccess<?, ?> _database = new DefaultMDFModelAccess<>(this);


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
	private Map<String, MContainerType<?>> _containerTypesObjects = new TimeSliceSensitiveMap(this, new TimeSliceHashMap(this, String.class, MContainerType.class));
	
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
	
	private Collection<MDFFile> _possibleFileChanges = new HashSet<MDFFile>();
	
	private List<Pair<MDFObject, MDFObject>> _artifactsMovedInContext = new ArrayList<Pair<MDFObject,MDFObject>>();

	private List<MoveInContextSync> _movedInContextSyc = new ArrayList<MoveInContextSync>();

	
	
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

	private ResourceBundle _bundle;

	private Map<String, String> _additionalMetamodelNLS;

	private boolean _notYetTriedToLoadBundle = true;

	private final HashMap<String, String> _nlsMap = new HashMap<String, String>();

	private Map<Class<? extends RefClass>, Class<? extends MDFObject>> _metaObjectProxyClass2InterfaceClass = new HashMap<>();
	
	protected final Map<Class<?>, MDFBaseObject> _metaObjects = new HashMap<>();

	private MDFOutermostPackage _metaRepository = null;

	private Object _containerInstancesSync = new Object();

	private Map<String,MContainerInstance<?>> _containerInstances = new TimeSliceSensitiveMap(this, new TimeSliceHashMap(this, String.class, MContainerInstance.class));

	private IMDFObjectCreator _mdfObjectCreator;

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

	private Map<String, ComposedUUID> _illegalReusageUUIDs2OldVersionObjectUUID = new HashMap<String, ComposedUUID>();
	
	private Map<String, String> _morphedUUIDsForNewVersionObjects = new HashMap<String, String>();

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

	private List<MDFSyncContextOnlyListener> _syncContextOnlyListeners;
	
	private final ThreadLocal<Boolean> _fileAnalysisDisabled = new BooleanThreadLocal(Boolean.FALSE);

	private boolean _temporaryOutermost = false;
	
	/**
	 * If true, RichText binary files are not flushed.
	 */
	private final ThreadLocal<Boolean> _flushingRichTextsDisabled = new BooleanThreadLocal(Boolean.FALSE);

	private static long SERIALVERSION_ID_OUTERMOST = 8L;

	/**
	 * The classes a serialized model holds (attribute values of java.lang, java.math and java.util, localized
	 * values, and the enums and structures of metamodels); a stream holding any other class is refused.
	 */
	public static final ObjectInputFilter SERIALIZED_MODEL_FILTER = info -> {
		Class<?> type = info.serialClass();
		while (type != null && type.isArray()) {
			type = type.getComponentType();
		}
		if (type == null) {
			return ObjectInputFilter.Status.UNDECIDED;
		}
		return type.isPrimitive() || Set.of("java.lang", "java.math", "java.util").contains(type.getPackageName())
				|| RefEnum.class.isAssignableFrom(type) || RefStruct.class.isAssignableFrom(type) || AbstractMDFLocalized.class.isAssignableFrom(type)
						? ObjectInputFilter.Status.ALLOWED : ObjectInputFilter.Status.REJECTED;
	};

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

	
	/**
	 * Only values that differ from oldValue are stored, and writing oldValue back removes the
	 * entry. Booleans are kept as byte 1 or 0 in _lazyByteFeatures, so a boolean and a byte
	 * feature with the same classifier share one inner map.
	 */
	public void setLazyFeature(String metaFeatureClassifier, MDFObject obj, boolean value, boolean oldValue)
	{
		TObjectByteMap map = null;
		
		if (_lazyByteFeatures == null)
		{
			// With no map yet, an unchanged value needs no storage, and the outer map stays null.
			if (value == oldValue)
			{
				return;
			}

			_lazyByteFeatures = new THashMap();
			map = new TObjectByteHashMap();
			_lazyByteFeatures.put(metaFeatureClassifier, map);
			map.put(obj, value ? (byte)1 : 0);
		}
		else
		{
			map = _lazyByteFeatures.get(metaFeatureClassifier);
			if (map == null)
			{
				if (value == oldValue)
				{
					return;
				}

				map = new TObjectByteHashMap();
				_lazyByteFeatures.put(metaFeatureClassifier, map);
				map.put(obj, value ? (byte)1 : 0);
			}
			else
			{
				if (value == oldValue)
				{
					// The inner map is kept even when this removal leaves it empty. Neither outer
					// nor inner maps are ever dropped here.
					map.remove(obj);
				}
				else
				{
					map.put(obj, value ? (byte)1 : 0);
				}
			}
		}
	}

	/**
	 * oldValue is returned only while no map exists for the classifier. Once one exists, an object
	 * without an entry reads as Trove's no-entry value 0, which is false.
	 */
	public boolean getLazyFeature(String metaFeatureClassifier, MDFObject obj, boolean oldValue)
	{
		if (_lazyByteFeatures == null)
		{
			return oldValue;
		}

		TObjectByteMap map = _lazyByteFeatures.get(metaFeatureClassifier);
		if (map == null)
		{
			return oldValue;
		}

		// Any nonzero byte counts as true, so a byte value written under the same classifier is
		// also read here.
		byte result = map.get(obj);
		if (result != 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public void setLazyFeature(String metaFeatureClassifier, MDFObject obj, byte value, byte oldValue)
	{
		TObjectByteMap map = null;
		
		if (_lazyByteFeatures == null)
		{
			if (value == oldValue)
			{
				return;
			}

			_lazyByteFeatures = new THashMap();
			map = new TObjectByteHashMap();
			_lazyByteFeatures.put(metaFeatureClassifier, map);
			map.put(obj, value);
		}
		else
		{
			map = _lazyByteFeatures.get(metaFeatureClassifier);
			if (map == null)
			{
				if (value == oldValue)
				{
					return;
				}

				map = new TObjectByteHashMap();
				_lazyByteFeatures.put(metaFeatureClassifier, map);
				map.put(obj, value);
			}
			else
			{
				if (value == oldValue)
				{
					map.remove(obj);
				}
				else
				{
					map.put(obj, value);
				}
			}
		}
	}

	/**
	 * Example: after setLazyFeature("x", o, 5, 0), getLazyFeature("x", o2, 7) returns 0, not 7,
	 * because a map for "x" now exists and o2 has no entry in it. getLazyFeature("x", o, 7)
	 * returns 5.
	 */
	public byte getLazyFeature(String metaFeatureClassifier, MDFObject obj, byte oldValue)
	{
		if (_lazyByteFeatures == null)
		{
			return oldValue;
		}

		TObjectByteMap map = _lazyByteFeatures.get(metaFeatureClassifier);
		if (map == null)
		{
			return oldValue;
		}

		return map.get(obj);
	}

	public void setLazyFeature(String metaFeatureClassifier, MDFObject obj, short value, short oldValue)
	{
		TObjectShortMap map = null;
		
		if (_lazyShortFeatures == null)
		{
			if (value == oldValue)
			{
				return;
			}

			_lazyShortFeatures = new THashMap();
			map = new TObjectShortHashMap();
			_lazyShortFeatures.put(metaFeatureClassifier, map);
			map.put(obj, value);
		}
		else
		{
			map = _lazyShortFeatures.get(metaFeatureClassifier);
			if (map == null)
			{
				if (value == oldValue)
				{
					return;
				}

				map = new TObjectShortHashMap();
				_lazyShortFeatures.put(metaFeatureClassifier, map);
				map.put(obj, value);
			}
			else
			{
				if (value == oldValue)
				{
					map.remove(obj);
				}
				else
				{
					map.put(obj, value);
				}
			}
		}
	}

	public short getLazyFeature(String metaFeatureClassifier, MDFObject obj, short oldValue)
	{
		if (_lazyShortFeatures == null)
		{
			return oldValue;
		}

		TObjectShortMap map = _lazyShortFeatures.get(metaFeatureClassifier);
		if (map == null)
		{
			return oldValue;
		}
		return map.get(obj);
	}

	public void setLazyFeature(String metaFeatureClassifier, MDFObject obj, int value, int oldValue)
	{
		TObjectIntMap map = null;
		
		if (_lazyIntFeatures == null)
		{
			if (value == oldValue)
			{
				return;
			}

			_lazyIntFeatures = new THashMap();
			map = new TObjectIntHashMap();
			_lazyIntFeatures.put(metaFeatureClassifier, map);
			map.put(obj, value);
		}
		else
		{
			map = _lazyIntFeatures.get(metaFeatureClassifier);
			if (map == null)
			{
				if (value == oldValue)
				{
					return;
				}

				map = new TObjectIntHashMap();
				_lazyIntFeatures.put(metaFeatureClassifier, map);
				map.put(obj, value);
			}
			else
			{
				if (value == oldValue)
				{
					map.remove(obj);
				}
				else
				{
					map.put(obj, value);
				}
			}
		}
	}

	public int getLazyFeature(String metaFeatureClassifier, MDFObject obj, int oldValue)
	{
		if (_lazyIntFeatures == null)
		{
			return oldValue;
		}

		TObjectIntMap map = _lazyIntFeatures.get(metaFeatureClassifier);
		if (map == null)
		{
			return oldValue;
		}

		return map.get(obj);
	}

	public void setLazyFeature(String metaFeatureClassifier, MDFObject obj, long value, long oldValue)
	{
		TObjectLongMap map = null;
		
		if (_lazyLongFeatures == null)
		{
			if (value == oldValue)
			{
				return;
			}

			_lazyLongFeatures = new THashMap();
			map = new TObjectLongHashMap();
			_lazyLongFeatures.put(metaFeatureClassifier, map);
			map.put(obj, value);
		}
		else
		{
			map = _lazyLongFeatures.get(metaFeatureClassifier);
			if (map == null)
			{
				if (value == oldValue)
				{
					return;
				}

				map = new TObjectLongHashMap();
				_lazyLongFeatures.put(metaFeatureClassifier, map);
				map.put(obj, value);
			}
			else
			{
				if (value == oldValue)
				{
					map.remove(obj);
				}
				else
				{
					map.put(obj, value);
				}
			}
		}
	}

	public long getLazyFeature(String metaFeatureClassifier, MDFObject obj, long oldValue)
	{
		if (_lazyLongFeatures == null)
		{
			return oldValue;
		}

		TObjectLongMap map = _lazyLongFeatures.get(metaFeatureClassifier);
		if (map == null)
		{
			return oldValue;
		}

		return map.get(obj);
	}

	/**
	 * Values are compared with ==. NaN never equals oldValue and is always stored, while 0.0f and
	 * -0.0f count as equal, so -0.0f is not stored over 0.0f.
	 */
	public void setLazyFeature(String metaFeatureClassifier, MDFObject obj, float value, float oldValue)
	{
		TObjectFloatMap map = null;
		
		if (_lazyFloatFeatures == null)
		{
			if (value == oldValue)
			{
				return;
			}

			_lazyFloatFeatures = new THashMap();
			map = new TObjectFloatHashMap();
			_lazyFloatFeatures.put(metaFeatureClassifier, map);
			map.put(obj, value);
		}
		else
		{
			map = _lazyFloatFeatures.get(metaFeatureClassifier);
			if (map == null)
			{
				if (value == oldValue)
				{
					return;
				}

				map = new TObjectFloatHashMap();
				_lazyFloatFeatures.put(metaFeatureClassifier, map);
				map.put(obj, value);
			}
			else
			{
				if (value == oldValue)
				{
					map.remove(obj);
				}
				else
				{
					map.put(obj, value);
				}
			}
		}
	}

	public float getLazyFeature(String metaFeatureClassifier, MDFObject obj, float oldValue)
	{
		if (_lazyFloatFeatures == null)
		{
			return oldValue;
		}

		TObjectFloatMap map = _lazyFloatFeatures.get(metaFeatureClassifier);
		if (map == null)
		{
			return oldValue;
		}

		return map.get(obj);
	}

	/**
	 * The same == rules as the float variant apply: NaN is always stored, and 0.0 and -0.0 count
	 * as equal.
	 */
	public void setLazyFeature(String metaFeatureClassifier, MDFObject obj, double value, double oldValue)
	{
		TObjectDoubleMap map = null;
		
		if (_lazyDoubleFeatures == null)
		{
			if (value == oldValue)
			{
				return;
			}

			_lazyDoubleFeatures = new THashMap();
			map = new TObjectDoubleHashMap();
			_lazyDoubleFeatures.put(metaFeatureClassifier, map);
			map.put(obj, value);
		}
		else
		{
			map = _lazyDoubleFeatures.get(metaFeatureClassifier);
			if (map == null)
			{
				if (value == oldValue)
				{
					return;
				}

				map = new TObjectDoubleHashMap();
				_lazyDoubleFeatures.put(metaFeatureClassifier, map);
				map.put(obj, value);
			}
			else
			{
				if (value == oldValue)
				{
					map.remove(obj);
				}
				else
				{
					map.put(obj, value);
				}
			}
		}
	}

	public double getLazyFeature(String metaFeatureClassifier, MDFObject obj, double oldValue)
	{
		if (_lazyDoubleFeatures == null)
		{
			return oldValue;
		}

		TObjectDoubleMap map = _lazyDoubleFeatures.get(metaFeatureClassifier);
		if (map == null)
		{
			return oldValue;
		}

		return map.get(obj);
	}

	/**
	 * value and oldValue are compared by reference, not with equals, so an equal but distinct
	 * object is stored.
	 */
	public void setLazyFeature(String metaFeatureClassifier, MDFObject obj, Object value, Object oldValue) 
	{
		_lazyObjectFeatures = setLazyObjectOrArtifactFeature(_lazyObjectFeatures, metaFeatureClassifier, obj, value, oldValue);
	}

	/*
	 * Creates the map that holds the values of one lazy feature.
	 * <p>
	 * By default a time slice sensitive map is returned. Subclasses may override this method to
	 * use another map implementation.
	 * 
	 * @param metaFeatureClassifier The classifier of the meta model feature
	 * 
	 * @return The empty map. 
	 */
	protected <T_ValueType> Map<MDFObject, T_ValueType> createLazyObjectOrArtifactFeatureMap(String metaFeatureClassifier)
	{
		return new TimeSliceSensitiveMap<MDFObject, T_ValueType>(this, new TimeSliceHashMap(this, MDFObject.class, Object.class));
	}

	/**
	 * Returns the outer map, which the caller must assign back to its field, because a new outer
	 * map is created on the first stored value. The result is null only when lazyFeatures was null
	 * and nothing needed storing.
	 */
	private <T_ValueType> Map<String, Map<MDFObject, T_ValueType>> setLazyObjectOrArtifactFeature(Map<String, Map<MDFObject, T_ValueType>> lazyFeatures, String metaFeatureClassifier, MDFObject obj, T_ValueType value, T_ValueType defaultValue) 
	{
		Map<MDFObject, T_ValueType> map = null;

		Map<String, Map<MDFObject, T_ValueType>> result = lazyFeatures;
		
		if (result == null)
		{
			if (value == defaultValue)
			{
				return null;
			}

			result = new THashMap();
			// Created once per classifier, on the first stored value for it. Subclasses decide the
			// map type through the factory method.
			map = createLazyObjectOrArtifactFeatureMap(metaFeatureClassifier);
			result.put(metaFeatureClassifier, map);
			map.put(obj, value);
		}
		else
		{
			map = result.get(metaFeatureClassifier);
			if (map == null)
			{
				if (value == defaultValue)
				{
					return result;
				}

				map = createLazyObjectOrArtifactFeatureMap(metaFeatureClassifier);
				result.put(metaFeatureClassifier, map);
				map.put(obj, value);
			}
			else
			{
				if (value == defaultValue)
				{
					map.remove(obj);
				}
				else
				{
					map.put(obj, value);
				}
			}
		}
		
		return result;
	}

	public Object getLazyFeature(String metaFeatureClassifier, MDFObject obj, Object defaultValue)
	{
		return getLazyObjectOrArtifactFeature(_lazyObjectFeatures, metaFeatureClassifier, obj, defaultValue);
	}

	/**
	 * addressError is returned only when there is no outer map or no map for the classifier. For
	 * an object missing from an existing map, the result of that map's own get is returned
	 * instead.
	 */
	private static <T_ValueType>  T_ValueType getLazyObjectOrArtifactFeature(Map<String, Map<MDFObject, T_ValueType>> lazyFeatures, String metaFeatureClassifier, MDFObject obj, T_ValueType addressError)
	{
		if (lazyFeatures == null)
		{
			return addressError;
		}

		Map<MDFObject, T_ValueType> map = lazyFeatures.get(metaFeatureClassifier);
		if (map == null)
		{
			return addressError;
		}

		return map.get(obj);
	}

	/**
	 * Null is the default here, so passing null clears the object's entry.
	 */
	public void setLazyFeature(String metaFeatureClassifier, MDFObject obj, Object value) 
	{
		_lazyTo1Features = setLazyObjectOrArtifactFeature(_lazyTo1Features, metaFeatureClassifier, obj, value, null);
	}


	public Object getLazyFeature(String metaFeatureClassifier, MDFObject obj)
	{
		return getLazyObjectOrArtifactFeature(_lazyTo1Features, metaFeatureClassifier, obj, null);
	}

	/**
	 * oldCol must be a List, otherwise the cast throws ClassCastException. Attaching null has the
	 * same effect as detachLazyFeature.
	 */
	public void attachLazyFeature(String metaFeatureClassifier, MDFObject obj, Collection oldCol)
	{
		_lazyToManyFeatures = setLazyObjectOrArtifactFeature(_lazyToManyFeatures, metaFeatureClassifier, obj, (List)oldCol, null);
	}
	
	public void detachLazyFeature(String metaFeatureClassifier, MDFObject obj)
	{
		_lazyToManyFeatures = setLazyObjectOrArtifactFeature(_lazyToManyFeatures, metaFeatureClassifier, obj, null, null);
	}
	
	public List getLazyValueOfMultiFeature(String feature, MDFObject obj)
	{
		return getLazyObjectOrArtifactFeature(_lazyToManyFeatures, feature, obj, null);
	}

	/**
	 * The value of a lazily attached attribute, or initialValue while none is attached.
	 */
	public Object getLazyFeature(MDFAttributeInfo attribute, MDFObject obj, Object initialValue)
	{
		return getLazyFeature(attribute.getName(), obj, initialValue);
	}

	/**
	 * Attaches the value of an attribute lazily; a value equal to initialValue is not stored.
	 */
	public void setLazyFeature(MDFAttributeInfo attribute, MDFObject obj, Object value, Object initialValue)
	{
		setLazyFeature(attribute.getName(), obj, value, initialValue);
	}

	/**
	 * Attaches the target of a single relation lazily.
	 */
	public void setLazyFeature(MDFRelationInfo relation, MDFObject obj, Object target)
	{
		setLazyFeature(relation.getName(), obj, target);
	}
	
	/**
	 * This method creates the access cache provider that will be used to initialize the access cache 
	 * {@link ThreadLocal}.
	 * <p>
	 * Sub classes may override this method; by default it creates the simple
	 * {@link IAccessCacheProvider.SimpleAccessCacheProvider SimpleAccessCacheProvider}.
	 */
	public IAccessCacheProvider createInitialAccessCacheProvider()
	{
		return new IAccessCacheProvider.SimpleAccessCacheProvider();
	}

	public MDFOutermostPackageImpl()
	{
		super();
		initialize();
	}

	public MDFOutermostPackageImpl(MDFOutermostPackageImpl mdfOutermostPackageImpl)
	{
		super(mdfOutermostPackageImpl);
		initialize();
	}
	
	/**
	 * Runs from both constructors after super() and after this class's field initializers. So the
	 * "= null" initializers of the ownership fields cannot overwrite what it sets, and
	 * _lastActionRefusedEvents already exists when the listener is added. Subclass field
	 * initializers have not run yet at this point.
	 */
	private void initialize()
	{
		defaultNullProgressMonitor = new DefaultProgressMonitor();
		
		boolean isModelPackage = this instanceof MOFModelPackageImpl;
		
		// getMetaModelName is called during construction. A null name leaves the evaluator null.
		initializeOwnershipEvaluator();
		
		_mdfScopeHandler =  new MDFClientScopeHandler(this);
		
		// The threshold is static and shared by all instances, and it is re-read on every
		// construction. An unparsable value is logged and the previous value is kept.
		String property = System.getProperty("LogMDFListenerLongerThan");
		if (property != null)
		{
			try
			{
				LOG_LONGRUNNING_LISTENER = Long.parseLong(property);
			}
			catch (NumberFormatException ex)
			{
				Log.logException("The value ''{0}'' for the property ''{1}'' has to be Long!", ex, new Object[] {property, "LogMDFListenerLongerThan"});
			}
		}
			
		// Create a Service tracker for the IModalContextSynchronizer service.
		if( MDFActivator.getDefault() != null )
		{
			// Only created when the activator exists. Without it, modalContextTracker stays null.
			modalContextTracker =
				new ServiceTracker(   MDFActivator.getDefault().getBundle().getBundleContext()
					                , IModalContextSynchronizer.class
					                , null);
			modalContextTracker.open();
		}
		
		// All refused actions are recorded in a local queue.
		this.addMDFRefusedActionListener(new IMDFRefusedActionListener()
		{

			/**
			 * Stores the most recently refused action.
			 * 
			 * @param event The refused action.
			 */
			private void recordRefusedAction(MDFRefusedActionEvent event)
			{
				// The list itself is the lock, so any code reading it must synchronize on it too.
				synchronized (_lastActionRefusedEvents)
				{
					// Add the event to the end of the queue.
					_lastActionRefusedEvents.add(event);
					
					// Keeps only the 10 most recent events. For example, adding an 11th event
					// drops the oldest one.
					while (_lastActionRefusedEvents.size() > MAX_COUNT_OF_REMEBERED_REFUSED_ACTIONS)
					{
						// Remove the first event to keep the queue size.
						_lastActionRefusedEvents.removeFirst();
					}
				}
			}
			public void refusedObjectChange(MDFRefusedObjectChangeAction action)
			{
				recordRefusedAction(action);
			}
			
			public void refusedObjectAccess(MDFRefusedObjectAccessAction action)
			{
				recordRefusedAction(action);
			}

			public void refusedMetaClassChange(MDFRefusedMetaClassChangeAction action)
			{
				recordRefusedAction(action);
			}

			public void refusedMetaClassAccess(MDFRefusedMetaClassAccessAction action)
			{
				recordRefusedAction(action);
			}

			public void refusedFeatureChange(MDFRefusedFeatureChangeAction action, RefuseReason reason)
			{
				recordRefusedAction(action);
			}
			
			public void refusedFeatureAccess(MDFRefusedFeatureAccessAction action)
			{
				recordRefusedAction(action);
			}

			public void refusedDueReadOnly(MDFRefusedReadOnlyAction action)
			{
				recordRefusedAction(action);
			}

			public void refusedDueMissingLock(MDFRefusedMissingLockAction action)
			{
				recordRefusedAction(action);
			}

			public void refusedDueMissingSharedLock(MDFRefusedMissingSharedLockAction action)
			{
				recordRefusedAction(action);
			}

			public void refusedDueAlreadyDeleted(MDFRefusedAlreadyDeletedAction action)
			{
				recordRefusedAction(action);
			}

			public void refusedDueNoDynamicLoadInOffline(MDFRefusedNoDynamicLoadInOfflineAction action)
			{
				recordRefusedAction(action);
			}

			public void refusedObjectAccess(MDFRefusedObjectProxyAccessAction action)
			{
				recordRefusedAction(action);
			}

			public boolean monitorCallingThreadOnly()
			{
				return false;
			}

			public void refusedCreationAccess(MDFRefusedCreationAccessAction action)
			{
				recordRefusedAction(action);
			}

			public void refusedDueToDisabledDynamicLoad(MDFRefusedDisabledDynamicLoadAction action)
			{
				recordRefusedAction(action);
			}

			public void refusedDueToReadOnlyAttribute(MDFRefusedReadOnlyAttributeAction action)
			{
				recordRefusedAction(action);
			}
			
		});		
	}

	private void initializeOwnershipEvaluator()
	{
		String metaModelName = getMetaModelName();
		
		if (metaModelName == null)
		{
			return;
		}
		
		if(  ( MDFActivator.getDefault() != null )
		  )
		{
			// The service is chosen by its "metaModelName" property matching this package's meta
			// model name. If no reference or no service object is found, the evaluator stays null.
			_ownershipEvaluatorServiceReference = OSGIServiceUtil.getSingleServiceReference(  MDFActivator.getDefault().getBundle().getBundleContext()
					                                                                        , IDetailedOwnershipEvaluator.class
					                                                                        , "metaModelName"
					                                                                        , metaModelName );
			
			if( _ownershipEvaluatorServiceReference != null )
			{
				IDetailedOwnershipEvaluator evaluator = MDFActivator.getDefault().getBundle().getBundleContext().getService(_ownershipEvaluatorServiceReference);
				if( evaluator != null )
				{
					_ownershipEvaluator = evaluator;
				}
			}
		}
	}
	
	@Override
	public IDetailedOwnershipEvaluator getOwnershipEvaluator()
	{
		// May return null when there is no meta model name, no matching service, or no activator.
		return  _ownershipEvaluator;
	}

	public static interface MDFAutoCloseable extends ISafeAutoCloseable {
		@Override
		public void close();
	}

	@Override
	public final void setEventPolicy(EVENT_POLICY p) {

		// pending events are discarded when events get disabled
		if (_eventPolicy != EVENT_POLICY.DISABLED && p == EVENT_POLICY.DISABLED) {
			// Dropping the pending list discards events not yet flushed; enabling events again
			// starts with an empty list.
			if (_events.size() != 0)
				_events = new ArrayList<MDFFeatureEvent>();
		}

		_eventPolicy = p;
	}

	@Override
	public final EVENT_POLICY getEventPolicy() {

		return _eventPolicy;
	}

	@Override
	public final Set<MDFObject> getRoots() {

		synchronized (_rootsSync) {
			// Returns a snapshot taken under the lock, so later root changes do not show through
			// it.
			HashSet<MDFObject> hs = new HashSet<MDFObject>(_roots);
			return new UnmodifiableSet<MDFObject>(hs);
		}
	}

	@Override
	public final MDFObject getRoot() {

		synchronized (_rootsSync) {

			// Fails unless there is exactly one root, including when there are none.
			if (_roots.size() != 1)
				throw new MDFRuntimeException("The roots collection of the outermost package does not contain exactly one root element! Size: " + _roots.size());

			return _roots.iterator().next();
		}
	}

	@Override
	public final MDFObject getElementByUUID(String uuid) {

		// With UUIDs disabled the given string is looked up as an XMI id.
		if (areUUIDsDisabled())
			return getElementByXmiId(uuid);
		else {

			return getUUID2MDFObject().get(uuid);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public final Set<MDFObject> getElementsByUUID(Collection<String> uuids) {

		Set<MDFObject> list = new HashSet<MDFObject>();
		// Found elements are taken from the loaded map. The missing ones are loaded in one batch
		// and then read again. Ids that cannot be resolved are left out of the result, and without
		// a load service they are never loaded.
		if (isDynamicLoadEnabled()) {

			Set<String> toLoad = new HashSet<String>();

			for (String uuid : uuids) {
				MDFObject element = getLoadedUUID2MDFObject().get(uuid);
				if (element == null && getDB().getDynamicLoadService() != null) {
					toLoad.add(uuid);
					continue;
				}

				if (element != null) {
					list.add(element);
				}
			}

			if (!toLoad.isEmpty()) {

				if (getDB().getDynamicLoadService() != null) {
					getDB().getDynamicLoadService().loadObjects(null, toLoad, Collections.EMPTY_LIST, 0, StrategyHint.LoadObjects, false, false, false, defaultNullProgressMonitor);
				}

				for (String uuid : toLoad) {
					MDFObject element = getLoadedUUID2MDFObject().get(uuid);
					if (element != null) {
						list.add(element);
					}
				}
			}

		} else {
			for (String str : uuids) {
				MDFObject obj = _uuid2element.get(str);
				if (obj != null)
					list.add(obj);
			}
		}
		return list;
	}

	@Override
	public Set<MDFObject> getReusesByUUID(String uuid) {

		return getReusesByUUID(uuid, uuid);
	}

	@Override
	public Set<MDFObject> getReusesByUUID(String uuid, String reuseuuid) {

		Set<MDFObject> list = new HashSet<MDFObject>();

		MContainerType c = getReusableContainerByUUID(uuid);
		// Unknown container: an empty, immutable set.
		if (c == null) {
			return Collections.emptySet();
		}
		Collection<MContainerInstance> i = c.mdfGetInstances();
		ComposedUUID id = ComposedUUIDParser.parseComposedUUID(reuseuuid);
		for (MContainerInstance mContainerInstance : i) {
			// Only the object part of the composed reuse id is looked up in each instance.
			MDFObject obj = mContainerInstance.mdfGetElementByTypeUUID(id.getObjectUUID());
			if (obj != null) {
				list.add(obj);
			}
		}
		return list;
	}

	@Override
	public final MDFObject getElementByXmiId(String xmiid) {

		return getXMIID2MDFObject().get(xmiid);
	}

	@SuppressWarnings("unchecked")
	@Override
	public final Set<MDFObject> getElementsByXMIID(Collection<String> xmiids) {

		Set<MDFObject> list = new HashSet<MDFObject>();
		if (isDynamicLoadEnabled()) {

			Set<MDFObjectProxy> toLoad = new HashSet<MDFObjectProxy>();

			for (String xmiid : xmiids) {

				MDFObject element = _xmiid2element.getLoadedMap().get(xmiid);

				if (element == null && getDB().getDynamicLoadService() != null) {
					AbstractMDFObjectProxy proxy = getProxy(xmiid);
					// An existing MDFObjectProxy is reused. Otherwise a new one is created, marked
					// in scope, so that it can be loaded.
					if (!(proxy instanceof MDFObjectProxy)) {
						proxy = new MDFObjectProxy(null, xmiid);
						proxy.setInScope(true);
					}
					toLoad.add((MDFObjectProxy) proxy);
					continue;
				}
				if (element != null) {
					list.add(element);
				}
			}

			if (!toLoad.isEmpty() && getDB().getDynamicLoadService() != null) {
				getDB().getDynamicLoadService().loadMDFObjectProxies(null, toLoad.toArray(new MDFObjectProxy[toLoad.size()]));
			}

			for (MDFObjectProxy o : toLoad) {
				MDFObject element = _xmiid2element.getLoadedMap().get(o.getXmiid());
				if (element != null) {
					list.add(element);
				}
			}
		} else {
			for (String xmiid : xmiids) {
				MDFObject obj = _xmiid2element.get(xmiid);
				if (obj != null)
					list.add(obj);
			}
		}
		return list;
	}

	@Override
	public Map<String, MDFObject> getXMIID2MDFObject() {

		return new UnmodifableMap<String, MDFObject>(_xmiid2element);
	}

	@Override
	public Map<String, MDFObject> getUUID2MDFObject() {

		if (areUUIDsDisabled())
			return getXMIID2MDFObject();
		else
			return new UnmodifableMap<String, MDFObject>(_uuid2element);
	}

	@Override
	public int getEstimatedSizeOfModel() {

		return _uuid2element.getEstimatedSize();
	}

	@Override
	public final void addUndoManager(final MDFUndoManager p) throws TooManyListenersException {

		// Setting the same manager again, or null, is allowed; null clears it. Only a different
		// second manager is refused.
		if (p != null && (_undoManager != null) && !p.equals(_undoManager)) {

			throw new TooManyListenersException("only one undo manager is allowed");

		} else {

			_undoManager = p;
		}

	}

	@Override
	public final void removeUndoManager(final MDFUndoManager p) {

		// Compared by identity. On a mismatch the current manager stays and the call stack is
		// logged.
		if (p == _undoManager) {

			_undoManager = null;
		} else {

			Log.errorMessage("unable to remove undo-manager as it does not match the currently assigned one");
			Thread.dumpStack();
		}
	}

	final public MDFUndoManager getUndoManager() {

		return _undoManager;
	}

	public final void flushEvents(GProgressMonitor p) {

		// execute pending sync context only listeners;
		if (_syncContextOnlyListeners != null) {

			// Context-only listeners may record further artifacts while being called, so the lists
			// are swapped before each round and the loop runs until both stay empty. Every
			// listener gets both lists each round, even when one of them is empty.
			while (!_syncContextOnlyArtifacts.isEmpty() || !_artifactsMovedInContext.isEmpty()) {

				List<MDFObject> filtered = _syncContextOnlyArtifacts;
				_syncContextOnlyArtifacts = new ArrayList<MDFObject>();

				List<Pair<MDFObject, MDFObject>> moved = _artifactsMovedInContext;
				_artifactsMovedInContext = new ArrayList<Pair<MDFObject, MDFObject>>();

				for (MDFSyncContextOnlyListener l : _syncContextOnlyListeners) {
					l.contextOnlySyncOccurred(filtered);
					l.moveInContext(moved);
				}
			}
		}

		// Listeners may raise new events while being notified. Each round swaps in a fresh list so
		// those land in the next round, and the loop ends only once a round leaves nothing behind.
		while (_events.size() != 0) {

			// the new event list will be stored into field _events

			final ArrayList<MDFFeatureEvent> oldEvents = _events;
			_events = new ArrayList<MDFFeatureEvent>();

			final int modelSize = oldEvents.size();
			List<MDFSummarizableFeatureListener> notSummarizableListeners = null;

			// During undo or redo, summarizable listeners run in full read-only mode, the same as
			// the per-event dispatch below.
			if (getUndoManager() == null || !(getUndoManager().isUndoing() || getUndoManager().isRedoing())) {
				notSummarizableListeners = fireSummarizedEvents(modelSize, oldEvents);
			} else
				try (MDFAutoCloseable ac = execWithFullReadOnlyMode()) {
					notSummarizableListeners = fireSummarizedEvents(modelSize, oldEvents);
				}

			if (modelSize > 0) {

				// Progress is capped at about 100 ticks. For 250 events stepSize is 2 and workPart
				// 125, and worked(1) runs at counts 0, 2, 4 … 248, which is 125 ticks. Up to 100
				// events, each event is one tick.
				int stepSize = 1;
				int workPart = modelSize;
				if (modelSize > 100) {
					stepSize = modelSize / 100; // step size for progress monitoring
					workPart = modelSize / stepSize;
				}

				p.beginTask("", workPart);
				int count = 0;

				MultiValueMap<MDFSummarizableFeatureListener, MDFFeatureEvent> summarizableListener2MDFFeatureEvents = new MultiValueMap<MDFSummarizableFeatureListener, MDFFeatureEvent>();

				List<MDFFeatureListener> outermostPkgListeners = mdfGetFeatureListeners();

				for (MDFFeatureEvent next2 : oldEvents) {

					// Events caused by undo or redo are dispatched in full read-only mode. During
					// a dynamic unload, dynamic loading is switched off while dispatching.
					boolean f = next2.isCausedByUndo() || next2.isCausedByRedo();
					if (f) {

						try (MDFAutoCloseable ac = execWithFullReadOnlyMode()) {
							internalFireEvent(notSummarizableListeners, next2, summarizableListener2MDFFeatureEvents, outermostPkgListeners);
						}
					} else {

						if (_duringDynamicUnload) {

							try (MDFAutoCloseable ac = execWithDynamicLoadDisabled()) {
								internalFireEvent(notSummarizableListeners, next2, summarizableListener2MDFFeatureEvents, outermostPkgListeners);
							}
						} else
							internalFireEvent(notSummarizableListeners, next2, summarizableListener2MDFFeatureEvents, outermostPkgListeners);
					}

					// informieren
					if (count % stepSize == 0)
						p.worked(1);
					count++;
				}

				// informieren
				fireSummarizableOnObjectEvents(summarizableListener2MDFFeatureEvents);

				p.done();
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void fireSummarizableOnObjectEvents(final AbstractMultiValueMap<MDFSummarizableFeatureListener, MDFFeatureEvent, List<MDFFeatureEvent>> summarizableListener2MDFFeatureEvents) {

		if (!summarizableListener2MDFFeatureEvents.keySet().isEmpty()) {
			MDFUndoManager undoManager = getUndoManager();
			// During undo or redo the collected listeners are notified in full read-only mode.
			if (undoManager != null && (undoManager.isUndoing() || undoManager.isRedoing())) {
				runInFullReadOnlyMode(new ICallable<Void, RuntimeException>() {

					@Override
					public Void call() {

						for (MDFSummarizableFeatureListener next : summarizableListener2MDFFeatureEvents.keySet()) {
							fireSummarizedEvents(next, (List<MDFFeatureEvent>) summarizableListener2MDFFeatureEvents.get(next));
						}
						return null;
					}
				});
			} else
				for (MDFSummarizableFeatureListener next : summarizableListener2MDFFeatureEvents.keySet()) {
					fireSummarizedEvents(next, (List<MDFFeatureEvent>) summarizableListener2MDFFeatureEvents.get(next));
				}
		}
	}

	/**
	 * Order per event: listeners of the element's class, then of the element, then of the package,
	 * then the listeners that take single events. Summarizable listeners on the class or element
	 * are only collected into the map and are notified after all events. The last two groups pass
	 * a null map and so are always called directly.
	 */
	protected void internalFireEvent(List<MDFSummarizableFeatureListener> notSummarizableListeners, MDFFeatureEvent next2, final AbstractMultiValueMap<MDFSummarizableFeatureListener, MDFFeatureEvent, List<MDFFeatureEvent>> summarizableListener2MDFFeatureEvents, List<MDFFeatureListener> outermostPkgListeners) {

		MDFFeatured element = next2.getSource();

		// feste Listener des Elementes und seiner Klassifizierer
		if (element instanceof RefObject) {
			RefClass clazz = ((RefObject) element).refGetClass();
			if (clazz instanceof MDFFeatured) {
				fireEvent(next2, ((MDFFeatured) clazz).mdfGetElementListeners(), summarizableListener2MDFFeatureEvents);
			}
		}
		fireEvent(next2, element.mdfGetElementListeners(), summarizableListener2MDFFeatureEvents);

		fireEvent(next2, outermostPkgListeners, null);
		// informieren
		fireEvent(next2, notSummarizableListeners, null);
	}

	/**
	 * Sorts each summarizable listener by the batch size. Above its limit it gets only the count.
	 * If it accepts lists it gets the whole list. Otherwise it is returned so that the caller
	 * feeds it one event at a time. A throwing listener is logged and does not stop the others.
	 */
	private List<MDFSummarizableFeatureListener> fireSummarizedEvents(int modelSize, List<MDFFeatureEvent> events) {

		List<MDFSummarizableFeatureListener> result = new ArrayList<MDFSummarizableFeatureListener>();
		List<MDFSummarizableFeatureListener> clonedSummarizableListeners = getClonedSummarizableListenerList();

		// informieren
		for (MDFSummarizableFeatureListener next : clonedSummarizableListeners) {
			try {
				if (modelSize > next.getMaximumAllowedSingleEvents()) {
					next.summarizedEventsOccured(modelSize);
				} else if (next.supportsProcessingEventLists()) {
					next.eventsOccured(events);
				} else {
					result.add(next);
				}
			} catch (Throwable e) {
				Log.logException("error while informing listener {0}", e, next.getClass().getName());
			}
		}
		return result;
	}

	/**
	 * Same decision for the events collected for one listener. Single events are sent with a null
	 * map so they are delivered at once instead of being collected again.
	 */
	private void fireSummarizedEvents(MDFSummarizableFeatureListener next, List<MDFFeatureEvent> events) {

		int modelSize = events.size();
		try {
			if (modelSize > next.getMaximumAllowedSingleEvents()) {
				next.summarizedEventsOccured(modelSize);
			} else {
				if (!next.supportsProcessingEventLists()) {
					for (MDFFeatureEvent e : events) {
						fireEvent(e, Arrays.asList(next), null);
					}
				} else {
					next.eventsOccured(events);
				}
			}
		} catch (Throwable e) {
			Log.logException("error while informing listener {0}", e, next.getClass().getName());
		}
	}

	@SuppressWarnings("unchecked")
	public ArrayList<MDFSummarizableFeatureListener> getClonedSummarizableListenerList() {

		synchronized (this) {
			return (ArrayList<MDFSummarizableFeatureListener>) _summarizableListener.clone();
		}
	}

	private void fireEvent(MDFFeatureEvent event, List<?> listeners, AbstractMultiValueMap<MDFSummarizableFeatureListener, MDFFeatureEvent, List<MDFFeatureEvent>> summarizableListener2MDFFeatureEvents) {

		// Events caused by a reload are delivered in full read-only mode.
		if (event.isCausedByReload()) {

			try (MDFAutoCloseable a = execWithFullReadOnlyMode()) {
				internalFireEvent(event, listeners, summarizableListener2MDFFeatureEvents);
			}
		} else {

			internalFireEvent(event, listeners, summarizableListener2MDFFeatureEvents);
		}
	}

	private void internalFireEvent(MDFFeatureEvent event, List<?> listeners, AbstractMultiValueMap<MDFSummarizableFeatureListener, MDFFeatureEvent, List<MDFFeatureEvent>> summarizableListener2MDFFeatureEvents) {

		if (listeners == null)
			return;

		long logt = -1;

		for (Iterator<?> it = listeners.iterator(); it.hasNext();) {

			// -1 turns timing off; any other value is the threshold in ms above which a slow
			// listener is logged.
			if (LOG_LONGRUNNING_LISTENER != -1)
				logt = System.currentTimeMillis();

			MDFFeatureListener l = (MDFFeatureListener) it.next();

			try {

				if (summarizableListener2MDFFeatureEvents != null && (l instanceof MDFSummarizableFeatureListener)) {
					summarizableListener2MDFFeatureEvents.put((MDFSummarizableFeatureListener) l, event);
				} else
					switch (event.getType()) {

					// destroyed
						case 0:
							l.removed(event);
							break;

						// created
						case 1:
							l.created(event);
							break;

						case 2:
						case 5:
						case 6:
						case 7:
						case 8:
						case 10:
							l.propertyChanged(event);
							break;

						default:
							Log.errorMessage("bad event: " + event.getType());
							break;
					}

			} catch (Exception e) {

				Log.logException("Exception while fireing propertyChange to listener " + l, e);
				e.printStackTrace();
			}

			if (LOG_LONGRUNNING_LISTENER != -1) {

				long t = System.currentTimeMillis() - logt;
				if (t > LOG_LONGRUNNING_LISTENER) {

					Log.printInfoText("The MDFFeatureListener ''{0}'' took a very long time ({1} ms) for this event: {2}", l, t, event);
				}
			}
		}
	}

	@Override
	public final synchronized void addMDFFeatureListener(MDFFeatureListener listener) {

		if (listener instanceof MDFSummarizableFeatureListener) {
			// Changed in place under this object's monitor, which is the lock that
			// getClonedSummarizableListenerList takes.
			if (!_summarizableListener.contains(listener))
				this._summarizableListener.add((MDFSummarizableFeatureListener) listener);
		} else if (!_listeners.contains(listener)) {
			// Copy before add, so a loop over the previous list instance is not disturbed by the
			// addition.
			this._listeners = new ArrayList<MDFFeatureListener>(_listeners);
			this._listeners.add(listener);
		}

	}

	@Override
	public final void addMDFRefusedActionListener(IMDFRefusedActionListener listener) {

		synchronized (_mdfRefusedActionListener) {
			this._mdfRefusedActionListener.add(listener);
		}
	}

	@Override
	public final void removeMDFRefusedActionListener(IMDFRefusedActionListener listener) {

		synchronized (_mdfRefusedActionListener) {
			this._mdfRefusedActionListener.remove(listener);
		}
	}

	@Override
	public final boolean hasMDFRefusedActionListener(IMDFRefusedActionListener listener) {

		synchronized (_mdfRefusedActionListener) {
			return this._mdfRefusedActionListener.contains(listener);
		}
	}

	protected void fireRefuseActionAttributeChange(MDFObject obj, String attributeName, RefuseReason reason) {

		IMDFRefusedActionListener[] listeners = createListenerCopy();

		// The refusal action is built only when someone is listening.
		if (0 < listeners.length) {

			MDFRefusedFeatureChangeAction act = new MDFRefusedFeatureChangeAction(obj, attributeName);

			for (IMDFRefusedActionListener l : listeners) {
				l.refusedFeatureChange(act, reason);
			}
		}
	}

    protected void fireRefuseActionAttributeAccess(MDFObject mdfObject, String featureName) {
        IMDFRefusedActionListener[] listeners = createListenerCopy();
        // The action object is only built when at least one listener is registered.
        if (listeners.length > 0) {
            MDFRefusedFeatureAccessAction action = new MDFRefusedFeatureAccessAction(mdfObject, featureName);
            for (IMDFRefusedActionListener listener : listeners) {
                listener.refusedFeatureAccess(action);
            }
        }
    }

    public void fireRefuseActionNotLocked(MDFObject mdfObject) {
        IMDFRefusedActionListener[] listeners = createListenerCopy();
        if (listeners.length > 0) {
            MDFRefusedMissingLockAction action = new MDFRefusedMissingLockAction(mdfObject);
            for (IMDFRefusedActionListener listener : listeners) {
                listener.refusedDueMissingLock(action);
            }
        }
    }

    protected void fireRefuseActionNotSharedLocked(MDFObject mdfObject) {
        IMDFRefusedActionListener[] listeners = createListenerCopy();
        if (listeners.length > 0) {
            MDFRefusedMissingSharedLockAction action = new MDFRefusedMissingSharedLockAction(mdfObject);
            for (IMDFRefusedActionListener listener : listeners) {
                listener.refusedDueMissingSharedLock(action);
            }
        }
    }

    public void fireRefuseActionReadOnly(MDFObject mdfObject) {
        IMDFRefusedActionListener[] listeners = createListenerCopy();
        if (listeners.length > 0) {
            MDFRefusedReadOnlyAction action = new MDFRefusedReadOnlyAction(mdfObject);
            for (IMDFRefusedActionListener listener : listeners) {
                listener.refusedDueReadOnly(action);
            }
        }
    }

    protected void fireRefuseActionReadOnlyAttribute(MDFObject mdfObject, String attributeName) {
        IMDFRefusedActionListener[] listeners = createListenerCopy();
        if (listeners.length > 0) {
            MDFRefusedReadOnlyAttributeAction action = new MDFRefusedReadOnlyAttributeAction(mdfObject, attributeName);
            for (IMDFRefusedActionListener listener : listeners) {
                listener.refusedDueToReadOnlyAttribute(action);
            }
        }
    }

    protected void fireRefuseActionAlreadyDeleted(MDFObject mdfObject) {
        IMDFRefusedActionListener[] listeners = createListenerCopy();
        if (listeners.length > 0) {
            MDFRefusedAlreadyDeletedAction action = new MDFRefusedAlreadyDeletedAction(mdfObject);
            for (IMDFRefusedActionListener listener : listeners) {
                listener.refusedDueAlreadyDeleted(action);
            }
        }
    }

    protected void fireRefuseActionMetaClassAccess(MDFFeatured mdfObject) {
        IMDFRefusedActionListener[] listeners = createListenerCopy();
        if (listeners.length > 0) {
            MDFRefusedMetaClassAccessAction action = new MDFRefusedMetaClassAccessAction(mdfObject);
            for (IMDFRefusedActionListener listener : listeners) {
                listener.refusedMetaClassAccess(action);
            }
        }
    }

    protected void fireRefuseActionObjectAccess(MDFObject mdfObject) {
        IMDFRefusedActionListener[] listeners = createListenerCopy();
        if (listeners.length > 0) {
            MDFRefusedObjectAccessAction action = new MDFRefusedObjectAccessAction(mdfObject);
            for (IMDFRefusedActionListener listener : listeners) {
                listener.refusedObjectAccess(action);
            }
        }
    }

    protected void fireRefuseActionObjectAccess(AbstractMDFObjectProxy proxy) {
        IMDFRefusedActionListener[] listeners = createListenerCopy();
        if (listeners.length > 0) {
            MDFRefusedObjectProxyAccessAction action = new MDFRefusedObjectProxyAccessAction(proxy);
            for (IMDFRefusedActionListener listener : listeners) {
                listener.refusedObjectAccess(action);
            }
        }
    }

    /**
     * The owner whose feature led to the proxy is not part of the event.
     */
    protected void fireRefuseActionObjectAccess(AbstractMDFObjectProxy proxy, MDFFeatured owner) {
        fireRefuseActionObjectAccess(proxy);
    }

    protected void fireRefuseActionMetaClassChange(MDFObject mdfObject) {
        IMDFRefusedActionListener[] listeners = createListenerCopy();
        if (listeners.length > 0) {
            MDFRefusedMetaClassChangeAction action = new MDFRefusedMetaClassChangeAction(mdfObject);
            for (IMDFRefusedActionListener listener : listeners) {
                listener.refusedMetaClassChange(action);
            }
        }
    }

    protected void fireRefuseActionObjectChange(MDFObject mdfObject) {
        IMDFRefusedActionListener[] listeners = createListenerCopy();
        if (listeners.length > 0) {
            MDFRefusedObjectChangeAction action = new MDFRefusedObjectChangeAction(mdfObject);
            for (IMDFRefusedActionListener listener : listeners) {
                listener.refusedObjectChange(action);
            }
        }
    }

    protected void fireRefuseDueNoDynamicLoadInOffline(MDFObject mdfObject) {
        if (createListenerCopy().length > 0) {
            MDFRefusedNoDynamicLoadInOfflineAction action = new MDFRefusedNoDynamicLoadInOfflineAction(mdfObject);

            for (IMDFRefusedActionListener l : createListenerCopy()) {
                l.refusedDueNoDynamicLoadInOffline(action);
            }
        }
    }

    protected void fireRefusedDueToDisabledDynamicLoad(MDFObject mdfObject) {
        if (createListenerCopy().length > 0) {
            MDFRefusedDisabledDynamicLoadAction action = new MDFRefusedDisabledDynamicLoadAction(mdfObject);

            for (IMDFRefusedActionListener l : createListenerCopy()) {
                l.refusedDueToDisabledDynamicLoad(action);
            }
        }
    }

    /**
     * Listeners are copied under the list's lock and then notified outside it. A listener can
     * therefore add or remove listeners during notification, and the lock is not held while
     * listener code runs.
     */
    private IMDFRefusedActionListener[] createListenerCopy() {
        synchronized (_mdfRefusedActionListener) {
            return _mdfRefusedActionListener.toArray(new IMDFRefusedActionListener[_mdfRefusedActionListener.size()]);
        }
    }

    protected void fireRefuseActionCreationAccess(MDFClass clazz) {
        IMDFRefusedActionListener[] listeners = createListenerCopy();
        if (listeners.length > 0) {
            MDFRefusedCreationAccessAction action = new MDFRefusedCreationAccessAction(clazz);
            for (IMDFRefusedActionListener listener : listeners) {
                listener.refusedCreationAccess(action);
            }
        }
    }

    @Override
    public final void addMDFInvalidUndoRedoActionListener(IMDFInvalidUndoRedoActionListener listener) {
        synchronized (_mdfUndoRedoActionListener) {
            _mdfUndoRedoActionListener.add(listener);
        }

    }

    @Override
    public final void removeMDFInvalidUndoRedoActionListener(IMDFInvalidUndoRedoActionListener listener) {
        synchronized (_mdfUndoRedoActionListener) {
            _mdfUndoRedoActionListener.remove(listener);
        }
    }

    @Override
    public final boolean hasMDFInvalidUndoRedoActionListener(IMDFInvalidUndoRedoActionListener listener) {
        synchronized (_mdfUndoRedoActionListener) {
            return _mdfUndoRedoActionListener.contains(listener);
        }
    }

    protected void fireInvalidUndoRedoAction(MDFObject mdfObject, IMDFInvalidUndoRedoActionListener.ErrorType errorType) {
        // Every listener is notified from a snapshot, so listeners may unregister themselves
        // during the callback.
        IMDFInvalidUndoRedoActionListener[] createListenerCopy = createInvalidUndoRedoListenerCopy();

        for (IMDFInvalidUndoRedoActionListener l : createListenerCopy) {
            l.invalidUndoRedoAction(mdfObject, errorType);
        }
    }

    private IMDFInvalidUndoRedoActionListener[] createInvalidUndoRedoListenerCopy() {
        synchronized (_mdfUndoRedoActionListener) {
            return _mdfUndoRedoActionListener.toArray(new IMDFInvalidUndoRedoActionListener[_mdfUndoRedoActionListener.size()]);
        }
    }

    @Override
    public final synchronized void removeMDFFeatureListener(MDFFeatureListener listener) {
        if (listener instanceof MDFSummarizableFeatureListener) {
            _summarizableListener.remove(listener);
        } else {
            //replace the list with a copy instead of modifying the old one in place
            _listeners = new ArrayList(_listeners);
            _listeners.remove(listener);
        }
    }

    @Override
    public RefEnum forNameOld(String symbolicName, String containerName) {
        // This always throws; callers have to use forName.
        throw new RuntimeException("please use forName instead. This method is depricated.");
    }

    /**
     * returns true if any feature listener is registered
     */
    protected final boolean needEvent() {
        return _listeners.size() > 0 || _summarizableListener.size() > 0;
    }

    /**
     * Elements without a UUID are not indexed.
     */
    final void enlistElementWithUUID(MDFObject element) {
        String uuid = element.mdfGetUUID();

        if (uuid != null) {
            addToMapAuthorityDisabled(_uuid2element, uuid, element);
        }
    }

    final void delistElementWithUUID(MDFObject elem) {
        String uuid = elem.mdfGetUUID();
        if (uuid != null) {
            // The lookup runs with authority management disabled, so access filtering does not
            // hide the entry. The entry is removed only when it is an MDFObject; an absent key or
            // any other kind of value stays untouched.
            try (MDFAutoCloseable autoAuthority = execWithAuthorityManagementDisabled()) {
                if (!(_uuid2element.getUnfiltered(uuid) instanceof MDFObject)) {
                    return;
                }
            }
            removeFromMapAuthorityDisabled(_uuid2element, uuid);
        }
    }

    final void enlistElementWithXmiId(MDFObjectImpl impl) {
        // Elements without an xmi id are not indexed, and no undo entry is created for them.
        String xmiId = impl.mdfGenXmiId();
        if (xmiId == null)
        {
            return;
        }

        // a proxy already registered under this xmi id gets replaced; record that for undo
        AbstractMDFObjectProxy old = getProxy(xmiId);
        if (old != null) {
            enlistUndoProxyReplaced(old);
        }

        addToMapAuthorityDisabled(_xmiid2element, xmiId, impl);
    }

    final void delistElementWithXmiId(MDFObjectImpl impl) {
        if (impl.mdfGenXmiId() == null) {
            return;
        }
        String xmiId = impl.mdfGenXmiId();
        try (MDFAutoCloseable autoAuthority = execWithAuthorityManagementDisabled()) {
            // Same guard as for UUIDs. Only an entry holding an MDFObject is removed; anything
            // else under this xmi id is kept.
            if (!(_xmiid2element.getUnfiltered(xmiId) instanceof MDFObject)) {
                return;
            }
        }
        removeFromMapAuthorityDisabled(_xmiid2element, xmiId);
    }

    /**
     * The object's container changed; invalidates its rights management cache.
     */
    final void containerChanged(MDFObject object) {
        // Removed objects are skipped, as are all objects while invalidation is disabled.
        if (!object.refIsRemoved() && !_disableAuthorityInvalidation) {
            object.invalidateRightsManagementCache();
        }
    }

    public final synchronized List<MDFFeatureListener> mdfGetFeatureListeners() {
        // A null list yields an empty list rather than a NullPointerException.
        if (_listeners == null) {
            return Collections.emptyList();
        }
        // Callers get a snapshot, so later add or remove calls are not reflected in the returned
        // list.
        return Collections.unmodifiableList(new ArrayList<MDFFeatureListener>(_listeners));
    }

    public void disableTemporaryRoots() {
        _disableTemporaryRoots = true;
    }

    /**
     * Root count threshold at which removeRoot rebuilds the roots set.
     */
    private static final int MAX_TEMPORARY_ROOTS = 8;

    /**
     * adds the given anchor object to the roots set.
     *
     * @param anchor to be added
     */
    final void addRoot(final MDFObject anchor) {

        // With temporary roots disabled, the set keeps at most one anchor: the first one added.
        // Later anchors are ignored, and this path does not take _rootsSync.
        if (_disableTemporaryRoots) {
            if (_roots.isEmpty()) {
                _roots.add(anchor);
            }
            return;
        }

        synchronized (_rootsSync) {
            // The count rises only for an anchor not already present, so adding a duplicate does
            // not inflate it.
            if (_roots.add(anchor)) {
                _temporaryMaxRootCount++;
            }
        }
    }

    /**
     * removes the given anchor object from the roots set.
     *
     * @param anchor to be removed
     */
    public final void removeRoot(MDFObject anchor) {

        // This mirrors addRoot's single-root mode. The anchor is removed only when it is the one
        // and only root, and the counter is not touched.
        if (_disableTemporaryRoots) {
            if (_roots.size() == 1 && _roots.contains(anchor)) {
                _roots.remove(anchor);
            }
            return;
        }

        // The counter tracks how many roots the set held at its peak since the last rebuild.
        // Example: 10 anchors are added, so the count is 10. Removing down to 7 triggers a
        // rebuild, and the count becomes 7. Later removals then just decrement it, because it is
        // now below 8.
        synchronized (_rootsSync) {
            if (!_roots.remove(anchor)) {
                return;
            }

            // The set still holds 8 or more roots, so a rebuild would gain nothing yet; the peak
            // count is left as is.
            if (_roots.size() >= MAX_TEMPORARY_ROOTS) {
                return;
            }

            // The set never grew past the threshold, so no rebuild is needed. The count keeps
            // following the size.
            if (_temporaryMaxRootCount < MAX_TEMPORARY_ROOTS) {
                _temporaryMaxRootCount--;
                return;
            }

            // The set is only copied into a fresh one when no time slice is active. The counter is
            // reset to the current size either way, so the next rebuild waits for another growth
            // past the threshold.
            if (!this.isTimeSliceActive()) {
                Set<MDFObject> newRootsAsSet = new TimeSliceSensitiveSet(this, new HashSet());
                //recreate it.
                newRootsAsSet.addAll(_roots);
                _roots = newRootsAsSet;
            }
            //now contains exactly _roots.size() roots. 
            _temporaryMaxRootCount = _roots.size();
        }
    }

    public void storeLastParentObject(final MDFObject obj, final MDFFeatured imp) {
        synchronized (_tempLastParentObjectSyncer) {
            // Both the parent and the composite attribute the object currently sits in are
            // captured.
            final LastParentInfo p = new LastParentInfo(imp, obj.mdfGetImmediateCompositeAttribute());
            // Each object holds at most one last-parent entry. A second store replaces the first
            // and logs an error, so removeLastParentObject is expected to run between stores.
            if (_tempLastParentObject.put(obj, p) != null) {
                Log.errorMessage("parent already stored!");
            }
        }
    }

    public LastParentInfo getLastParentObject(final MDFObject obj) {
        synchronized (_tempLastParentObjectSyncer) {
            return _tempLastParentObject.get(obj);
        }
    }

    public void removeLastParentObject(final MDFObject obj) {
        synchronized (_tempLastParentObjectSyncer) {
            _tempLastParentObject.remove(obj);
        }
    }

    /**
     * Records a method invocation together with its undo method.
     */
    final void enlistUndo(MDFFeatured obj, Method method, Object[] args, Method undoMethod, Object[] undoArgs) {
        // The undo entry stores the current access-check and merging state, taken at the moment of
        // enlisting.
        getUndoManager().enlistUndo(new MethodInvocationUndo(obj, method, args, undoMethod, undoArgs, isCheckAccess(), isMerging()));
    }

    /**
     * This method is used to add a non-generated undoable actions.
     *
     * @param undo
     */
    public final void enlistUndo(MDFUndoableAction undo) {
        // Without an undo manager the action is silently dropped.
        if (getUndoManager() != null) {
            getUndoManager().enlistUndo(undo);
        }
    }

    /**
     * Records a method invocation on the list together with its undo method.
     */
    final void enlistUndo(MDFListImpl impl, Method method, Object[] args, Method undoMethod, Object[] undoArgs) {
        getUndoManager().enlistUndo(new MethodInvocationUndo(impl, method, args, undoMethod, undoArgs, isCheckAccess(), isMerging()));
    }

    /**
     * Records a method invocation on the given list together with its undo method.
     */
    final void enlistUndo(MDFFeatured obj, MDFListImpl impl, Method method, Object[] args, Method undoMethod, Object[] undoArgs) {
        // The list implementation, not obj, is the target of the recorded invocation.
        getUndoManager().enlistUndo(new MethodInvocationUndo(impl, method, args, undoMethod, undoArgs, isCheckAccess(), isMerging()));
    }

    final void enlistObjectStatusFlagUndo(almeRel.MDFObjectStateFlags obj, int flag, boolean oldValue, boolean newValue) {
        MDFUndoManager mgr = getUndoManager();
        // A flag change is recorded only when all of these hold: the object is an MDFObject, an
        // undo manager exists, undo is enabled, the value really changes, and the flag is set in
        // the _objectStatusFlagConsideredForUndo bitmask.
        if (obj instanceof MDFObject && mgr != null && isUndoable() && oldValue != newValue && almeRel.FlagOps.isFlagSet(_objectStatusFlagConsideredForUndo, flag)) {
            mgr.enlistUndo(new FlagChangeUndoableAction(obj, flag, oldValue, newValue, isCheckAccess(), isMerging()));
        }
    }

    final void enlistUndoProxyReplaced(AbstractMDFObjectProxy proxy) {
        MDFUndoManager mgr = getUndoManager();
        if (mgr != null) {
            // This records that a proxy registered in this package's id map is being replaced, so
            // undo can restore it.
            mgr.enlistUndo(new MDFUndoProxyReplacedInOutermost(this, proxy));
        }
    }

    public void enlistUndoProxyReplaced(MDFFeatured obj, String propName, AbstractMDFObjectProxy proxy, int pos) {
        MDFUndoManager mgr = getUndoManager();
        if (mgr != null) {
            mgr.enlistUndo(new MDFUndoProxyReplaced(obj, propName, proxy, pos));
        }
    }

    public void enlistUndoProxyRelationChanged(MDFObject obj, String propName, AbstractMDFObjectProxy proxy, int pos, boolean directionToProxy) {
        MDFUndoManager mgr = getUndoManager();
        if (mgr != null) {
            mgr.enlistUndo(new MDFUndoProxyRelationChanged(obj, propName, proxy, pos, directionToProxy));
        }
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
     * True only when this thread's UUID equals the UUID of the collecting transaction.
     */
    public boolean currentThreadIsRegistered()
    {
        return _transactionHandler.currentThreadIsRegistered();
    }

    public boolean currentThreadBelongsToTransactionThread()
    {
        return _transactionHandler.currentThreadBelongsToTransactionThread();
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
                    if (getAutoLockState().getResult() == null)
                    {
                        throw new GIllegalOppositeObjectAccessException("Object is not checked-out.", mdfObjectWrapperDummy.getArtifact());
                    }

                    if (!repository.isIgnoreCheckinStatesInStorageForIllegalChanges())
                    {
                        getAutoLockState().getResult().putMissingArtefactState(mdfObjectWrapperDummy, ModifiableState.CHECKED_OUT);
                    }
                }
                analyzeChangedFiles();

                try
                {
                    // Two units: each flushEvents call in flushAndResetMarkerAttributes takes a
                    // sub-monitor of 1.
                    progressMonitor.beginTask(2);
                    checkForInvalidContainerTypes();
                    MDFLowerBoundViolationChecker.execute(MDFLowerBoundViolationChecker.getLowerBoundViolations(this));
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
                    // The write state collects only what the finished operation did.
                    _writeStateContainer.closeAndReinitialize();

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
    public IResultStatus<MDFStructureInfo> mdfImmediateCheckStructuredTypeOf()
    {
        // The null binds to the ErrorRelevantArtifacts overload, so this variant resets the
        // pending set.
        return mdfImmediateCheckStructuredTypeOf(null);
    }

    @Override
    public IResultStatus<MDFStructureInfo> mdfImmediateCheckStructuredTypeOf(boolean resetSyncCheckerSet)
    {
        return mdfImmediateCheckStructuredTypeOf(null, resetSyncCheckerSet);
    }

    @Override
    public IResultStatus<MDFStructureInfo> mdfImmediateCheckStructuredTypeOf(ErrorRelevantArtifacts errorRelevantArtifacts)
    {
        return mdfImmediateCheckStructuredTypeOf(errorRelevantArtifacts, true);
    }

    /**
     * Returns an empty status when checking is off, nothing is pending, or the DB is a historic
     * version. If resetSyncCheckerSet is false, the pending artifacts stay queued and are checked
     * again next time. Entries whose key has no registered checker are skipped.
     */
    private IResultStatus<MDFStructureInfo> mdfImmediateCheckStructuredTypeOf(ErrorRelevantArtifacts errorRelevantArtifacts, boolean resetSyncCheckerSet)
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
                    IResultStatus<MDFStructureInfo> syncResult = syncChecker.checkArtifactSet(entryDummy.getValue(), errorRelevantArtifacts
                            , false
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

	@Override
	public final String generateXmiId() {
		// With a master generator set, ids come from it alone and the local counter is not
		// touched.
		if (_idMasterRepository != null) {
			return _idMasterRepository.generateXmiId();
		}
		return runAuthorityManagementDisabled(new ICallable<String, RuntimeException>() {
			@Override
			public String call() {
				return getMdfScopeHandler().runScopeDisabled(new ICallable<String, RuntimeException>() {
					@Override
					public String call() {
						// second pass restarts the counter from zero once it has overflowed
						for (int k = 0; k < 2; ++k) {
							// The loop ends only when the counter wraps past Long.MAX_VALUE to a
							// negative value. Taken ids are skipped: with a1 and a2 already in
							// getXMIID2MDFObject and the counter at 1, the result is a3 and the
							// counter ends at 4.
							while (_xmiIdAllocCounter >= 0) {
								final String result = new StringBuilder().append(_newXmiidPrefix).append(_xmiIdAllocCounter)
										.toString();
								if (!getXMIID2MDFObject().containsKey(result)) {
									_xmiIdAllocCounter++;
									// The value passed on is the next candidate number, one past
									// the id just handed out.
									updateNextFreeNumericID(_xmiIdAllocCounter);
									return result;
								}
								_xmiIdAllocCounter++;
							}
							if (k == 0) {
								_xmiIdAllocCounter = 0;
							}
						}
						// Reached only after both passes overflowed, i.e. every id from the prefix
						// plus 0 up to Long.MAX_VALUE was found in use.
						throw new IllegalStateException("too many objects in the repository");
					}
				});
			}
		});
	}

	@Override
	public final String generateTemporaryXmiId() {
		// Temporary ids use the prefix "s" and their own counter, and are not checked against the
		// xmi-id map; the first one is "s0".
		return new StringBuilder().append("s").append(_temporaryXmiIdAllocCounter++).toString();
	}

	@Override
	public String refNLSName(final String modelKey, final String key) {
		// The cache holds both resolved texts and the bracketed fallbacks, so a key that once
		// failed is never looked up again.
		String result = _nlsMap.get(modelKey);
		if (null != result) {
			return result;
		}
		// The bundle is looked up at most once per instance; if it is missing then, it is not
		// retried and every uncached key gets the fallback.
		if (null == _bundle && _notYetTriedToLoadBundle) {
			final INLSResolver resolver = new OSGiNLSResolver();
			// The bundle name is the lowercased model name set by setModelAndVersionName, so that
			// must run before the first uncached lookup.
			final String rDFMMName = _modelName.toLowerCase();
			_bundle = resolver.getResourceBundle(rDFMMName, _versionName);
			if (null != _bundle) {
				_additionalMetamodelNLS = MetamodelNLSMetadataServiceHelper
						.getAdditionalMetamodelNLSMetadata(new MetamodelIdentifier(rDFMMName));
			} else {
				Log.warning("ResourceBundle not found! {0} {1}", rDFMMName, _versionName);
			}
			_notYetTriedToLoadBundle = false;
		}
		try {
			if (null != _bundle) {
				// try to get NLS from additional metamodel nls metadata
				// services
				if (null != _additionalMetamodelNLS) {
					// Entries from the additional metamodel NLS metadata take precedence over the
					// bundle.
					result = _additionalMetamodelNLS.get(modelKey);
				}
				if (null == result) {
					// ResourceBundle.getString throws MissingResourceException for an unknown key;
					// that lands in the catch below and yields the fallback.
					result = _bundle.getString(modelKey);
				}
				_nlsMap.put(modelKey, result);
				return result;
			}
		} catch (final Exception e) {
			Log.warning("Resource file entry not found: {0} {1}", modelKey, e);
		}
		// The fallback wraps key, e.g. "[Name]", but is cached under modelKey, so a later call
		// with the same modelKey returns this text whatever key it passes.
		result = new StringBuilder().append("[").append(key).append("]").toString();
		_nlsMap.put(modelKey, result);
		return result;
	}

	@Override
	public boolean isCheckAccess() {
		return _checkAccesses.get();
	}

	@Override
	public void setCheckAccess(final boolean checkAccess) {
		_checkAccesses.set(checkAccess);
	}

	@Override
	public boolean isAutomaticallyPropagateCheckinFromParent() {
		return _automaticallyPropagateCheckinFromParent.get();
	}

	@Override
	public void setAutomaticallyPropagateCheckinFromParent(final boolean checkAccess) {
		_automaticallyPropagateCheckinFromParent.set(checkAccess);
	}

	public void setCheckLockState(final boolean checkLockState) {
		_checkLockState.set(checkLockState);
	}

	public boolean isCheckLockState() {
		return _checkLockState.get();
	}

	@Override
	public IMDFModelAccess<?, ?> getDB() {
		return _database;
	}

	@Override
	public void setDatabase(final IMDFModelAccess<?, ?> db) {
		// Setting the same instance again is a no-op.
		if (db == _database) {
			return;
		}
		_database = db;
	}

	/* ************************************* Begin of Meta-Object handling ************************************ */

	/**
	 * Returns the corresponding Java Interface Class for a Meta Object Proxy
	 * Class. The Proxy Class is the Class that is used by the MOF interface.
	 * Hence the metaobjects for MOF are represented as the Proxy Classes. The
	 * Interface Classes are the class that are used by the MDF API
	 * 
	 * @param metaObjectProxyClass
	 *            the Proxy Class
	 * @return the interface class
	 */
	@Override
	public Class<? extends MDFObject> getInterfaceClassForMetaObjectProxyClass(
			final Class<? extends RefClass> metaObjectProxyClass) {
		// Interface classes are resolved once per proxy class and cached; the create method below
		// throws in this class.
		Class<? extends MDFObject> result = _metaObjectProxyClass2InterfaceClass.get(metaObjectProxyClass);
		if (result == null) {
			result = createInterfaceClassForMetaObjectProxyClass(metaObjectProxyClass);
			_metaObjectProxyClass2InterfaceClass.put(metaObjectProxyClass, result);
		}
		return result;
	}

	protected Class<? extends MDFObject> createInterfaceClassForMetaObjectProxyClass(
			final Class<? extends RefClass> metaObjectProxyClass) {
		// In this class this always throws, so the lookup above only succeeds where a subclass
		// provides it.
		throw new RuntimeException("This package is not outermost extent");
	}

	protected MDFBaseObject createMetaObject(final Class<?> cls) {
		throw new RuntimeException("This package is not outermost extent");
	}

	@Override
	public MDFBaseObject getMetaObject(final Class<? extends RefBaseObject> cls) {
		// Meta objects are created on first request and cached per class; createMetaObject throws
		// in this class.
		MDFBaseObject result = internalGetMetaObject(cls);
		if (result == null) {
			result = createMetaObject(cls);
			_metaObjects.put(cls, result);
		}
		return result;
	}

	public MDFBaseObject internalGetMetaObject(final Class<?> cls) {
		return _metaObjects.get(cls);
	}

	/**
	 * The meta class proxies created so far.
	 */
	@Override
	public Collection<MDFClass<?>> getExistingMetaClassProxies() {
		final Collection<MDFClass<?>> proxies = new ArrayList<>();
		for (final MDFBaseObject metaObject : _metaObjects.values()) {
			if (metaObject instanceof MDFClass) {
				proxies.add((MDFClass<?>) metaObject);
			}
		}
		return proxies;
	}

	@Override
	public RefObject getMofMetaObject(final Class<?> cls) {
		return getMetaObject((Class<? extends RefBaseObject>) cls).refMetaObject();
	}

	@Override
	public void setMetaModel(final MDFOutermostPackage metaRepository) {
		// The metamodel can be set only once; later calls are ignored, even with null. A first
		// call with null throws.
		if (null == _metaRepository) {
			if (metaRepository == null) {
				throw new NullPointerException();
			}
			_metaRepository = metaRepository;
			// The metamodel repository takes its model and version name from this package, and
			// refNLSName uses them to find its resource bundle.
			metaRepository.setModelAndVersionName(this);
		}
	}

	/**
	 * The metamodel: the one set, else the one of the metamodel metadata that this package is
	 * configured with or that the metamodel's bundle registered (service property "metamodel": the
	 * model name of this package).
	 */
	@Override
	public MDFOutermostPackage getMetaModel() {
		if (_metaRepository == null) {
			IMetamodelMetadata metadata = _metaData;
			if (metadata == null && MDFActivator.getDefault() != null) {
				metadata = MetamodelMetadataServiceHelper.retrieveMetamodelMetadataService(
						MDFActivator.getDefault().getBundle().getBundleContext(), new MetamodelIdentifier(getMetaModelName(), getMetaModelVersion()));
			}
			if (metadata instanceof IMDFMetamodelMetadata) {
				setMetaModel((MDFOutermostPackage) ((IMDFMetamodelMetadata) metadata).getMetamodel());
			}
		}
		return _metaRepository;
	}

	@Override
	@Deprecated
	public final RefObject getMofMetaObject(final String name) {
		if (_metaRepository != null) {
			final Collection<?> roots = _metaRepository.getRoots();
			for (final Object root : roots) {
				if (!(root instanceof RefObject)) {
					continue;
				}
				if (name.equals(((MDFObjectImpl) root).mdfGetValue("name"))) {
					return (RefObject) root;
				}
			}
		}
		return null;
	}

	@Override
	@Deprecated
	public final RefObject getMofMetaObject(final String name, final String name2) {
		// The array form returns null when a segment is missing; these fixed-arity forms use each
		// layer directly without a null check.
		final MDFObjectImpl firstLayer = (MDFObjectImpl) getMofMetaObject(name);
		final Collection<?> contents = (Collection<?>) firstLayer.mdfGetValue("contents");
		return lookup(contents, name2);
	}

	@Override
	@Deprecated
	public final RefObject getMofMetaObject(final String name, final String name2, final String name3) {
		final RefObject firstLayer = getMofMetaObject(name, name2);
		final Collection<?> contents = (Collection<?>) ((MDFObjectImpl) firstLayer).mdfGetValue("contents");
		return lookup(contents, name3);
	}

	@Override
	public final RefObject getMofMetaObject(final String name, final String name2, final String name3, final String name4) {
		final RefObject firstLayer = getMofMetaObject(name, name2, name3);
		final MDFObjectImpl parent = (MDFObjectImpl) firstLayer;
		final Collection<?> contents = (Collection<?>) parent.mdfGetValue("contents");
		return lookup(contents, name4);
	}

	@Override
	@Deprecated
	public final RefObject getMofMetaObject(final String name, final String name2, final String name3, final String name4,
			final String name5) {
		final RefObject firstLayer = getMofMetaObject(name, name2, name3, name4);
		final MDFObjectImpl parent = (MDFObjectImpl) firstLayer;
		final Collection<?> contents = (Collection<?>) parent.mdfGetValue("contents");
		return lookup(contents, name5);
	}

	@Override
	@Deprecated
	public final RefObject getMofMetaObject(final String name, final String name2, final String name3, final String name4,
			final String name5, final String name6) {
		final RefObject firstLayer = getMofMetaObject(name, name2, name3, name4, name5);
		final MDFObjectImpl parent = (MDFObjectImpl) firstLayer;
		final Collection<?> contents = (Collection<?>) parent.mdfGetValue("contents");
		return lookup(contents, name6);
	}

	@Override
	@Deprecated
	public final RefObject getMofMetaObject(final String[] names) {
		// An empty array yields null. The first name is matched against the metamodel roots, and
		// each later name against the "contents" of the previous match.
		if (names.length > 0) {
			RefObject firstLayer = getMofMetaObject(names[0]);
			for (int i = 1; i < names.length; i++) {
				final MDFObjectImpl parent = (MDFObjectImpl) firstLayer;
				final Collection<?> contents = (Collection<?>) parent.mdfGetValue("contents");
				firstLayer = lookup(contents, names[i]);
				if (firstLayer == null) {
					return null;
				}
			}
			return firstLayer;
		}
		return null;
	}

	public static RefObject lookup(final Collection<?> col, final String name) {
		Object obj;
		for (final Iterator<?> i = col.iterator(); i.hasNext();) {
			obj = i.next();
			// Containers are skipped here and lookupContainer matches only containers, so the same
			// name can resolve to different objects in the two methods.
			if (obj instanceof MofContainer || !(obj instanceof RefObject)) {
				continue;
			}
			if (name.equals(((MDFObjectImpl) obj).mdfGetValue("name"))) {
				return (RefObject) obj;
			}
		}

		return null;
	}

	public static MofContainer lookupContainer(final Collection<?> col, final String name) {
		Object obj;
		for (final Iterator<?> i = col.iterator(); i.hasNext();) {
			obj = i.next();
			if (obj instanceof MofContainer && name.equals(((MDFObjectImpl) obj).mdfGetValue("name"))) {
				return (MofContainer) obj;
			}
		}

		return null;
	}

	public RefBaseObject getMetaObject(final RefObject refObject) {
		throw new RuntimeException("This package is not outermost extent");
	}

	@Override
	public MDFObject create(final Class<?> clazz) {
		throw new RuntimeException("This package is not outermost extent");
	}

	/* ************************************ End of Meta-Object handling ************************************ */

	/*
	 * ************************************* Now the MDF Object creation
	 * ************************************
	 */

	@Override
	public IMDFObjectCreator getMDFObjectCreator() {
		// Created lazily under the instance lock, with a second check inside the lock; _metaData
		// must be non-null by the first call.
		if (_mdfObjectCreator == null) {
			synchronized (this) {
				if (_mdfObjectCreator != null) {
					return _mdfObjectCreator;
				}
				_mdfObjectCreator = _metaData.getMDFObjectCreatorFactory().newMDFObjectCreator(this);
			}
		}
		return _mdfObjectCreator;
	}

	/**
	 * Returns the metamodel metadata
	 */
	public IMDFMetamodelMetadata getMDFMetamodelMetadata() {
		return _metaData;
	}

	/**
	 * Returns the MDFClass instance for a MDF Interface class
	 */
	@Override
	public <T extends MDFObject> MDFClass<T> getMetaObjectProxyFromInterface(final Class<T> cls) {
		final ClassLoader loader = cls.getClassLoader();
		try {
			// The proxy class is the interface name plus "Class", e.g. Foo becomes FooClass,
			// loaded through the interface's own class loader.
			final Class<?> proxy = loader.loadClass(cls.getName() + "Class");
			return (MDFClass<T>) getMetaObject((Class<? extends RefBaseObject>) proxy);
		} catch (final ClassNotFoundException ex) {
			throw new MDFRuntimeException("Cannot find proxy class for the given interface class.");
		}
	}

	@Override
	public final MDFObject replaceObject(final MDFObject element, final Class<?> fromInterfaceClass,
			final Class<?> toInterfaceClass) {
		// When access checks are on for this thread, both the element and its immediate composite
		// must be checked out.
		if (isCheckAccess()) {
			if (!element.mdfIsCheckedOut()) {
				throw new GIllegalModelAccessException("Element is not allowed to change, because it is checked in.", element);
			}
			if (element.refImmediateComposite() != null) {
				if (!element.refImmediateComposite().mdfIsCheckedOut()) {
					throw new GIllegalModelAccessException("Element is not allowed to change, because it is checked in.",
							element);
				}
			}
		}
		// Both the element's type and the target type must be subtypes of fromInterfaceClass.
		if (!fromInterfaceClass.isAssignableFrom(element.mdfGetInterfaceClass())) {
			throw new IllegalArgumentException(element.mdfGetInterfaceClass().getName() + " does not support "
					+ fromInterfaceClass.getName());
		}
		if (!fromInterfaceClass.isAssignableFrom(toInterfaceClass)) {
			throw new IllegalArgumentException(toInterfaceClass.getName() + " does not support "
					+ fromInterfaceClass.getName());
		}
		final MDFObjectImpl composite = (MDFObjectImpl) element.refImmediateComposite();
		if (composite != null) {
			final String attr = element.mdfGetImmediateCompositeAttribute();
			Class<?> variableType = composite.mdfGetFeatureType(attr);
			if (Collection.class.isAssignableFrom(variableType)) {
				variableType = composite.mdfGetFeatureElementType(attr);
			}
			// The composite's slot, or its element type for collections, must accept
			// fromInterfaceClass, or the replacement could not stay owned there.
			if (!variableType.isAssignableFrom(fromInterfaceClass)) {
				throw new IllegalArgumentException("ownership would be broken as " + variableType.getName()
						+ " is not superclass of " + fromInterfaceClass.getName());
			}
		}
		try {
			// Every reuse of the element is replaced. The result is the replacement of the element
			// itself, or null if the reuse set does not contain it. Checked exceptions are logged
			// and give null; runtime exceptions are rethrown.
			return runDisabledSyncContainers(new java.util.concurrent.Callable<MDFObject>() {
				public MDFObject replaceReUses() throws Exception {
					MDFObject first = null;
					final Set<?> all = MDFObjectUtil.getReUsesOfObject(element, true);
					for (final Iterator<?> i = all.iterator(); i.hasNext();) {
						final MDFObject replaceMe = (MDFObject) i.next();
						final MDFObject chosen = internalReplaceSingleObject(replaceMe, fromInterfaceClass, toInterfaceClass);
						if (replaceMe == element) {
							first = chosen;
						}
					}
					return first;
				}

				@Override
				public MDFObject call() throws Exception {
					return replaceReUses();
				}
			});
		} catch (final Exception e) {
			Log.logException("error while replacing object {0} from type {1} to {2}", e, element, fromInterfaceClass,
					toInterfaceClass);
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}
			return null;
		}
	}

	private MDFObject internalReplaceSingleObject(final MDFObject element, final Class<?> fromInterfaceClass,
			final Class<?> toInterfaceClass) {

		final MDFObjectImpl newObject = (MDFObjectImpl) create(toInterfaceClass);
		newObject.setUUID(UUIDFactory.createUUID());

		// Only the data of the features defined by fromInterfaceClass is carried over.
		newObject.mdfReplaceData(element, fromInterfaceClass);

		final MDFObjectImpl composite = (MDFObjectImpl) element.refImmediateComposite();
		String attr = null;
		int idx = -1;
		boolean isCollectionValue = false;
		if (composite != null) {
			attr = element.mdfGetImmediateCompositeAttribute();
			final Class<?> variableType = composite.mdfGetFeatureType(attr);
			if (Collection.class.isAssignableFrom(variableType)) {
				isCollectionValue = true;
				if (List.class.isAssignableFrom(variableType)) {
					// The list position is recorded before removal so the replacement can be put
					// back at the same place.
					final List<?> collection = (List<?>) composite.mdfGetValue(attr);
					idx = collection.indexOf(element);
					collection.remove(idx);
				} else {
					composite.mdfRemoveValue(attr, element);
				}
			}
		}

		// The xmi id and type UUID are read before the element is deleted, while it can still
		// supply them.
		final String guid = ((MDFObjectImpl) element).mdfGenXmiId();
		final String uuidString = ((MDFObjectImpl) element).mdfGetTypeUUID();

		MDFObjectUtil.copyAllPossibleMetainfos(newObject, element);

		// The new object takes over the old xmi id and UUID only after the old element is deleted,
		// so the two never hold the same identity at once.
		element.mdfDeleteInContext();

		newObject.mdfInternalSetXmiId(guid);
		newObject.mdfInternalSetUUID(uuidString);

		if (composite != null && attr != null) {
			if (isCollectionValue) {
				if (idx > -1) {
					composite.mdfAddValue(attr, idx);
				} else {
					composite.mdfAddValue(attr, newObject);
				}
			} else {
				composite.mdfSetValue(attr, newObject);
			}
		}

		return newObject;
	}

	@Override
	public String mdfGetMofName() {
		throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
	}

	@Override
	public String mdfGetModelName() {
		throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
	}

	@Override
	public String mdfGetModelVersion() {
		throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
	}

	@Override
	public String mdfGetMetaModelName() {
		throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
	}

	@Override
	public String mdfGetMetaModelVersion() {
		throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
	}

	@Override
	public String mdfGetMetaModelJavaPkgPrefix() {
		return "vellavex.mm";
	}

	public Class<?> getClassClass(final RefObject typeExt) {
		throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
	}

	public String getMetaModelInfo() {
		// The getters used here throw in this class unless overridden.
		return MessageFormat.format("{0}:{1} {2}:{3} {4}:{5}", mdfGetMofName(), hashCode(), mdfGetModelName(),
				mdfGetModelVersion(), mdfGetMetaModelName(), mdfGetMetaModelVersion());
	}

	@Override
	public void setModelAndVersionName(final MDFOutermostPackage metamodelPackage) {
		_modelName = metamodelPackage.mdfGetModelName();
		_versionName = metamodelPackage.mdfGetModelVersion();
	}

	// ********************************************************************************************
	// Model Data Bridge
	// ********************************************************************************************

	@Override
	@SuppressWarnings("unchecked")
	public <T_Object, T_Attribute, T_Relation> IMDFModelBridge<T_Object, T_Attribute, T_Relation> getBridge() {
		return (IMDFModelBridge<T_Object, T_Attribute, T_Relation>) _modelBridge;
	}

	@Override
	public <T_Object, T_Attribute, T_Relation> void setBridge(
			final IMDFModelBridge<T_Object, T_Attribute, T_Relation> modelBridge) {
		_modelBridge = modelBridge;
	}

	/*
	 * ************************************* Begin of Support of the new Value
	 * API ************************************
	 */

	/**
	 * Gets the unique VolatileMap associated with the given MDF meta model
	 * class, creating it if needed.
	 * 
	 * @return the volatile attribute map
	 */
	@Override
	public MDFVolatileMap getVolatileAttributeMap(final String metaUUID) {
		// The unsynchronized read is the fast path. Creation rechecks under the lock, so each
		// metaclass UUID gets exactly one map.
		MDFVolatileMap volatileMap = _volatileMaps.get(metaUUID);
		if (volatileMap == null) {
			volatileMap = createVolatileMap(metaUUID);
		}
		return volatileMap;
	}

	/**
	 * Creates and register a volatile map associated with the given MDF-Class
	 * UUID.
	 * 
	 * @param metaclassUUID
	 *            String the UUID naming the MDF-Class
	 * @return MDFVolatileMap the created MDFVolatileMap for the given
	 *         metaclassUUID
	 */
	private synchronized MDFVolatileMap createVolatileMap(final String metaclassUUID) {
		MDFVolatileMap volatileMap = _volatileMaps.get(metaclassUUID);
		if (volatileMap == null) {
			volatileMap = new MDFVolatileMapImpl(this.repository, new MDFAttributeInfo(0, metaclassUUID, null, null, Object.class));
			_volatileMaps.put(metaclassUUID, volatileMap);
		}
		return volatileMap;
	}

	/**
	 * Returns the VolatileMap associated with the given MDF meta class.
	 * 
	 * @param metaUUID
	 *            the UUID the volatile map is associated with
	 * @return MDFVolatileMap the map or null if not existent
	 */
	public MDFVolatileMap checkVolatileAttributeMap(final String metaUUID) {
		return _volatileMaps.get(metaUUID);
	}

	/**
	 * This is the live map, not a copy.
	 */
	public Map<String, MDFVolatileMap> getVolatileMaps() {
		return _volatileMaps;
	}

	/*
	 * ************************************* End of Support the new Value API
	 * ************************************
	 */

	public int resetOperationCount(final MDFUndoManager undoManager) {
		// Only this package's own undo manager may reset the count. The previous depth is returned
		// and listeners are notified of the reset.
		if (undoManager != getUndoManager()) {
			throw new IllegalArgumentException("rejected undo-manager to reset operation count");
		}
		final int result = _operationDepthCount;
		_operationDepthCount = 0;
		notifyDeltaOperationCountReset();
		return result;
	}

	/**
	 * Does the repository have a running operation.
	 */
	public boolean hasOpenOperation() {
		if (_operationDepthCount > 0) {
			return true;
		}
		return false;
	}

	public int getOperationCount() {
		return _operationDepthCount;
	}

	@Override
	public boolean isRightsManagementActive() {
		// A global disable overrides everything. Otherwise the per-thread flag counts only when
		// rights management was initially enabled.
		if (_isRightsManagementDisabledForAllThreads) {
			return false;
		}
		if (_isRightsManagementInitiallyEnabled) {
			return getIsRightsManagementActiveThreadLocal().get();
		}
		return false;
	}

	@Override
	public void setRightsManagementInitiallyEnabled(final boolean isRightsManagementInitiallyEnabled) {
		_isRightsManagementInitiallyEnabled = isRightsManagementInitiallyEnabled;
	}

	@Override
	public boolean isRightsManagementInitiallyEnabled() {
		return _isRightsManagementInitiallyEnabled;
	}

	@Override
	public MDFAutoCloseable execWithRightsManagementInitiallyEnabled() {
		return new MDFAutoCloseable() {

			private Boolean previousValue;

			{
				// A plain field, so the change is visible to all threads until close restores the
				// previous value.
				this.previousValue = MDFOutermostPackageImpl.this._isRightsManagementInitiallyEnabled;
				MDFOutermostPackageImpl.this._isRightsManagementInitiallyEnabled = true;
			}

			@Override
			public void close() {
				MDFOutermostPackageImpl.this._isRightsManagementInitiallyEnabled = this.previousValue;
			}

		};
	}

	public <T_Result, T_CallException extends Exception> T_Result runWithIgnoreCheckinStatesInStorageForIllegalChanges(
			final ICallable<T_Result, T_CallException> p_callable
	) throws T_CallException {
		// When an outer call already set the flag, it is left alone. Only the call that turned it
		// on turns it off again.
		if (this.getOutermostPackageStates().getIgnoreCheckinStatesInStorageForIllegalChanges().getValue()) {
			return p_callable.call();
		} else {
			this.getOutermostPackageStates().getIgnoreCheckinStatesInStorageForIllegalChanges().setValue(true);
			try {
				return p_callable.call();
			} finally {
				this.getOutermostPackageStates().getIgnoreCheckinStatesInStorageForIllegalChanges().setValue(false);
			}
		}
	}

	public boolean isIgnoreCheckinStatesInStorageForIllegalChanges() {
		return this.getOutermostPackageStates().getIgnoreCheckinStatesInStorageForIllegalChanges().getValue();
	}

	public IgnoreCheckInStatesAndLocksResult getIgnoreCheckInStatesAndLocksResult() {
		return getAutoLockState().getResult();
	}

	/**
	 * The auto-lock state of the write state holds the running ignore-check-in result.
	 */
	private AutoLockState getAutoLockState() {
		return getWriteState().getAutoLockState();
	}

	public boolean isExecWithIgnoreCheckInStatesAndLocks() {
		return getAutoLockState().getResult() != null;
	}

	/**
	 * Hides the active result only while the callable runs and puts it back in finally. The
	 * nesting counter is not touched.
	 */
	public <T_Result> T_Result runDisabledIgnoreCheckInStatesAndLocksResult(final Callable<T_Result> p_callable)
			throws Exception {
		try (ISafeAutoCloseable disabled = getAutoLockState().execWithDisabledAutoLock()) {
			return p_callable.call();
		}
	}

	public boolean isForceDynamicLoad() {
		return this._forceDynamicLoad.get();
	}

	public IStateEntry execWithEnabledDynamicLoadForInvisProxyResolve() {

		return new IStateEntry() {
			{
				this.oldValue = MDFOutermostPackageImpl.this._forceDynamicLoad.get();
				MDFOutermostPackageImpl.this._forceDynamicLoad.set(true);
			}

			boolean oldValue;

			@Override
			public void close() {
				MDFOutermostPackageImpl.this._forceDynamicLoad.set(this.oldValue);
			}
		};
	}

	/**
	 * Replaces any current instance without closing it. The field is not thread-local, so one
	 * instance is seen by all threads.
	 */
	public IgnoreDisabledReuseByBranching execWithIgnoreDisabledReuseByBranching() {
		if (this.isTimeSliceActive()) {
			throw new MDFTimeSliceUnsupportedOperationException(
					"execWithIgnoreDisabledReuseByBranching not supported for timeslice");
		}
		this._ignoreDisabledReuseByBranching = new IgnoreDisabledReuseByBranching();
		return this._ignoreDisabledReuseByBranching;
	}

	public boolean isExecWithIgnoreDisabledReuseByBranching() {
		if (this._ignoreDisabledReuseByBranching != null) {
			return true;
		} else {
			return false;
		}
	}

	public IIgnoreDisabledReuseByBranching getIgnoreDisabledReuseByBranching() {
		return this._ignoreDisabledReuseByBranching;
	}

	public IExecutionWithIgnoreCheckInStatesAndLocks execWithIgnoreCheckInStatesAndLocks() {
		return getAutoLockState().execWithEnabledAutoLock(this, true);
	}

	/**
	 * Nesting counter. The first open creates the shared result and later opens only count. For
	 * example, open, open, close leaves the counter at 1 with the result alive, and a second close
	 * clears it.
	 */
	public void openIgnoreCheckInStatesAndLocks() {
		getAutoLockState().enable(this, true);
	}

	public void closeIgnoreCheckInStatesAndLocks() {
		getAutoLockState().disable();
	}

	public IStateEntry execWithAutomaticallyPropagateCheckin() {
		return new AutoCheckinPropagation();
	}

	public void addObjectToCheckin(final MDFObject p_object) {
		// Adds to this thread's collection. A plain ThreadLocal yields null until something sets
		// it, so a collection must already be set for this thread.
		this._objectsToCheckin.get().add(p_object);
	}

	@Override
	public <T_Result, T_CallException extends Exception> T_Result runWithTemporaryEnabledAuthority(
			final ICallable<T_Result, T_CallException> p_callable
	) throws T_CallException {
		// The previous thread-local value is restored in finally. An already active state stays
		// active and an inactive one returns to inactive.
		final Boolean b = this.getIsRightsManagementActiveThreadLocal().get();
		try {
			this.enableAuth();
			return p_callable.call();
		} finally {
			this.getIsRightsManagementActiveThreadLocal().set(b);
		}
	}

	@Override
	public MDFAutoCloseable execWithTemporaryEnabledAuthority() {

		return new MDFAutoCloseable() {

			private Boolean previousValue;

			{
				this.previousValue = MDFOutermostPackageImpl.this.getIsRightsManagementActiveThreadLocal().get();
				MDFOutermostPackageImpl.this.enableAuth();
			}

			@Override
			public void close() {
				MDFOutermostPackageImpl.this.getIsRightsManagementActiveThreadLocal().set(this.previousValue);
			}

		};
	}

	/**
	 * Turns rights management on only when an activator exists, it was initially enabled, and an
	 * authority provider is present. Otherwise the thread-local value stays as it was.
	 */
	private void enableAuth() {
		if (MDFActivator.getDefault() != null) {
			if (this._isRightsManagementInitiallyEnabled && (this.getAuthorityProvider() != null)) {
				this.getIsRightsManagementActiveThreadLocal().set(true);
			}
		}
	}

	public void refreshAuthorityManagement() {
		// The caches of all known objects are invalidated with rights management off for this
		// thread.
		this.runAuthorityManagementDisabled(new Runnable() {

			@Override
			public void run() {
				MDFOutermostPackageImpl.this.clearAuthorityChaches();
				for (final MDFObject element : MDFOutermostPackageImpl.this.getUUID2MDFObject().values()) {
					element.invalidateRightsManagementCache();
				}
			}
		});
	}

	/**
	 * Without initial rights management there is nothing to switch off, so the runnable runs
	 * directly and the thread-local value is untouched.
	 */
	public void runAuthorityManagementDisabled(final Runnable p_runnable) {
		if (!this._isRightsManagementInitiallyEnabled) {
			p_runnable.run();
			return;
		}
		final Boolean b = this.getIsRightsManagementActiveThreadLocal().get();
		this.getIsRightsManagementActiveThreadLocal().set(false);
		try {
			p_runnable.run();
		} finally {
			this.getIsRightsManagementActiveThreadLocal().set(b);
		}
	}

	public <T> T runAuthorityManagementDisabled(final Callable<T> p_callable) throws Exception {
		if (!this._isRightsManagementInitiallyEnabled) {
			return p_callable.call();
		}
		final Boolean b = this.getIsRightsManagementActiveThreadLocal().get();
		this.getIsRightsManagementActiveThreadLocal().set(false);
		try {
			return p_callable.call();
		} finally {
			this.getIsRightsManagementActiveThreadLocal().set(b);
		}
	}

	public <T_Result, T_CallException extends Exception> T_Result runAuthorityManagementDisabled(
			final ICallable<T_Result, T_CallException> p_callable
	) throws T_CallException {
		if (!this._isRightsManagementInitiallyEnabled) {
			return p_callable.call();
		}
		final Boolean b = this.getIsRightsManagementActiveThreadLocal().get();
		this.getIsRightsManagementActiveThreadLocal().set(false);
		try {
			return p_callable.call();
		} finally {
			this.getIsRightsManagementActiveThreadLocal().set(b);
		}
	}

	@Override
	public MDFAutoCloseable execWithAuthorityManagementDisabled() {

		return new MDFAutoCloseable() {

			private boolean wasEnabled;
			private Boolean previousValue;

			{
				// wasEnabled records the flag at open time, so close undoes only what open
				// changed, even if the flag is altered meanwhile.
				this.wasEnabled = MDFOutermostPackageImpl.this._isRightsManagementInitiallyEnabled;
				if (this.wasEnabled) {
					this.previousValue = MDFOutermostPackageImpl.this.getIsRightsManagementActiveThreadLocal().get();
					MDFOutermostPackageImpl.this.getIsRightsManagementActiveThreadLocal().set(false);
				}
			}

			@Override
			public void close() {
				if (this.wasEnabled) {
					MDFOutermostPackageImpl.this.getIsRightsManagementActiveThreadLocal().set(this.previousValue);
				}
			}

		};
	}

	@Override
	public MDFAutoCloseable execWithAuthorityManagementDisabledForAllThreads() {
		// Not supported while a time slice is active.
		if (this.isTimeSliceActive()) {
			throw new MDFTimeSliceUnsupportedOperationException("Not supported for time slice");
		}
		return new MDFAutoCloseable() {

			private Boolean previousValue;

			{
				// A plain field, not thread-local, so this disables rights management for every
				// thread until closed.
				this.previousValue = MDFOutermostPackageImpl.this._isRightsManagementDisabledForAllThreads;
				MDFOutermostPackageImpl.this._isRightsManagementDisabledForAllThreads = true;
			}

			@Override
			public void close() {
				MDFOutermostPackageImpl.this._isRightsManagementDisabledForAllThreads = this.previousValue;
			}

		};
	}

	@Override
	public MDFAutoCloseable execWithAuthorityManagementEnabled() {
		return new MDFAutoCloseable() {

			private boolean wasEnabled;
			private Boolean previousValue;

			{
				this.wasEnabled = MDFOutermostPackageImpl.this._isRightsManagementInitiallyEnabled;
				if (this.wasEnabled) {
					this.previousValue = MDFOutermostPackageImpl.this.getIsRightsManagementActiveThreadLocal().get();
					MDFOutermostPackageImpl.this.getIsRightsManagementActiveThreadLocal().set(true);
				}
			}

			@Override
			public void close() {
				if (this.wasEnabled) {
					MDFOutermostPackageImpl.this.getIsRightsManagementActiveThreadLocal().set(this.previousValue);
				}
			}

		};
	}

	public boolean isRichtextDBCheckpointDisabled() {
		return this._richtextDBCheckpointDisabled.get();
	}

	public AutoCloseable execRichTextCheckPointDisabled() {
		return new AutoCloseable() {
			private Boolean previousValue;

			{
				this.previousValue = MDFOutermostPackageImpl.this.isRichtextDBCheckpointDisabled();
				MDFOutermostPackageImpl.this._richtextDBCheckpointDisabled.set(true);
			}

			@Override
			public void close() throws SQLException {
				// The flag is restored before the checkpoint. The checkpoint runs on every close
				// and may throw SQLException, so this returns a plain AutoCloseable rather than
				// MDFAutoCloseable.
				MDFOutermostPackageImpl.this._richtextDBCheckpointDisabled.set(this.previousValue);
				MDFRichTextLocalDataBaseManager.checkPoint(MDFOutermostPackageImpl.this);
			}
		};
	}

	public boolean isMovingOfFileOnUuidChangeDisabled() {
		return this._movingOfFileOnUuidChangeDisabled.get();
	}

	public MDFAutoCloseable execWithDisabledMovingOfFileOnUuidChange() {
		return new MDFAutoCloseable() {

			private Boolean previousValue;

			{
				this.previousValue = MDFOutermostPackageImpl.this.isMovingOfFileOnUuidChangeDisabled();
				MDFOutermostPackageImpl.this._movingOfFileOnUuidChangeDisabled.set(true);
			}

			@Override
			public void close() {
				MDFOutermostPackageImpl.this._movingOfFileOnUuidChangeDisabled.set(this.previousValue);
			}

		};
	}

	public MDFAutoCloseable execWithEnabledCleanupState() {
		return new MDFAutoCloseable() {

			private boolean previousCleanupState;

			{
				this.previousCleanupState = MDFOutermostPackageImpl.this.getOutermostPackageStates().getIsInCleanup().getValue();
				MDFOutermostPackageImpl.this.getOutermostPackageStates().getIsInCleanup().setValue(true);
			}

			@Override
			public void close() {
				MDFOutermostPackageImpl.this.getOutermostPackageStates().getIsInCleanup().setValue(this.previousCleanupState);
			}
		};
	}

	public MDFAutoCloseable execWithFullReadOnlyMode() {
		if (this.isTimeSliceActive()) {
			// Inside a time slice, a write transaction gets only thread-local read-only mode. A
			// read transaction needs no change, so it gets a closeable that does nothing. Outside
			// any transaction the call is rejected.
			if (this.hasOpenTimeSliceWriteTransaction()) {
				return this.execWithThreadLocalReadOnlyMode();
			} else if (this.hasOpenTimeSliceReadTransaction()) {
				return new MDFAutoCloseable() {

					@Override
					public void close() {
						// NOP
					}
				};
			} else {
				throw new MDFRuntimeException(
						"Illegal state exec with full read only called outside of a time slice transaction");
			}

		} else {
			return new MDFAutoCloseable() {
				private Boolean previousValue;

				private MDFAutoCloseable dynamicLoadDisabler;

				{
					// A transaction thread that is already in full read-only mode nests without
					// locking again. Its closeable leaves previousValue null, so its close
					// restores and unlocks nothing.
					boolean doProtectedMode = true;
					if (MDFOutermostPackageImpl.this.currentThreadBelongsToTransactionThread()) {
						if (MDFOutermostPackageImpl.this._fullReadOnly) {
							doProtectedMode = false;
						}
					}

					if (doProtectedMode) {
						// tryLock does not wait. A second thread entering protected mode while
						// another holds the lock fails at once with a
						// ConcurrentModificationException, after the threads are dumped.
						if (!MDFOutermostPackageImpl.this._fullReadOnlyLock.tryLock()) {
							Log.dumpThreads();
							throw new ConcurrentModificationException("Two threads tried to concurrently run in a protected mode. One thread shoud defer its execution after one thread finishes execution of this mode."
									+ MDFOutermostPackageImpl.this.getMetaModelName()
									+ ":"
									+ MDFOutermostPackageImpl.this.getMetaModelVersion());
						}
						// protected mode (as expected)
						this.dynamicLoadDisabler = MDFOutermostPackageImpl.this.execWithDynamicLoadDisabled();
						this.previousValue = MDFOutermostPackageImpl.this._fullReadOnly;
						MDFOutermostPackageImpl.this._fullReadOnly = true;
					}
				}

				@Override
				public void close() {
					// previousValue is set only when this instance took the lock, so it marks
					// ownership. ReentrantLock requires the unlock to run on the thread that
					// locked.
					if (this.previousValue != null) {
						this.dynamicLoadDisabler.close();
						MDFOutermostPackageImpl.this._fullReadOnly = this.previousValue;
						MDFOutermostPackageImpl.this._fullReadOnlyLock.unlock();
					}
				}
			};
		}
	}

	public MDFAutoCloseable execWithThreadLocalReadOnlyMode() {
		return new MDFAutoCloseable() {
			private Boolean previousValue;

			{
				this.previousValue = MDFOutermostPackageImpl.this._readOnly.get();
				MDFOutermostPackageImpl.this._readOnly.set(true);
			}

			@Override
			public void close() {
				// When the previous value is null, the entry is removed instead of storing null.
				if (this.previousValue != null) {
					MDFOutermostPackageImpl.this._readOnly.set(this.previousValue);
				} else {
					MDFOutermostPackageImpl.this._readOnly.remove();
				}
			}
		};
	}

	public <T_Result, T_Exception extends Exception> T_Result runInFullReadOnlyMode(
			final ICallable<T_Result, T_Exception> p_callable
	) throws T_Exception {
		// The closeable is closed even if the callable throws, so the lock and the flag are
		// released.
		try (MDFAutoCloseable restoreReadOnlyMode = this.execWithFullReadOnlyMode()) {
			return p_callable.call();
		}
	}

	public MDFAutoCloseable execWithVisibleObjectsFilter() {
		return new MDFAutoCloseable() {

			private Boolean previousValue;

			{
				this.previousValue = MDFOutermostPackageImpl.this._visibleObjectsFilterActive.get();
				MDFOutermostPackageImpl.this._visibleObjectsFilterActive.set(true);
			}

			@Override
			public void close() {
				MDFOutermostPackageImpl.this._visibleObjectsFilterActive.set(this.previousValue);
			}
		};
	}

	public boolean isVisibleObjectsFilterActive() {
		return this._visibleObjectsFilterActive.get();
	}

	public boolean isReuseRelativeRevisionNotAllowedExceptionDisabled() {
		return this._isDisabledExceptionForReuseRelativeRevisionNotAllowed.get();
	}

	public MDFAutoCloseable execWithDisabledReuseRelativeRevisionNotAllowedException() {
		return new MDFAutoCloseable() {

			private Boolean previousValue;

			{
				this.previousValue = MDFOutermostPackageImpl.this._isDisabledExceptionForReuseRelativeRevisionNotAllowed.get();
				MDFOutermostPackageImpl.this._isDisabledExceptionForReuseRelativeRevisionNotAllowed.set(true);
			}

			@Override
			public void close() {
				MDFOutermostPackageImpl.this._isDisabledExceptionForReuseRelativeRevisionNotAllowed
						.set(this.previousValue);
			}
		};
	}

	public MDFAutoCloseable execWithDisabledInvisibleChildrenException() {
		return new MDFAutoCloseable() {

			private Boolean previousValue;

			{
				this.previousValue = MDFOutermostPackageImpl.this._disabledInvisibleChildrenException.get();
				MDFOutermostPackageImpl.this._disabledInvisibleChildrenException.set(true);
			}

			@Override
			public void close() {
				MDFOutermostPackageImpl.this._disabledInvisibleChildrenException.set(this.previousValue);
			}

		};
	}

	public MDFAutoCloseable execWithDisabledStructuredCheckException() {
		return new MDFAutoCloseable() {

			private Boolean previousValue;

			{
				this.previousValue = MDFOutermostPackageImpl.this.getOutermostPackageStates().getDisableStructuredCheckException().getValue();
				MDFOutermostPackageImpl.this.getOutermostPackageStates().getDisableStructuredCheckException().setValue(true);
			}

			@Override
			public void close() {
				MDFOutermostPackageImpl.this.getOutermostPackageStates().getDisableStructuredCheckException().setValue(this.previousValue);
			}

		};
	}

	public boolean isStructuredCheckExceptionDisabled() {
		return this.getOutermostPackageStates().getDisableStructuredCheckException().getValue();
	}

	/**
	 * Whether read only mode either full read only or thread based is active.
	 * @return if true no modifications of the MDF model are allowed
	 */
	public boolean isReadOnly() {
		// Full read-only is a field seen by all threads. The thread-local flag affects only the
		// current thread.
		return (this._fullReadOnly || this._readOnly.get());
	}

	/**
	 * if true no modifications of the MDF model are allowed
	 */
	public boolean isFullReadOnly() {
		return this._fullReadOnly;
	}

	/**
	 * If is undo and redo mechanism prepared for data changes.
	 * @return True, if the undo-redo mechanism is running, false otherwise.
	 */
	@Override
	public boolean isUndoable() {
		return this._runUndoable.get();
	}

	public void setReadOnly(final boolean p_isReadOnly) {
		this._readOnly.set(p_isReadOnly);
	}

	/**
	 * If is undo and redo mechanism prepared for data changes.
	 * @param p_run True, if the undo-redo mechanism should run, false otherwise.
	 */
	@Override
	public void setUndoable(final boolean p_run) {
		this._runUndoable.set(p_run);
	}

	public boolean isTreatAllRelationsAsInternal() {
		return this._treatAllRelationsAsInternal.get();
	}

	public void setTreatAllRelationsAsInternal(final boolean p_treatAllRelationsAsInternal) {
		this._treatAllRelationsAsInternal.set(p_treatAllRelationsAsInternal);
	}

	public <T_Result> T_Result runDisabledSyncContainers(final Callable<T_Result> aCallable) throws Exception {
		try {
			// A per-thread counter, so nested calls stack and each call lowers it again in
			// finally. For example, two nested calls raise it to 2, and it is back at 0 once both
			// return.
			this._syncContainers.set(this._syncContainers.get() + 1);
			return aCallable.call();
		} finally {
			this._syncContainers.set(this._syncContainers.get() - 1);
		}
	}

  public < T_Result, T_CallException extends Exception > T_Result runDisabledSyncContainers( final ICallable< T_Result, T_CallException > callable )
      throws T_CallException
  {
    try
    {
      // The decrement in finally keeps the count balanced even when the callable throws.
      _syncContainers.set( _syncContainers.get() + 1 );
      return callable.call();
    }
    finally
    {
      _syncContainers.set( _syncContainers.get() - 1 );
    }
  }

  public MDFAutoCloseable execWithDisabledSyncContainers()
  {
    return new MDFAutoCloseable()
    {
      {
        // Disabling starts when the object is constructed. Each instance must be closed exactly
        // once, on the same thread, or that thread's count stays off.
        _syncContainers.set( _syncContainers.get() + 1 );
      }

      @Override
      public void close()
      {
        _syncContainers.set( _syncContainers.get() - 1 );
      }
    };
  }

  @Override
  public boolean isSyncContainers()
  {
    // True only when no disable is active on this thread.
    if ( _syncContainers.get() == 0 )
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  @Override
  public IModelBridge< MDFObject, ?, ?, ? > getModelBridge()
  {
    return _modelBridge;
  }

  public void setModelBridge( final IModelBridge< MDFObject, ?, ?, ? > bridge )
  {
    // A bridge that is not an IMDFModelBridge fails here with ClassCastException.
    _modelBridge = (IMDFModelBridge< ?, ?, ? >) bridge;
  }

  /**
   * A version of the Meta Model definition.
   */
  @Override
  public String getMetaModelVersion()
  {
    return mdfGetModelVersion();
  }

  /**
   * A name of the Meta Model definition.
   */
  @Override
  public String getMetaModelName()
  {
    return mdfGetModelName();
  }

  //////////////////////////////////////////////////////////////////////
  // Transactions

  /**
   * Runs the callable wrapped by the given run states.
   * @param callable
   *          Callable to proceed.
   * @param states
   *          The run states to apply; the list is reversed in place.
   * @param stateArguments
   *          Arguments for the run states (e.g. the adaptable of a transaction).
   * @return Value returned by callable.
   * @throws Exception
   */
  @Override
  public < T_Result > T_Result runWithStates( final Callable< T_Result > callable, final List< RunStates > states,
      final Map< RunStates, Object > stateArguments )
          throws Exception
  {
    // Reversed, so that the first state of the list becomes the outermost wrapper.
    Collections.reverse( states );
    // The wrappers are built from the innermost outward, so after the reverse the first listed
    // state runs outermost. For example, [TRANSACTIONAL, SYNC_CONTAINERS_DISABLED] starts the
    // transaction first, then disables container sync, then runs the callable. Note that the
    // caller's list is reversed in place.
    Callable< T_Result > current = callable;
    for ( final RunStates state : states )
    {
      // Each wrapper closes over the callable built so far. The loop variable `current` is
      // reassigned, so it cannot be captured directly.
      final Callable< T_Result > inner = current;
      switch ( state )
      {
        case AUTHORITY_MANAGEMENT_DISABLED:
          current = () -> runAuthorityManagementDisabled( inner );
          break;
        case TRANSACTIONAL:
          // The argument is looked up when the wrapper runs, not when it is built. A missing entry
          // passes null as the adaptable.
          current = () -> runTransactional( inner,
              (IAdaptable) stateArguments.get( RunStates.TRANSACTIONAL ) );
          break;
        case SYNC_CONTAINERS_DISABLED:
          current = () -> runDisabledSyncContainers( inner );
          break;
        case DYNAMIC_LOAD_DISABLED:
          current = () ->
          {
            try ( MDFAutoCloseable closeable = execWithDynamicLoadDisabled() )
            {
              return inner.call();
            }
          };
          break;
        case LOCAL_REUSE_SEQUENCE_RECALCULATION_DISABLED:
          current = () -> runDisabledLocalReuseSequenceRecalculation( inner );
          break;
        case CHANGE_DOCUMENTATION_DISABLED:
          current = () -> runWithChangeDocumentationDisabled( inner );
          break;
        default:
          // An unknown state is only logged. The callable still runs, just without that wrapping.
          Log.errorMessage( "A callable for the run state {0} is not available. Please implement it.",
              state );
          break;
      }
    }
    return current.call();
  }

  @Override
  public void runRepositoryLocked( final Runnable runnable )
      throws InterruptedException
  {
    // Runs directly on the caller's thread. No lock is taken here and the body never throws
    // InterruptedException.
    runnable.run();
  }

  @Override
  public < T > T runRepositoryLocked( final Callable< T > callable )
      throws Exception
  {
    // Same as the Runnable variant: the callable is called directly.
    return callable.call();
  }

  /**
   * Runs the callable within a transaction.
   * @param callable
   *          Callable to proceed.
   * @param adaptable
   *          The context of the transaction.
   * @return Value returned by callable.
   * @throws Exception
   */
  @Override
  public < T > T runTransactional( final Callable< T > callable, final IAdaptable adaptable )
      throws Exception
  {
    return _transactionHandler.runTransactional( callable, adaptable );
  }

  /**
   * Runs the callable within a transaction.
   * @param callable
   *          Callable to proceed.
   * @param adaptable
   *          The context of the transaction.
   * @return Value returned by callable.
   * @throws T_Exception
   */
  @Override
  public < T_Result, T_Exception extends Exception > T_Result runTransactional(
      final ICallable< T_Result, T_Exception> callable,
      final IAdaptable adaptable )
          throws T_Exception
  {
    return _transactionHandler.runTransactional( callable, adaptable );
  }

  /**
   * Runs transactional, if the transaction is not running in different thread.
   * @param callable
   *          Callable to proceed.
   * @param adaptable
   *          The context of the transaction.
   * @return Value returned by callable.
   * @throws Exception
   */
  public < T > ResultStatus< T > runTransactionalIfPossible( final Callable< T > callable,
      final IAdaptable adaptable )
          throws Exception
  {
    return _transactionHandler.runTransactionalIfPossible( callable, adaptable );
  }

  //////////////////////////////////////////////////////////////////////
  // Delta Model Changes

  @Override
  public void registerDelta( final String id, final IModelChangeVisitor< Object > oDeltaModelChange,
      final boolean pending )
  {
    Assert.isNotNull( oDeltaModelChange );
    getDeltaListeners().registerDelta( id, oDeltaModelChange, pending );
  }

  @Override
  public void deregisterDelta( final String id, final boolean pending )
  {
    getDeltaListeners().deregisterDelta( id, pending );
  }

  @Override
  public void registerFlagChangeListener( final IFlagChangeListener listener )
  {
    _flagChangeListeners.add( listener );
  }

  @Override
  public void deregisterFlagChangeListener( final IFlagChangeListener listener )
  {
    _flagChangeListeners.remove( listener );
  }

  boolean hasModelChangeVisitors()
  {
    return getDeltaListeners().hasModelChangeVisitors();
  }

  /**
   * The registered delta listeners; registrations made during a transaction take effect when it
   * ends.
   */
  public DeltaListenerRegistration getDeltaListeners()
  {
    return _transactionHandler.getDeltaListeners();
  }

  @Override
  public IModelChangeVisitor< Object> getDelta( final String name )
  {
    return getDeltaListeners().getDelta( name );
  }

  @Override
  public final Collection< MContainerType< ? >> getReusableContainer()
  {
    synchronized ( _containerTypesSync )
    {
      return new UnmodifiableCollection<>( _containerTypesObjects.values() );
    }
  }

  @Override
  public final void addReusableContainer( final MContainerType< ? > container )
  {
    synchronized ( _containerTypesSync )
    {
      // A UUID is assigned on first add and becomes the map key. Another container with the same
      // UUID silently replaces the entry.
      if ( container.getUUID() == null )
      {
        container.setUUID( UUIDFactory.createUUID() );
      }
      _containerTypesObjects.put( container.getUUID(), container );
    }
  }

  @Override
  public MContainerType< ? > getReusableContainerByUUID( final String uuid )
  {
    synchronized ( _containerTypesSync )
    {
      return _containerTypesObjects.get( uuid );
    }
  }

  @Override
  public final void removeReusableContainer( final MContainerType< ? > container )
  {
    synchronized ( _containerTypesSync )
    {
      // Removal uses the current UUID. If it changed after adding, the old entry stays.
      _containerTypesObjects.remove( container.getUUID() );
    }
  }

  @Override
  public final void addReusedContainer( final MContainerInstance< ? > container )
  {
    synchronized ( _containerInstancesSync )
    {
      // On a duplicate UUID the new container replaces the old one; only a warning is logged.
      final Object value = _containerInstances.put( container.getUUID(), container );
      if ( value != null )
      {
        Log.warning( "Duplicate reusage UUID {0}", container.getUUID() );
      }
    }
  }

  @Override
  public final void removeReusedContainer( final MContainerInstance< ? > container )
  {
    synchronized ( _containerInstancesSync )
    {
      _containerInstances.remove( container.getUUID() );
    }
  }

  @Override
  public final MContainerInstance< ? > getReusedContainerByUUID( final String uuid )
  {
    synchronized ( _containerInstancesSync )
    {
      return _containerInstances.get( uuid );
    }
  }

  @Override
  public Collection< MContainerInstance< ? >> getReusedContainers()
  {
    synchronized ( _containerInstancesSync )
    {
      return new UnmodifiableCollection<>( _containerInstances.values() );
    }
  }

  @Override
  public boolean hasReusableContainerSupport()
  {
    return _reusableContainerSupport;
  }

  @Override
  public void setResuableContainerSupport( final boolean hasReusableContainerSupport )
  {
    _reusableContainerSupport = hasReusableContainerSupport;
  }

  @Override
  @Deprecated
  public MDFContainerKnowledge mdfGetMDFContainerKnowledge( final String workspace )
  {
    // Always returns the shared dummy knowledge.
    return _mdfContainerKnowledge;
  }

  @Deprecated
  public void mdfSetMDFContainerKnowledge( final String workspace,
      final MDFContainerKnowledge mdfContainerKnowledge )
  {
    // Does nothing right now.

  }

  @Override
  @Deprecated
  public MDFContainerKnowledge mdfCreateMDFContainerKnowledge( final String workspace )
  {
    // Always returns the shared dummy knowledge.
    return _mdfContainerKnowledge;
  }

  /**
   * The maps are replaced rather than cleared, each under its own lock. A concurrent reader may
   * see the types empty while the instances are not yet.
   */
  public void clearMDFContainer()
  {
    synchronized ( _containerTypesSync )
    {
      _containerTypesObjects = new TimeSliceSensitiveMap(
          this,
          new TimeSliceHashMap(
              this, String.class,
              MContainerType.class )
          );
    }
    synchronized ( _containerInstancesSync )
    {
      _containerInstances = new TimeSliceSensitiveMap(
          this,
          new TimeSliceHashMap(
              this, String.class,
              MContainerInstance.class ) );
    }
  }

  public void setAccessCache( final boolean enabled )
  {
    _hasThreadLocalAccessCache = enabled;
  }

  public boolean hasReadAccessCached( final IAccessRestricted ref )
  {
    return _hasThreadLocalAccessCache
        ? _threadLocalAccessCacheProvider.get().hasReadAccess( ref )
            : _clientAccessCacheProvider.hasReadAccess( ref );
  }

  public void setReadAccessCached( final IAccessRestricted ref, final boolean hasAccess )
  {
    if ( _hasThreadLocalAccessCache )
    {
      _threadLocalAccessCacheProvider.get().setReadAccess( ref, hasAccess );
    }
    else
    {
      _clientAccessCacheProvider.setReadAccess( ref, hasAccess );
    }
  }

  public boolean hasWriteAccessCached( final IAccessRestricted ref )
  {
    return _hasThreadLocalAccessCache
        ? _threadLocalAccessCacheProvider.get().hasWriteAccess( ref )
            : _clientAccessCacheProvider.hasWriteAccess( ref );
  }

  public void setWriteAccessCached( final IAccessRestricted ref, final boolean hasAccess )
  {
    if ( _hasThreadLocalAccessCache )
    {
      _threadLocalAccessCacheProvider.get().setWriteAccess( ref, hasAccess );
    }
    else
    {
      _clientAccessCacheProvider.setWriteAccess( ref, hasAccess );
    }
  }

  public boolean hasReadAccessCached( final IAccessRestricted ref, final String attrName )
  {
    return _hasThreadLocalAccessCache
        ? _threadLocalAccessCacheProvider.get().hasReadAccess( ref, attrName )
            : _clientAccessCacheProvider.hasReadAccess( ref, attrName );
  }

  public void setReadAccessCached( final IAccessRestricted ref, final boolean hasAccess,
      final String attrName )
  {
    if ( _hasThreadLocalAccessCache )
    {
      _threadLocalAccessCacheProvider.get().setReadAccess( ref, hasAccess, attrName );
    }
    else
    {
      _clientAccessCacheProvider.setReadAccess( ref, hasAccess, attrName );
    }
  }

  public void setWriteAccessCached( final IAccessRestricted ref, final boolean hasAccess,
      final String attrName )
  {
    if ( _hasThreadLocalAccessCache )
    {
      _threadLocalAccessCacheProvider.get().setWriteAccess( ref, hasAccess, attrName );
    }
    else
    {
      _clientAccessCacheProvider.setWriteAccess( ref, hasAccess, attrName );
    }
  }

  public boolean hasWriteAccessCached( final IAccessRestricted ref, final String attrName )
  {
    return _hasThreadLocalAccessCache
        ? _threadLocalAccessCacheProvider.get().hasWriteAccess( ref, attrName )
            : _clientAccessCacheProvider.hasWriteAccess( ref, attrName );
  }

  public void setWriteAccessDuringCreationCached( final IAccessRestricted ref, final boolean hasAccess,
      final String attrName )
  {
    if ( _hasThreadLocalAccessCache )
    {
      _threadLocalAccessCacheProvider.get().setWriteAccessDuringCreation( ref, hasAccess, attrName );
    }
    else
    {
      _clientAccessCacheProvider.setWriteAccessDuringCreation( ref, hasAccess, attrName );
    }
  }

  public boolean hasWriteAccessDuringCreationCached( final IAccessRestricted ref, final String attrName )
  {
    return _hasThreadLocalAccessCache
        ? _threadLocalAccessCacheProvider.get().hasWriteAccessDuringCreation( ref, attrName )
            : _clientAccessCacheProvider.hasWriteAccessDuringCreation( ref, attrName );
  }

  public void setWriteAccessIfNoLockedCached( final IAccessRestricted ref, final boolean hasAccess,
      final String attrName )
  {
    if ( _hasThreadLocalAccessCache )
    {
      _threadLocalAccessCacheProvider.get().setWriteAccessIfNotLocked( ref, hasAccess, attrName );
    }
    else
    {
      _clientAccessCacheProvider.setWriteAccessIfNotLocked( ref, hasAccess, attrName );
    }
  }

  public void setTemporarilyNotWriteable( final IAccessRestricted ref, final boolean hasAccess,
      final String attrName )
  {
    if ( _hasThreadLocalAccessCache )
    {
      // The old value is read before the set so the undo action can restore it.
      final boolean currentValue = _threadLocalAccessCacheProvider.get().isTemporarilyNotWriteable(
          ref, attrName );
      _threadLocalAccessCacheProvider.get().setTemporarilyNotWriteable( ref, hasAccess, attrName );

      // The undo action is bound to this thread's provider object, so undoing it affects that
      // provider regardless of the mode or thread at undo time.
      final MDFUndoTemporarilyReadonlyAttributeAction action = new MDFUndoTemporarilyReadonlyAttributeAction(
          _threadLocalAccessCacheProvider.get(),
          ref, attrName, currentValue,
          hasAccess );
      getUndoManager().enlistUndo( action );
    }
    else
    {
      final boolean currentValue = _clientAccessCacheProvider.isTemporarilyNotWriteable( ref,
          attrName );
      _clientAccessCacheProvider.setTemporarilyNotWriteable( ref, hasAccess, attrName );

      // Same as above, bound to the shared client provider.
      final MDFUndoTemporarilyReadonlyAttributeAction action = new MDFUndoTemporarilyReadonlyAttributeAction(
          _clientAccessCacheProvider, ref,
          attrName, currentValue, hasAccess );
      getUndoManager().enlistUndo( action );
    }
  }

  /**
   * Unlike setTemporarilyNotWriteable, this enlists no undo action.
   */
  public void resetTemporarilyNotWriteableAttributes()
  {
    if ( _hasThreadLocalAccessCache )
    {
      _threadLocalAccessCacheProvider.get().resetTemporarilyNotWriteableAttributes();
    }
    else
    {
      _clientAccessCacheProvider.resetTemporarilyNotWriteableAttributes();
    }
  }

  /**
   * Only the provider active in the current mode is written; the other one is left out.
   */
  public void writeAccessCaches( final OutputStream outputStream )
      throws IOException
  {
    if ( _hasThreadLocalAccessCache )
    {
      _threadLocalAccessCacheProvider.get().write( outputStream );
    }
    else
    {
      _clientAccessCacheProvider.write( outputStream );
    }
  }

  /**
   * Reads into the active provider only, so the mode should match the one used when writing.
   */
  public void readAccessCaches( final InputStream inputStream,
      final MDFOutermostPackage outermostPackage )
          throws IOException
  {
    if ( _hasThreadLocalAccessCache )
    {
      _threadLocalAccessCacheProvider.get().read( inputStream, outermostPackage );
    }
    else
    {
      _clientAccessCacheProvider.read( inputStream, outermostPackage );
    }
  }

  public boolean hasWriteAccessIfNoLockedCached( final IAccessRestricted ref, final String attrName )
  {
    return _hasThreadLocalAccessCache
        ? _threadLocalAccessCacheProvider.get().hasWriteAccessIfNotLocked( ref, attrName )
            : _clientAccessCacheProvider.hasWriteAccessIfNotLocked( ref, attrName );
  }

  public void setExplicitWriteAccessCached( final IAccessRestricted ref, final boolean hasAccess,
      final String attrName )
  {
    if ( _hasThreadLocalAccessCache )
    {
      _threadLocalAccessCacheProvider.get().setExplicitWriteAccess( ref, hasAccess, attrName );
    }
    else
    {
      _clientAccessCacheProvider.setExplicitWriteAccess( ref, hasAccess, attrName );
    }
  }

  public boolean hasExplicitWriteAccessCached( final IAccessRestricted ref, final String attrName )
  {
    return _hasThreadLocalAccessCache
        ? _threadLocalAccessCacheProvider.get().hasExplicitWriteAccess( ref, attrName )
            : _clientAccessCacheProvider.hasExplicitWriteAccess( ref, attrName );
  }

  public boolean isRightsManagementInitialized( final IAccessRestricted ref )
  {
    return _hasThreadLocalAccessCache
        ? _threadLocalAccessCacheProvider.get().isRightsManagementInitialized( ref )
            : _clientAccessCacheProvider.isRightsManagementInitialized( ref );
  }

  public void setRightsManagementInitialized( final IAccessRestricted ref, final boolean initialized )
  {
    if ( _hasThreadLocalAccessCache )
    {
      _threadLocalAccessCacheProvider.get().setRightsManagementInitialized( ref, initialized );
    }
    else
    {
      _clientAccessCacheProvider.setRightsManagementInitialized( ref, initialized );
    }
  }

  public void setAttributeInitialized( final IAccessRestricted ref, final String name,
      final boolean initialized )
  {
    if ( _hasThreadLocalAccessCache )
    {
      _threadLocalAccessCacheProvider.get().setAttributeInitialized( ref, name, initialized );
    }
    else
    {
      _clientAccessCacheProvider.setAttributeInitialized( ref, name, initialized );
    }
  }

   /**
    * Whether the per-thread cache or the shared client cache answers depends on
    * _hasThreadLocalAccessCache; both must be kept in step with clearAttributesCache.
    */
   public boolean isAttributeInitialized(IAccessRestricted object, String attributeName)
   {
      if (_hasThreadLocalAccessCache)
      {
         return _threadLocalAccessCacheProvider.get().isAttributeInitialized(object, attributeName);
      }
      else
      {
         return _clientAccessCacheProvider.isAttributeInitialized(object, attributeName);
      }
   }

   public void clearAttributesCache(IAccessRestricted object)
   {
      if (_hasThreadLocalAccessCache)
      {
         _threadLocalAccessCacheProvider.get().clearInitializedAttributes(object);
      }
      else
      {
         _clientAccessCacheProvider.clearInitializedAttributes(object);
      }
   }

   /**
    * Resets every per-thread flag, the thread's transaction UUID and its access cache, so a reused
    * thread starts from the defaults.
    */
   public void removeThreadLocals()
   {
      _syncContainers.remove();
      _checkAccesses.remove();
      _checkLockState.remove();
      getIsRightsManagementActiveThreadLocal().remove();
      _prohibitedModelChange.remove();
      _readOnly.remove();
      _runUndoable.remove();
      _transactionHandler.removeThreadUUID();
      _treatAllRelationsAsInternal.remove();
      _threadLocalAccessCacheProvider.remove();
      _richtextDBCheckpointDisabled.remove();
   }

   /**
    * Returns the transaction UUID that applies to the calling thread. The thread that started the
    * transaction sees the transaction UUID. Every other thread sees only what it registered through
    * registerTransactionUUIDForOperation, and gets null if it registered nothing.
    */
   public String getThreadLocalTransactionUUID()
   {
      return _transactionHandler.getThreadLocalTransactionUUID();
   }

   /**
    * The thread-local cache is cleared only for the calling thread; the shared client cache is
    * cleared for everyone.
    */
   public void clearAuthorityChaches()
   {
      _threadLocalAccessCacheProvider.get().clearAuthorityCaches();
      _clientAccessCacheProvider.clearAuthorityCaches();
   }

   @Override
   public void addMDFBranchChangedListener(IMDFBranchChangedListener listener)
   {
      synchronized (_mdfBranchChangedListener)
      {
         _mdfBranchChangedListener.add(listener);
      }
   }

   @Override
   public void removeMDFBranchChangedListener(IMDFBranchChangedListener listener)
   {
      synchronized (_mdfBranchChangedListener)
      {
         _mdfBranchChangedListener.remove(listener);
      }
   }

   @Override
   public boolean hasMDFBranchChangedListener(IMDFBranchChangedListener listener)
   {
      synchronized (_mdfBranchChangedListener)
      {
         return _mdfBranchChangedListener.contains(listener);
      }
   }

   protected void fireBranchChangedChanged(MDFBranchEvent e)
   {
      // Listeners are called on a snapshot taken under the lock, so a listener may add or remove
      // listeners while being notified. The lock is not held during the callbacks.
      IMDFBranchChangedListener[] allMDFBranchChangedListeners = createBranchChangedListenerCopy();

      for (IMDFBranchChangedListener listener : allMDFBranchChangedListeners)
      {
         listener.branchChanged(e);

      }
   }

   private IMDFBranchChangedListener[] createBranchChangedListenerCopy()
   {
      synchronized (_mdfBranchChangedListener)
      {
         return _mdfBranchChangedListener.toArray(new IMDFBranchChangedListener[_mdfBranchChangedListener.size()]);
      }
   }

   /**
    * Stores the given map itself; later calls to addBranchUuid2Name write into the caller's map.
    */
   @Override
   public void setBranchesUuid2NameMap(Map<String, String> newValue)
   {
      _branchesUuid2name = newValue;
   }

   @Override
   public void addBranchUuid2Name(String strBranchUUID, String strBranchName)
   {
      // Interning makes equal branch names share one String instance across entries.
      if (strBranchName != null)
         strBranchName = strBranchName.intern();
      // Read before the put, so the event can report the name the branch had before this call.
      final String previousBranchName = _branchesUuid2name.get(strBranchUUID);
      final String oldBranchName = _branchesUuid2name.put(strBranchUUID, strBranchName);

      @SuppressWarnings("unchecked")
      AbstractMDFModelChange<Object> change = (AbstractMDFModelChange<Object>) new MDFBranchChange<Object>();
      ((MDFBranchChange<?>) change)._branchName = strBranchName;
      ((MDFBranchChange<?>) change)._branchUUID = strBranchUUID;
      ((MDFBranchChange<?>) change)._causedByMerging = isMerging();
      MDFUndoManager undoManager = getUndoManager();
      if (undoManager != null)
      {
         ((MDFBranchChange<?>) change)._causedByOutOfTimelineChange = undoManager.isProbabalyOutOfTimelineChange();
         // Undo and redo flags are recorded only inside a trusted model change; otherwise they
         // keep their defaults.
         if (isInTrustedModelChange())
         {
            ((MDFBranchChange<?>) change)._causedByUndo = undoManager.isUndoing();
            ((MDFBranchChange<?>) change)._causedByRedo = undoManager.isRedoing();
         }
      }
      // A branch event is fired only when an existing name is replaced by a different one. A first
      // registration enlists an undo action instead of firing, and re-adding the same name
      // notifies no one. A UUID currently mapped to null is treated as new.
      if ((oldBranchName != null) && (!(oldBranchName.equals(strBranchName))))
      {
         fireBranchChangedChanged(new MDFBranchEvent(this, strBranchName, strBranchUUID, previousBranchName));

         getDeltaListeners().notifyListeners(change);

      }
      else if (oldBranchName == null)
      {
         enlistAddedBranchUUID(strBranchUUID, strBranchName);

         getDeltaListeners().notifyListeners(change);
      }
   }

   void enlistAddedBranchUUID(String strBranchUUID, String strBranchName)
   {
      MDFUndoManager undoManager = getUndoManager();
      if (undoManager != null)
         undoManager.enlistUndo(new BranchNameUndoableAction(this, strBranchUUID, strBranchName));
   }

   @Override
   public Map<String, String> getBranchesUuid2NameMap()
   {
      return new UnmodifableMap(_branchesUuid2name);
   }

   @Override
   public String getBranchName(String strBranchUUID)
   {
      return _branchesUuid2name.get(strBranchUUID);
   }

   @Override
   public Collection<String> getOriginalContextUUIDsHavingReplacements()
   {
      return _contextUUIDToReplacement.keySet();
   }

   @Override
   public Collection<String> getContextUUIDReplacements(String originalContextUUID)
   {
      return _contextUUIDToReplacement.get(originalContextUUID);
   }

   @Override
   public String getContextReplacementUUID(String contextReplacementUUID)
   {
      return _contextReplacementToUUID.get(contextReplacementUUID);
   }

   @Override
   public void addContextUUIDReplacementFor(String originalContextUUID, String contextReplacementUUID)
   {
      // Throws an exception if the replacement UUID already is associated with another (different) original UUID.
      String oldOriginalContextUUID = _contextReplacementToUUID.put(contextReplacementUUID, originalContextUUID);
      if (oldOriginalContextUUID != null && !oldOriginalContextUUID.equals(originalContextUUID))
      {
         throw new RuntimeException(MessageFormat.format(Messages.getString("MDFOutermostPackageImpl.ContextUUIDReplacement.Inconsistent"),
            contextReplacementUUID, originalContextUUID, oldOriginalContextUUID));
      }
      _contextUUIDToReplacement.put(originalContextUUID, contextReplacementUUID);
      // The event and the undo entry happen only for a replacement UUID not mapped before.
      // Visitors are notified on every call, including when the same pair is added again.
      if (oldOriginalContextUUID == null)
      {
         fireContextMappingChanged(new MDFContextMappingEvent(this, originalContextUUID, contextReplacementUUID, true));

         enlistChangedContextMapping(originalContextUUID, contextReplacementUUID, true);
      }
      MDFContextMappingChange<Object> change = new MDFContextMappingChange<Object>();
      ((MDFContextMappingChange<?>) change)._originalContextUuid = originalContextUUID;
      ((MDFContextMappingChange<?>) change)._mappedContextUuid = contextReplacementUUID;
      getDeltaListeners().notifyListeners(change);
   }

   public void replaceContextUUIDReplacementFor(String originalContextUUID, String oldContextReplacementUUID,
      String newContextReplacementUUID)
   {
      // Throws an exception if the replacement UUID already is associated with another (different) original UUID.
      _contextReplacementToUUID.remove(oldContextReplacementUUID);
      String oldOriginalContextUUID = _contextReplacementToUUID.put(newContextReplacementUUID, originalContextUUID);
      if (oldOriginalContextUUID != null && !oldOriginalContextUUID.equals(originalContextUUID))
      {
         throw new RuntimeException(MessageFormat.format(Messages.getString("MDFOutermostPackageImpl.ContextUUIDReplacement.Inconsistent"),
            newContextReplacementUUID, originalContextUUID, oldOriginalContextUUID));
      }
      // Only the old replacement is removed from the set; other replacements of the same original
      // stay.
      _contextUUIDToReplacement.remove(originalContextUUID,oldContextReplacementUUID);
      _contextUUIDToReplacement.put(originalContextUUID, newContextReplacementUUID);

      fireContextMappingChanged(new MDFContextMappingEvent(this, originalContextUUID, oldContextReplacementUUID,true));

      // Enlisted as two actions, removal of the old replacement and addition of the new one.
      enlistChangedContextMapping(originalContextUUID,oldContextReplacementUUID,false);
      enlistChangedContextMapping(originalContextUUID,newContextReplacementUUID,true);
   }

   @Override
   public void addMDFContextMappingChangedListener(IMDFContextMappingChangedListener listener)
   {
      synchronized (_mdfContextMappingChangedListener)
      {
         _mdfContextMappingChangedListener.add(listener);
      }
   }

   @Override
   public void removeMDFContextMappingChangedListener(IMDFContextMappingChangedListener listener)
   {
      synchronized (_mdfContextMappingChangedListener)
      {
         _mdfContextMappingChangedListener.remove(listener);
      }
   }

   protected void fireContextMappingChanged(MDFContextMappingEvent e)
   {
      IMDFContextMappingChangedListener[] allMDFContextMappingChangedListeners = createContextMappingChangedListener();

      for (IMDFContextMappingChangedListener listener : allMDFContextMappingChangedListeners)
      {
         listener.contextMappingChanged(e);
      }
   }

   private IMDFContextMappingChangedListener[] createContextMappingChangedListener()
   {
      synchronized (_mdfContextMappingChangedListener)
      {
         return _mdfContextMappingChangedListener.toArray(new IMDFContextMappingChangedListener[_mdfContextMappingChangedListener.size()]);
      }
   }

   void enlistChangedContextMapping(String originalContextUUID, String contextReplacementUUID, boolean isAdd)
   {
      MDFUndoManager undoManager = getUndoManager();
      if (undoManager != null)
         undoManager.enlistUndo(new ContextMappingUndoableAction(this, originalContextUUID, contextReplacementUUID,
            isAdd));
   }

   @Override
   public AbstractMultiValueMap<String, String, Set<String>> getContextUUIDReplacementsMap()
   {
      return _contextUUIDToReplacement.toUnmodifiable();
   }

   @Override
   public Map<String, String> getContextReplacementsUUIDMap()
   {
      return new UnmodifableMap(_contextReplacementToUUID);
   }

   /**
    * Registers the ComposedUUID of the old version object for a UUID that has been reused illegally.
    */
   public void addIllegalReusageUUID(String illegaleResageUUID, ComposedUUID oldVersionObjectUUID)
   {
      _illegalReusageUUIDs2OldVersionObjectUUID.put(illegaleResageUUID, oldVersionObjectUUID);
   }

   /**
    * returns the object-ComposedUUID of the old Version Object for the given UUID<BR>
    * If there is a non-null-value returned, the UUID has been registered as illegally reused.
    */
   public ComposedUUID getOldVersionObjectUUIDForIllegalReusageUUID(String illegalReusageUUID)
   {
      return _illegalReusageUUIDs2OldVersionObjectUUID.get(illegalReusageUUID);
   }

   public void registerMorphedUUIDForNewVersionObject(String newUUID, String originalVersionUUID)
   {
      _morphedUUIDsForNewVersionObjects.put(newUUID, originalVersionUUID);
   }

   public Map<String, String> getMorphedUUIDsForNewVersionObjects()
   {
      // Returns the live map, so changes by the caller affect this package.
      return _morphedUUIDsForNewVersionObjects;
   }

   @Override
   public void mdfAddToReadOnlyArtifacts(MDFObject object)
   {
      synchronized (_readOnlyArtifacts)
      {
         _readOnlyArtifacts.add(object);
      }
   }

   @Override
   public void mdfClearReadOnlyArtifacts()
   {
      synchronized (_readOnlyArtifacts)
      {
         _readOnlyArtifacts.clear();
      }
   }

   @Override
   public boolean mdfRemoveFromReadOnlyArtifacts(MDFObject object)
   {
      synchronized (_readOnlyArtifacts)
      {
         return _readOnlyArtifacts.remove(object);
      }
   }

   @Override
   public boolean mdfIsReadOnlyArtifact(MDFObject object)
   {
      synchronized (_readOnlyArtifacts)
      {
         return _readOnlyArtifacts.contains(object);
      }
   }

   @Override
   public Collection<MDFObject> mdfGetReadOnlyArtifacts()
   {
      synchronized (_readOnlyArtifacts)
      {
         return new UnmodifiableCollection(_readOnlyArtifacts);
      }
   }


   public boolean isProhibitedModelChange()
   {
      return _prohibitedModelChange.get();
   }

   public void setProhibitedModelChange(boolean val)
   {
      _prohibitedModelChange.set(val);
   }

   @Override
   public IMDFFileManager getFileManager()
   {
      // Without a model access no file manager is available, and null is returned.
      if (_database == null)
      {
         return null;
      }
      return _database.getFileManager();
   }
   @Override
   public boolean registerTransactionUUIDForOperation(String newThreadLocalTransactionUUID)
   {
      return _transactionHandler.registerTransactionUUIDForOperation(newThreadLocalTransactionUUID);
   }
   @Override
   public void unregisterTransactionUUIDForOperation(String previousThreadLocalTransactionUUID)
   {
      _transactionHandler.removeThreadUUID();
   }
   /**
    * Opens the transaction, records it as the collecting transaction and binds it to this thread,
    * in that order. A null UUID is only logged and changes nothing. A different UUID from
    * startTransaction is logged, and the given UUID is still used.
    */
   @Override
   public void registerMainOperationTransactionUUID(String strOperationHeadTransactionUUID)
   {
      _transactionHandler.registerMainOperationTransactionUUID(strOperationHeadTransactionUUID);
   }

   @Override
   public void deregisterMainOperationTransactionUUID(String strOperationHeadTransactionUUID)
   {
      _transactionHandler.deregisterMainOperationTransactionUUID(strOperationHeadTransactionUUID);
   }

   //  Dynamic load stuff

   /**
    * Saves this thread's flag when created and restores it on close(); intended for
    * try-with-resources. Nested blocks restore correctly only if closed in reverse order of
    * creation. Other threads are unaffected.
    */
   public MDFAutoCloseable execWithDynamicLoadDisabled()
   {
      return new MDFAutoCloseable()
      {
         boolean savedDynamicLoad;
         {
            savedDynamicLoad = _dynamicLoadEnabledThreadLocal.get();
            _dynamicLoadEnabledThreadLocal.set(false);
         }

         @Override
         public void close()
         {
            _dynamicLoadEnabledThreadLocal.set(savedDynamicLoad);
         }
      };
   }

   public MDFAutoCloseable execWithDynamicLoadEnabled()
   {
      return new MDFAutoCloseable()
      {
         boolean savedDynamicLoad;
         {
            savedDynamicLoad = _dynamicLoadEnabledThreadLocal.get();
            _dynamicLoadEnabledThreadLocal.set(true);
         }

         @Override
         public void close()
         {
            _dynamicLoadEnabledThreadLocal.set(savedDynamicLoad);
         }
      };
   }

   /**
    * Switches the shared field, so dynamic load is off for every thread until close() restores the
    * saved value.
    */
   public MDFAutoCloseable execWithDynamicLoadDisabledForAllThreads()
   {
      return new MDFAutoCloseable()
      {
         boolean savedDynamicLoadForAllThreads;
         {
            savedDynamicLoadForAllThreads = _dynamicLoadEnabled;
            _dynamicLoadEnabled = false;
         }

         @Override
         public void close()
         {
            _dynamicLoadEnabled = savedDynamicLoadForAllThreads;
         }
      };
   }

   @Override
   public boolean isDynamicLoadEnabled()
   {
      // Dynamic load requires both the shared switch and the calling thread's switch to be on;
      // either one alone can turn it off.
      if ((!_dynamicLoadEnabled) || (!_dynamicLoadEnabledThreadLocal.get()))
         return false;
      return true;
   }

   /**
    * Callers are serialized on _extendedMoveSync while the callable runs. The previous flag is
    * restored in finally even when the callable throws.
    */
   public <T_Result, T_CallException extends Exception> T_Result runWithDisabledExtendedMove(ICallable<T_Result, T_CallException> callable) throws T_CallException
   {

      synchronized (_extendedMoveSync)
      {
         boolean oldExtendedMoveDisabled = getOutermostPackageStates().getExtendedMoveDisabled().getValue();

         try
         {
            getOutermostPackageStates().getExtendedMoveDisabled().setValue(true);
            return callable.call();
         }
         finally
         {
            getOutermostPackageStates().getExtendedMoveDisabled().setValue(oldExtendedMoveDisabled);
         }
      }
   }

   /**
    * Marks a reload for all threads until close() restores the previous value; nesting keeps an
    * outer reload flag set.
    */
   public MDFAutoCloseable execAsReload()
   {
      return new MDFAutoCloseable()
      {
         private boolean savedDuringReload;

         {
            savedDuringReload = _duringDynamicReload;
            _duringDynamicReload = true;
         }

         @Override
         public void close()
         {
            _duringDynamicReload = savedDuringReload;
         }
      };
   }

   public MDFAutoCloseable execAsUnload()
   {
      return new MDFAutoCloseable()
      {
         private boolean savedDuringUnload;

         {
            savedDuringUnload = _duringDynamicUnload;
            _duringDynamicUnload = true;
         }

         @Override
         public void close()
         {
            _duringDynamicUnload = savedDuringUnload;
         }
      };
   }

   public boolean isInReload()
   {
      return _duringDynamicReload;
   }

   public boolean isInUnload()
   {
      return _duringDynamicUnload;
   }

   public MDFAutoCloseable execWithDisabledExtendedMove()
   {
      return new MDFAutoCloseable()
      {
         private boolean savedExtendedMoveDisabled;

         {
            savedExtendedMoveDisabled = getOutermostPackageStates().getExtendedMoveDisabled().getValue();
            getOutermostPackageStates().getExtendedMoveDisabled().setValue(true);
         }

         @Override
         public void close()
         {
            getOutermostPackageStates().getExtendedMoveDisabled().setValue(savedExtendedMoveDisabled);
         }
      };
   }

   /**
    * Note the inverted sense: this switches recalculation off, and close() restores the saved
    * value.
    */
   public MDFAutoCloseable execWithDisabledLocalReuseSequenceRecalculation()
   {
      return new MDFAutoCloseable()
      {
         private boolean savedLocalReuseSequenceRecalculation;

         {
            savedLocalReuseSequenceRecalculation = getOutermostPackageStates().getRecalculateLocalReuseSequences().getValue();
            getOutermostPackageStates().getRecalculateLocalReuseSequences().setValue(false);
         }

         @Override
         public void close()
         {
            getOutermostPackageStates().getRecalculateLocalReuseSequences().setValue(savedLocalReuseSequenceRecalculation);
         }
      };
   }

   public boolean isExtendedMoveDisabled()
   {
      return getOutermostPackageStates().getExtendedMoveDisabled().getValue();
   }

   @Override
   public Class<?> mdfGetInterfaceClass()
   {
      return null;
   }

   @Override
   public RefPackage refImmediatePackage()
   {
      return null;
   }

   @Override
   public RefPackage refOutermostPackage()
   {
      return null;
   }

   /**
    * Enlisted only when a branch UUID was added for the first time, so undo removes the key
    * entirely instead of restoring an older name. Undo and redo write the map directly, without
    * events or visitor notification.
    */
   static final class BranchNameUndoableAction implements MDFUndoableAction
   {

      private final MDFOutermostPackageImpl _outermostPackage;
      private final String _key;
      private final String _value;

      public BranchNameUndoableAction(MDFOutermostPackageImpl outermostPackage, String key, String value)
      {
         super();
         _outermostPackage = outermostPackage;
         _key = key;
         _value = value;
      }

      @Override
      public void undo()
      {
         _outermostPackage._branchesUuid2name.remove(_key);
      }

      @Override
      public void redo()
      {
         _outermostPackage._branchesUuid2name.put(_key, _value);
      }
   }

   public String getTransactionUUID()
   {
      return _transactionHandler.getTransactionUUID();
   }

   public String getCollectingTransactionUUID()
   {
      return _transactionHandler.getCollectingTransactionUUID();
   }
    
    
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
    	boolean recalculateLocalReuseSequences = getOutermostPackageStates().getRecalculateLocalReuseSequences().getValue();
    	try {
    		getOutermostPackageStates().getRecalculateLocalReuseSequences().setValue(false);
    		return callable.call();
    	} finally {
    		getOutermostPackageStates().getRecalculateLocalReuseSequences().setValue(recalculateLocalReuseSequences);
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
    	boolean recalculateLocalReuseSequences = getOutermostPackageStates().getRecalculateLocalReuseSequences().getValue();
    	try {
    		getOutermostPackageStates().getRecalculateLocalReuseSequences().setValue(false);
    		return callable.call();
    	} finally {
    		getOutermostPackageStates().getRecalculateLocalReuseSequences().setValue(recalculateLocalReuseSequences);
    	}
    }

    public boolean isRecalculateLocalReuseSequences() {
    	return getOutermostPackageStates().getRecalculateLocalReuseSequences().getValue();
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
				reusedContainer = new MContainerInstanceImpl<>(mdfGetOutermostPackage());
				mdfGetOutermostPackage().addReusedContainer(reusedContainer);
			}
			return reusedContainer;
		}
	}

	public void notifyGMDObjectFlagChanged(MDFObjectStateFlags flagHandler, int flagValue, boolean flagPositiveValue, boolean linked) {
		for (IFlagChangeListener listener: _flagChangeListeners) {
			listener.notifyFlagSet(flagHandler, flagValue, flagPositiveValue, linked);
		}	
	}
    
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
    public void flushCachedReuseUnitPredecessorResult() {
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
	public Collection<MDFClass<?>> getReuseUnitBaseClasses() {
		return Collections.emptyList();
	}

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

	public boolean isChangeDocumentationEnabled() {
		return getOutermostPackageStates().getChangeDocumentationEnabled().getValue();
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
				oldDelayedCheckoutEnabled = MDFOutermostPackageImpl.this.getThreadLocalStates().getDelayedCheckout().getValue();
				MDFOutermostPackageImpl.this.getThreadLocalStates().getDelayedCheckout().setValue(false);
			}

			@Override
			public void close() {
				MDFOutermostPackageImpl.this.getThreadLocalStates().getDelayedCheckout().setValue(oldDelayedCheckoutEnabled);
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
				oldChangeDocumentationEnabled = MDFOutermostPackageImpl.this.getOutermostPackageStates().getChangeDocumentationEnabled().getValue();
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
				MDFOutermostPackageImpl.this.getOutermostPackageStates().getChangeDocumentationEnabled().setValue(false);
			}

			@Override
			public void close() {
				// The owner is cleared only when closing actually changes the flag back, which
				// happens in the outermost scope. For example, nested on one thread, the outer
				// scope saves true and the inner saves false. The inner close leaves _oldThread
				// set, and the outer close clears it.
				if (oldChangeDocumentationEnabled != MDFOutermostPackageImpl.this.getOutermostPackageStates().getChangeDocumentationEnabled().getValue()) {
					MDFOutermostPackageImpl.this._oldThread = null;
				}
				MDFOutermostPackageImpl.this.getOutermostPackageStates().getChangeDocumentationEnabled().setValue(oldChangeDocumentationEnabled);
			}
		};
	}

	public MDFAutoCloseable execWithLostTypeCheckingDisabled() {
		return new MDFAutoCloseable() {
			boolean oldLostTypeCheckingEnabled;

			{
				oldLostTypeCheckingEnabled = MDFOutermostPackageImpl.this.getOutermostPackageStates().getLostTypeCheckingEnabled().getValue();
				// Shares _oldThread with the change-documentation mode, so entering either mode
				// overwrites the owner recorded by the other.
				MDFOutermostPackageImpl.this._oldThread = Thread.currentThread();
				MDFOutermostPackageImpl.this.getOutermostPackageStates().getLostTypeCheckingEnabled().setValue(false);
			}

			@Override
			public void close() {
				if (oldLostTypeCheckingEnabled != MDFOutermostPackageImpl.this.getOutermostPackageStates().getLostTypeCheckingEnabled().getValue()) {
					MDFOutermostPackageImpl.this._oldThread = null;
				}
				MDFOutermostPackageImpl.this.getOutermostPackageStates().getLostTypeCheckingEnabled().setValue(oldLostTypeCheckingEnabled);
			}
		};
	}

	public boolean isLostTypeCheckingEnabled() {
		return getOutermostPackageStates().getLostTypeCheckingEnabled().getValue();
	}

	public void addProxyToMaps(AbstractMDFObjectProxy referencInMDFObject) {

		// Unlike enlistArtifact, proxies are put under both keys without any duplicate check.
		// A proxy known by its xmi id only is kept out of the uuid map.
		if (referencInMDFObject.getUuid() != null) {
			_uuid2element.putProxy(referencInMDFObject.getUuid(), referencInMDFObject);
		}
		_xmiid2element.putProxy(referencInMDFObject.getXmiid(), referencInMDFObject);
	}
	
	public void enlistArtifact(String uuid, String xmiid, MDFObject newObject) {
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
		for (Object value : _uuid2element.getUnfilteredElements()) {
			if (value instanceof MDFObject) {
				final MDFObject mdfObject = (MDFObject) value;
				runWithTemporaryEnabledAuthority(new ICallable<Object, RuntimeException>() {
					@Override
					public Object call() {
						result.add(new Triple<String, String, Boolean>(mdfObject.getUUID(),  mdfObject.getXMIID(), mdfObject.hasReadAccess()));
						return null;
					}
				});

			} else if (value instanceof AbstractMDFObjectProxy) {
				final AbstractMDFObjectProxy proxy = (AbstractMDFObjectProxy) value;
				result.add(new Triple<String, String, Boolean>(proxy.getUuid(),  proxy.getXmiid(), true));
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

		_transactionHandler.startTransaction();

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
			_transactionHandler.stopTransaction(null);
			setCheckAccess(access);

			_syncContainers.set(_syncContainers.get() - 1);


			_structuredSyncCheck.set(_structuredSyncCheck.get() - 1);
		}
	}

	public synchronized void registerSyncContextOnlyArtifact(MDFObject artifact) {
		_syncContextOnlyArtifacts.add(artifact);
	}

	public synchronized void registerArtifactCreatedBecauseOfMoveInContext(Pair<MDFObject, MDFObject> createdCombi) {
		this._artifactsMovedInContext.add(createdCombi);
	}

	public void registerMoveInContextEvaluationForOperationFinished(MoveInContextSync moveInContextSync) {
		_movedInContextSyc.add(moveInContextSync);
	}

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
	public void markFileAsChanged(MDFFile file) {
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
						this._possibleFileChanges = new HashSet<MDFFile>();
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
		MDFObject result = getLinkedWithCache(metaClass, insideComponent).get(key);
		
		if (result != null)
		{
			// While a time slice is active, a shadow found in the cache is replaced by its
			// original.
			if (isTimeSliceActive())
			{
				if (((IShadowableObject)result).isShadowObject())
				{
					MDFObject original = (MDFObject) _timeSliceHandler.getOriginalForShadow((IShadowableObject) result);

					// Without an original the shadow itself is returned
					if (original != null) {
						result = original;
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
	 * An artifact is hidden when an invisible artifact detector reports it; with checkParents also
	 * when one of its composite parents is hidden.
	 */
	@Override
	public boolean isHiddenArtifact(MDFObject object, boolean checkParents) {
		for (MDFObject current = object; current != null; current = checkParents ? current.refImmediateComposite() : null) {
			if (isInvisibleArtefact(current, false)) {
				return true;
			}
		}
		return false;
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
	
	public boolean isRunningWithEnsuredContext() {
		return _isRunningWithEnsuredContext.get();
	}
	
	@Override
	public boolean isReloadingOfEmptyRichTextsEnabled() {
		return _isReloadingOfEmptyRichTextsEnabled.get();
	}
	
	public boolean isReloadingOfRichTextsEnabled() {
		return _isReloadingOfRichTextsEnabled.get();
	}

	public MDFAutoCloseable execWithDisabledReloadingOfRichTexts() {
		return new MDFAutoCloseable() {
			private Boolean previousValue = _isReloadingOfRichTextsEnabled.get();
			{
				_isReloadingOfRichTextsEnabled.set(false);
			}
			@Override
			public void close() {
				_isReloadingOfRichTextsEnabled.set(previousValue);
			}
		};
	}
	
	public MDFAutoCloseable execWithDisabledReloadingOfEmptyRichTexts() {
		return new MDFAutoCloseable() {
			private Boolean previousValue = _isReloadingOfEmptyRichTextsEnabled.get();
			{
				_isReloadingOfEmptyRichTextsEnabled.set(false);
			}
			@Override
			public void close() {
				_isReloadingOfEmptyRichTextsEnabled.set(previousValue);
			}
		};
	}
	
	
	public boolean isMergeOfRichTextDataBasesEnabled() {
		return _isMergeOfRichTextDataBasesEnabled.get();
	}
	
	public MDFAutoCloseable execWithDisabledMergeOfRichTextDatabases() {
		return new MDFAutoCloseable() {
			private Boolean previousValue = _isMergeOfRichTextDataBasesEnabled.get();
			{
				_isMergeOfRichTextDataBasesEnabled.set(false);
			}
			@Override
			public void close() {
				_isMergeOfRichTextDataBasesEnabled.set(previousValue);
			}
		};
	}

	public Set<IMDFNameProvider> getMDFNameProviders() {
		if(_mdfNameProviders==null) {
			_mdfNameProviders = new HashSet<IMDFNameProvider>();
			try {
				
				if (MDFActivator.getDefault() != null){
					BundleContext context = MDFActivator.getDefault().getBundle().getBundleContext();
					ServiceReference[] references = context.getServiceReferences(IMDFNameProvider.class.getName(), null);
				
					if(references!=null) {
						for (ServiceReference serviceReference : references) {
						
							IMDFNameProvider service = (IMDFNameProvider) context.getService(serviceReference);
							if(service!=null) {
								_mdfNameProviders.add(service);
							}else {
								Log.errorMessage("MDFNameProvider Service could not be provided for {0}",new Object[] {serviceReference.toString()});
							}
						}
						
					}
				}
			}catch (InvalidSyntaxException e) {
				throw new MDFRuntimeException("Could not initialize mdf name service (to obtain name for elements which have no native name)", e);
			}
		}
		return _mdfNameProviders;
	}
		
	private void ensureStructuredSyncServices() {
		if(_structuredSyncCheckers == null) {
			_structuredSyncCheckers = new HashMap<String, IMDFStructuredSyncChecker>();
			try {
				if (MDFActivator.getDefault() != null){
					BundleContext context = MDFActivator.getDefault().getBundle().getBundleContext();
					Collection<ServiceReference<IMDFStructuredSyncChecker>> references = context.getServiceReferences(IMDFStructuredSyncChecker.class,null);
				
					if(references!=null) {
						for (ServiceReference<IMDFStructuredSyncChecker> serviceReference : references) {
						
							IMDFStructuredSyncChecker service = context.getService(serviceReference);
							this._structuredSyncCheckers.put(service.getStructuredSyncIdentifier(),service);
						}
						
					}
				}
			}catch (InvalidSyntaxException e) {
				throw new MDFRuntimeException("Could not initialize structure sync service", e);
			}
		}
	}

	public <T_Result, T_CallException extends Exception> T_Result runDisabledStructuredSyncCheck(
	        ICallable<T_Result, T_CallException> callable) throws T_CallException {
	    try {
	        _structuredSyncCheck.set(_structuredSyncCheck.get() + 1);
	        return callable.call();
	    }finally {
	    	_structuredSyncCheck.set(_structuredSyncCheck.get() - 1);
	    }
	}
	
	public MDFAutoCloseable execWithDisabledStructuredSyncCheck() {
		return new MDFAutoCloseable() {
			{
				_structuredSyncCheck.set(_structuredSyncCheck.get() + 1);
			}
			
			@Override
			public void close() {
				_structuredSyncCheck.set(_structuredSyncCheck.get() - 1);
			}			
		};
	}
	
	public boolean isStructuredSyncChecking() {
		if(_structuredSyncCheck.get()==0) return true;
		else return false;
	}
	
	public MDFAutoCloseable execWithEnabledStructuredSyncCheckOnModelInit() {
		return new MDFAutoCloseable() {
			private Boolean previousValue;
			{
				previousValue = isStructuredSyncCheckingEnabledOnModelInit();
				_structuredSyncCheckOnModelInit.set(Boolean.TRUE);
			}
			
			@Override
			public void close() {
				_structuredSyncCheckOnModelInit.set(previousValue);
			}			
		};
	}
	
	public boolean isStructuredSyncCheckingEnabledOnModelInit() {
		return _structuredSyncCheckOnModelInit.get();
	}
	
	@Override
	public boolean hasQuickAttributeAccess() {
	    return false;
	}
	
	public boolean isValid() {
		return _valid;
	}
	
	@Override
	public void registerMDFObjectWrapper(MDFObjectWrapper mdfObjectWrapper) {
		getAutoLockState().registerMDFObjectWrapper(mdfObjectWrapper);
	}
	
	
	//------------ Serialisierung ------------------------
	/**
	 * Schreibt das Modell in eine Datei.
	*/
	public void writeModel(final File file, final SerializationConfiguration configuration) throws IOException {
		writeModel(file, configuration, false,false);
	}
	
	public void writeModel(final File file, final SerializationConfiguration configuration, final boolean useGZip, final boolean lockModel) throws IOException{
		final SerializationEnvironment environment = new SerializationEnvironment(configuration);
		this.runAuthorityManagementDisabled(new ICallable<Void, IOException>() {				
			@Override
			public Void call() throws IOException {
				try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {								
					writeModelInternal(out, environment, useGZip, lockModel, true);
				}
				return null;
			}
		});
	}
	
	public void writeModel(ObjectOutputStream out, SerializationConfiguration configuration) throws IOException {
		writeModelInternal(out, new SerializationEnvironment(configuration), false, false, true);
	}
	
	public void writeModelUnsafe(ObjectOutputStream out, SerializationConfiguration configuration) throws IOException {
		writeModelInternal(out, new SerializationEnvironment(configuration), false, false, false);
	}

	private void writeModelInternal(ObjectOutputStream out, SerializationEnvironment environment, boolean useGZip,
			boolean lockModel, boolean useFullReadOnly) throws IOException {
		if (!_valid){
			throw new MDFInvalidRepositoryRuntimeException("cannot serialize invalid OutermostPackage");
		}

		try (
			//Instanziierung von Shortcut, falls aktiv
			MDFAutoCloseable shortCut = (_timeSliceHandler==null && useFullReadOnly) ? execWithFullReadOnlyMode() : null) {
			final MDFDefaultSerializationWriter mdfDefaultSerilizationWriter =
					new MDFDefaultSerializationWriter(environment, out, this, true);
			
			out.writeLong(SERIALVERSION_ID_OUTERMOST);
			out.writeLong(getSerialVersionID());
			
			mdfDefaultSerilizationWriter.writeWriterConfiguration();
			writeModelInfo(out, environment);
			
			writeContainerInfo(environment, out);
			
			out.writeLong(getSerialVersionID());
			internalWriteProxies(out, environment);
			if (repository.supportsReferenceIterator()){
				internalWriteModel(mdfDefaultSerilizationWriter);
			}else{
				internalWriteModel(out, environment);
			}

			writeMaps(out, environment);

			writeLinkedWithCache(out,environment);

		}
		
		
		
	}

	private void internalWriteProxies(ObjectOutputStream out, SerializationEnvironment environment)
			throws IOException {
		if (!environment.getConfiguration().isSerializeProxies()) {
			out.writeInt(0);
			return;
		}
		Collection<Object> entries = _xmiid2element.getUnfilteredElements();

		Set<AbstractMDFObjectProxy> proxies = new HashSet<>();
		for (Object entry : entries) {
			if (entry instanceof AbstractMDFObjectProxy) {
				proxies.add((AbstractMDFObjectProxy) entry);
			}
			else if (environment.getConfiguration().isGenerateProxiesForMissingArtifacts() && !environment.getArtifactsToSave().isEmpty()) {
				MDFObject object = (MDFObject) entry;
				Set<MDFObject> set = environment.getArtifactsToSave().get(object.mdfGetClass());
				if (set == null || !set.contains(object)) {
					proxies.add(AbstractMDFObjectProxy.buildProxy(
							environment.getConfiguration().getProxyTypeProvider().getProxyType(object), object.getUUID(), object.getXMIID()));
				}
			}

		}

		out.writeInt(proxies.size());

		for (AbstractMDFObjectProxy proxy : proxies) {
			out.writeShort(proxy.getSerializationIdentifier());
			out.writeUTF(proxy.getUuid());
			out.writeUTF(proxy.getXmiid());
		}

	}

	private void writeLinkedWithCache(ObjectOutputStream out, SerializationEnvironment environment) throws IOException {
		if (_linkedWithCacheByAttribute != null && !environment.getConfiguration().isMergeModel()) {

			out.writeBoolean(true);
			Set<Entry<String, Map<RefClass, Map<Object, MDFObject>>>> attributeEntrySet = _linkedWithCacheByAttribute
					.entrySet();
			out.writeInt(attributeEntrySet.size());
			for (Entry<String, Map<RefClass, Map<Object, MDFObject>>> attributeEntry : attributeEntrySet) {
				out.writeUTF(attributeEntry.getKey());
				Set<Entry<RefClass, Map<Object, MDFObject>>> cacheEntrySet = attributeEntry.getValue().entrySet();
				out.writeInt(cacheEntrySet.size());
				for (Entry<RefClass, Map<Object, MDFObject>> cacheEntry : cacheEntrySet) {
					Set<Entry<Object, MDFObject>> mapEntrySet = cacheEntry.getValue().entrySet();
					out.writeUTF(cacheEntry.getKey().refMetaObject().refGetElementName());
					out.writeInt(mapEntrySet.size());
					for (Entry<Object, MDFObject> mapEntry : mapEntrySet) {
						out.writeObject(mapEntry.getKey());
						out.writeInt(environment.getObjectID(mapEntry.getValue()));

					}
				}
			}
		} else {
			out.writeBoolean(false);
		}

	}

	@Deprecated
	protected void internalWriteModel(ObjectOutputStream out, SerializationEnvironment environment) throws IOException {
		throw new UnsupportedOperationException("Serialization is not supported");
	}

	private void readLinkedWithCache(SerializationEnvironment environment, ObjectInputStream in)
			throws IOException, ClassNotFoundException {
		if (in.readBoolean()) {
			_linkedWithCacheByAttribute = new HashMap<String, Map<RefClass, Map<Object, MDFObject>>>();
			int size = in.readInt();
			for (int i = 0; i < size; i++) {
				String field = in.readUTF();
				Map<RefClass, Map<Object, MDFObject>> map = new HashMap<RefClass, Map<Object, MDFObject>>();
				_linkedWithCacheByAttribute.put(field, map);
				int cacheSize = in.readInt();
				for (int j = 0; j < cacheSize; j++) {
					String className = in.readUTF();
					MDFClass var = _className2Proxy.get(className);
					if (var == null) {
						var = (MDFClass) getMetaObjectProxyFromInterface(
								repository.getXMIReader().getClass4LocalName(className).asSubclass(MDFObject.class));
						_className2Proxy.put(className, var);
					}
					int mapSize = in.readInt();
					Map<Object, MDFObject> innerMap = new HashMap<Object, MDFObject>();
					map.put(var, innerMap);
					for (int k = 0; k < mapSize; k++) {
						Object key = in.readObject();
						Object value = environment.getObjectForID(in.readInt());
						innerMap.put(key, (MDFObject) value);
					}
				}
			}
		}
	}

	/**
	 * The head data of the model for the model cache, with the model UUID of the model access.
	 */
	public MDFSerializedModelInfo getSerializedModelInfo() {
		final IModelInfo modelInfo = getDB().getModelInfo();
		return getSerializedModelInfo(SerializationConfigFactory.build(modelInfo != null ? modelInfo.getModelUUID() : null, this));
	}

	/**
	 * The head data of the model as writeModel writes them, for the model cache.
	 */
	public MDFSerializedModelInfo getSerializedModelInfo(final SerializationConfiguration configuration) {
		final MDFSerializedModelInfo info = new MDFSerializedModelInfo();
		info.setSerializationFormatVersion(SERIALVERSION_ID_OUTERMOST);
		info.setSerialVersionID(getSerialVersionID());
		info.setSerializationDate(java.time.Instant.now());
		info.setNextNumericId(getNextFreeNumericID());
		info.setModelName(mdfGetModelName());
		info.setModelVersion(mdfGetModelVersion());
		info.setModelUUID(configuration.getModelUUID() != null ? configuration.getModelUUID() : "");
		info.setDeltaId(configuration.getDeltaId() != null ? configuration.getDeltaId() : "");
		info.setDynamicLoadActive(configuration.isDynamicLoadActive());
		info.setDisableUuids(_disableUUIDs);
		return info;
	}

	private void writeModelInfo(ObjectOutputStream out, SerializationEnvironment environment) throws IOException {
		out.writeUTF(mdfGetModelName());
		out.writeUTF(mdfGetModelVersion());
		out.writeUTF(environment.getConfiguration().getModelUUID()!=null?environment.getConfiguration().getModelUUID():"");
		out.writeBoolean(environment.getConfiguration().isDynamicLoadActive());
		out.writeUTF(environment.getConfiguration().getDeltaId()!=null?environment.getConfiguration().getDeltaId():"");
		out.writeLong(getNextFreeNumericID());
		out.writeBoolean(_disableUUIDs);
		Set<String> activeScopeRootXmiids = getMdfScopeHandler().getActiveScopeRootXmiids().getScopeRoots();
		if(activeScopeRootXmiids==null || !environment.getConfiguration().isRestoreLastActiveScopeUUID()) {
			out.writeInt(0);
		}
		else {
			out.writeInt(activeScopeRootXmiids.size());
			for (String string : activeScopeRootXmiids) {
				out.writeUTF(string);
			}
		}
	}

	private void writeMaps(ObjectOutputStream out, SerializationEnvironment environment) throws IOException {
		Map<String, String> branchUuid2Name = (environment.getBranchUuid2NameToSave().isEmpty() ? _branchesUuid2name : environment.getBranchUuid2NameToSave());
		out.writeInt(branchUuid2Name.size());
		for (Entry<String, String> entry : branchUuid2Name.entrySet()) {
			out.writeUTF(entry.getKey());
			if(entry.getValue()==null) {
				out.writeUTF("-");
			} else {
				out.writeUTF(entry.getValue());
			}
		}
		
		out.writeInt(_contextReplacementToUUID.size());
		for (Entry<String, String> entry : _contextReplacementToUUID.entrySet()) {
			out.writeUTF(entry.getKey());
			out.writeUTF(entry.getValue());
		}
		
		out.writeInt(_contextUUIDToReplacement.size());
		for (Entry<String, Set<String>> entry : _contextUUIDToReplacement.entrySet()) {
			out.writeUTF(entry.getKey());
			Set<String> uuidSet = entry.getValue();
			out.writeInt(uuidSet.size());
			for (String uuid : uuidSet) {
				out.writeUTF(uuid);
			}
		}
		
	}
	private void writeContainerInfo(SerializationEnvironment environment, ObjectOutputStream out) throws IOException {
		out.writeBoolean(hasReusableContainerSupport());
		if(hasReusableContainerSupport())
		{
			Map<String, MContainerType<?>> localContainerTypeCache;
			Collection<MContainerInstance<?>> localContainerInstanceCache;
					
			if (environment.getContainerTypesToSave().isEmpty()) {
				localContainerTypeCache = _containerTypesObjects;
				localContainerInstanceCache = getReusedContainers();
			} else {
				localContainerTypeCache = environment.getContainerTypesToSave();
				localContainerInstanceCache = environment.getContainerInstancesToSave();
			}
			
			out.writeInt(localContainerTypeCache.size());
			for (Entry<String, MContainerType<?>> containerType : localContainerTypeCache.entrySet()) {
							
				MContainerType<?> containerType2 = containerType.getValue();

				int containerId = environment.registerContainerAndGetID(containerType2);
				
				out.writeInt(containerId);
				
				if(containerType2.getUUID()!=null) {
					out.writeUTF(containerType2.getUUID());
				}else {
					out.writeUTF(containerType.getKey());
				}
				
				out.writeUTF(containerType2.mdfGetName());
				if(containerType2.mdfGetBranch()!=null) {
					out.writeBoolean(true);
					out.writeUTF(containerType2.mdfGetBranch());
				}else {
					out.writeBoolean(false);
				}
				
				if(containerType2.mdfGetRevision()!=null) {
					out.writeBoolean(true);
					out.writeUTF(containerType2.mdfGetRevision());
				}else {
					out.writeBoolean(false);
				}
			}
			
			out.writeInt(localContainerInstanceCache.size());
			for (MContainerInstance<?> containerInstance : localContainerInstanceCache) {
				int containerId = environment.registerContainerAndGetID(containerInstance);
				
				int containerTypeId = environment.getContainerID(containerInstance.mdfGetContainerType());
				out.writeInt(containerTypeId);
				out.writeInt(containerId);					
				out.writeUTF(containerInstance.getUUID());
				out.writeInt(containerInstance.mdfGetLocalReuseSequence());					
			}
		}

	}

	static class ModelHeader
	{
		protected String _modelName;
		protected String modelVersion;
		protected String modelUUID;
		protected boolean dynamicLoad;
		protected String deltaId;
		protected long nextFreeNumericId;
		protected boolean disableUUIDs;
		public HashMap<String, String> branchUuid2name;

		private ModelHeader()
		{
		}
	}

	// interface methods

	protected void internalWriteModel( IMDFModelSerializationWriter writer ) throws IOException
	{
		throw new UnsupportedOperationException( "Serialization is not supported" );
	}

	public <T_Exception extends Exception> boolean readModel( File modelFile, ISerializedModelInfoChecker<T_Exception> infoChecker ) throws IOException, T_Exception, ClassNotFoundException, MDFIncorrectSerializationException
	{
		boolean rc = true;
		try ( ObjectInputStream oin = new ObjectInputStream( FileUtil.createBufferedFileInputStream( modelFile ) ); )
		{
			oin.setObjectInputFilter( SERIALIZED_MODEL_FILTER );
			rc = readModel( oin, infoChecker, new SerializationConfiguration(), null );
		}
		return rc;
	}

	public <T_Exception extends Exception> boolean readModel( File modelFile, ISerializedModelInfoChecker<T_Exception> infoChecker, IProgressMonitor monitor ) throws IOException, T_Exception, ClassNotFoundException, MDFIncorrectSerializationException
	{
		boolean rc = true;
		try ( ObjectInputStream oin = new ObjectInputStream( FileUtil.createBufferedFileInputStream( modelFile ) ); )
		{
			oin.setObjectInputFilter( SERIALIZED_MODEL_FILTER );
			rc = readModel( oin, infoChecker, new SerializationConfiguration(), monitor );
		}
		return rc;
	}

	public <T_Exception extends Exception> boolean readModel( ObjectInputStream inputStream, ISerializedModelInfoChecker<T_Exception> infoChecker ) throws IOException, T_Exception, ClassNotFoundException, MDFIncorrectSerializationException
	{
		return readModel( inputStream, infoChecker, new SerializationConfiguration(), null );
	}

	public <T_Exception extends Exception> boolean readModel( ObjectInputStream inputStream, ISerializedModelInfoChecker<T_Exception> infoChecker, SerializationConfiguration configuration, IProgressMonitor monitor )
	        throws IOException, T_Exception, ClassNotFoundException, MDFIncorrectSerializationException
	{
		final SerializationEnvironment environment = new SerializationEnvironment(configuration);
		// check serialversionID of the encoding format
		long serialversionID = inputStream.readLong();
		if ( SERIALVERSION_ID_OUTERMOST != serialversionID )
		{
			throw new MDFIncorrectSerializationException( "SerialversionID does not match!" );
		}
		// check serialversionID of this metamodel
		serialversionID = inputStream.readLong();
		if ( getSerialVersionID() != serialversionID )
		{
			throw new MDFIncorrectSerializationException( "SerialversionID does not match!" );
		}

		// reads serialization features
		MDFDefaultSerializationReader serializationReader = new MDFDefaultSerializationReader( environment, inputStream, this );
		serializationReader.setMonitor( monitor );
		serializationReader.readReaderConfiguration();

		ModelHeader modelHeaderInfo = readModelInfo( inputStream );
		boolean result = checkModelInfo( modelHeaderInfo, infoChecker );
		if ( result )
		{
			_disableUUIDs = modelHeaderInfo.disableUUIDs;

			readFromStream( inputStream, modelHeaderInfo, environment, serializationReader );
			if ( modelHeaderInfo.branchUuid2name != null && environment.getConfiguration().isRestoreLastActiveScopeUUID() )
			{
				getMdfScopeHandler().setLastActiveScopeXMIIDs( modelHeaderInfo.branchUuid2name.keySet() );
			}
		}
		return result;
	}

	private void readFromStream( ObjectInputStream inputStream, ModelHeader modelHeaderInfo, SerializationEnvironment environment, IMDFModelSerializationReader serializationReader ) throws IOException,
	        ClassNotFoundException, MDFIncorrectSerializationException
	{
		environment.addObjectFlagsToIgnoreOnRead();

		Boolean globalsCheckRights = getIsRightsManagementActiveThreadLocal().get();
		getIsRightsManagementActiveThreadLocal().set( false );

		boolean globalsCheckLockState = isCheckLockState();
		setCheckLockState( false );

		_nextFreeNumericID = modelHeaderInfo.nextFreeNumericId;
		try
		{
			readContainerInfo( environment, inputStream );
			long serialversionID = inputStream.readLong();
			if ( getSerialVersionID() != serialversionID )
			{
				throw new MDFIncorrectSerializationException( "SerialversionID does not match - containers where not read correct" );
			}
			internalReadProxies( environment, inputStream );
			if ( repository.supportsReferenceIterator() )
			{
				internalReadModel( serializationReader );
			}
			else
			{
				internalReadModel( environment, inputStream );
			}

			// Read the branches data.
			int nubmerOfBranches = inputStream.readInt();
			for ( int i = 0; i < nubmerOfBranches; i++ )
			{
				_branchesUuid2name.put( inputStream.readUTF(), inputStream.readUTF().intern() );
			}

			// Read the contexts replacement UUID's.
			int numberOfContexts = inputStream.readInt();
			for ( int i = 0; i < numberOfContexts; i++ )
			{
				_contextReplacementToUUID.put( inputStream.readUTF(), inputStream.readUTF() );
			}

			// Read the listeners.
			int numberOfListeners = inputStream.readInt();
			for ( int i = 0; i < numberOfListeners; i++ )
			{
				String contextUuid = inputStream.readUTF();
				int numberOfReplacements = inputStream.readInt();
				for ( int j = 0; j < numberOfReplacements; j++ )
				{
					_contextUUIDToReplacement.put( contextUuid, inputStream.readUTF() );
				}
			}

			readLinkedWithCache( environment, inputStream );

			environment.getProxyResolvingTaskCollector().resolveProxies();

			ensureStructuredSyncServices();
			if ( isStructuredSyncChecking() )
			{
				for ( IMDFStructuredSyncChecker checker : _structuredSyncCheckers.values() )
				{
					checker.checkOutermostPackage( this, false );
				}
			}
		}
		finally
		{
			getIsRightsManagementActiveThreadLocal().set( globalsCheckRights );
			setCheckLockState( globalsCheckLockState );
		}
	}

	/**
	 * Reads all proxies; when merging, no proxy is built for elements that already exist.
	 * 
	 * @param environment
	 * @param inputStream
	 * @throws IOException
	 */
	private void internalReadProxies( SerializationEnvironment environment, ObjectInputStream inputStream ) throws IOException
	{
		int proxyCount = inputStream.readInt();
		for ( int i = 0; i < proxyCount; i++ )
		{
			short type = inputStream.readShort();
			String uuid = inputStream.readUTF();
			String xmiid = inputStream.readUTF();
			// not necessary to create a proxy if it's going to exist
			if ( environment.getConfiguration().isMergeModel() )
			{
				if ( _xmiid2element.getUnfiltered( xmiid ) == null )
				{
					buildProxy( type, uuid, xmiid, this );
				}
			}
			else
			{
				buildProxy( type, uuid, xmiid, this );
			}
		}
	}

	public static MDFOutermostPackage readFromSerializedCache( ObjectInputStream inputStream ) throws IOException, ClassNotFoundException, MDFIncorrectSerializationException
	{
		// get serialversionID of the encoding format
		long serialversionID = inputStream.readLong();
		if ( SERIALVERSION_ID_OUTERMOST != serialversionID )
		{
			throw new MDFIncorrectSerializationException( "SerialversionID does not match!" );
		}
		serialversionID = inputStream.readLong();

		SerializationEnvironment environment = new SerializationEnvironment(new SerializationConfiguration());

		// reads serialization features
		MDFDefaultSerializationReader serializationReader = new MDFDefaultSerializationReader( environment, inputStream, null );
		serializationReader.readReaderConfiguration();

		// reads modelinfo
		ModelHeader modelHeaderInfo = readModelInfo( inputStream );

		// create repository
		MetamodelIdentifier mmIdentifier = new MetamodelIdentifier( modelHeaderInfo._modelName, modelHeaderInfo.modelVersion );
		IMDFModelBridge bridge = (IMDFModelBridge) BridgeFactoryHelper.createBridge( MDFActivator.getDefault().getBundle().getBundleContext(), mmIdentifier, true );
		MDFOutermostPackageImpl impl = (MDFOutermostPackageImpl) bridge.getGenericExtend();

		serializationReader.setOutermostPackage( impl );

		if ( impl.getSerialVersionID() != serialversionID )
		{
			throw new MDFIncorrectSerializationException( "SerialversionID does not match!" );
		}

		// delete the predefined model root since we are regenerating the complete model graph
		MDFObject predefinedModelRoot = impl.getRoots().iterator().next();
		predefinedModelRoot.mdfDeleteInContext();

		impl._disableUUIDs = modelHeaderInfo.disableUUIDs;
		impl.readFromStream( inputStream, modelHeaderInfo, environment, serializationReader );
		return impl;
	}

	private void readContainerInfo( SerializationEnvironment environment, ObjectInputStream inputStream ) throws IOException
	{
		boolean containersPresent = inputStream.readBoolean();
		if ( containersPresent )
		{
			int containerCount = inputStream.readInt();
			for ( int i = 0; i < containerCount; i++ )
			{
				int containerID = inputStream.readInt();
				String uuid = inputStream.readUTF();
				String name = inputStream.readUTF().intern();
				String description = null;
				if ( inputStream.readBoolean() )
				{
					description = inputStream.readUTF().intern();
				}
				String symbol = null;
				if ( inputStream.readBoolean() )
				{
					symbol = inputStream.readUTF().intern();
				}

				MContainerType containerType = _containerTypesObjects.get( uuid );
				if ( containerType == null )
				{
					containerType = new MContainerTypeImpl( this, uuid, description, symbol );
					containerType.mdfSetName( name );
					_containerTypesObjects.put( uuid, containerType );
				}
				environment.registerContainerWithID( containerID, containerType );
			}

			int containerInstanceCount = inputStream.readInt();
			for ( int i = 0; i < containerInstanceCount; i++ )
			{
				int containerTypeID = inputStream.readInt();
				int containerID = inputStream.readInt();
				String uuid = inputStream.readUTF();
				int aUTFsCapacity = inputStream.readInt();
				MContainerType containerType = (MContainerType) environment.getContainerForID( containerTypeID );
				MContainerInstance containerInstance = _containerInstances.get( uuid );
				if ( containerInstance == null )
				{
					containerInstance = new MContainerInstanceImpl( this, uuid, aUTFsCapacity );
					_containerInstances.put( uuid, containerInstance );
				}
				environment.registerContainerWithID( containerID, containerInstance );
				containerType.mdfAddInstance( containerInstance );
			}
		}
	}

	private static ModelHeader readModelInfo( ObjectInputStream inputStream ) throws IOException
	{
		ModelHeader result = new ModelHeader();
		result._modelName = inputStream.readUTF();
		result.modelVersion = inputStream.readUTF();
		result.modelUUID = inputStream.readUTF();
		result.dynamicLoad = inputStream.readBoolean();
		result.deltaId = inputStream.readUTF();
		result.nextFreeNumericId = inputStream.readLong();
		result.disableUUIDs = inputStream.readBoolean();

		int nubmerOfBranches = inputStream.readInt();
		for ( int i = 0; i < nubmerOfBranches; i++ )
		{
			if ( result.branchUuid2name == null )
			{
				result.branchUuid2name = new HashMap<String, String>( nubmerOfBranches );
			}
			result.branchUuid2name.put( inputStream.readUTF(), inputStream.readUTF() );
		}

		return result;
	}

	private <T_Exception extends Exception> boolean checkModelInfo( ModelHeader modelHeaderInfo, ISerializedModelInfoChecker<T_Exception> infoChecker ) throws T_Exception,
	        MDFIncorrectSerializationException
	{
		if ( !mdfGetModelName().equals( modelHeaderInfo._modelName ) )
		{
			throw new MDFIncorrectSerializationException( "Different model name in serialization file" ); //$NON-NLS-1$
		}
		if ( !mdfGetModelVersion().equals( modelHeaderInfo.modelVersion ) )
		{
			throw new MDFIncorrectSerializationException( "Different model version in serialization file" ); //$NON-NLS-1$
		}
		// model uuid check
		if ( infoChecker != null && !infoChecker.checkModelUUID( modelHeaderInfo.modelUUID ) )
		{
			return false;
		}
		// model dynamic load flag check
		if ( infoChecker != null && !infoChecker.checkDynamicLoad( modelHeaderInfo.dynamicLoad ) )
		{
			return false;
		}
		// model delta id check
		if ( infoChecker != null && !infoChecker.checkDeltaId( modelHeaderInfo.deltaId ) )
		{
			return false;
		}
		return true;
	}

	@Deprecated
	protected void internalReadModel( SerializationEnvironment environment, ObjectInputStream inputStream ) throws IOException, ClassNotFoundException, MDFIncorrectSerializationException
	{
		throw new UnsupportedOperationException( "Serialization is not supported" );
	}

	protected void internalReadModel( IMDFModelSerializationReader serializationReader ) throws IOException, MDFIncorrectSerializationException
	{
		throw new UnsupportedOperationException( "Serialization is not supported" );
	}

	protected long getSerialVersionID()
	{
		throw new UnsupportedOperationException( "Serialization is not supported" );
	}

	/**
	 * @see IInternalMDFOutermostPackage#setTemporaryOutermost()
	 */
	@Override
	public void setTemporaryOutermost()
	{
		_temporaryOutermost = true;
	}

	/**
	 * @see IInternalMDFOutermostPackage#isTemporaryOutermost()
	 */
	@Override
	public boolean isTemporaryOutermost()
	{
		return _temporaryOutermost;
	}

	@Override
	public boolean mdfSupportsNameUniquenessSuffix()
	{
		return false;
	}

	// cache methods

	/**
	 * @see IInternalMDFOutermostPackage#registerLostTypeForInstance(MDFObject, MDFObject)
	 */
	public void registerLostTypeForInstance( MDFObject instance, MDFObject lostType )
	{
		_instancesWithLostTypesDuringOperation.put( MDFObjectWrapper.wrap( instance ), MDFObjectWrapper.wrap( lostType ) );
	}

	/**
	 * @see IInternalMDFOutermostPackage#unregisterLostTypeForInstance(ru.jallezo.mdf.ext.MDFObject, ru.jallezo.mdf.ext.MDFObject)
	 */
	public void unregisterLostTypeForInstance( MDFObject instance, MDFObject lostType )
	{
		MDFObjectWrapper instanceWrapped = MDFObjectWrapper.wrap( instance );
		List<MDFObjectWrapper> lostTypes = _instancesWithLostTypesDuringOperation.get( instanceWrapped );
		if ( lostTypes != null )
		{
			lostTypes.remove( MDFObjectWrapper.wrap( lostType ) );
			if ( lostTypes.isEmpty() )
			{
				_instancesWithLostTypesDuringOperation.remove( instanceWrapped );
			}
		}
	}

	/**
	 * @see IInternalMDFOutermostPackage#supportsSerialization()
	 */
	public boolean supportsSerialization()
	{
		return false;
	}
	
	@Override
	public MDFObjectProxy createMDFObjectProxy( String uuid, String xmiid )
	{
		Object obj = _xmiid2element.getUnfiltered( xmiid );
		if ( obj instanceof MDFObject )
		{
			throw new MDFRuntimeException( String.format( "Trying to create a proxy for an already existing MDFObject! xmiid: %s uuid: %s", xmiid, uuid ) );
		}
		else if ( obj instanceof MDFObjectProxy )
		{
			return (MDFObjectProxy) obj;
		}
		else
		{
			MDFObjectProxy proxy = new MDFObjectProxy( uuid, xmiid );
			addProxyToMaps( proxy );
			return proxy;
		}
	}
	
	@Override
	public MDFNoReadAccessProxy createNoReadAccessProxy( String uuid, String xmiid )
	{
		Object obj = _xmiid2element.getUnfiltered( xmiid );
		if ( obj instanceof MDFObject )
		{
			throw new MDFRuntimeException( String.format( "Trying to create a proxy for an already existing MDFObject! xmiid: %s uuid: %s", xmiid, uuid ) );
		}
		else if ( obj instanceof MDFNoReadAccessProxy )
		{
			return (MDFNoReadAccessProxy)obj;
		}
		else
		{
			MDFNoReadAccessProxy proxy = new MDFNoReadAccessProxy( uuid, xmiid );
			addProxyToMaps( proxy );
			return proxy;
		}
	}
	
	@Override
	public AbstractMDFObjectProxy replaceMdfObjectByProxy( String uuid, String xmiid, boolean withReadAccess )
	{
		return replaceMdfObjectByProxy( uuid, xmiid, Collections.<String>emptySet(), withReadAccess );
	}
	
	public AbstractMDFObjectProxy replaceMdfObjectByProxy( String uuid, String xmiid, Set<String> exceptXmiids, boolean withReadAccess )
	{		
		Object obj = _xmiid2element.getUnfiltered( xmiid );
		
		if ( obj instanceof MDFNoReadAccessProxy && !withReadAccess )
		{
			return (MDFNoReadAccessProxy)obj;
		}
		
		if ( obj instanceof MDFObjectProxy && withReadAccess )
		{
			return (MDFObjectProxy)obj;
		}
		
		AbstractMDFObjectProxy proxy = withReadAccess ? new MDFObjectProxy( uuid, xmiid ) : new MDFNoReadAccessProxy( uuid, xmiid );
		
		if ( obj instanceof MDFObject )
		{
			MDFObjectImpl objImpl = (MDFObjectImpl)obj;
			Collection<MDFObject> contents = objImpl.mdfGetElementContents();
			for ( MDFObject object : contents )
			{
				replaceMdfObjectByProxy( object.getUUID(), object.getXMIID(), exceptXmiids, withReadAccess );
			}
			
			if ( !exceptXmiids.contains( objImpl.getXMIID() ) )
			{
				replaceSingleMDFObjectByProxy( proxy, objImpl );
			}
			
			return proxy;
		}
		
		addProxyToMaps( proxy );
		
		return proxy;
	}
	
	@Override
	public void replaceSingleMDFObjectByProxy( AbstractMDFObjectProxy proxy, MDFObject element )
	{
		MDFObjectUtil.replaceArtifactWithProxy( element, proxy );
		((MDFObjectImpl)element).mdfDetach();
		element.mdfDeleteInContext();
				
		addProxyToMaps( proxy );

		proxy.setUnknownScopeState( true );
	}
	
	private void replaceArtifactToUnloadWithProxy( MDFObjectImpl objectImpl, Map<MDFObject, MDFObjectProxy> processedMDFObjectPairs )
	{
		if ( objectImpl.isScheduledForRemove() )
		{
			return;
		}
		
		MDFRelationInfo[] relations = objectImpl.mdfGetClass().mdfGetRelationInfos();
		for ( MDFRelationInfo relation : relations )
		{
			Object value = objectImpl.mdfGetValue( relation.getName() );

			if ( value instanceof MDFObjectImpl )
			{
				MDFObjectImpl relationImpl = (MDFObjectImpl) value;

				if ( relationImpl.isScheduledForRemove() )
				{
					MDFObjectProxy proxy = processedMDFObjectPairs.get( relationImpl );
					if ( proxy == null )
					{
						proxy = new MDFObjectProxy( relationImpl.getUUID(), relationImpl.getXMIID() );
						processedMDFObjectPairs.put( relationImpl, proxy );
					}

					objectImpl.mdfSetValue( relation.getName(), proxy );
				}
			}
			else if ( value instanceof MDFFeatureListImpl )
			{
				MDFFeatureListImpl mdfList = (MDFFeatureListImpl) value;
				List<Object> list = mdfList.getDelegate();
				if ( list != null )
				{
					ListIterator<Object> i = list.listIterator();
					boolean hasRemoved = false;

					while ( i.hasNext() )
					{
						Object object = i.next();

						if ( object instanceof MDFObjectImpl && ((MDFObjectImpl) object).isScheduledForRemove() )
						{
							hasRemoved = true;

							MDFObject removedObject = (MDFObject) object;
							MDFObjectProxy proxy = processedMDFObjectPairs.get( removedObject );
							if ( proxy == null )
							{
								proxy = new MDFObjectProxy( removedObject.getUUID(), removedObject.getXMIID() );
								processedMDFObjectPairs.put( removedObject, proxy );
							}

							i.set( proxy );
						}
					}

					if ( hasRemoved )
					{
						mdfList.setHasProxies( true );
					}
				}
			}
		}

		Collection<MDFObject> contents = objectImpl.mdfGetElementContents();
		for ( MDFObject object : contents )
		{
			replaceArtifactToUnloadWithProxy( (MDFObjectImpl) object, processedMDFObjectPairs );
		}
	}

    
    /**
     * Detaches the given artifacts from this package and returns, for each artifact that another
     * loaded object still referenced, the proxy that now stands in for it. Events are suppressed
     * for the whole run and the previous policy is restored in the finally block, even when an
     * exception escapes. Nothing is loaded meanwhile: walking a list that holds proxies of
     * artifacts unloaded before would load them back.
     */
    public Map<MDFObject, MDFObjectProxy> unload(Collection<MDFObject> artifacts, boolean create_proxy)
    {
        EVENT_POLICY oldPolicy = _eventPolicy;
        try (MDFAutoCloseable noLoad = execWithDynamicLoadDisabled()) {
            _eventPolicy = EVENT_POLICY.DISABLED;

            // All artifacts are flagged as scheduled for removal before any reuse is examined, so
            // an artifact reused by another artifact in the same batch is not marked as an
            // invisible reuse.
            for (MDFObject currentArtifactToUnload : artifacts) {
                ((MDFObjectStateFlags) currentArtifactToUnload).setScheduledForRemove(true);
                for (MDFObject currentReuse : MDFObjectUtil.<MDFObject> getReUsesOfObject(currentArtifactToUnload, false)) {
                    if (!((MDFObjectStateFlags) currentReuse).isScheduledForRemove()) {
                        ((MDFObjectStateFlags) currentReuse).setInvisibleReuse(true);
                    }
                }
            }
            // build Map unloaded artifact (MDFObject) -> proxy
            Map<MDFObject, MDFObjectProxy> target2RefProxy = new HashMap<MDFObject, MDFObjectProxy>();
            // Walks every root so that every reference to an unloaded artifact is swapped for a
            // proxy before the artifacts themselves are removed; the map collects one proxy per
            // referenced artifact.
            for (MDFObject currentRoot : getRoots()) {
                replaceArtifactToUnloadWithProxy((MDFObjectImpl) currentRoot, target2RefProxy);
            }

            for (MDFObject toUnload : artifacts) {

                MDFObjectProxy proxy = target2RefProxy.get(toUnload);
                // Proxies created here, for artifacts nobody referenced, are registered in the id
                // maps below but are not put into the returned map.
                if (proxy == null && create_proxy) {
                    proxy = new MDFObjectProxy(toUnload.getUUID(), toUnload.getXMIID());
                }

                // delete artifact
                MDFObjectImpl impl = (MDFObjectImpl) toUnload;
                // An artifact that is already removed is only detached and cleaned up, so it is
                // not removed a second time.
                if (!toUnload.refIsRemoved()){
                	impl.internalRedoRemove();
                }

                impl.detachModelReferences();

                impl.cleanupLazyAndVolatileAttributes();

                _clientAccessCacheProvider.removeFromCache((IAccessRestricted) toUnload);

                
                if (proxy != null) {
                    addProxyToMaps(proxy);
                    ((AbstractMDFObjectProxy) proxy).setUnknownScopeState(true);
                }
            }
            // Holds only the proxies found while walking the roots.
            return target2RefProxy;
        } finally {
            _eventPolicy = oldPolicy;
        }
    }

    /**
     * DARF AUCH AUS SUBKLASSEN NICHT OHNE NEU ERZEUGEN VON PROXY UND ENTSPRECHENDE
     * ADMINISTRATION VERWENDET WERDEN
     */
    @Override
    public void changeProxyUuid(AbstractMDFObjectProxy proxy, String newUuid)
    {
        // The old uuid has to be read and its entry removed before the proxy changes, because
        // afterwards the proxy no longer knows the key it was filed under. addProxyToMaps then
        // files it under the new uuid.
        String oldUuid = proxy.getUuid();
        _uuid2element.removeProxy(oldUuid);
        proxy.changeUuid(newUuid);
        addProxyToMaps(proxy);

        // The undo entry calls this same method with the old uuid, and redo calls it with the new
        // one, so the method name passed here must stay in step with the method's real name.
        enlistUndoProxyChangeId("changeProxyUuid", proxy, newUuid, oldUuid);
    }

    /**
     * DARF AUCH AUS SUBKLASSEN NICHT OHNE NEU ERZEUGEN VON PROXY UND ENTSPRECHENDE
     * ADMINISTRATION VERWENDET WERDEN
     */
    @Override
    public void changeProxyXmiId(AbstractMDFObjectProxy proxy, String newXmiid)
    {
        // Mirrors changeProxyUuid for the xmiid map: the old key is removed before the id changes,
        // then the proxy is filed again under the new one.
        String oldXmiid = proxy.getXmiid();
        _xmiid2element.removeProxy(oldXmiid);
        proxy.changeXmiId(newXmiid);
        addProxyToMaps(proxy);

        enlistUndoProxyChangeId("changeProxyXmiId", proxy, newXmiid, oldXmiid);
    }

    /**
     * The method is looked up by name with the signature (AbstractMDFObjectProxy, String), so
     * methodName must name a method declared in this class with exactly that signature. Undo calls
     * it with oldId and redo with newId.
     */
    private void enlistUndoProxyChangeId(String methodName, AbstractMDFObjectProxy proxy, String newId, String oldId)
    {
        MDFUndoManager undoManager = getUndoManager();
        if (undoManager != null && isUndoable()) {
            try {
                Method undo = MDFOutermostPackageImpl.class.getDeclaredMethod(methodName, new Class[] {
                        AbstractMDFObjectProxy.class, String.class });
                undoManager.enlistUndo(new MethodInvocationUndo(this, undo, new Object[] {
                        proxy, oldId }, undo, new Object[] {
                        proxy, newId }, isCheckAccess(), isMerging()));
            } catch (Exception e) {
                // A failed lookup only logs; the id change itself stays in effect, just without an
                // undo entry.
                Log.logException("", e);
            }
        }
    }


    /**
     * Returns null both when nothing is stored under the xmiid and when a loaded object is stored
     * there.
     */
    @Override
    public AbstractMDFObjectProxy getProxy(String xmiid)
    {
        Object obj = _xmiid2element.getUnfiltered(xmiid);
        if (obj instanceof AbstractMDFObjectProxy) {
            return (AbstractMDFObjectProxy) obj;
        } else {
            return null;
        }
    }


    /**
     * Alle Objekte und Proxys auf scopeState = false setzen
     * (wird für die Scope Verwaltung verwendet).
     */
    public void internalDeactivateScopeFlagForAllObjects()
    {
        // The xmi id map is walked: unlike the uuid map it also holds the objects of a model
        // without uuids and the proxies known by xmi id only. Values that are neither objects nor
        // proxies are skipped, and every proxy is additionally marked as having an unknown scope state.
        for (Object value : _xmiid2element.getUnfilteredElements()) {
        		
            if (value instanceof MDFObject) {
                ((MDFObjectStateFlags) value).setInScope(false);
                ((MDFObjectStateFlags) value).setInScopeBoundary(false);
                ((MDFObjectStateFlags) value).setOutOfScopeNavigable(false);
            } else {
                if (value instanceof AbstractMDFObjectProxy) {
                    ((AbstractMDFObjectProxy) value).setInScope(false);
                    ((AbstractMDFObjectProxy) value).setInScopeBoundary(false);
                    ((AbstractMDFObjectProxy) value).setUnknownScopeState(true);
                }
            }
        }
    }



    /**
     * @return Proxy's für ungeladene Objekte und Objekte bzw. Proxy's für geladene Objekte
     */
    public Object getUnresolvedObjectByXmiid(String xmiid)
    {
        return _xmiid2element.getUnfiltered(xmiid);
    }

    @Override
    public AbstractMDFObjectProxy getProxyByUuid(String uuid)
    {
        Object obj = _uuid2element.getUnfiltered(uuid);
        if (obj instanceof AbstractMDFObjectProxy) {
            return (AbstractMDFObjectProxy) obj;
        } else {
            return null;
        }
    }

    /**
     * deleteProxy and deleteProxyByUuid call each other. Each removes its own map entry before
     * calling the other, so the second call finds that entry gone and the recursion stops after
     * one round trip. Keep the remove ahead of the call.
     */
    @Override
    public void deleteProxy(String xmiid)
    {
        Object obj = _xmiid2element.getUnfiltered(xmiid);
        if (obj instanceof AbstractMDFObjectProxy) {
            String uuid = ((AbstractMDFObjectProxy) obj).getUuid();
            _xmiid2element.removeProxy(xmiid);
            deleteProxyByUuid(uuid);
        }
    }

    public void deleteProxyByUuid(String uuid)
    {
        Object obj = _uuid2element.getUnfiltered(uuid);
        if (obj instanceof AbstractMDFObjectProxy) {
            String xmiid = ((AbstractMDFObjectProxy) obj).getXmiid();
            _uuid2element.removeProxy(uuid);
            deleteProxy(xmiid);
        }
    }

    
    /**
     * ensureStructuredSyncServices has to run first because it fills _structuredSyncCheckers,
     * which starts as null. Checkers that return null add nothing to the result.
     */
    public IResultStatus<StructuredSyncResults> checkStructuredSync()
    {
        ensureStructuredSyncServices();

        StructuredSyncResults syncResults = new StructuredSyncResults();
        MultiResultStatus<StructuredSyncResults> result = MultiResultStatus.create("", syncResults);

        for (IMDFStructuredSyncChecker checker : _structuredSyncCheckers.values()) {
            IResultStatus<MDFStructureInfo> currentResult = checker.checkOutermostPackage(this,
                    false);
            if (currentResult != null) {
                syncResults.add(checker.getStructuredSyncIdentifier(),
                        currentResult.getResult());
                result.add(currentResult);
            }
        }

        return result;
    }

    
    public void checkStructuredSync(String structuredSyncID)
    {
        ensureStructuredSyncServices();

        for (IMDFStructuredSyncChecker checker : _structuredSyncCheckers.values()) {
            if (checker.getStructuredSyncIdentifier().equals(structuredSyncID)) {
                checker.checkOutermostPackage(this,
                        false);
            }
        }
    }

    
    /**
     * Each checker gets its own artifact set, filled with every artifact. Every artifact must be
     * an MDFObject, otherwise the cast throws ClassCastException.
     */
    public IResultStatus<MDFStructureInfo> checkStructuredSyncForArtifacts(Collection<? extends RefObject> artifacts)
    {
        ensureStructuredSyncServices();

        MultiResultStatus<MDFStructureInfo> result = MultiResultStatus.create("", null);

        for (IMDFStructuredSyncChecker checker : _structuredSyncCheckers.values()) {
            IMDFStructuredSyncCheckerArtifactSet artifactSet = checker
                    .createArtifactSet();

            for (RefObject artifact : artifacts) {
                artifactSet.registerArtifact((MDFObject) artifact, null, null, null);
            }
            
            IResultStatus<MDFStructureInfo> currentResult = checker.checkArtifactSet(artifactSet,
                    false);
            if (currentResult != null) {
                result.add(currentResult);
            }
        }

        return result;
    }

    
    public IResultStatus<MDFStructureInfo> checkStructuredSyncForArtifacts(String structuredSyncID, Collection<? extends RefObject> artifacts)
    {
        ensureStructuredSyncServices();

        MultiResultStatus<MDFStructureInfo> result = MultiResultStatus.create("", null);

        for (IMDFStructuredSyncChecker checker : _structuredSyncCheckers.values()) {
            if (checker.getStructuredSyncIdentifier().equals(structuredSyncID)) {
                IMDFStructuredSyncCheckerArtifactSet artifactSet = checker
                        .createArtifactSet();

                for (RefObject artifact : artifacts) {
                    artifactSet.registerArtifact((MDFObject) artifact, null, null, null);
                }

                IResultStatus<MDFStructureInfo> currentResult = checker.checkArtifactSet(artifactSet,
                        false);
                if (currentResult != null) {
                    result.add(currentResult);
                }
            }
        }

        return result;
    }

    
    /**
     * A denial from any single checker is enough. With no checkers registered the answer is false.
     */
    public boolean deniedByStructuredSync(MDFObject deniedObject, MDFRelationInfo relation, String relationName)
    {
        ensureStructuredSyncServices();

        for (IMDFStructuredSyncChecker checker : _structuredSyncCheckers.values()) {
            if (checker.denyCloneExternalRelation(deniedObject, relation, relationName)) {
                return true;
            }
        }
        return false;
    }

    
    public Collection<IMContainerStructuredSync> getContainerStructuredSyncServices()
    {
        // Filled only on the first call. Without a running activator an empty set is cached and
        // never looked up again, and a null reference array also leaves the set empty.
        if (_containerStructuredSync == null) {
            _containerStructuredSync = new HashSet<IMContainerStructuredSync>();

            if (MDFActivator.getDefault() != null) {
                BundleContext bundleContext = MDFActivator.getDefault().getBundle()
                        .getBundleContext();

                try {
                    Collection<ServiceReference<IMContainerStructuredSync>> refs = bundleContext
                            .getServiceReferences(IMContainerStructuredSync.class, null);
                    if (refs != null) {
                        for (ServiceReference<IMContainerStructuredSync> ref : refs) {
                            IMContainerStructuredSync service = bundleContext.getService(ref);
                            _containerStructuredSync.add(service);
                        }
                    }
                } catch (InvalidSyntaxException e) {
                    throw new MDFRuntimeException("could not initialize container structured sync", e);
                }
            }
        }
        return _containerStructuredSync;
    }


    @Override
    public Set<String> getNsURIs()
    {
        // Created on first access with the default namespace already in it, so the set is never
        // empty after the first call.
        if (_nsURIs == null) {
            _nsURIs = new HashSet<String>();
            _nsURIs.add("omg.org/UML/1.4");
        }
        return _nsURIs;
    }

    @Override
    public boolean hasNamespaceSupport()
    {
        return false;
    }

    public IMDFMetamodelMetadata.DomainMetaClassType getDomainMetaClassType(String metaClassName)
    {
        IMDFMetamodelMetadata.DomainMetaClassType result = IMDFMetamodelMetadata.DomainMetaClassType.NONFUNCTIONAL;
        IMDFMetamodelMetadata metamodelMetaData =_metaData;
        // The instanceof check also guards against _metaData being null, in which case the result
        // stays NONFUNCTIONAL.
        if(metamodelMetaData instanceof IMDFMetamodelMetadata)
        {
            IMetamodelIdentifier mmId = _metamodelIdentifier  != null ? _metamodelIdentifier : new MetamodelIdentifier(getMetaModelName(), getMetaModelVersion());

            // The properties are read at most once. They are only read when exactly one file of
            // the domain meta class type exists. If there is no such file, or reading fails, the
            // empty Properties object still stays cached, and every later call falls through to
            // the metamodel metadata.
            if (_domainMetaClassProperties == null) {
                _domainMetaClassProperties = new Properties();
                if (metamodelMetaData.getDomainMetaClassesClass() != null) {
                    Collection<MDFObject> propertyFiles = MDFObjectUtil.getAllOfType(this, metamodelMetaData
                            .getDomainMetaClassesClass());
                    if (propertyFiles.size() == 1) {
                        IResultStatus<File> fileResult = ((MDFFile) propertyFiles.iterator().next()).getFile()
                                .getLocalCopy();
                        if (fileResult != null) {
                            File properties = fileResult.getResult();
                            if (properties != null) {
                                try {
                                    _domainMetaClassProperties.load(FileUtil
                                            .createBufferedFileInputStream(properties));
                                    Log.logInfoText("DomainMetaClasses properties read for " + mmId.toString());

                                    String propertyNameAndVersion = _domainMetaClassProperties.getProperty(
                                            "metamodel.nameversion", "");
                                    // The file must declare "<id>:<version>" of this metamodel. A
                                    // mismatch is only logged and the file's values are still
                                    // used.
                                    String ok = mmId.getId() + ":" + mmId.getVersion();
                                    if (!propertyNameAndVersion.equals(ok)) {
                                        Log.errorMessage(vellavex.mdf.mmregistry.Messages.getString(
                                                "MDFDMetamodelModelMetadata.Error.WrongMetaclassTypeVersion", //$NON-NLS-1$
                                                properties.getPath(), propertyNameAndVersion, ok));
                                    }
                                } catch (IOException e) {
                                    Log.logException(vellavex.mdf.mmregistry.Messages
                                            .getString("MDFDMetamodelModelMetadata.Exception.ReadingMetaclassTypeFile"), //$NON-NLS-1$
                                            e);
                                }
                            }
                        }
                    }
                }
            }
            if (!_domainMetaClassProperties.isEmpty()) {
                // A meta class with no entry counts as "nonfunctional".
                String prop = _domainMetaClassProperties.getProperty(metaClassName, "nonfunctional");
                String prop1 = prop;
                // Behaves like a switch on the string: the equals call guards against hash
                // collisions, and any value other than the two known ones leaves the result at
                // NONFUNCTIONAL.
                switch (prop.hashCode()) {
                case -925222768: // nonfunctional
                    if (prop1.equals("nonfunctional")) {
                        result = IMDFMetamodelMetadata.DomainMetaClassType.NONFUNCTIONAL;
                    }
                    break;
                case -62789117:  //functional 
                    if (prop1.equals("functional")) {
                        result = IMDFMetamodelMetadata.DomainMetaClassType.FUNCTIONAL;
                    }
                    break;
                }
            } else {
                result = metamodelMetaData.getDomainMetaClassType(metaClassName, mmId);
            }
        }
        return result;
    }

    
    @Override
    public XMI11ReaderSAX2 getXMIReader()
    {
        // The reader is created once and bound to this package; clearXmiReaderWriter forces a
        // fresh one on the next call. The same applies to the writer below.
        if (_xmiReader == null) {
            _xmiReader = (XMI11ReaderSAX2) getXMIReader(""); //$NON-NLS-1$
            _xmiReader.repository = this;
        }
        return _xmiReader;
    }

    
    @Override
    public XMI11WriterSAX2 getXMIWriter()
    {
        if (_xmiWriter == null) {
            _xmiWriter = (XMI11WriterSAX2) getXMIWriter(""); //$NON-NLS-1$
            _xmiWriter.repository = this;
        }
        return _xmiWriter;
    }

    /**
     * The XMI reader of the given XMI version; the generated package of a metamodel creates it.
     */
    public abstract XMIReader getXMIReader(String xmiVersion);

    /**
     * The XMI writer of the given XMI version; the generated package of a metamodel creates it.
     */
    public abstract XMIWriter getXMIWriter(String xmiVersion);

    @Override
    public void clearXmiReaderWriter()
    {
        _xmiReader = null;
        _xmiWriter = null;
    }

    @Override
    public boolean isDelayedCheckout()
    {
        // Both the package flag and a database with branch support are required. Without a
        // database the result is false.
        if (getThreadLocalStates().getDelayedCheckout().getValue() && getDB() != null) {
            return getDB().getDatabaseSupportKnowledge().hasBranchSupport();
        } else {
            return false;
        }
    }


    public void addOperationStartedFinishedListener(IMDFOperationStartedFinishedListener listener)
    {
        if (_operationStartedFinishedListener == null) {
            // Created lazily with room for two listeners. Adding the same listener twice registers
            // it twice.
            _operationStartedFinishedListener = new ArrayList<IMDFOperationStartedFinishedListener>(2);
        }
        _operationStartedFinishedListener.add(listener);
    }

    public void removeOperationStartedFinishedListener(IMDFOperationStartedFinishedListener listener)
    {
        if (_operationStartedFinishedListener != null) {
            _operationStartedFinishedListener.remove(listener);
        }
    }

    public boolean isInCleanupState()
    {
        return getOutermostPackageStates().getIsInCleanup().getValue();
    }

    public void checkFreeMemoryForArtifactCreation(long artifactSize)
    {
        if (_memoryHighWatermark != null) {
            _memoryHighWatermark.checkArtifactSizeAgainstWatermark(artifactSize);
        }
    }

    public void setMemoryHighWatermark(MDFMemoryHighWatermark memoryHighWatermark)
    {
        this._memoryHighWatermark = memoryHighWatermark;
    }

    public long getAllObjectsCount()
    {
        return _uuid2element.getAllObjectsCount();
    }

    public long getAllObjectsCountStatic()
    {
        return _allObjectsCountStatic;
    }

    public void setAllObjectsCountStatic(long count)
    {
        this._allObjectsCountStatic = count;
    }

    @Override
    public long getLoadedObjectsCount()
    {
        return _uuid2element.getLoadedObjectsCount();
    }

    @Override
    public void setNewXmiidPrefix(String newXmiidPrefix)
    {
        _newXmiidPrefix = newXmiidPrefix;
    }

    public <T_DestinationRootType extends MDFObject> void assureCorrectRootType(MContainerType<T_DestinationRootType> containerType)
    {
        // Types are collected while an operation is open, or at any time when no undo manager
        // exists. Otherwise this throws.
        if (_undoManager == null || hasOpenOperation()) {
            if (_containerTypesToCheckInOperationFinished == null) {
                _containerTypesToCheckInOperationFinished = new HashSet<MContainerType<? extends MDFObject>>();
            }
            _containerTypesToCheckInOperationFinished.add(containerType);
        } else {
            throw new MDFRuntimeException("Checking for possible cast is only valid during an operation!");
        }
    }

    private void checkForInvalidContainerTypes()
    {
        if (_containerTypesToCheckInOperationFinished != null) {
            // Every instance of each collected type is cast to that type's root type. The finally
            // block drops the collected types even if a cast throws, so they are not checked again
            // and later calls start with a new set.
            try {
                for (MContainerType<? extends MDFObject> type : _containerTypesToCheckInOperationFinished) {
                    for (MContainerInstance<? extends MDFObject> instance : type.mdfGetInstances()) {
                        instance.castTo(type.mdfGetRootType());
                    }
                }
            } finally {
                _containerTypesToCheckInOperationFinished = null;
            }
        }
    }

    /**
     * Not for external usage!
     * 
     * @param tag
     * @param obj
     * @param attrName
     */
    public void enlistAutoValueSet(MDFTag tag, MDFObject obj, String attrName)
    {
        // The pending map is nested as tag -> object -> attribute names. Registering the same
        // attribute twice stores it twice, and the setters then run for it twice.
        if (_autoValue2MDFObjectsAutoValueAttribute == null) {
            _autoValue2MDFObjectsAutoValueAttribute = new HashMap<MDFTag, Map<MDFObject, List<String>>>();
        }

        Map<MDFObject, List<String>> MDFObject2AutoValueAttr = _autoValue2MDFObjectsAutoValueAttribute.get(tag);
        if (MDFObject2AutoValueAttr == null) {
            MDFObject2AutoValueAttr = new HashMap<MDFObject, List<String>>();
            _autoValue2MDFObjectsAutoValueAttribute.put(tag, MDFObject2AutoValueAttr);
        }

        List<String> autoValueAttrNames = MDFObject2AutoValueAttr.get(obj);
        if (autoValueAttrNames == null) {
            autoValueAttrNames = new ArrayList<String>(1);
            MDFObject2AutoValueAttr.put(obj, autoValueAttrNames);
        }

        autoValueAttrNames.add(attrName);
    }

    protected void processAutoValues()
    {
        if (_autoValue2MDFObjectsAutoValueAttribute != null) {
            for (Map.Entry<MDFTag, Map<MDFObject, List<String>>> tagEntry : _autoValue2MDFObjectsAutoValueAttribute.entrySet()) {
                MDFTag tag = tagEntry.getKey();
                Map<MDFObject, List<String>> MDFObject2AutoValueAttr = tagEntry.getValue();

                for (Map.Entry<MDFObject, List<String>> entry : MDFObject2AutoValueAttr.entrySet()) {
                    MDFObject mdfObj = entry.getKey();
                    // Objects removed since they were registered are skipped. For every remaining
                    // attribute, every known setter is called in turn.
                    if (!mdfObj.refIsRemoved()) {
                        for (String attributeName : entry.getValue()) {
                            for (IMDFAutoValueSetter autoValueSetter : repository.getAutoValueSetters()) {
                                autoValueSetter.setAutoValue(mdfObj, attributeName, tag);
                            }
                        }
                    }
                }
            }
        }
        // Cleared only after a full pass. An exception from a setter leaves the pending entries in
        // place.
        _autoValue2MDFObjectsAutoValueAttribute = null;
    }

    public Collection<IMDFAutoValueSetter> getAutoValueSetters()
    {
        // the setter services registered now (the registry swaps its list on each change)
        if (MDFActivator.getDefault() != null) {
            return MDFAutoValueSetterRegistry.getInstance().getAutoValueSetters();
        }
        return Collections.emptySet();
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
			if (!getOutermostPackageStates().getDisableMarkerRemovalSetting().getValue()) {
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
				_oldValue = getOutermostPackageStates().getDisableMarkerRemovalSetting().getValue();
				getOutermostPackageStates().getDisableMarkerRemovalSetting().setValue(true);
			}

			@Override
			public void close() {
				getOutermostPackageStates().getDisableMarkerRemovalSetting().setValue(_oldValue);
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

	public MDFAutoCloseable execWithAutoOrMarkerAttributeSetting() {
		return new MDFAutoCloseable() {
			private boolean _oldValue;

			{
				_oldValue = getOutermostPackageStates().getIsAutoOrMarkerAttributeSetting().getValue();
				getOutermostPackageStates().getIsAutoOrMarkerAttributeSetting().setValue(true);
			}

			@Override
			public void close() {
				getOutermostPackageStates().getIsAutoOrMarkerAttributeSetting().setValue(_oldValue);
			}
		};
	}

	public boolean isAutoOrMarkerAttributeSetting() {
		return getOutermostPackageStates().getIsAutoOrMarkerAttributeSetting().getValue();
	}

	public Object getDefaultValue(MDFObject target, String feature) {
		if (target == null || feature == null || getThreadLocalStates().getIsDefaultValueServicesDisabled().getValue()) {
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

	public Object getDefaultValue(MDFObject target, MDFAttributeInfo attribute) {
		return getDefaultValue(target, attribute.getName(), attribute.getFeatureType());
	}

	/**
	 * The default value of the attribute in the locale: the value of a localized default for the
	 * locale, a plain default only for the primary locale.
	 */
	public Object getDefaultValue(MDFObject target, MDFAttributeInfo attribute, Locale locale) {
		return LocalizedPropertyEventHandler.localizedValue(getDefaultValue(target, attribute), locale, getPrimaryLocale());
	}

	public Object getDefaultValue(MDFObject target, String feature, Class<?> featureType) {
		if (target == null || feature == null || getThreadLocalStates().getIsDefaultValueServicesDisabled().getValue()) {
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
				_oldValue = getThreadLocalStates().getIsDefaultValueServicesDisabled().getValue();
				getThreadLocalStates().getIsDefaultValueServicesDisabled().setValue(true);
			}

			@Override
			public void close() {
				getThreadLocalStates().getIsDefaultValueServicesDisabled().setValue(_oldValue);
			}
		};
	}

	///end Marker Handling/////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////
	// time slice

	public <T_Result extends IShadowableObject> T_Result getShadowArtifact(T_Result original, boolean readOnly) {
		checkTimeSliceActive();
		return _timeSliceHandler.getShadowArtifact(original, readOnly);
	}

	@Override
	public void enableTimeSliceMode(long firstModelSequenceNo) {
		// Only the first call creates the handler; later calls are ignored and keep the first
		// sequence number.
		if (!isTimeSliceActive()) {
			_timeSliceHandler = new MDFTimeSliceHandler(firstModelSequenceNo, new AsyncMDFTimesliceCleanupHandler());
		}
	}

	public void enableTimeSliceMode(long firstModelSequenceNo, boolean readOnly) {
		if (!isTimeSliceActive()) {
			_timeSliceHandler = new MDFTimeSliceHandler(firstModelSequenceNo, readOnly ? TimeSliceMode.PARALLEL_WRITE : TimeSliceMode.SEQUENTIAL_WRITE, new AsyncMDFTimesliceCleanupHandler());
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
			return _timeSliceHandler.execWithTimeSliceWrite(new TimeSliceReservation(futureModelSequenceNumber, null));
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
		if (!getThreadLocalStates().getIsAllowedReadOnlyChange().getValue()) {
			// While the flag is false, the system property allowFactorySettingModification is read
			// again on each call, e.g. -DallowFactorySettingModification=true. Once it is true it
			// stays true in this state object, until a scope opened while it was false closes and
			// restores the old value.
			getThreadLocalStates().getIsAllowedReadOnlyChange().setValue(Boolean.getBoolean("allowFactorySettingModification"));

		}
		return getThreadLocalStates().getIsAllowedReadOnlyChange().getValue();
	}

	public MDFAutoCloseable execWithAllowedReadOnlyChange() {
		return new MDFAutoCloseable() {
			private boolean _oldValue;

			{
				_oldValue = getThreadLocalStates().getIsAllowedReadOnlyChange().getValue();
				getThreadLocalStates().getIsAllowedReadOnlyChange().setValue(true);
			}

			@Override
			public void close() {
				getThreadLocalStates().getIsAllowedReadOnlyChange().setValue(_oldValue);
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
				_oldValue = getThreadLocalStates().getIsMerging().getValue();
				getThreadLocalStates().getIsMerging().setValue(merging);
			}

			@Override
			public void close() {
				getThreadLocalStates().getIsMerging().setValue(_oldValue);
			}
		};
	}

	/**
	 * Merging, undoing and redoing count as trusted changes; everything else does not.
	 */
	public boolean isInTrustedModelChange() {
		if (getThreadLocalStates().getIsMerging().getValue()) {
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
		return getThreadLocalStates().getIsMerging().getValue();
	}

	public boolean isCheckingReuseUnitConstraints() {
		return getOutermostPackageStates().getIsCheckingReuseUnitConstraints().getValue();
	}

	public MDFAutoCloseable execWithDisabledCheckingReuseUnitConstraints() {
		return new MDFAutoCloseable() {
			boolean oldValue;

			{
				oldValue = getOutermostPackageStates().getIsCheckingReuseUnitConstraints().getValue();
				// This scope turns the check off (false), the opposite of the other scopes, and
				// restores the previous value on close.
				getOutermostPackageStates().getIsCheckingReuseUnitConstraints().setValue(false);
			}

			@Override
			public void close() {
				getOutermostPackageStates().getIsCheckingReuseUnitConstraints().setValue(oldValue);
			}
		};
	}

	///end Merge Handling
	///////////////////////////////////////////////

	public IModelSequence getThreadAssociatedModelSequence() {
		checkTimeSliceActive();
		return _timeSliceHandler.getThreadAssociatedModelSequence();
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
		if (modelSequence != null && !modelSequence.isMutable() && modelSequence.isValid()) {
			return true;
		}
		return false;
	}

	public boolean hasOpenTimeSliceWriteTransaction() {
		if (!isTimeSliceActive()) {
			return false;
		}
		IModelSequence modelSequence = getThreadAssociatedModelSequence();
		if (modelSequence != null && modelSequence.isMutable() && modelSequence.isValid()) {
			return true;
		}
		return false;
	}

	void registerNewArtifactInTimeSlice(IShadowableObject artifact) {
		checkTimeSliceActive();
		_timeSliceHandler.registerNewArtifact(artifact);
	}

	void checkShadow(IShadowableObject object) {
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
			return (MDFOutermostPackageStates) _timeSliceHandler.getOutermostPackageStatesForCurrentModelSequence(_outermostPackageStates);
		} else {
			return _outermostPackageStates;
		}
	}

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
     * The active check runs before _timeSliceHandler, which starts as null, is used.
     */
    public Collection<IModelSequence> getTimeSliceReservedModelSequences() {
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
        for (IModelSequence modelSequence : getTimeSliceReservedModelSequences()) {
            allReservationOwnerIds.addAll(((ExistingModelSequence) modelSequence).getReservationOwnerIds());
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
                        .getMetaClassAuthority((MDFClass) outermostPkg.getMetaObject((Class<? extends RefBaseObject>) javaValueEquivalent));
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

    public IListenerRegistration addTimeSliceListener(ITimeSliceListener timeSliceListener) {
        if (isTimeSliceActive()) {
            checkTimeSliceHandlerValid();
            final MDFTimeSliceHandler timeSliceHandler = _timeSliceHandler;
            timeSliceHandler.addTimeSliceListener(timeSliceListener);
            return new IListenerRegistration() {
                public void unregister() {
                    timeSliceHandler.removeTimeSliceListener(timeSliceListener);
                }
            };
        }
        // Without time slice mode nothing is registered, so there is nothing to unregister.
        return new IListenerRegistration() {
            public void unregister() {
            }
        };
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

    public boolean isInvisibleChildrenExceptionDisabled() {
        return this._disabledInvisibleChildrenException.get().booleanValue();
    }

    @Override
    public void registerTimeSliceValueCollection(ITimeSliceValueCollection timeSliceValueCollection) {
        _timeSliceHandler.registerTimeSliceValueCollection(timeSliceValueCollection);
    }

    /**
     * Only the shared client cache is evicted. With thread-local access caches this does nothing.
     */
    public void removeArtifactFromAuthorityCaches(MDFBaseObjectImpl mdfObject) {
        if (!_hasThreadLocalAccessCache) {
            _clientAccessCacheProvider.removeFromCache((IAccessRestricted) mdfObject);
        }
    }

    /**
     * Resolved only once. A null result is kept, including one from a call made before configure
     * set _metaData.
     */
    public IsChangeableEvaluator getIsChangeableEvaluator() {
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
                previousValue = getOutermostPackageStates().getEvaluateIsChangeable().getValue();
                getOutermostPackageStates().getEvaluateIsChangeable().setValue(false);
            }

            @Override
            public void close() {
                getOutermostPackageStates().getEvaluateIsChangeable().setValue(this.previousValue);
            }
        };
    }

    public boolean isEvaluatingIsChangeable() {
        if (!IS_CHANGEABLE_EVALUATION) { // overall disabled
            return false;
        }
        // Disabled for this call
        if (!getOutermostPackageStates().getEvaluateIsChangeable().getValue()) {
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
                previousValue = !getOutermostPackageStates().getDisabledInferredIdentityHandling().getValue();
                getOutermostPackageStates().getDisabledInferredIdentityHandling().setValue(!(false));
            }

            @Override
            public void close() {
                getOutermostPackageStates().getDisabledInferredIdentityHandling().setValue(!(this.previousValue));
            }
        };
    }

    /**
     * Returns the state flag itself. It is false while an execWithDisabledInferredIdentityHandling
     * block is open.
     */
    public boolean isDisabledInferredIdentityHandling() {
        return !getOutermostPackageStates().getDisabledInferredIdentityHandling().getValue();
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

    /**
     * Отменяемое изменение флага объекта.
     */
    static final class FlagChangeUndoableAction implements MDFUndoableAction {
        private final int flagBit;
        private final MDFObjectStateFlags target;
        private final boolean newFlagValue;
        private final boolean oldFlagValue;
        private boolean checkAccess;
        private boolean _causedByMerging;

        public FlagChangeUndoableAction(final MDFObjectStateFlags target, final int flagBit, final boolean oldFlagValue, final boolean newFlagValue, boolean checkAccess, boolean causedByMerging) {
            this.flagBit = flagBit;
            this.target = target;
            this.oldFlagValue = oldFlagValue;
            this.newFlagValue = newFlagValue;
            this.checkAccess = checkAccess;
            _causedByMerging = causedByMerging;
        }

        @Override
        public void undo() {
            target.setFlag(flagBit, oldFlagValue);
        }

        @Override
        public void redo() {
            // Redo replays the flag change with the check-access and merging state captured when
            // the action was recorded, then puts the package's own check-access value back. Undo
            // sets the old value directly without that setup.
            final MDFOutermostPackageImpl pkg = (MDFOutermostPackageImpl) ((MDFObject) target).mdfGetOutermostPackage();
            final boolean oldCheckAccess = pkg.isCheckAccess();

            try(MDFAutoCloseable closeUpd = pkg.execWithIsMerging(_causedByMerging);) {
                pkg.setCheckAccess(checkAccess);
                target.setFlag(flagBit, newFlagValue);
            } finally {
                pkg.setCheckAccess(oldCheckAccess);

            }
        }
    }
    /**
     * Обертка для вызова методов из undo.
     *
     */
    static final class MethodInvocationUndo implements MDFUndoableAction {
        private Object target;
        private Method undoMethod;
        private Object[] undoArgs;
        private Method redoMethod;
        private Object[] redoArgs;

         short flags = 0;

        private final static short FLAG_CHECK_ACCESS = 0b00000001;
        private final static short FLAG_MERGING = 0b00000010;

        /**
         * Если флаг установлен, перед выполнением проверяется, не удален ли объект;
         * для удаленного объекта у аутормост пакета вызывается fireInvalidUndoRedoAction
         */
        private final static short FLAG_UNDO_REMOVED_CHECK = 0b00000100;
        private final static short FLAG_REDO_REMOVED_CHECK = 0b00001000;

        MethodInvocationUndo(Object target, Method undoMethod, Object[] undoArgs, Method redoMethod,
                             Object[] redoArgs, boolean isUndoRemoved,  boolean isRedoRemove, boolean checkAccess, boolean merging) {
            this.target = target;
            this.undoMethod = undoMethod;
            this.undoArgs = undoArgs;
            this.redoMethod = redoMethod;
            this.redoArgs = redoArgs;

            flags = computeFlags(isUndoRemoved, isRedoRemove, checkAccess, merging);

        }

        MethodInvocationUndo(Object target, Method undoMethod, Object[] undoArgs, Method redoMethod,
                             Object[] redoArgs, boolean checkAccess, boolean merging) {
            this(target, undoMethod, undoArgs, redoMethod, redoArgs,false, false, checkAccess, merging);

        }

        /**
         * Packs the four booleans into one short, e.g. checkAccess and merging only give 0b0011 =
         * 3.
         */
        private short computeFlags(boolean isUndoRemoved, boolean isRedoRemove, boolean checkAccess, boolean merging) {
            short localFlags = 0;
            if(isUndoRemoved)
                localFlags = (short) (localFlags | FLAG_UNDO_REMOVED_CHECK);
            if(isRedoRemove)
                localFlags = (short) (localFlags | FLAG_REDO_REMOVED_CHECK);
            if(checkAccess)
                localFlags = (short) (localFlags | FLAG_CHECK_ACCESS);
            if(merging)
                localFlags = (short) (localFlags | FLAG_MERGING);
            return localFlags;
        }

        /**
         * True only when all bits of f are set in flags, so passing a combined mask asks for every
         * one of them.
         */
        public boolean hasFlag(short f) {
            if ((f & flags) == f) return true;
            return false;
        }

        @Override
        public String toString() {
            StringBuilder result = new StringBuilder(String.valueOf(System.identityHashCode(target)));
            result.append(" Undo ").append(undoMethod.getName());
            result.append(" <- ");
            if (undoArgs != null) {
                result.append(Arrays.toString(undoArgs));
            } else {
                result.append("no undoArgs");
            }
            result.append(" |-| ");

            result.append("Redo ").append(redoMethod.getName());
            result.append(" -> ");
            if (redoArgs != null) {
                result.append(Arrays.toString(redoArgs));
            } else {
                result.append("no redoArgs");
            }

            return result.toString();
        }

        @Override
        public void undo() {
            // For a removed target the listeners of its package are told through
            // fireInvalidUndoRedoAction and the undo method is not invoked at all.
            if(hasFlag(FLAG_UNDO_REMOVED_CHECK)) {
                InvalidUndoRedoInfo invalidUndoRedoInfo = getInvalidUndoRedoInfo();
                if(invalidUndoRedoInfo.isRemoved() && invalidUndoRedoInfo.getOutermostPackage() != null) {
                    invalidUndoRedoInfo.getOutermostPackage().fireInvalidUndoRedoAction(
                            invalidUndoRedoInfo.getSource(), invalidUndoRedoInfo.getErrorType());
                    return;
                }
            }

            try {
                undoMethod.invoke(target, undoArgs);
            } catch (Exception e) {
                Log.errorMessage("undoMethod = " + undoMethod);
                Log.errorMessage("obj = " + target);
                Log.errorMessage("undoArgs = " + Arrays.toString(undoArgs));
                throw new IllegalStateException("invalid undo object", e);
            }
        }

        @Override
        public void redo() {
            if(hasFlag(FLAG_REDO_REMOVED_CHECK)) {
                InvalidUndoRedoInfo invalidUndoRedoInfo = getInvalidUndoRedoInfo();
                if(invalidUndoRedoInfo.isRemoved() && invalidUndoRedoInfo.getOutermostPackage() != null) {
                    invalidUndoRedoInfo.getOutermostPackage().fireInvalidUndoRedoAction(
                            invalidUndoRedoInfo.getSource(), invalidUndoRedoInfo.getErrorType());
                    return;
                }
            }

            // Redo expects a target that getOutermostPackage2 can resolve (an MDFObject, an
            // MDFListImpl or the package itself); for any other type pkg is null.
            MDFOutermostPackage pkg = getOutermostPackage2(target);
            final boolean oldCheckAccess = pkg.isCheckAccess();

            // The merging scope is opened before check access is switched, and the finally block
            // runs after the scope closes, so the caller's check-access setting is restored even
            // when the redo method throws.
            try (MDFAutoCloseable closeUpd = ((MDFOutermostPackageImpl)pkg).execWithIsMerging(hasFlag(FLAG_MERGING));){
                 pkg.setCheckAccess(hasFlag(FLAG_CHECK_ACCESS));
                 redoMethod.invoke(target, redoArgs);
            } catch ( Exception e) {
                throw new IllegalStateException("invalid undo object", e);
            } finally {
                pkg.setCheckAccess(oldCheckAccess);
            }
        }

        private MDFOutermostPackageImpl getOutermostPackage2(Object target) {

            if (target instanceof MDFObject) {
                return (MDFOutermostPackageImpl) ((MDFObject) target).mdfGetOutermostPackage();

            } else if (target instanceof MDFListImpl) {
                return (MDFOutermostPackageImpl) ((MDFListImpl) target)._owner.mdfGetOutermostPackage();

            } else if (target instanceof MDFOutermostPackageImpl) {
                return (MDFOutermostPackageImpl) target;

            }
            return null;
        }

        /**
         * Only MDFObjectImpl and MDFRestrictedFeatureListWrapper targets are checked for removal;
         * any other target is reported as not removed, so the removed-check flags have no effect
         * for it.
         */
        private InvalidUndoRedoInfo getInvalidUndoRedoInfo() {
            InvalidUndoRedoInfo invalidUndoRedoInfo = new InvalidUndoRedoInfo(false,
                    null, null, null);

            if(target instanceof MDFObjectImpl) {
                MDFObjectImpl obj = (MDFObjectImpl)target;
                if(obj.refIsRemoved()) {
                    MDFOutermostPackageImpl pkg = (MDFOutermostPackageImpl)obj.mdfGetOutermostPackage();
                    invalidUndoRedoInfo = new InvalidUndoRedoInfo(true,
                            IMDFInvalidUndoRedoActionListener.ErrorType.SOURCE_OBJECT_REMOVED, pkg, obj);
                }
            } else if (target instanceof MDFRestrictedFeatureListWrapper) {
                MDFRestrictedFeatureListWrapper listWrapper = (MDFRestrictedFeatureListWrapper)target;
                if(listWrapper._owner.refIsRemoved()) {
                    MDFOutermostPackageImpl pkg = (MDFOutermostPackageImpl)listWrapper._owner.mdfGetOutermostPackage();
                    invalidUndoRedoInfo = new InvalidUndoRedoInfo(true,
                            IMDFInvalidUndoRedoActionListener.ErrorType.SOURCE_OBJECT_REMOVED, pkg, listWrapper._owner);
                }
            }
            return invalidUndoRedoInfo;
        }

        static class InvalidUndoRedoInfo {
            private final MDFOutermostPackageImpl _outermostPackage;
            private final IMDFInvalidUndoRedoActionListener.ErrorType errorType;
            private final boolean removed;
            private final MDFObject _source;

            public InvalidUndoRedoInfo(boolean removed, IMDFInvalidUndoRedoActionListener.ErrorType errorType, MDFOutermostPackageImpl outermostPackage, MDFObject source) {
                this.removed = removed;
                this.errorType = errorType;
                _outermostPackage = outermostPackage;
                _source = source;
            }

            public MDFOutermostPackageImpl getOutermostPackage() {
                return _outermostPackage;
            }

            public IMDFInvalidUndoRedoActionListener.ErrorType getErrorType() {
                return errorType;
            }

            public boolean isRemoved() {
                return removed;
            }

            public MDFObject getSource() {
                return _source;
            }
        }
    }

	// ********************************************************************************************
	// Members that the callers of IInternalMDFOutermostPackage use
	// ********************************************************************************************

	/**
	 * One set of thread-local states per thread; the two lazily created states take their start
	 * value from _threadGlobalStateInitValueOverrides.
	 */
	private final MDFOutermostPackageThreadGlobalStateInitValueOverrides _threadGlobalStateInitValueOverrides = new MDFOutermostPackageThreadGlobalStateInitValueOverrides();

	private final ThreadLocal<MDFOutermostPackageThreadLocalStates> _threadLocalStates = ThreadLocal
			.withInitial(() -> new MDFOutermostPackageThreadLocalStates(_threadGlobalStateInitValueOverrides));

	/**
	 * Holds the write state of the running operation. Replaced by a parallel delegator when time
	 * slice mode runs with parallel writes.
	 */
	private IWriteStateContainer _writeStateContainer = WriteState.newContainer(this);

	/** Per-thread hint that a reuse sync reads while a list clear or type change runs. */
	private final ThreadLocal<MDFReuseSyncHint> _reuseSyncHint = new ThreadLocal<>();

	private final ThreadLocal<Boolean> _invisibleReuseArtifactCheckDisabled = new BooleanThreadLocal(Boolean.FALSE);

	private final ThreadLocal<Boolean> _preventImportOfRichTexts = new BooleanThreadLocal(Boolean.FALSE);

	/** Volatile relation collections of the objects of this package, created on first access. */
	private final Map<MDFObject, VolatileRelationCache<MDFObject>> _volatileRelationCaches = new HashMap<>();

	private final ChangeTrackingVolatileRelationsHandler _volatileRelationsHandler = new ChangeTrackingVolatileRelationsHandler();

	private IMDFLocalizationSupport _localizationSupport;

	/** The outermost package that foreign outermost proxies of this package point to. */
	private MDFOutermostPackage _foreignOutermost;

	private ILRSKnowledgeBase _lrsKnowledgeBase;

	private Instant _serializationDate;

	private MDFModelCacheAccess _modelCacheAccess;

	MDFOutermostPackageThreadLocalStates getThreadLocalStates() {
		return _threadLocalStates.get();
	}

	/**
	 * Creates an artifact of the class with the given classifier code. The generated package of a
	 * metamodel knows the codes of its classes.
	 */
	public abstract MDFObject createByClassifier(short classifier, String uuid, String xmiid);

	/**
	 * The generated package of a metamodel answers the facade that loads artefacts which were read
	 * only partly, or null when it does not load lazily.
	 */
	public abstract IIncompletelyLoadedArtefactsFacade getIncompletelyLoadedArtefactsFacade();

	/**
	 * Returns the object or proxy stored under the xmi id, without the access filter and without
	 * resolving a proxy.
	 */
	@Override
	public Object getElementByXmiIdUnfiltered(String xmiid) {
		return _xmiid2element.getUnfiltered(xmiid);
	}

	/**
	 * Proxy for an artefact that is known by its xmi id only.
	 */
	public MDFObjectProxy createMDFObjectProxy(String xmiid) {
		return createMDFObjectProxy(null, xmiid);
	}

	public MDFNoReadAccessProxy createNoReadAccessProxy(String xmiid) {
		return createNoReadAccessProxy(null, xmiid);
	}

	public Collection<MDFNoReadAccessProxy> getAllNoReadAccessProxies() {
		return _xmiid2element.getAllNoReadAccessProxies();
	}

	public IntCollection getAllNoReadAccessProxiesXmiIds() {
		return _xmiid2element.getAllNoReadAccessProxiesXmiIds();
	}

	/**
	 * Replaces the xmi id map by an empty one of the given capacity, before a model cache fills
	 * it.
	 */
	public void initXmiIdMap(int initialCapacity) {
		_xmiid2element = new MDFObjectMap(this, new MDFObjectAccessFilter(this), MDFObjectMap.EMDFObjectMapType.XMID, initialCapacity);
	}

	public void initUuidMap(int initialCapacity) {
		_uuid2element = new MDFObjectMap(this, new MDFObjectAccessFilter(this), MDFObjectMap.EMDFObjectMapType.UUID, initialCapacity);
	}

	public void initContainerInstancesMap(int initialCapacity) {
		synchronized (_containerInstancesSync) {
			_containerInstances = new TimeSliceSensitiveMap(this, new TimeSliceHashMap(this, String.class, MContainerInstance.class, initialCapacity, 0.75f));
		}
	}

	/**
	 * Registers a read artefact under its xmi id only; the uuid map is filled separately.
	 */
	public void enlistArtifactByXmiid(String xmiid, MDFObject artifact) {
		if (_xmiid2element.put(xmiid, artifact) != null) {
			throw new MDFDuplicateXMIIDException("Element with XMIID: " + xmiid + " already exists in the repository");
		}
	}

	public void enlistArtifactByUuid(String uuid, MDFObject artifact) {
		if (!_disableUUIDs && _uuid2element.put(uuid, artifact) != null) {
			throw new MDFDuplicateUUIDException("Element with UUID: " + uuid + " already exists in the repository");
		}
	}

	public WriteState getWriteState() {
		return _writeStateContainer.getState();
	}

	public void setWriteStateContainer(IWriteStateContainer writeStateContainer) {
		_writeStateContainer = writeStateContainer;
	}

	public void setTimeSliceHandler(MDFTimeSliceHandler timeSliceHandler) {
		_timeSliceHandler = timeSliceHandler;
	}

	public IModelSequenceUsage getThreadAssociatedModelSequenceUsage() {
		checkTimeSliceActive();
		return _timeSliceHandler.getThreadAssociatedModelSequenceUsage();
	}

	/**
	 * Creates a time slice sensitive hash map filled with the given content; the cleanup listener
	 * (may be null) hears of values dropped in cleanup.
	 */
	public <K, V> Map<K, V> createTimeSliceHashMap(Class<K> keyClass, Class<V> valueClass, Map<? extends K, ? extends V> initialContent,
			ITimeSliceCollectionCleanupListener<V> cleanupListener) {
		TimeSliceHashMap<K, V> map = new TimeSliceHashMap<>(this, keyClass, valueClass);
		map.putAllIgnoringTimeSlice(initialContent);
		if (cleanupListener != null) {
			map.setCleanUpListener(cleanupListener);
		}
		return new TimeSliceSensitiveMap<>(this, map);
	}

	public IMDFLocalizationSupport getLocalizationSupport() {
		return _localizationSupport;
	}

	public void setLocalizationSupport(IMDFLocalizationSupport localizationSupport) {
		_localizationSupport = localizationSupport;
	}

	/**
	 * The language of the model's primary locale, or null while the model has none.
	 */
	public Locale getPrimaryLocale() {
		if (_localizationSupport == null) {
			return null;
		}
		MDFLocale primaryLocale = _localizationSupport.getPrimaryLocale();
		return primaryLocale == null ? null : primaryLocale.mdfGetLanguage();
	}

	private vi.mdf.nodsl.modeling.TransitionalMode _transitionalMode;

	/**
	 * How unreleased metamodel concepts are treated; null lets them pass.
	 */
	public vi.mdf.nodsl.modeling.TransitionalMode getTransitionalMode() {
		return _transitionalMode;
	}

	public void setTransitionalMode(vi.mdf.nodsl.modeling.TransitionalMode transitionalMode) {
		_transitionalMode = transitionalMode;
	}

	/**
	 * The class proxy of the given proxy class.
	 */
	@SuppressWarnings("unchecked")
	public <T extends MDFClass<?>> T getMetaObjectProxy(Class<T> proxyClass) {
		return (T) getMetaObject(proxyClass);
	}

	public void setSerializationDate(Instant serializationDate) {
		_serializationDate = serializationDate;
	}

	public Instant getSerializationDate() {
		return _serializationDate;
	}

	/**
	 * Version of the format in which outermost packages are serialized.
	 */
	public static long getSerializationFormatVersion() {
		return SERIALVERSION_ID_OUTERMOST;
	}

	public MDFModelCacheAccess getModelCacheAccess() {
		return _modelCacheAccess;
	}

	public void setModelCacheAccess(MDFModelCacheAccess modelCacheAccess) {
		_modelCacheAccess = modelCacheAccess;
	}

	/**
	 * Opens the model cache with the given configuration and keeps it as this package's access.
	 */
	public MDFModelCacheAccess initModelCacheAccess(ModelCacheConfiguration configuration) {
		_modelCacheAccess = new MDFModelCacheAccess(this, configuration);
		return _modelCacheAccess;
	}

	/**
	 * Closes the model cache access and detaches it from this package.
	 */
	public void closeAndDeregisterModelCacheAccess() {
		disableModelCacheAccess();
	}

	/**
	 * Detaches the model cache; later reads no longer go to it.
	 */
	public void disableModelCacheAccess() {
		final MDFModelCacheAccess modelCacheAccess = _modelCacheAccess;
		_modelCacheAccess = null;
		if (modelCacheAccess != null) {
			modelCacheAccess.close();
		}
	}

	public void addBranchNameInternal(String branchUuid, String branchName) {
		_branchesUuid2name.put(branchUuid, branchName != null ? branchName.intern() : null);
	}

	public void removeBranchUuid2Name(String branchUuid) {
		_branchesUuid2name.remove(branchUuid);
	}

	/**
	 * Names the branch and enlists an undo action that remembers the artifact whose branch it is.
	 */
	public void addBranchUuid2Name(MDFObject artifact, String branchUuid, String branchName) {
		final String oldName = getBranchName(branchUuid);
		addBranchNameInternal(branchUuid, branchName);
		final MDFUndoManager undoManager = getUndoManager();
		if (undoManager != null && !isUndoingOrRedoing() && !Objects.equals(oldName, branchName)) {
			undoManager.enlistUndo(new BranchUUIDUndoAction(this, artifact, branchUuid, oldName, branchName));
		}
	}

	public boolean isUndoingOrRedoing() {
		final MDFUndoManager undoManager = getUndoManager();
		return undoManager != null && (undoManager.isUndoing() || undoManager.isRedoing());
	}

	/**
	 * Changes need undo entries while an undo manager is present and no undo or redo runs.
	 */
	public boolean needsUndo() {
		return getUndoManager() != null && !isUndoingOrRedoing();
	}

	/**
	 * Flag changes are recorded for undo while no undo or redo replays them.
	 */
	public boolean isInValidFlagChangeMode() {
		return !isUndoingOrRedoing();
	}

	/**
	 * An undo manager records changes only inside an operation or while it replays undo and redo.
	 */
	public boolean isValidUndoManagerAvailable() {
		final MDFUndoManager undoManager = getUndoManager();
		return undoManager != null && (hasOpenOperation() || undoManager.isExecuting());
	}

	/**
	 * With an undo manager, changes are allowed only where it can record them (see
	 * assureCorrectRootType for the same rule).
	 */
	public void checkValidUndoManager() {
		if (getUndoManager() != null && !isValidUndoManagerAvailable()) {
			throw new MDFInvalidUndoRuntimeException("Changes with an undo manager are only valid during an operation! Model: " + mdfGetModelName());
		}
	}

	public boolean isRepositoryIgnoreCheckinStateAndLockResultAndWriteable() {
		return getAutoLockState().getResult() != null && !isReadOnly();
	}

	public MDFAutoCloseable execWithThreadLocalNoReadOnlyMode() {
		return new MDFAutoCloseable() {
			private Boolean previousValue;

			{
				this.previousValue = MDFOutermostPackageImpl.this._readOnly.get();
				MDFOutermostPackageImpl.this._readOnly.set(false);
			}

			@Override
			public void close() {
				MDFOutermostPackageImpl.this._readOnly.set(this.previousValue);
			}
		};
	}

	public MDFAutoCloseable execWithIgnoreCheckinStatesInStorageForIllegalChanges() {
		final MDFOutermostPackageStates states = getOutermostPackageStates();
		return states.getStateDisablerForState(states.getIgnoreCheckinStatesInStorageForIllegalChanges()).buildAutoClosable(this);
	}

	public MDFAutoCloseable execLockfreeAutoOrMarkerAttributeSetting() {
		final MDFOutermostPackageStates states = getOutermostPackageStates();
		return states.getStateDisablerForState(states.getIsLockfreeAutoOrMarkerAttributeSetting()).buildAutoClosable(this);
	}

	public boolean isLockfreeAutoOrMarkerAttributeSetting() {
		return getOutermostPackageStates().getIsLockfreeAutoOrMarkerAttributeSetting().getValue();
	}

	public MDFAutoCloseable execWithForceProxyResolving() {
		return getThreadLocalStates().getForceProxyResolving().exec(true);
	}

	public boolean isForceProxyResolving() {
		return getThreadLocalStates().getForceProxyResolving().getValue();
	}

	public MDFAutoCloseable execWithInvisibleReuseArtifactCheckDisabled() {
		return new MDFAutoCloseable() {
			private final Boolean previousValue = _invisibleReuseArtifactCheckDisabled.get();

			{
				_invisibleReuseArtifactCheckDisabled.set(true);
			}

			@Override
			public void close() {
				_invisibleReuseArtifactCheckDisabled.set(previousValue);
			}
		};
	}

	public boolean isInvisibleReuseArtifactCheckDisabled() {
		return _invisibleReuseArtifactCheckDisabled.get();
	}

	public MDFAutoCloseable execWithDisabledHierarchyCheck() {
		return getThreadLocalStates().getDisabledHierarchyCheck().exec(true);
	}

	public boolean isHierarchyCheckDisabled() {
		return getThreadLocalStates().getDisabledHierarchyCheck().getValue();
	}

	public MDFAutoCloseable execWithEnabledMissingStateCandidateCoverage() {
		return getThreadLocalStates().getEnableMissingStateCandidateCoverage().exec(true);
	}

	public boolean isMissingStateCandidateCoverageEnabled() {
		return getThreadLocalStates().getEnableMissingStateCandidateCoverage().getValue();
	}

	public MDFAutoCloseable execWithDisabledLocalFileRenaming() {
		return getThreadLocalStates().getIsLocalFileRenamingDisabled().exec(true);
	}

	public boolean isLocalFileRenamingDisabled() {
		return getThreadLocalStates().getIsLocalFileRenamingDisabled().getValue();
	}

	public MDFAutoCloseable execAsRestoring() {
		return getThreadLocalStates().getIsRestoring().exec(true);
	}

	public boolean isRestoring() {
		return getThreadLocalStates().getIsRestoring().getValue();
	}

	/**
	 * While this runs, lost relations of deleted artefacts are collected in the write state.
	 */
	public MDFAutoCloseable execWithCollectingLostExternalRelations(LostRelationsCollector collector) {
		final WriteState writeState = getWriteState();
		final LostRelationsCollector previousCollector = writeState.getLostRelationsCollector();
		writeState.setLostRelationsCollector(collector);
		final MDFAutoCloseable collecting = getThreadLocalStates().getCollectLostExternalRelationsInContainerSync().exec(true);
		return () -> {
			collecting.close();
			writeState.setLostRelationsCollector(previousCollector);
		};
	}

	public boolean isExecWithCollectingLostExternalRelations() {
		return getThreadLocalStates().getCollectLostExternalRelationsInContainerSync().getValue();
	}

	public LostRelationsCollector getLostRelationsCollector() {
		return getWriteState().getLostRelationsCollector();
	}

	public MDFAutoCloseable execWithPreventImportOfRichTexts() {
		return new MDFAutoCloseable() {
			private final Boolean previousValue = _preventImportOfRichTexts.get();

			{
				_preventImportOfRichTexts.set(true);
			}

			@Override
			public void close() {
				_preventImportOfRichTexts.set(previousValue);
			}
		};
	}

	public boolean isPreventImportOfRichTexts() {
		return _preventImportOfRichTexts.get();
	}

	public MDFAutoCloseable execWithHintForReuseSync(MDFReuseSyncHint reuseSyncHint) {
		final MDFReuseSyncHint previousHint = _reuseSyncHint.get();
		_reuseSyncHint.set(reuseSyncHint);
		return () -> _reuseSyncHint.set(previousHint);
	}

	public MDFReuseSyncHint getReuseSyncHint() {
		return _reuseSyncHint.get();
	}

	/**
	 * Loads the reuses of the given version id that are not yet in memory.
	 */
	public void assureAllReusesLoaded(String versionID) {
		final MContainerType<?> containerType = getReusableContainerByUUID(versionID);
		if (containerType == null || getDB() == null || getDB().getDynamicLoadService() == null || !isDynamicLoadEnabled()) {
			return;
		}
		final Set<String> toLoad = new HashSet<String>();
		for (MContainerInstance<?> instance : containerType.mdfGetInstances()) {
			if (getLoadedUUID2MDFObject().get(instance.getUUID()) == null) {
				toLoad.add(instance.getUUID());
			}
		}
		if (!toLoad.isEmpty()) {
			getDB().getDynamicLoadService().loadObjects(null, toLoad, Collections.EMPTY_LIST, 0, StrategyHint.LoadObjects, false, false, false, defaultNullProgressMonitor);
		}
	}

	public boolean isServerConnection() {
		final IMDFModelAccess<?, ?> db = getDB();
		return db != null && db.getDatabaseSupportKnowledge().isServerConnection();
	}

	public MDFAutoCloseable execWithDisabledVolatileRelationHandling() {
		return getThreadLocalStates().getDisabledVolatileRelationHandling().exec(true);
	}

	public boolean isVolatileRelationHandlingEnabled() {
		return !getThreadLocalStates().getDisabledVolatileRelationHandling().getValue();
	}

	/**
	 * Start value of the volatile relation switch for threads that have not read it yet.
	 */
	public void setVolatileRelationHandlingDisabledInitValue(boolean disabled) {
		_threadGlobalStateInitValueOverrides.setDisabledVolatileRelationHandlingInitValue(disabled);
	}

	public ChangeTrackingVolatileRelationsHandler getVolatileRelationsHandler() {
		return _volatileRelationsHandler;
	}

	public VolatileRelationCache<MDFObject> getVolatileRelationsCache(MDFObject owner) {
		synchronized (_volatileRelationCaches) {
			return _volatileRelationCaches.computeIfAbsent(owner, VolatileRelationCache::new);
		}
	}

	public boolean hasForeignOutermostProxySupport() {
		return _foreignOutermost != null;
	}

	public MDFOutermostPackage getForeignOutermost() {
		return _foreignOutermost;
	}

	public void setForeignOutermost(MDFOutermostPackage foreignOutermost) {
		_foreignOutermost = foreignOutermost;
	}

	/**
	 * Builds the proxy of an artifact of the foreign outermost package with the builder.
	 */
	public static AbstractMDFObjectProxy buildProxy(ForeignOutermostProxyBuilder builder, String uuid, String xmiId, MDFOutermostPackageImpl hostingModel) {
		return builder.buildProxy(uuid, xmiId);
	}

	/**
	 * Loads the proxies of the role of the owner through the model access, as a single proxy is
	 * loaded (MDFObjectImpl.handleProxy).
	 */
	public void resolveProxies(MDFObjectImpl owner, String roleName, List<MDFObjectProxy> proxies) {
		getDB().loadMDFObjectProxies(owner, roleName, proxies.toArray(new MDFObjectProxy[proxies.size()]));
	}

	/**
	 * Queues the reuse unit for the check of its checkout state at the end of the operation.
	 */
	public void registerForReuseUnitCheckoutStateCheck(MDFReuseUnit reuseUnit) {
		getWriteState().registerForReuseUnitCheckoutStateCheck(reuseUnit);
	}

	/**
	 * The container instance of the context UUID; a new one is registered without further checks
	 * (for reading the model cache).
	 */
	public MContainerInstance<?> internalGetOrCreateContainerInstanceWithoutCheck(String contextUUID) {
		synchronized (_containerInstancesSync) {
			MContainerInstance<?> container = _containerInstances.get(contextUUID);
			if (container == null) {
				container = new MContainerInstanceImpl<MDFObject>(this, contextUUID, 0);
				_containerInstances.put(contextUUID, container);
			}
			return container;
		}
	}

	/**
	 * The container type of the version id; a new one with the branch and revision is registered
	 * without further checks (for reading the model cache).
	 */
	public MContainerType<?> internalGetOrCreateContainerTypeWithoutCheck(String versionID, String branchUUID, String revision) {
		synchronized (_containerTypesSync) {
			MContainerType<?> containerType = _containerTypesObjects.get(versionID);
			if (containerType == null) {
				containerType = new MContainerTypeImpl<MDFObject>(this, versionID, branchUUID, revision);
				_containerTypesObjects.put(versionID, containerType);
			}
			return containerType;
		}
	}

	public Optional<ILRSKnowledgeBase> getLrsKnowledgeBase() {
		return Optional.ofNullable(_lrsKnowledgeBase);
	}

	public void setLrsKnowledgeBase(ILRSKnowledgeBase lrsKnowledgeBase) {
		_lrsKnowledgeBase = lrsKnowledgeBase;
	}

	/**
	 * The marker propagation service, or null while none is registered.
	 */
	public IMDFMarkerPropagation getMarkerPropagation() {
		try (OSGiServiceUse<IMDFMarkerPropagation> markerPropagation = new OptionalOSGiServiceUse<>(this.getClass(), IMDFMarkerPropagation.class)) {
			return markerPropagation.getService();
		}
	}

	private final RelationAccessChecker _relationAccessChecker = new RelationAccessChecker(this);

	private final NearestCommonParentForCheckoutChecker _nearestCommonParentForCheckoutChecker = new NearestCommonParentForCheckoutChecker();

	/** Callbacks per strategy id, created once from the factories of the metamodel metadata. */
	private final Map<String, IFeatureChangeCallback> _featureChangeCallbacks = new HashMap<>();

	/** Artefacts by their model reference id. */
	private final Map<ModelArtefactReferenceID, MDFObject> _artefactsByModelReferenceID = new HashMap<>();

	/**
	 * Stamps the state of this package (access checks, reload, unload, merge, undo and redo) on a
	 * model change before the delta listeners get it.
	 */
	public void storeOutermostStateInModelChange(final AbstractMDFModelChange<Object> change) {
		// Access checking counts as disabled when either access checking or lock-state checking is
		// off on the package. It takes both checks being on to leave it enabled.
		change._disabledCheckAccess = !isCheckAccess() || !isCheckLockState();
		change._prohibitedModelChange = isProhibitedModelChange();
		change._causedByDynamicLoad = isInReload();
		change._causedByDynamicUnload = isInUnload();
		change._causedByMerging = isMerging();
		// The timeline, undo and redo flags are only filled in when an undo manager exists.
		final MDFUndoManager undoManager = getUndoManager();
		if (undoManager != null) {
			change._causedByOutOfTimelineChange = undoManager.isProbabalyOutOfTimelineChange();
			if (isInTrustedModelChange()) {
				change._causedByUndo = undoManager.isUndoing();
				change._causedByRedo = undoManager.isRedoing();
			}
		}
	}

	public RelationAccessChecker getRelationAccessChecker() {
		return _relationAccessChecker;
	}

	public NearestCommonParentForCheckoutChecker getNearestCommonParentForCheckoutChecker() {
		return _nearestCommonParentForCheckoutChecker;
	}

	/**
	 * Fires an object access refusal for an artefact that lies outside the active scope.
	 */
	public void fireRefusedDueToNotInScope(MDFObject mdfObject) {
		fireRefuseActionObjectAccess(mdfObject);
	}

	/**
	 * Fires a feature access refusal for the relation of the source; the target is not part of the
	 * event.
	 */
	public void fireRefusedRelationAccess(MDFObject source, String relationName, Object target, RefuseReason reason) {
		fireRefuseActionAttributeAccess(source, relationName);
	}

	public MDFAutoCloseable execWithDisabledFeatureChangeCallbacks() {
		return getThreadLocalStates().getExecuteFeatureChangeCallbacks().exec(false);
	}

	/**
	 * The feature change callback registered for the strategy id, or null while callbacks are
	 * disabled on this thread or none is registered.
	 */
	public IFeatureChangeCallback getFeatureChangeCallbackForID(String strategyID) {
		if (!getThreadLocalStates().getExecuteFeatureChangeCallbacks().getValue() || _metaData == null) {
			return null;
		}
		synchronized (_featureChangeCallbacks) {
			IFeatureChangeCallback callback = _featureChangeCallbacks.get(strategyID);
			if (callback == null) {
				final IFeatureChangeCallbackFactory factory = _metaData.getCallbackFactoryForStrategyID(strategyID);
				if (factory == null) {
					return null;
				}
				callback = factory.createCallback();
				_featureChangeCallbacks.put(strategyID, callback);
			}
			return callback;
		}
	}

	/**
	 * Queues the event until the running operation finishes.
	 */
	public void addOperationFinishedFeatureChangeCallbackEvent(FeatureChangeEvent event) {
		getWriteState().addOperationFinishedFeatureChangeCallbackEvent(event);
	}

	public MDFAutoCloseable execWithFeatureCallbackEventsMarkedReadOnly() {
		return getThreadLocalStates().getMarkFeatureCallbackEventsReadOnly().exec(true);
	}

	public boolean isExecWithFeatureCallbackEventsMarkedReadOnly() {
		return getThreadLocalStates().getMarkFeatureCallbackEventsReadOnly().getValue();
	}

	/**
	 * Whether deleting a root artefact is tagged as the start of a root delete.
	 */
	public boolean isCreateDeleteRootTags() {
		return getThreadLocalStates().getDetectRootDeletes().getValue();
	}

	public MDFAutoCloseable execWithoutDeleteRootTags() {
		return getThreadLocalStates().getDetectRootDeletes().exec(false);
	}

	/**
	 * Generated packages of metamodels with a model root tag answer true; their artefacts then
	 * decide themselves whether they are a model root.
	 */
	public boolean supportsModelRootTag() {
		return false;
	}

	/**
	 * Auto values of the tag are set unless the tag is disabled for this package.
	 */
	public boolean isAutoValueEnabled(MDFTag tag) {
		return !getOutermostPackageStates().getDisabledAutoValueTags().contains(tag);
	}

	public boolean hasMarkerAttributes() {
		return supportsMarkerAttributes();
	}

	/**
	 * Records the relation of the artefact; the lower bounds of all recorded relations are checked
	 * when the operation finishes.
	 */
	public void checkLowerBoundViolation(MDFObject mdfObject, MDFRelationInfo relationInfo, Object value) {
		getWriteState().addLowerBoundViolation(mdfObject, relationInfo);
	}

	/**
	 * A change of a flag that undo records needs a valid undo manager, like any other change.
	 */
	public void operationStarted4FlagChange(int flag) {
		if (FlagOps.isFlagSet(_objectStatusFlagConsideredForUndo, flag)) {
			checkValidUndoManager();
		}
	}

	public void registerArtefactForModelReferenceID(ModelArtefactReferenceID modelArtefactReferenceID, MDFObject artefact) {
		synchronized (_artefactsByModelReferenceID) {
			_artefactsByModelReferenceID.put(modelArtefactReferenceID, artefact);
		}
	}

	public void unregisterArtefactForModelReferenceID(ModelArtefactReferenceID modelArtefactReferenceID) {
		synchronized (_artefactsByModelReferenceID) {
			_artefactsByModelReferenceID.remove(modelArtefactReferenceID);
		}
	}

	public MDFObject getArtefactByModelReferenceID(ModelArtefactReferenceID modelArtefactReferenceID) {
		synchronized (_artefactsByModelReferenceID) {
			return _artefactsByModelReferenceID.get(modelArtefactReferenceID);
		}
	}

	/**
	 * A rollback replays changes through undo; its events are read-only like those of undo and
	 * redo.
	 */
	public boolean isInRollback() {
		final MDFUndoManager undoManager = getUndoManager();
		return undoManager != null && undoManager.isRollingBack();
	}

	/**
	 * Legend artefacts are loaded unless the legend filter is active on this thread.
	 */
	public boolean isLegendLoadingEnabled() {
		return getThreadLocalStates().getIsLegendFilterDisabled().getValue();
	}
}
