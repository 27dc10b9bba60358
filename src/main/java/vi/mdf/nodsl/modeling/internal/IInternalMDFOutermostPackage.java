/*
 * Gathers the operations the framework needs on the outermost model package beyond its public,
 * authority-service and model-sequence views: lookups by XMI id and uuid, proxy and container
 * bookkeeping, undo and event settings, time-slice transactions, branch and context mappings,
 * metamodel access and scoped execution modes. It only declares signatures, and behaviour lives in
 * the implementing class. Each exec... or operation() handle undoes its own change on close, so
 * nested handles must be closed innermost first, each in a finally block. Otherwise a late inner
 * close brings back the state that the outer close had just undone.
 */
package vi.mdf.nodsl.modeling.internal;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.jmi.reflect.RefBaseObject;
import javax.jmi.reflect.IAccessRestricted;
import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.IIgnoreCheckInStatesAndLocksResult;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.ITimeSliceListener;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.undo.MDFUndoManager;
import ru.jallezo.mdf.ext.undo.MDFUndoableAction;
import ru.jallezo.mdf.impl.IAuthorityRepositoryService;
import ru.jallezo.mdf.impl.MDFBaseObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFTimeSliceAutoCloseable;
import ru.jallezo.mdf.impl.MDFRelationInfo;
import ru.jallezo.mdf.impl.XMI11ReaderSAX2;
import ru.jallezo.mdf.impl.timeslice.IModelSequence;
import ru.jallezo.mdf.impl.timeslice.IModelSequenceProvider;
import ru.jallezo.mdf.impl.timeslice.collections.ITimeSliceCollectionCleanupListener;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.IMDFModelAccess;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.mdf.scope.IMDFScopeHandler;
import vellavex.utilities.IListenerRegistration;
import vi.mdf.nodsl.modeling.internal.lazyloading.IIncompletelyLoadedArtefactsFacade;
import java.io.File;
import java.util.List;
import java.util.TooManyListenersException;
import java.util.concurrent.Callable;
import javax.jmi.reflect.RefClass;
import javax.jmi.reflect.RefEnum;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import com.elredor.generalStore.model.MDFStructureInfo;
import ru.jallezo.mdf.ext.MDFContainerKnowledge;
import ru.jallezo.mdf.ext.MDFVolatileMap;
import ru.jallezo.mdf.ext.MarkerAttributeTag;
import ru.jallezo.mdf.ext.event.IFlagChangeListener;
import ru.jallezo.mdf.ext.event.IMDFBranchChangedListener;
import ru.jallezo.mdf.ext.event.IMDFContextMappingChangedListener;
import ru.jallezo.mdf.ext.event.IMDFInvalidUndoRedoActionListener;
import ru.jallezo.mdf.ext.event.IMDFRefusedActionListener;
import ru.jallezo.mdf.ext.event.MDFSyncContextOnlyListener;
import ru.jallezo.mdf.impl.MDFRichText;
import ru.jallezo.mdf.impl.RunStates;
import ru.jallezo.mdf.impl.XMI11WriterSAX2;
import ru.jallezo.mdf.ownership.IDetailedOwnershipEvaluator;
import vellavex.core.mm.container.IModelChangeVisitor;
import vellavex.mdf.IMDFBridgeConfiguration;
import vellavex.mdf.MDFNoReadAccessProxy;
import vellavex.mdf.MDFObjectProxy;
import vellavex.mdf.creation.IMDFObjectCreator;
import vellavex.mdf.mdfdeltamodel.ErrorRelevantArtifacts;
import vellavex.utilities.collections.AbstractMultiValueMap;
import vellavex.utilities.concurrent.ICallable;
import vellavex.utilities.status.IResultStatus;

/**
 * Interne Sicht auf das aeusserste MDF-Paket (implementiert von MDFOutermostPackageImpl): Zustaende,
 * Ausfuehrungsmodi (exec...), Time Slices, Proxies, Container und Caches, die nur das Framework selbst
 * nutzt. Die exec...-Methoden schalten einen Modus ein; close() auf dem Ergebnis stellt den vorigen
 * Zustand wieder her.
 */
