package ru.jallezo.mdf.ext;

import vellavex.core.mm.container.IModelChangeVisitor;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.mdf.IMDFModelAccess;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.mdf.filesupport.IMDFFileManager;
import vellavex.mdf.mmregistry.IMDFMetamodelMetadata;
import vellavex.mdf.scope.IMDFScopeHandler;
import vellavex.utilities.concurrent.ICallable;

import com.elredor.generalStore.model.IModelBridge;
import com.elredor.generalStore.model.authority.IAuthorityProvider;

import java.io.File;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.jmi.reflect.RefClass;
import javax.jmi.reflect.RefEnum;

import ru.jallezo.mdf.ext.event.IMDFRefusedActionListener;
import ru.jallezo.mdf.ext.event.MDFFeatureListener;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFTimeSliceAutoCloseable;
import ru.jallezo.mdf.impl.XMI11ReaderSAX2;
import ru.jallezo.mdf.ownership.IDetailedOwnershipEvaluator;

import vi.mdf.nodsl.modeling.TransitionalMode;

/**
 * The outermost package of a model: holds the model's objects (by UUID and XMI id), its roots,
 * the meta objects of its metamodel, the database access, the file manager, the scope handler,
 * the reuse containers and the switches that change how the model behaves. The exec... methods
 * switch a mode on; closing their result restores the previous state.
 */
public interface MDFOutermostPackage extends MDFPackage
{
	/**
	 * When feature events are sent: not at all, or at once on each change.
	 */
	enum EVENT_POLICY
	{
		/**
		 * No feature events are sent.
		 */
		DISABLED,
		/**
		 * Feature events are sent at once on each change.
		 */
		IMMEDIATE
	}

	/**
	 * Whether locks are taken only when a change is saved (delayed locking) instead of before the
	 * change. This build takes locks at once.
	 */
	boolean DELAYED_LOCKING = false;

	// --- objects and roots ---

	Set<MDFObject> getRoots();

	MDFObject getRoot();

	MDFObject getElementByUUID(String uuid);

	MDFObject getElementByXmiId(String xmiId);

	/**
	 * The result is a Set, so ids that resolve to the same object give one entry.
	 */
	Set<MDFObject> getElementsByUUID(Collection<String> uuids);

	Set<MDFObject> getElementsByXMIID(Collection<String> xmiIds);

	Map<String, MDFObject> getUUID2MDFObject();

	Map<String, MDFObject> getLoadedXMIID2MDFObject();

	/**
	 * Creates a new object of the given interface in this package.
	 */
	MDFObject create(Class<?> mdfClass);

	String generateXmiId();

	/**
	 * @param checkParents also look at the parents of the object
	 * @return true if the object is hidden from the user (e.g. an internal artifact)
	 */
	boolean isHiddenArtifact(MDFObject object, boolean checkParents);

	/**
	 * MDFObjectWrapper.wrap calls this for every full wrapper it creates; wrapSimple never does.
	 */
	void registerMDFObjectWrapper(MDFObjectWrapper mdfObjectWrapper);

	// --- metamodel ---

	MDFOutermostPackage getMetaModel();

	String getMetaModelName();

	IMDFMetamodelMetadata getMDFMetamodelMetadata();

	/**
	 * @return the class proxy for the given generated object interface
	 */
	<T extends MDFObject> MDFClass<T> getMetaObjectProxyFromInterface(Class<T> interfaceClass);

	/**
	 * @return the class proxy of the given proxy interface
	 */
	<T extends MDFClass<?>> T getMetaObjectProxy(Class<T> proxyClass);

	/**
	 * @return the class proxies created so far
	 */
	Collection<MDFClass<?>> getExistingMetaClassProxies();

	RefClass refGetClass(String className);

	RefEnum forName(String enumName, String literalName);

	Collection<MDFClass> getFileBaseClasses();

	Collection<MDFClass<?>> getReuseUnitBaseClasses();

	Set<MarkerAttributeTag> getMarkerAttributeTags();

	String mdfGetModelName();

	String mdfGetModelVersion();

	/**
	 * Takes model name and version from the given metamodel package.
	 */
	void setModelAndVersionName(MDFOutermostPackage metamodelPackage);

