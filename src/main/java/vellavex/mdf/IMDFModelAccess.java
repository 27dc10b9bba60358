package vellavex.mdf;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;

import com.elredor.generalStore.model.IModelContext;

import ru.jallezo.mdf.ext.MDFObject;
import vellavex.authentication.ILogin;
import vellavex.deltamodel.IDeltaModel;
import vellavex.mdf.dblayer.IDynamicLoadService;
import vellavex.mdf.dblayer.IModelInfo;
import vellavex.mdf.filesupport.IMDFFileManager;
import vellavex.core.mm.container.MContainerType;

/**
 * Zugriff eines Outermost-Packages auf seine Datenhaltung: Anmeldung, Sperren, Revisionen,
 * nachzuladende Objekte und die lokalen Aenderungen. Ohne Datenhaltung (lokales Modell) gilt
 * {@link ru.jallezo.mdf.impl.DefaultMDFModelAccess}.
 *
 * @param <T_Connection> Typ der Verbindung zur Datenhaltung
 * @param <T_Session>    Typ der Sitzung
 */
public interface IMDFModelAccess<T_Connection, T_Session> extends IAdaptable {

	/** Lock state of artifacts in the data store. */
	interface ILockInformationService {

		/**
		 * These checks cover locks of any user; the checks for the current user are on the outer
		 * interface.
		 */
		boolean hasExclusiveLockByAnyUser(String xmiId);

		boolean hasSharedLockByAnyUser(String xmiId);
	}

	/**
	 * Tells which features of the data store behind this model are available, such as commit,
	 * locks, revisions and branches.
	 */
	IModelAccessSupportKnowledge getDatabaseSupportKnowledge();

	/** May be null if objects are not loaded on demand. */
	IDynamicLoadService getDynamicLoadService();

	ILockInformationService getLockInformationService();

	/** The context of the model, or null for a local model. */
	IModelContext getContext();

	/** The login, or null for a local model. */
	ILogin getLoginInfo();

	IModelInfo getModelInfo();

	/** The file manager that keeps the attached files of the model. */
	IMDFFileManager getFileManager();

	/** The local changes, or null if none are recorded. */
	IDeltaModel getDeltaModel();

	/** A path that identifies the data store of the login. */
	String getUniquePath(ILogin login, boolean withContext);

	boolean isConnected();

	boolean isInOfflineMode();

	/** Whether the model shows an older revision (read only). */
	boolean isHistoricVersion();

	/** Whether the model is being updated from the data store. */
	boolean isUpdating();

	/** Whether the object was created locally and does not exist in the data store yet. */
	boolean isNewObject(String xmiId);

	/**
	 * This is an exclusive lock of the current user in this workspace; the next method asks about
	 * another workspace of the same user.
	 */
	boolean isLockedByCurrentUser(String xmiId);

	boolean isLockedByCurrentUserOtherWorkspace(String xmiId);

	boolean isSharedLockedByCurrentUser(String xmiId);

	boolean isSharedLockedByCurrentUserOtherWorkspace(String xmiId);

	/**
	 * True for a shared lock of any other user; the two methods above ask about the current user's
	 * shared locks.
	 */
	boolean isSharedLockedByOtherUser(String xmiId);

	boolean isLatestRevision(MDFObject artifact);

	/** Whether the artifact is reused in the data store. */
	boolean hasReusages(MDFObject artifact);

	/** Whether a new object must not be created when the model change is not allowed. */
	boolean isNoNewObjectIfIllegalModelChange(MDFObject artifact);

	/** The value of the inferred identity of a file object with the given xmi id. */
	String createInferredIdentityValue(String xmiId);

	/** Loads the objects of the proxies. */
	void loadMDFObjectProxies(MDFObject cause, MDFObjectProxy[] proxies);

	/** Loads the objects of the proxies reached from the cause through the named relation. */
	void loadMDFObjectProxies(MDFObject cause, String relationName, MDFObjectProxy[] proxies);

	/** Loads all instances of the type. */
	void loadAllOfType(Class<?> type, IProgressMonitor monitor);

	/** Announces that the subtree of the object will be traversed. */
	void hintSubtreeTraverse(MDFObject root);

	/** Announces that the object will be traversed (with children and/or relations). */
	void hintModelTraverse(MDFObject object, boolean withChildren, boolean withRelations);

	/** The container of the object changed. */
	void containerChanged(MDFObject object);

	/** A container type is about to be instantiated. */
	void prepareContainerTypeInstantiation(MContainerType<?> containerType);

	/**
	 * Started is called before and finished after each delta operation, so the access can count
	 * them; the reset sets that count back.
	 */
	void notifyDeltaOperationStarted();

	void notifyDeltaOperationFinished();

	void notifyDeltaOperationCountReset();
}