public interface IInternalMDFOutermostPackage extends MDFOutermostPackage, IAuthorityRepositoryService, IModelSequenceProvider
{
	// --- Modell, Wurzeln und Nachschlagen ---

	Set<MDFObject> getRoots();

	MDFObject getRoot();

	/** Removes the object from the roots of the model. */
	void removeRoot(MDFObject root);

	MDFObject getElementByXmiId(String xmiId);

	MDFObject getElementByUUID(String uuid);

	/** All objects by XMI id, loaded or not (proxies resolve on access). */
	Map<String, MDFObject> getXMIID2MDFObject();

	/** Only the objects that are loaded, by XMI id. */
	Map<String, MDFObject> getLoadedXMIID2MDFObject();

	/** Only the objects that are loaded, by UUID. */
	Map<String, MDFObject> getLoadedUUID2MDFObject();

	long getLoadedObjectsCount();

	/** The meta object of this model that belongs to the given MOF element (class, classifier ...). */
	RefBaseObject getMetaObject(RefObject mofElement);

	<T_Object, T_Attribute, T_Relation> IMDFModelBridge<T_Object, T_Attribute, T_Relation> getBridge();

	/**
	 * The wildcard type arguments mean callers get the access object without its type parameters.
	 * setDatabase accepts the same wildcard type, so any parameterisation can be stored.
	 */
	IMDFModelAccess<?, ?> getDB();

	XMI11ReaderSAX2 getXMIReader();

	IMDFScopeHandler getMdfScopeHandler();

	Locale getPrimaryLocale();

	// --- Proxies ---

	AbstractMDFObjectProxy getProxy(String xmiId);

	/** Registers the proxy in the XMI id and UUID maps in place of the unloaded object. */
	void addProxyToMaps(AbstractMDFObjectProxy proxy);

	// --- Ereignisse und Undo ---

	EVENT_POLICY getEventPolicy();

	/**
	 * EVENT_POLICY is not imported, so by Java's name rules it is either a member type inherited
	 * from one of the extended interfaces or a type in this package.
	 */
	void setEventPolicy(EVENT_POLICY policy);

	MDFUndoManager getUndoManager();

	/** True when an undo manager is set and may take undo actions. */
	boolean isValidUndoManagerAvailable();

	void enlistUndo(MDFUndoableAction undoableAction);

	boolean isUndoingOrRedoing();

	boolean isInRollback();

	// --- Zustaende ---

	boolean isCheckAccess();

	boolean isMerging();

	boolean isInReload();

	boolean isInUnload();

	boolean isAutoOrMarkerAttributeSetting();

	boolean isMissingStateCandidateCoverageEnabled();

	boolean isIgnoreCheckinStatesInStorageForIllegalChanges();

	/** True when the ignore-check-in-state-and-lock result is set and the repository is writeable. */
	boolean isRepositoryIgnoreCheckinStateAndLockResultAndWriteable();

	IIgnoreCheckInStatesAndLocksResult getIgnoreCheckInStatesAndLocksResult();

	boolean isPreventImportOfRichTexts();

	boolean isLegendLoadingEnabled();

	boolean isVolatileRelationHandlingEnabled();

	boolean isExecWithCollectingLostExternalRelations();

	boolean isExecWithFeatureCallbackEventsMarkedReadOnly();

	/**
	 * LostRelationsCollector is not imported either; it resolves the same way as EVENT_POLICY,
	 * from this package or as an inherited member type.
	 */
	LostRelationsCollector getLostRelationsCollector();

	boolean currentThreadBelongsToTransactionThread();

	/** Reports (or records) a relation whose removal leaves the lower bound of relationInfo unmet. */
	void checkLowerBoundViolation(MDFObject object, MDFRelationInfo relationInfo, Object value);

	// --- Ausfuehrungsmodi ---

