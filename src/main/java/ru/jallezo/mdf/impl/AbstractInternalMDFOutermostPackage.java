/*
 * Provides a base implementation of the internal outermost-package interface in which almost every
 * operation does nothing. Void methods ignore their arguments, and queries return null, false or
 * zero without reading any state. The class has no fields, so no setter affects a later getter:
 * calling setUndoable(true) and then isUndoable() still yields false. Only the two
 * temporary-authority methods near the end do real work. One hands out a closeable whose close is
 * empty, and the other invokes the given callable directly on the caller's thread.
 */
package ru.jallezo.mdf.impl;

import vellavex.core.mm.container.IModelChangeVisitor;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.IMDFBridgeConfiguration;
import vellavex.mdf.IMDFModelAccess;
import vellavex.mdf.MDFNoReadAccessProxy;
import vellavex.mdf.MDFObjectProxy;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.mdf.creation.IMDFObjectCreator;
import vellavex.mdf.filesupport.IMDFFileManager;
import vellavex.mdf.mdfdeltamodel.ErrorRelevantArtifacts;
import vellavex.mdf.scope.IMDFScopeHandler;
import vellavex.utilities.collections.AbstractMultiValueMap;
import vellavex.utilities.concurrent.ICallable;
import vellavex.utilities.status.IResultStatus;

import com.elredor.generalStore.model.IModelBridge;
import com.elredor.generalStore.model.authority.IAuthorityProvider;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TooManyListenersException;
import java.util.concurrent.Callable;

import javax.jmi.reflect.DirectionEnum;
import javax.jmi.reflect.RefAssociation;
import javax.jmi.reflect.RefBaseObject;
import javax.jmi.reflect.RefClass;
import javax.jmi.reflect.RefEnum;
import javax.jmi.reflect.RefObject;
import javax.jmi.reflect.RefPackage;
import javax.jmi.reflect.RefStruct;

import com.elredor.generalStore.model.MDFStructureInfo;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;

import ru.jallezo.mdf.ext.MDFBaseObject;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFContainerKnowledge;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFVolatileMap;
import ru.jallezo.mdf.ext.MarkerAttributeTag;
import ru.jallezo.mdf.ext.event.IFlagChangeListener;
import ru.jallezo.mdf.ext.event.IMDFBranchChangedListener;
import ru.jallezo.mdf.ext.event.IMDFContextMappingChangedListener;
import ru.jallezo.mdf.ext.event.IMDFInvalidUndoRedoActionListener;
import ru.jallezo.mdf.ext.event.IMDFRefusedActionListener;
import ru.jallezo.mdf.ext.event.MDFFeatureListener;
import ru.jallezo.mdf.ext.event.MDFSyncContextOnlyListener;
import ru.jallezo.mdf.ext.undo.MDFUndoManager;
import ru.jallezo.mdf.ext.xmi.XMIReader;
import ru.jallezo.mdf.ext.xmi.XMIWriter;
import ru.jallezo.mdf.ownership.IDetailedOwnershipEvaluator;
import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;

/**
 * Declared abstract, so it cannot be instantiated directly. None of its methods is final, so a
 * subclass may replace any of these defaults individually while inheriting the rest.
 */
