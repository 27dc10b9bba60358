package ru.jallezo.mdf.impl;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;

import com.elredor.generalStore.model.IModelContext;

import ru.jallezo.mdf.ext.MDFObject;
import vellavex.authentication.ILogin;
import vellavex.core.mm.container.MContainerType;
import vellavex.deltamodel.IDeltaModel;
import vellavex.mdf.IMDFModelAccess;
import vellavex.mdf.IModelAccessSupportKnowledge;
import vellavex.mdf.MDFObjectProxy;
import vellavex.mdf.dblayer.IDynamicLoadService;
import vellavex.mdf.dblayer.IModelInfo;
import vellavex.mdf.filesupport.IMDFFileManager;
import vellavex.mdf.filesupport.MDFFileManagerRegistry;

/**
 * Die Datenhaltung eines lokalen Modells (Datei): kein Server, keine Sperren, keine Revisionen.
 * Alle Objekte gelten als neu; der aktuelle Benutzer haelt alle Sperren. Nachgeladen wird nur aus
 * dem Model-Cache des Outermost-Packages (entladene Objekte); ohne ihn sind alle Objekte im Speicher.
 */
public class DefaultMDFModelAccess<T_Connection, T_Session> implements IMDFModelAccess<T_Connection, T_Session> {

	/** Type of a file based login. */
	public static final int FILE_BASED_LOGIN_TYPE = 0;

	/**
	 * Stateless, so one instance is shared by all accesses. Only marker attributes and relative
	 * revision reuse are reported as supported.
	 */
	private static final IModelAccessSupportKnowledge LOCAL_SUPPORT_KNOWLEDGE = new IModelAccessSupportKnowledge() {

		@Override
		public boolean isServerConnection() {
			return false;
		}

		@Override
		public boolean hasCommitSupport() {
			return false;
		}

		@Override
		public boolean hasLockSupport() {
			return false;
		}

		@Override
		public boolean hasRevisionSupport() {
			return false;
		}

		@Override
		public boolean hasBranchSupport() {
			return false;
		}

		@Override
		public boolean hasMarkerAttributeSupport() {
			return true;
		}

		@Override
		public boolean hasDeltaMofModel() {
			return false;
		}

		// Kept in line with getDynamicLoadService returning null.
		@Override
		public boolean isDynamicLoadActivated() {
			return false;
		}

		@Override
		public boolean isRelativeRevisionReuseAllowed() {
			return true;
		}
	};

	/**
	 * No user ever holds an exclusive or shared lock on any id.
	 */
	private static final ILockInformationService NO_LOCKS = new ILockInformationService() {

		@Override
		public boolean hasExclusiveLockByAnyUser(String xmiId) {
			return false;
		}

		@Override
		public boolean hasSharedLockByAnyUser(String xmiId) {
			return false;
		}
	};

	/** The login of a local model: file based, without data store name. */
	static final class LocalLogin implements ILogin {

		@Override
		public int getType() {
			return FILE_BASED_LOGIN_TYPE;
		}

		public boolean isFileBased() {
			return true;
		}

		public String getDataStoreName() {
			return null;
		}
	}

	private final ILogin _login = new LocalLogin();

	private final MDFOutermostPackageImpl _outermost;

	/**
	 * The outermost package must not be null; loadMDFObjectProxies calls it on every invocation.
	 */
	public DefaultMDFModelAccess(MDFOutermostPackageImpl outermost) {
		_outermost = outermost;
	}

	@Override
	public IModelAccessSupportKnowledge getDatabaseSupportKnowledge() {
		return LOCAL_SUPPORT_KNOWLEDGE;
	}

	/**
	 * Callers must expect null here, as for getContext, getModelInfo and getDeltaModel.
	 */
	@Override
	public IDynamicLoadService getDynamicLoadService() {
		return null;
	}

	@Override
	public ILockInformationService getLockInformationService() {
		return NO_LOCKS;
	}

	@Override
	public IModelContext getContext() {
		return null;
	}

	@Override
	public ILogin getLoginInfo() {
		return _login;
	}

	@Override
	public IModelInfo getModelInfo() {
		return null;
	}