	/** Brackets exactly one operation (operationStarted ... operationFinished). */
	MDFAutoCloseable operation();

	/**
	 * Like the other exec... methods, this returns MDFOutermostPackageImpl's nested
	 * MDFAutoCloseable type, so this interface depends on that implementation class at compile
	 * time.
	 */
	MDFAutoCloseable execAsUnload();

	/**
	 * Authority management can be switched off here, off for all threads with
	 * execWithAuthorityManagementDisabledForAllThreads, or on with
	 * execWithAuthorityManagementEnabled. When these scopes nest, close them innermost first.
	 */
	MDFAutoCloseable execWithAuthorityManagementDisabled();

	/**
	 * A disabled form and an enabled form exist side by side, so a scope can set either value
	 * whatever the enclosing scope has set.
	 */
	MDFAutoCloseable execWithDynamicLoadDisabled();

	MDFAutoCloseable execWithDynamicLoadEnabled();

	MDFAutoCloseable execWithDisabledSyncContainers();

	MDFAutoCloseable execWithIsMerging();

	/**
	 * Overload of the no-argument form that takes the merging value to hold for the scope as an
	 * argument.
	 */
	MDFAutoCloseable execWithIsMerging(boolean merging);

	MDFAutoCloseable execWithLostTypeCheckingDisabled();

	// --- Rechte ---

	boolean isRightsManagementInitialized(IAccessRestricted object);

	/**
	 * Takes the implementation class MDFBaseObjectImpl rather than MDFObject, so only objects of
	 * that class can be passed.
	 */
	void removeArtifactFromAuthorityCaches(MDFBaseObjectImpl mdfObject);

	// --- Time Slices ---

	boolean isTimeSliceActive();

	boolean hasOpenTimeSliceReadTransaction();

	boolean hasOpenTimeSliceWriteTransaction();

	/** Throws if no time-slice transaction (a write transaction when writeNeedsWriteTransaction) is open. */
	void checkTimeSliceTransaction(boolean writeNeedsWriteTransaction);

	IModelSequence getThreadAssociatedModelSequence();

	long getReadModelSequenceNumber();

	long getCurrentTimeSliceModelSequenceNumber();

	long getOldestReservedModelSequenceNumber();

	/**
	 * Takes an existing model sequence number and returns MDFTimeSliceAutoCloseable, a separate
	 * nested type of MDFOutermostPackageImpl rather than MDFAutoCloseable. Close it like the other
	 * exec... handles.
	 */
	MDFTimeSliceAutoCloseable execWithTimeSliceRead(long existingModelSequenceNumber);

	<T_Result extends IShadowableObject> T_Result getShadowArtifact(T_Result original, boolean readOnly);

	/**
	 * The registration is ended through the returned IListenerRegistration; this interface
	 * declares no separate remove method for time-slice listeners.
	 */
	IListenerRegistration addTimeSliceListener(ITimeSliceListener timeSliceListener);

	/**
	 * A map that keeps a value per model sequence, filled with initialContent; cleanupListener (may be
	 * null) hears of values dropped in cleanup.
	 */
	<K, V> Map<K, V> createTimeSliceHashMap(Class<K> keyClass, Class<V> valueClass, Map<? extends K, ? extends V> initialContent,
			ITimeSliceCollectionCleanupListener<V> cleanupListener);

	// --- Container ---

	boolean hasReusableContainerSupport();

	/**
	 * Reusable containers are kept as container types and reused ones as container instances, and
	 * both kinds are looked up by uuid.
	 */
	MContainerType<?> getReusableContainerByUUID(String uuid);

	void addReusableContainer(MContainerType<?> container);

	MContainerInstance<?> getReusedContainerByUUID(String uuid);

	void addReusedContainer(MContainerInstance<?> container);

	// --- Branches und Kontexte ---

	String getBranchName(String branchUuid);

	/**
	 * This form takes no artifact, unlike the undoable overload below; removeBranchUuid2Name
	 * removes an entry by branch uuid.
	 */
	void addBranchUuid2Name(String branchUuid, String branchName);