public abstract class AbstractInternalMDFOutermostPackage
  implements IInternalMDFOutermostPackage
{
  /**
   * Returns null instead of a closeable. Using it in try-with-resources is still legal, because
   * Java skips close for a null resource. Calling a method such as close() directly on the result
   * throws NullPointerException. The same applies to the sibling exec methods that return null
   * below.
   */
  public MDFOutermostPackageImpl.MDFAutoCloseable execWithAuthorityManagementEnabled()
  {
    return null;
  }

  public MDFOutermostPackageImpl.MDFAutoCloseable execWithAuthorityManagementDisabledForAllThreads()
  {
    return null;
  }

  public MDFOutermostPackageImpl.MDFAutoCloseable execWithRightsManagementInitiallyEnabled()
  {
    return null;
  }

  /**
   * The flag is not stored, so isRightsManagementInitiallyEnabled keeps returning false after any
   * call here, including setRightsManagementInitiallyEnabled(true).
   */
  public void setRightsManagementInitiallyEnabled(boolean b) {
  }

  public boolean isRightsManagementInitiallyEnabled() {
    return false;
  }

  /**
   * The prefix is discarded, so generateTemporaryXmiId and generateXmiId are unaffected and still
   * return null.
   */
  public void setNewXmiidPrefix(String newIdPrefix) {
  }

  /**
   * This overload and the two others further down all return null rather than a status object, so
   * callers must null-check before reading any check result.
   */
  public IResultStatus<MDFStructureInfo> mdfImmediateCheckStructuredTypeOf(boolean returnWarnings) {
    return null;
  }

  /**
   * Returns null rather than an empty collection, even after addReusableContainer, because the add
   * and remove methods below keep no collection.
   */
  public Collection<MContainerType<?>> getReusableContainer() {
    return null;
  }

  public void addReusableContainer(MContainerType<?> containerType) {
  }

  public void removeReusableContainer(MContainerType<?> containerType) {
  }

  /**
   * Always null, even for a UUID whose container type was just passed to addReusableContainer.
   */
  public MContainerType<?> getReusableContainerByUUID(String uid) {
    return null;
  }

  public void addReusedContainer(MContainerInstance<?> containerInstance) {
  }

  public void removeReusedContainer(MContainerInstance<?> containerInstance) {
  }

  public MContainerInstance<?> getReusedContainerByUUID(String uid) {
    return null;
  }

  /**
   * Null rather than an empty collection, so iterating the result directly throws
   * NullPointerException.
   */
  public Collection<MContainerInstance<?>> getReusedContainers() {
    return null;
  }

  /**
   * Stays false whatever was passed to setResuableContainerSupport, since that setter stores
   * nothing.
   */
  public boolean hasReusableContainerSupport() {
    return false;
  }

  public void setResuableContainerSupport(boolean b) {
  }

  /**
   * Returns null for every class argument, so a call chained onto the result, such as setting an
   * attribute, fails with NullPointerException.
   */
  public MDFObject create(Class<?> mdfClass) {
    return null;
  }

  public IMDFObjectCreator getMDFObjectCreator() {
    return null;
  }

  /**
   * The listener is neither stored nor notified. Every add/remove listener pair in this class
   * behaves the same way.
   */
  public void addMDFFeatureListener(MDFFeatureListener listener) {
  }

  public void removeMDFFeatureListener(MDFFeatureListener listener) {
  }

  /**
   * The meta-object lookups here and below return null for any key class.
   */
  public MDFBaseObject getMetaObject(Class<? extends RefBaseObject> metaObjectKeyClass) {
    return null;
  }

  public <T extends MDFObject> MDFClass<T> getMetaObjectProxyFromInterface(Class<T> mdfInterfaceClass) {
    return null;
  }

  public Class<? extends MDFObject> getInterfaceClassForMetaObjectProxyClass(Class<? extends RefClass> proxyClass) {
    return null;
  }

  public RefObject getMofMetaObject(Class<?> metaObjectKeyClass) {
    return null;
  }

  /**
   * Returns null, not an empty set, so callers iterating the roots must check for null first.
   */
  public Set<MDFObject> getRoots() {
    return null;
  }

  public MDFObject getRoot() {
    return null;
  }

  /**
   * The policy is discarded. getEventPolicy returns null rather than any EVENT_POLICY constant,
   * and a switch on that null result throws NullPointerException.
   */
  public void setEventPolicy(MDFOutermostPackage.EVENT_POLICY policy) {
  }

  public MDFOutermostPackage.EVENT_POLICY getEventPolicy() {
    return null;
  }

  /**
   * Declares the checked TooManyListenersException although the body never throws it. Callers must
   * still catch or declare it, and adding a second undo manager does not trigger it.
   */
  public void addUndoManager(MDFUndoManager undoManager) throws TooManyListenersException {
  }

  public void removeUndoManager(MDFUndoManager undoManager) {
  }

  /**
   * Both getXMIReader overloads and both getXMIWriter overloads return null whatever path is
   * given.
   */
  public XMIReader getXMIReader(String path) {
    return null;
  }

  public XMI11ReaderSAX2 getXMIReader() {
    return null;
  }

  public XMI11WriterSAX2 getXMIWriter() {
    return null;
  }

  /**
   * Has nothing to clear, because no reader or writer is ever created.
   */
  public void clearXmiReaderWriter() {
  }

  /**
   * The UUID and XMI-id lookups below all return null, even for ids that exist in a loaded model.
   */
  public MDFObject getElementByUUID(String uuid) {
    return null;
  }

  public Set<MDFObject> getReusesByUUID(String uuid) {
    return null;
  }

  public Set<MDFObject> getReusesByUUID(String nsURI, String uuid) {
    return null;
  }

  public MDFObject getElementByXmiId(String xmiId) {
    return null;
  }

  /**
   * Each of these id-to-object map getters returns null rather than an empty map, so calling get
   * or containsKey on the result throws.
   */
  public Map<String, MDFObject> getXMIID2MDFObject() {
    return null;
  }

  public Map<String, MDFObject> getLoadedXMIID2MDFObject() {
    return null;
  }
  
  @Override
  public Map<String, MDFObject> getUUID2MDFObject() {
    return null;
  }
  @Override
  public Map<String, MDFObject> getLoadedUUID2MDFObject() {
    return null;
  }

  /**
   * Reports 0 regardless of model content.
   */
  public int getEstimatedSizeOfModel() {
    return 0;
  }

  public XMIWriter getXMIWriter(String path) {
    return null;
  }

  public RefEnum forName(String enumName, String literalName)
  {
    return null;
  }

  /**
   * Behaves exactly like forName above: both ignore the enum and literal names and return null.
   */
  @Deprecated
  public RefEnum forNameOld(String enumName, String literalName) {
    return null;
  }

  public MDFObject replaceObject(MDFObject object, Class<?> oldClass, Class<?> newClass) {
    return null;
  }

  public void setMetaModel(MDFOutermostPackage metaModel) {
  }

  public MDFOutermostPackage getMetaModel() {
    return null;
  }

  /**
   * This deprecated overload and the seven that follow ignore every path segment and return null.
   * The String[] variant also returns null for an empty array.
   */
  @Deprecated
  public RefObject getMofMetaObject(String pkg) {
    return null;
  }

  @Deprecated
  public RefObject getMofMetaObject(String pkg, String cls) {
    return null;
  }

  @Deprecated
  public RefObject getMofMetaObject(String pkg, String cls, String feature) {
    return null;
  }

  @Deprecated
  public RefObject getMofMetaObject(String pkg, String cls, String feature, String param) {
    return null;
  }

  @Deprecated
  public RefObject getMofMetaObject(String pkg, String cls, String feature, String param, String btwn) {
    return null;
  }

  @Deprecated
  public RefObject getMofMetaObject(String pkg, String cls, String feature, String param, String btwn, String seq) {
    return null;
  }

  @Deprecated
  public RefObject getMofMetaObject(String pkg, String cls, String feature, String param, String btwn, String seq, String end) {
    return null;
  }

  @Deprecated
  public RefObject getMofMetaObject(String[] ids) {
    return null;
  }

  public void setModelAndVersionName(MDFOutermostPackage outerMostPkg) {
  }

  public String refNLSName(String localesymbol, String name) {
    return null;
  }

  public String generateTemporaryXmiId() {
    return null;
  }

  /**
   * The type parameters are inferred at each call site, so any bridge instantiation compiles. The
   * result is still null, even after setBridge was called.
   */
  public <T_Object, T_Attribute, T_Relation> IMDFModelBridge<T_Object, T_Attribute, T_Relation> getBridge() {
    return null;
  }

  public <T_Object, T_Attribute, T_Relation> void setBridge(IMDFModelBridge<T_Object, T_Attribute, T_Relation> bridge)
  {
  }

  /**
   * Stays false even after setCheckAccess(true), since that setter keeps no flag.
   */
  public boolean isCheckAccess() {
    return false;
  }

  public void setCheckAccess(boolean b) {
  }

  /**
   * Returns null regardless of what setDatabase received.
   */
  public IMDFModelAccess<?, ?> getDB() {
    return null;
  }

  public void setDatabase(IMDFModelAccess<?, ?> database) {
  }

  public MDFVolatileMap getVolatileAttributeMap(String fullQualifiedName) {
    return null;
  }

  public boolean isRightsManagementActive() {
    return false;
  }

  public MDFContainerKnowledge mdfGetMDFContainerKnowledge(String containerID) {
    return null;
  }

  public MDFContainerKnowledge mdfCreateMDFContainerKnowledge(String containerID) {
    return null;
  }

  public boolean isSyncContainers() {
    return false;
  }

  /**
   * The visitor is not kept. getDelta(id) for the same id returns null, and
   * removeWhenContainerSynced has no effect.
   */
  public void registerDelta(String id, IModelChangeVisitor<Object> visitor, boolean removeWhenContainerSynced)
  {
  }

  /**
   * Both cancel=true and cancel=false do nothing, since no delta is ever registered.
   */
  public void deregisterDelta(String id, boolean cancel) {
  }

  public IModelChangeVisitor<Object> getDelta(String id) {
    return null;
  }

  public void registerFlagChangeListener(IFlagChangeListener listener) {
  }

  public void deregisterFlagChangeListener(IFlagChangeListener listener) {
  }

  /**
   * The action is never invoked: the method returns null without calling action.call(). Any side
   * effects the caller relies on therefore do not happen. The declared Exception is never thrown.
   */
  public <T> T runTransactional(Callable<T> action, IAdaptable callerIdentifier)
    throws Exception
  {
    return null;
  }

  /**
   * As with the Callable overload, the callable is not run, the result is null, and T_Exception is
   * never raised.
   */
  public <T_Result, T_Exception extends Exception> T_Result runTransactional(ICallable<T_Result, T_Exception> callable, IAdaptable callerIdentifier)
    throws T_Exception
  {
    return null;
  }

  /**
   * Does not take any lock and does not call the action; returns null.
   */
  public <T> T runRepositoryLocked(Callable<T> action)
    throws Exception
  {
    return null;
  }

  /**
   * The runnable is never executed. InterruptedException is declared but never thrown, though
   * callers must still handle it.
   */
  public void runRepositoryLocked(Runnable action) throws InterruptedException {
  }

  /**
   * Neither the states list nor the context map is read, and toRun is not executed; the result is
   * null.
   */
  public <T> T runWithStates(Callable<T> toRun, List<RunStates> states, Map<RunStates, Object> context)
    throws Exception
  {
    return null;
  }

  public void addMDFRefusedActionListener(IMDFRefusedActionListener listener) {
  }

  public void removeMDFRefusedActionListener(IMDFRefusedActionListener listener) {
  }

  /**
   * Returns false even for a listener just passed to addMDFRefusedActionListener. The other has...
   * queries below behave the same.
   */
  public boolean hasMDFRefusedActionListener(IMDFRefusedActionListener listener)
  {
    return false;
  }

  public void addMDFInvalidUndoRedoActionListener(IMDFInvalidUndoRedoActionListener listener) {
  }

  public void removeMDFInvalidUndoRedoActionListener(IMDFInvalidUndoRedoActionListener listener) {
  }

  public boolean hasMDFInvalidUndoRedoActionListener(IMDFInvalidUndoRedoActionListener listener)
  {
    return false;
  }

  public void addMDFBranchChangedListener(IMDFBranchChangedListener listener) {
  }

  public void removeMDFBranchChangedListener(IMDFBranchChangedListener listener) {
  }

  public boolean hasMDFBranchChangedListener(IMDFBranchChangedListener listener)
  {
    return false;
  }

  /**
   * The map is not retained, so getBranchesUuid2NameMap returns null and getBranchName finds no
   * name for any UUID.
   */
  public void setBranchesUuid2NameMap(Map<String, String> newBranchesUuid2NameMap) {
  }

  public void addBranchUuid2Name(String branchUuid, String branchName) {
  }

  public Map<String, String> getBranchesUuid2NameMap()
  {
    return null;
  }

  public String getBranchName(String branchUuid) {
    return null;
  }

  public void addMDFContextMappingChangedListener(IMDFContextMappingChangedListener listener) {
  }

  public void removeMDFContextMappingChangedListener(IMDFContextMappingChangedListener listener) {
  }

  /**
   * None of the context-replacement queries here return recorded data:
   * addContextUUIDReplacementFor stores nothing, so each query yields null.
   */
  public Collection<String> getOriginalContextUUIDsHavingReplacements() {
    return null;
  }

  public Collection<String> getContextUUIDReplacements(String originalContextUUID) {
    return null;
  }

  public String getContextReplacementUUID(String contextReplacementUUID) {
    return null;
  }

  public void addContextUUIDReplacementFor(String originalContextUUID, String contextReplacementUUID)
  {
  }

  public AbstractMultiValueMap<String, String, Set<String>> getContextUUIDReplacementsMap() {
    return null;
  }

  public Map<String, String> getContextReplacementsUUIDMap() {
    return null;
  }

  /**
   * The object is not recorded. mdfIsReadOnlyArtifact on it afterwards still returns false, and
   * mdfRemoveFromReadOnlyArtifacts reports false.
   */
  public void mdfAddToReadOnlyArtifacts(MDFObject object) {
  }

  public boolean mdfRemoveFromReadOnlyArtifacts(MDFObject object) {
    return false;
  }

  public boolean mdfIsReadOnlyArtifact(MDFObject object) {
    return false;
  }

  /**
   * Null rather than an empty collection.
   */
  public Collection<MDFObject> mdfGetReadOnlyArtifacts() {
    return null;
  }

  public void mdfClearReadOnlyArtifacts() {
  }

  public IMDFFileManager getFileManager() {
    return null;
  }

  public void registerMainOperationTransactionUUID(String transactionUUID) {
  }

  public void deregisterMainOperationTransactionUUID(String transactionUUID) {
  }

  /**
   * Returns false for every UUID, including the first registration of a new one.
   */
  public boolean registerTransactionUUIDForOperation(String transactionUUID) {
    return false;
  }

  public void unregisterTransactionUUIDForOperation(String transactionUUID) {
  }

  /**
   * The callable is not run; the method returns null and no file analysis state is changed.
   */
  public <T_Result, T_Exception extends Exception> T_Result runWithDisabledFileAnalysis(ICallable<T_Result, T_Exception> toRun)
    throws T_Exception
  {
    return null;
  }

  public boolean isDynamicLoadEnabled() {
    return false;
  }

  public void setUndoable(boolean b) {
  }

  public boolean isUndoable() {
    return false;
  }

  /**
   * Returns null regardless of the directory passed to any of the setRichTextWorkspaceDirectory
   * overloads or to forceSetRichTextWorkspaceDirectory.
   */
  public File getRichTextWorkspaceDirectory() {
    return null;
  }

  public void setRichTextWorkspaceDirectory(File workspaceDirectory) {
  }

  /**
   * The list of texts needing export is ignored along with the directory.
   */
  public void setRichTextWorkspaceDirectory(File workspaceDirectory, List<MDFRichText> filesNeedingExport) {
  }

  /**
   * Creates nothing and returns null for every UUID, so the result must be null-checked.
   */
  public MContainerInstance<?> getOrCreateMDFContainer(String containerUUID) {
    return null;
  }

  public Collection<MDFClass> getFileBaseClasses() {
    return null;
  }

  public Collection<MDFClass<?>> getReuseUnitBaseClasses() {
    return null;
  }

  public IMDFScopeHandler getMdfScopeHandler() {
    return null;
  }

  public void setMdfScopeHandler(IMDFScopeHandler mdfScopeHandler) {
  }

  public Set<MDFObject> getElementsByUUID(Collection<String> m1Uuids) {
    return null;
  }

  public Set<MDFObject> getElementsByXMIID(Collection<String> xmiIds) {
    return null;
  }

  public IStatus renameBranch(MDFObject branch, String newMetaGroupingObjectBranchName) {
    return null;
  }

  public boolean isInTrustworthyMode() {
    return false;
  }

  /**
   * No bits are combined: after adding a flag, getObjectStatusFlagConsideredForUndo still returns
   * 0.
   */
  public void addObjectStatusFlagConsideredForUndo(int additionalFlagToConsider) {
  }

  public int getObjectStatusFlagConsideredForUndo() {
    return 0;
  }

  public void setObjectStatusFlagConsideredForUndo(int objectStatusFlagConsideredForUndo) {
  }

  public void addSyncContextOnlyArtifactListener(MDFSyncContextOnlyListener listener) {
  }

  public void removeSyncContextOnlyArtifactListener(MDFSyncContextOnlyListener listener) {
  }

  /**
   * Both ID methods return 0 on every call, with no counter advanced. Two consecutive
   * getAndIncrementNextFreeNumericID calls both yield 0.
   */
  public long getNextFreeNumericID() {
    return 0L;
  }

  public long getAndIncrementNextFreeNumericID() {
    return 0L;
  }

  /**
   * Returns false whether checkParents is true or false.
   */
  public boolean isInvisibleArtefact(RefObject refObject, boolean checkParents) {
    return false;
  }

  public boolean hasQuickAttributeAccess() {
    return false;
  }

  public void registerMDFObjectWrapper(MDFObjectWrapper mdfObjectWrapper) {
  }

  public boolean isReloadingOfEmptyRichTextsEnabled() {
    return false;
  }

  public boolean isAutomaticallyPropagateCheckinFromParent() {
    return false;
  }

  public void setAutomaticallyPropagateCheckinFromParent(boolean autoCheckin) {
  }

  /**
   * Null rather than an empty set, while hasNamespaceSupport reports false.
   */
  public Set<String> getNsURIs() {
    return null;
  }

  public boolean hasNamespaceSupport() {
    return false;
  }

  /**
   * The model and metamodel name and version getters all return null; setModelAndVersionName
   * stores nothing for them to read.
   */
  public String mdfGetModelName() {
    return null;
  }

  public String mdfGetModelVersion() {
    return null;
  }

  public String mdfGetMetaModelName() {
    return null;
  }

  public String mdfGetMetaModelVersion() {
    return null;
  }

  public String mdfGetMetaModelJavaPkgPrefix() {
    return null;
  }

  public IDetailedOwnershipEvaluator getOwnershipEvaluator() {
    return null;
  }

  public boolean isDelayedCheckout() {
    return false;
  }

  /**
   * Every key is reported as non-volatile, and getVolatileAttributeMap above returns null.
   */
  public boolean isVolatileAttribute(String qualifiedKey) {
    return false;
  }

  public Set<MarkerAttributeTag> getMarkerAttributeTags() {
    return null;
  }

  public MarkerAttributeTag getMarkerTag(String tag) {
    return null;
  }

  public boolean isMerging() {
    return false;
  }

  public IResultStatus<MDFStructureInfo> mdfImmediateCheckStructuredTypeOf()
  {
    return null;
  }

  public IResultStatus<MDFStructureInfo> mdfImmediateCheckStructuredTypeOf(ErrorRelevantArtifacts artefacts) {
    return null;
  }

  public void forceSetRichTextWorkspaceDirectory(File workspaceDirectory, boolean forceEnable) {
  }

  public boolean supportsFeatureInfo() {
    return false;
  }

  public IAuthorityProvider<?, ?, ?> getAuthorityProvider() {
    return null;
  }

  public void configure(IMDFBridgeConfiguration bridgeConfiguration) {
  }

  /**
   * The numeric form is 0 and the string form is null, so the two do not agree on a printable
   * value.
   */
  public long getCombinedSerialVersionId() {
    return 0L;
  }

  public String getCombinedSerialVersionString() {
    return null;
  }

  /**
   * Uses the raw Class type and returns null.
   */
  public Class mdfGetInterfaceClass() {
    return null;
  }

  public MDFOutermostPackage mdfGetOutermostPackage() {
    return null;
  }

  public void setModelBridge(IModelBridge<MDFObject, ?, ?, ?> modelBridge)
  {
  }

  public IModelBridge<MDFObject, ?, ?, ?> getModelBridge() {
    return null;
  }

  public String getMetaModelName()
  {
    return null;
  }

  public String getMetaModelVersion() {
    return null;
  }

  public String generateXmiId()
  {
    return null;
  }

  public String mdfGetMofName()
  {
    return null;
  }

  /**
   * The JMI reflective accessors from here down to refCreateEnum all return null, whatever names,
   * instances or arguments they receive.
   */
  public RefObject refMetaObject()
  {
    return null;
  }

  public RefPackage refImmediatePackage()
  {
    return null;
  }

  public RefPackage refOutermostPackage()
  {
    return null;
  }

  public String refMofId()
  {
    return null;
  }

  /**
   * Returns null rather than an empty collection of violations, whether or not warnings are
   * requested.
   */
  public Collection refVerify(boolean includeWarnings)
  {
    return null;
  }

  public String refNLSName()
  {
    return null;
  }

  public String refNLSName(String localeSymbol)
  {
    return null;
  }

  public String refNLSName(RefEnum enumValue)
  {
    return null;
  }

  public String refNLSName(RefEnum enumValue, DirectionEnum directionType)
  {
    return null;
  }

  public String refNLSName(String featureName, DirectionEnum directionType)
  {
    return null;
  }

  public RefClass refGetClass(RefObject targetInstance) {
    return null;
  }

  public RefClass refGetClass(String targetClassName) {
    return null;
  }

  public RefPackage refGetPackage(RefObject targetInstance) {
    return null;
  }

  public RefPackage refGetPackage(String targetClassName) {
    return null;
  }

  public RefAssociation refGetAssociation(RefObject targetInstance) {
    return null;
  }

  public RefAssociation refGetAssociation(String targetClassName) {
    return null;
  }

  public Collection<RefPackage> refGetAllPackages() {
    return null;
  }

  public Collection<RefClass> refGetAllClasses() {
    return null;
  }

  public Collection<?> refGetAllAssociations() {
    return null;
  }

  public RefStruct refCreateStruct(RefObject structTypeClass, List<?> args)
  {
    return null;
  }

  public RefStruct refCreateStruct(String structTypeName, List<?> args) {
    return null;
  }

  public RefEnum refCreateEnum(RefObject enumTypeClass, String enumLiteral)
  {
    return null;
  }

  public RefEnum refCreateEnum(String enumTypeName, String enumLiteral) {
    return null;
  }

  /**
   * Removes nothing; the package and its contents remain as they were.
   */
  public void refDelete()
  {
  }

  public String getNsURI() {
    return null;
  }
  
  

  /**
   * Returns a closeable whose close does nothing.
   * 
   * @return AutoCloseable
   */
  @Override
  public MDFOutermostPackageImpl.MDFAutoCloseable execWithTemporaryEnabledAuthority() {
    // A new anonymous instance is created on each call. It holds no state, so nesting or repeating
    // these closeables has no combined effect.
    return new MDFOutermostPackageImpl.MDFAutoCloseable() {

      @Override
      public void close() {

      }
    };
  }

  /**
   * Runs the given action directly and returns its result.
   * 
   * @param action
   *          What to execute
   * @throws T_CallException
   *           When action throws it
   * @return Return value of action
   */
  @Override
  public <T_Result, T_CallException extends Exception> T_Result runWithTemporaryEnabledAuthority(
    ICallable<T_Result, T_CallException> action)
    throws T_CallException {
    // No authority state is switched around the call; the action runs on the current thread. A
    // checked exception from call() propagates unchanged, and a null action raises
    // NullPointerException.
    return action.call();
  }

  @Override
  public AbstractMDFObjectProxy getProxy(String xmiId) {
    return null;
  }

  @Override
  public boolean isTimeSliceActive() {
    return false;
  }

  /**
   * The int literal 0 widens to long, so every owner id maps to time slice 0.
   */
  public long getTimeSliceForReservationOwnerId(String ownerId) {
    return 0;
  }

  @Override
  public long getLoadedObjectsCount() {
    return 0;
  }

  /**
   * Like execWithAuthorityManagementEnabled, this returns null instead of a closeable.
   */
  @Override
  public MDFOutermostPackageImpl.MDFAutoCloseable execWithAuthorityManagementDisabled() {
    return null;
  }
  
  /**
   * The proxy operations below neither create nor track proxies. Lookups and creators return null,
   * and delete and change calls leave nothing altered.
   */
  public AbstractMDFObjectProxy getProxyByUuid(String uuid) {
    return null;
  }

  public MDFObjectProxy createMDFObjectProxy(String metaclassUuid, String xmiId) {
    return null;
  }

  public void deleteProxy(String xmiId) {

  }

  public void changeProxyXmiId(AbstractMDFObjectProxy proxy, String newXmiId) {

  }

  public void changeProxyUuid(AbstractMDFObjectProxy proxy, String newUuid) {

  }

  /**
   * Returns null and leaves the model unchanged, whatever deleteOriginalFromModel is set to.
   */
  public AbstractMDFObjectProxy replaceMdfObjectByProxy(String xmiId, String reason, boolean deleteOriginalFromModel) {
    return null;
  }

  public void replaceSingleMDFObjectByProxy(AbstractMDFObjectProxy proxy, MDFObject value) {

  }

  /**
   * No proxy is built for the given ids; callers receive null.
   */
  public MDFNoReadAccessProxy createNoReadAccessProxy(String xmiId, String metaclassUuid) {

    return null;
  }

}