	/**
	 * @return the localized text for the given key, or the given name if there is none
	 */
	String refNLSName(String key, String name);

	// --- services ---

	IMDFModelAccess<?, ?> getDB();

	<T_Object, T_Attribute, T_Relation> IMDFModelBridge<T_Object, T_Attribute, T_Relation> getBridge();

	IModelBridge<MDFObject, ?, ?, ?> getModelBridge();

	IAuthorityProvider<?, ?, ?> getAuthorityProvider();

	IMDFFileManager getFileManager();

	IMDFScopeHandler getMdfScopeHandler();

	IMDFLocalizationSupport getLocalizationSupport();

	XMI11ReaderSAX2 getXMIReader();

	File getRichTextWorkspaceDirectory();

	/**
	 * MDFObjectWrapper.getRevision uses this with the branch UUID parsed from a composed UUID. A
	 * non-null result there overrides the branch name of the container type.
	 */
	String getBranchName(String branchUuid);

	/**
	 * This fills the mapping that getBranchName reads.
	 */
	void addBranchUuid2Name(String branchUuid, String branchName);

	/**
	 * Records that objects of the original context are replaced by the replacement context.
	 */
	void addContextUUIDReplacementFor(String originalContextUUID, String contextReplacementUUID);

	IDetailedOwnershipEvaluator getOwnershipEvaluator();

	Locale getPrimaryLocale();

	TransitionalMode getTransitionalMode();

	long getReadModelSequenceNumber();

	// --- reuse containers ---

	boolean hasReusableContainerSupport();

	Collection<MContainerType<?>> getReusableContainer();

	MContainerType<?> getReusableContainerByUUID(String uuid);

	void addReusableContainer(MContainerType<?> container);

	void removeReusableContainer(MContainerType<?> container);

	MContainerInstance<?> getReusedContainerByUUID(String uuid);

	void addReusedContainer(MContainerInstance<?> container);

	void removeReusedContainer(MContainerInstance<?> container);

	/**
	 * The delta is registered under id, and deregisterDelta takes the same id to remove it.
	 */
	void registerDelta(String id, IModelChangeVisitor<Object> visitor, boolean removeWhenContainerSynced);

	void deregisterDelta(String id, boolean cancel);

	// --- listeners ---

	void addMDFFeatureListener(MDFFeatureListener listener);

	void removeMDFFeatureListener(MDFFeatureListener listener);

	void addMDFRefusedActionListener(IMDFRefusedActionListener listener);

	void removeMDFRefusedActionListener(IMDFRefusedActionListener listener);

	// --- states and modes ---

	/**
	 * Sets when feature events are sent.
	 */
	void setEventPolicy(EVENT_POLICY policy);

	/**
	 * runWithTemporaryEnabledAuthority switches authority checks on for one call only, whatever
	 * this setting is.
	 */
	boolean isCheckAccess();

	void setCheckAccess(boolean checkAccess);

	boolean isRightsManagementActive();

	boolean isDelayedCheckout();

	boolean isInTrustworthyMode();

	boolean isInUnload();

	boolean isReadOnly();

	boolean isUndoable();

	boolean isUndoingOrRedoing();

	boolean isTimeSliceActive();

	boolean isReloadingOfEmptyRichTextsEnabled();

	void internalDeactivateScopeFlagForAllObjects();

	/**
	 * Each exec... method returns a handle whose close restores the previous state, so the handle
	 * must be closed, e.g. in try-with-resources.
	 */
	MDFAutoCloseable execWithAuthorityManagementDisabled();

	MDFAutoCloseable execWithDynamicLoadDisabled();

	MDFAutoCloseable execWithFullReadOnlyMode();

	MDFAutoCloseable execWithIsMerging();

	MDFAutoCloseable execWithLostTypeCheckingDisabled();

	/**
	 * The time-slice mode returns its own handle type rather than MDFAutoCloseable.
	 */
	MDFTimeSliceAutoCloseable execWithTimeSliceRead();

	/**
	 * Runs the callable with the authority checks switched on, whatever the current setting.
	 */
	<T_Result, T_CallException extends Exception> T_Result runWithTemporaryEnabledAuthority(
			ICallable<T_Result, T_CallException> action) throws T_CallException;
}