	/** Sets the name of the branch as a change of artifact (undoable). */
	void addBranchUuid2Name(MDFObject artifact, String branchUuid, String branchName);

	void removeBranchUuid2Name(String branchUuid);

	void addContextUUIDReplacementFor(String originalContextUUID, String contextReplacementUUID);

	// --- Lazy Loading und Model Cache ---

	IIncompletelyLoadedArtefactsFacade getIncompletelyLoadedArtefactsFacade();

	/** Turns reading from the random-access model cache off (after a failed or cancelled read). */
	void disableModelCacheAccess();

	// --- weitere Mitglieder der Implementierung (Metamodell, Proxies, Listener, Zustaende) ---

	IDetailedOwnershipEvaluator getOwnershipEvaluator();

	/**
	 * Both overloads return a Set, so each reusing object appears at most once in a result.
	 */
	Set<MDFObject> getReusesByUUID(String uuid);

	Set<MDFObject> getReusesByUUID(String uuid, String reuseuuid);

	int getEstimatedSizeOfModel();

	/**
	 * Declares java.util.TooManyListenersException, which in the Java event model marks a unicast
	 * source that already has its listener. A second undo manager may therefore be refused until
	 * removeUndoManager is called.
	 */
	void addUndoManager(MDFUndoManager p) throws TooManyListenersException;

	void removeUndoManager(MDFUndoManager p);

	boolean hasMDFRefusedActionListener(IMDFRefusedActionListener listener);

	void addMDFInvalidUndoRedoActionListener(IMDFInvalidUndoRedoActionListener listener);

	void removeMDFInvalidUndoRedoActionListener(IMDFInvalidUndoRedoActionListener listener);

	boolean hasMDFInvalidUndoRedoActionListener(IMDFInvalidUndoRedoActionListener listener);

	RefEnum forNameOld(String symbolicName, String containerName);

	/**
	 * The three overloads take no argument, a reset flag or the error-relevant artifacts, and each
	 * returns an IResultStatus carrying MDFStructureInfo, so results come back as a status object.
	 */
	IResultStatus<MDFStructureInfo> mdfImmediateCheckStructuredTypeOf();

	IResultStatus<MDFStructureInfo> mdfImmediateCheckStructuredTypeOf(boolean resetSyncCheckerSet);

	IResultStatus<MDFStructureInfo> mdfImmediateCheckStructuredTypeOf(ErrorRelevantArtifacts errorRelevantArtifacts);

	String generateTemporaryXmiId();

	boolean isAutomaticallyPropagateCheckinFromParent();

	void setAutomaticallyPropagateCheckinFromParent(boolean checkAccess);

	void setDatabase(IMDFModelAccess<?, ?> db);

	/**
	 * The bounds admit only a RefClass proxy class as input and yield a class object extending
	 * MDFObject, not an instance.
	 */
	Class<? extends MDFObject> getInterfaceClassForMetaObjectProxyClass(Class<? extends RefClass> metaObjectProxyClass);

	/**
	 * getMofMetaObject comes in this Class form, six forms taking one to six name strings, and an
	 * array form that takes any number of names.
	 */
	RefObject getMofMetaObject(Class<?> cls);

	void setMetaModel(MDFOutermostPackage metaRepository);

	RefObject getMofMetaObject(String name);

	RefObject getMofMetaObject(String name, String name2);

	RefObject getMofMetaObject(String name, String name2, String name3);

	RefObject getMofMetaObject(String name, String name2, String name3, String name4);

	RefObject getMofMetaObject(String name, String name2, String name3, String name4, String name5);

	RefObject getMofMetaObject(String name, String name2, String name3, String name4, String name5, String name6);

	/**
	 * For name paths longer than six parts, only this array form applies.
	 */
	RefObject getMofMetaObject(String[] names);

	IMDFObjectCreator getMDFObjectCreator();

