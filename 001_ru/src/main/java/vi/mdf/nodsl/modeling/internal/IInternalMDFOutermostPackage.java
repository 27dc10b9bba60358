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

	LostRelationsCollector getLostRelationsCollector();

	boolean currentThreadBelongsToTransactionThread();

	/** Reports (or records) a relation whose removal leaves the lower bound of relationInfo unmet. */
	void checkLowerBoundViolation(MDFObject object, MDFRelationInfo relationInfo, Object value);

	// --- Ausfuehrungsmodi ---

	/** Brackets exactly one operation (operationStarted ... operationFinished). */
	MDFAutoCloseable operation();

	MDFAutoCloseable execAsUnload();

	MDFAutoCloseable execWithAuthorityManagementDisabled();

	MDFAutoCloseable execWithDynamicLoadDisabled();

	MDFAutoCloseable execWithDynamicLoadEnabled();

	MDFAutoCloseable execWithDisabledSyncContainers();

	MDFAutoCloseable execWithIsMerging();

	MDFAutoCloseable execWithIsMerging(boolean merging);

	MDFAutoCloseable execWithLostTypeCheckingDisabled();

	// --- Rechte ---

	boolean isRightsManagementInitialized(IAccessRestricted object);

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

	MDFTimeSliceAutoCloseable execWithTimeSliceRead(long existingModelSequenceNumber);

	<T_Result extends IShadowableObject> T_Result getShadowArtifact(T_Result original, boolean readOnly);

	IListenerRegistration addTimeSliceListener(ITimeSliceListener timeSliceListener);

	/**
	 * A map that keeps a value per model sequence, filled with initialContent; cleanupListener (may be
	 * null) hears of values dropped in cleanup.
	 */
	<K, V> Map<K, V> createTimeSliceHashMap(Class<K> keyClass, Class<V> valueClass, Map<? extends K, ? extends V> initialContent,
			ITimeSliceCollectionCleanupListener<V> cleanupListener);

	// --- Container ---

	boolean hasReusableContainerSupport();

	MContainerType<?> getReusableContainerByUUID(String uuid);

	void addReusableContainer(MContainerType<?> container);

	MContainerInstance<?> getReusedContainerByUUID(String uuid);

	void addReusedContainer(MContainerInstance<?> container);

	// --- Branches und Kontexte ---

	String getBranchName(String branchUuid);

	void addBranchUuid2Name(String branchUuid, String branchName);

	/** Sets the name of the branch as a change of artifact (undoable). */
	void addBranchUuid2Name(MDFObject artifact, String branchUuid, String branchName);

	void removeBranchUuid2Name(String branchUuid);

	void addContextUUIDReplacementFor(String originalContextUUID, String contextReplacementUUID);

	// --- Lazy Loading und Model Cache ---

	IIncompletelyLoadedArtefactsFacade getIncompletelyLoadedArtefactsFacade();

	/** Turns reading from the random-access model cache off (after a failed or cancelled read). */
	void disableModelCacheAccess();
}