	/** The registered default file manager. */
	@Override
	public IMDFFileManager getFileManager() {
		return MDFFileManagerRegistry.getFileManager(MDFFileManagerRegistry.FILE_MANAGER);
	}

	@Override
	public IDeltaModel getDeltaModel() {
		return null;
	}

	/**
	 * The same path for every login and either withContext value.
	 */
	@Override
	public String getUniquePath(ILogin login, boolean withContext) {
		return "local";
	}

	@Override
	public boolean isConnected() {
		return false;
	}

	@Override
	public boolean isInOfflineMode() {
		return false;
	}

	@Override
	public boolean isHistoricVersion() {
		return false;
	}

	@Override
	public boolean isUpdating() {
		return false;
	}

	/**
	 * Without a server, no object exists in an earlier revision, so every id counts as new.
	 */
	@Override
	public boolean isNewObject(String xmiId) {
		return true;
	}

	/**
	 * Every object counts as locked by the current user, with no other holder per NO_LOCKS.
	 */
	@Override
	public boolean isLockedByCurrentUser(String xmiId) {
		return true;
	}

	@Override
	public boolean isLockedByCurrentUserOtherWorkspace(String xmiId) {
		return false;
	}

	@Override
	public boolean isSharedLockedByCurrentUser(String xmiId) {
		return false;
	}

	@Override
	public boolean isSharedLockedByCurrentUserOtherWorkspace(String xmiId) {
		return false;
	}

	@Override
	public boolean isSharedLockedByOtherUser(String xmiId) {
		return false;
	}

	@Override
	public boolean isLatestRevision(MDFObject artifact) {
		return true;
	}

	@Override
	public boolean hasReusages(MDFObject artifact) {
		return false;
	}

	@Override
	public boolean isNoNewObjectIfIllegalModelChange(MDFObject artifact) {
		return false;
	}

	/** A local file object has its xmi id as identity. */
	@Override
	public String createInferredIdentityValue(String xmiId) {
		return xmiId;
	}

	/** Reads the objects of the proxies that are not loaded yet from the model cache; without one all objects are in memory. */
	@Override
	public void loadMDFObjectProxies(MDFObject cause, MDFObjectProxy[] proxies) {
		MDFModelCacheAccess cache = _outermost.getModelCacheAccess();
		if (cache != null) {
			// Only ids with no entry in the loaded map are read, so objects already in memory are
			// never read a second time. A null proxies array throws NullPointerException here.
			cache.getArtifactCacheAccess().readArtifacts(Arrays.stream(proxies).map(MDFObjectProxy::getXmiid)
					.filter(xmiId -> _outermost.getLoadedXMIID2MDFObject().get(xmiId) == null).collect(Collectors.toList()));
		}
	}

	/**
	 * The relation name is ignored; loading is the same as without a relation.
	 */
	@Override
	public void loadMDFObjectProxies(MDFObject cause, String relationName, MDFObjectProxy[] proxies) {
		loadMDFObjectProxies(cause, proxies);
	}

	/** All objects of a local model are in memory, so there is nothing to load. */
	@Override
	public void loadAllOfType(Class<?> type, IProgressMonitor monitor) {
		// nothing to load
	}

	@Override
	public void hintSubtreeTraverse(MDFObject root) {
		// a local model has no loader to prepare
	}

	@Override
	public void hintModelTraverse(MDFObject object, boolean withChildren, boolean withRelations) {
		// a local model has no loader to prepare
	}

	@Override
	public void containerChanged(MDFObject object) {
		// a local model keeps no container index outside the model
	}

	@Override
	public void prepareContainerTypeInstantiation(MContainerType<?> containerType) {
		// a local model keeps no container index outside the model
	}

	@Override
	public void notifyDeltaOperationStarted() {
		// a local model records no delta operations
	}

	@Override
	public void notifyDeltaOperationFinished() {
		// a local model records no delta operations
	}

	@Override
	public void notifyDeltaOperationCountReset() {
		// a local model records no delta operations
	}

	/** The model access itself is its only adapter (the dynamic load service gets it as layer). */
	@Override
	public <T> T getAdapter(Class<T> adapter) {
		return adapter.isInstance(this) ? adapter.cast(this) : null;
	}
}