	/**
	 * Both interface classes are typed Class<?>, so nothing checks at compile time that element is
	 * of fromInterfaceClass or that the two classes are related.
	 */
	MDFObject replaceObject(MDFObject element, Class<?> fromInterfaceClass, Class<?> toInterfaceClass);

	String mdfGetMetaModelName();

	String mdfGetMetaModelVersion();

	String mdfGetMetaModelJavaPkgPrefix();

	<T_Object, T_Attribute, T_Relation> void setBridge(IMDFModelBridge<T_Object, T_Attribute, T_Relation> modelBridge);

	MDFVolatileMap getVolatileAttributeMap(String metaUUID);

	void setRightsManagementInitiallyEnabled(boolean isRightsManagementInitiallyEnabled);

	boolean isRightsManagementInitiallyEnabled();

	MDFAutoCloseable execWithRightsManagementInitiallyEnabled();

	MDFAutoCloseable execWithAuthorityManagementDisabledForAllThreads();

	MDFAutoCloseable execWithAuthorityManagementEnabled();

	void setUndoable(boolean p_run);

	boolean isSyncContainers();

	String getMetaModelVersion();

	<T_Result> T_Result runWithStates(Callable<T_Result> callable, List<RunStates> states, Map<RunStates, Object> stateArguments) throws Exception;

	/**
	 * The Runnable overload can only declare InterruptedException, because Runnable.run throws no
	 * checked exceptions. The Callable overload below declares Exception because Callable.call
	 * does.
	 */
	void runRepositoryLocked(Runnable runnable) throws InterruptedException;

	<T> T runRepositoryLocked(Callable<T> callable) throws Exception;

	<T> T runTransactional(Callable<T> callable, IAdaptable adaptable) throws Exception;

	<T_Result, T_Exception extends Exception> T_Result runTransactional(ICallable<T_Result, T_Exception> callable, IAdaptable adaptable) throws T_Exception;

	void registerFlagChangeListener(IFlagChangeListener listener);

	void deregisterFlagChangeListener(IFlagChangeListener listener);

	IModelChangeVisitor<Object> getDelta(String name);

	/**
	 * Returns a Collection rather than a Set or a List, so callers should rely neither on an order
	 * nor on the absence of duplicates.
	 */
	Collection<MContainerInstance<?>> getReusedContainers();

	void setResuableContainerSupport(boolean hasReusableContainerSupport);

	MDFContainerKnowledge mdfGetMDFContainerKnowledge(String workspace);

	MDFContainerKnowledge mdfCreateMDFContainerKnowledge(String workspace);

	void addMDFBranchChangedListener(IMDFBranchChangedListener listener);

	void removeMDFBranchChangedListener(IMDFBranchChangedListener listener);

	boolean hasMDFBranchChangedListener(IMDFBranchChangedListener listener);

	/**
	 * Replaces the whole map at once, whereas addBranchUuid2Name and removeBranchUuid2Name change
	 * single entries.
	 */
	void setBranchesUuid2NameMap(Map<String, String> newValue);

	Map<String, String> getBranchesUuid2NameMap();

	Collection<String> getOriginalContextUUIDsHavingReplacements();

	Collection<String> getContextUUIDReplacements(String originalContextUUID);

	String getContextReplacementUUID(String contextReplacementUUID);

	void addMDFContextMappingChangedListener(IMDFContextMappingChangedListener listener);

	void removeMDFContextMappingChangedListener(IMDFContextMappingChangedListener listener);

	/**
	 * Maps each original context uuid to a Set of replacement uuids, so one original can have
	 * several replacements and adding the same pair twice keeps one entry.
	 * getContextReplacementsUUIDMap below is a plain String-to-String map with one value per key.
	 */
	AbstractMultiValueMap<String, String, Set<String>> getContextUUIDReplacementsMap();

	Map<String, String> getContextReplacementsUUIDMap();

	void mdfAddToReadOnlyArtifacts(MDFObject object);

	void mdfClearReadOnlyArtifacts();

	boolean mdfRemoveFromReadOnlyArtifacts(MDFObject object);

	boolean mdfIsReadOnlyArtifact(MDFObject object);

	Collection<MDFObject> mdfGetReadOnlyArtifacts();

	/**
	 * Pairs with unregisterTransactionUUIDForOperation, which takes the previous uuid, so callers
	 * need to keep that uuid until the operation ends.
	 */
	boolean registerTransactionUUIDForOperation(String newThreadLocalTransactionUUID);

	void unregisterTransactionUUIDForOperation(String previousThreadLocalTransactionUUID);

	void registerMainOperationTransactionUUID(String strOperationHeadTransactionUUID);

	void deregisterMainOperationTransactionUUID(String strOperationHeadTransactionUUID);

	boolean isDynamicLoadEnabled();

	void addObjectStatusFlagConsideredForUndo(int objectStatusFlag);

	int getObjectStatusFlagConsideredForUndo();

	void setObjectStatusFlagConsideredForUndo(int newObjectStatusFlagConsideredForUndo);

	/**
	 * The rich text directory setters differ in their extra input: the forced form takes a merge
	 * flag, one overload takes the list of merged rich texts, and the other takes nothing more.
	 */
	void forceSetRichTextWorkspaceDirectory(File richTextWorkspaceDirectory, boolean merge);

	void setRichTextWorkspaceDirectory(File richTextWorkspaceDirectory);

	void setRichTextWorkspaceDirectory(File richTextWorkspaceDirectory, List<MDFRichText> mergedRichTexts);

	MContainerInstance<?> getOrCreateMDFContainer(String classUuid);

	void setMdfScopeHandler(IMDFScopeHandler mdfScopeHandler);

	IStatus renameBranch(MDFObject mdfo, String newBranchName);

	void addSyncContextOnlyArtifactListener(MDFSyncContextOnlyListener listener);

	void removeSyncContextOnlyArtifactListener(MDFSyncContextOnlyListener listener);

	long getNextFreeNumericID();

	long getAndIncrementNextFreeNumericID();

	<T_Result, T_Exception extends Exception> T_Result runWithDisabledFileAnalysis(ICallable<T_Result, T_Exception> callable) throws T_Exception;

	boolean isInvisibleArtefact(RefObject possibleInvisibleArtifcat, boolean potentiallyIsAnDestructedUnresolvableRef);

	boolean hasQuickAttributeAccess();

	/**
	 * Takes no argument, so the temporary mark can be set but this interface offers no way to
	 * clear it.
	 */
	void setTemporaryOutermost();

	boolean isTemporaryOutermost();

	boolean mdfSupportsNameUniquenessSuffix();

	MDFObjectProxy createMDFObjectProxy(String uuid, String xmiid);

	MDFNoReadAccessProxy createNoReadAccessProxy(String uuid, String xmiid);

	AbstractMDFObjectProxy replaceMdfObjectByProxy(String uuid, String xmiid, boolean withReadAccess);

	/**
	 * Unlike replaceMdfObjectByProxy, this takes a proxy that already exists together with the
	 * element it is to replace.
	 */
	void replaceSingleMDFObjectByProxy(AbstractMDFObjectProxy proxy, MDFObject element);

	void changeProxyUuid(AbstractMDFObjectProxy proxy, String newUuid);

	void changeProxyXmiId(AbstractMDFObjectProxy proxy, String newXmiid);

	AbstractMDFObjectProxy getProxyByUuid(String uuid);

	void deleteProxy(String xmiid);

	Set<String> getNsURIs();

	boolean hasNamespaceSupport();

	XMI11WriterSAX2 getXMIWriter();

	void clearXmiReaderWriter();

	void setNewXmiidPrefix(String newXmiidPrefix);

	boolean isVolatileAttribute(String attrName);

	MarkerAttributeTag getMarkerTag(String markerAttribute);

	boolean supportsFeatureInfo();

	void configure(IMDFBridgeConfiguration configuration);

	long getCombinedSerialVersionId();

	String getCombinedSerialVersionString();
}
