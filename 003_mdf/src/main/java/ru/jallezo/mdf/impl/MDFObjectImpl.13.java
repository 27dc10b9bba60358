/*
 * Supplies the shared behaviour of repository model objects. It collects tagged relation names and
 * checks reuse rights while cloning. It imports rich text into the local rich-text database and
 * rewrites the context part of composed UUIDs across a container. It decides whether a reuse
 * revision can be updated, resolves lazily loaded proxies and maintains scope flags. Proxy
 * resolution loads targets only when they are in scope or on the boundary, then marks them through
 * updateScopeFlag. The added-case and removed-case methods adjust flags when relations change.
 * Reference iteration runs through collect methods that throw UnsupportedOperationException at
 * this level.
 */
package ru.jallezo.mdf.impl;
import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.log.Log;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.MDFActivator;
import vellavex.mdf.MDFNoReadAccessProxy;
import vellavex.mdf.MDFObjectProxy;
import vellavex.mdf.reuseUnit.IReuseUnitService;
import vellavex.mdf.scope.MDFScopeUtil;
import vellavex.utilities.Pair;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.concurrent.ICallable;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;
import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.model.authority.IAuthorityProvider;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import javax.jmi.reflect.ClosureViolationException;
import javax.jmi.reflect.RefObject;

import almeRel.MDFObjectStateFlags;

import org.eclipse.core.runtime.IAdaptable;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFReuseUnit;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.ext.undo.MDFUndoManager;
import ru.jallezo.mdf.ext.undo.MDFUndoProxyReplaced;

public abstract class MDFObjectImpl extends MDFFeaturedImpl implements Cloneable, IAdaptable, IShadowableObject, MDFObject {

	@Override
	public Set<String> mdfGetContextSensitiveRelationNames() {
		// A new set is built on every call with no caching, unlike
		// mdfGetOppositeTypeOfAndRoleRelationNames.
		Set<String> result = new HashSet<String>();
		internalCollectTaggedRelationNames(MDFTag.CONTEXT_SENSITIVE, result);
		return result;
	}

	@Override
	public Set<String> mdfGetOppositeTypeOfRelationNames() {
		// Gathers the other-side names of relations tagged TYPE_OF into a fresh set each call.
		Set<String> result = new HashSet<String>();
		internalCollectTaggedRelationOtherSideNames(MDFTag.TYPE_OF, result);
		return result;
	}

	@Override
	public Set<String> mdfGetOppositeTypeOfAndRoleRelationNames() {
		// The combined set is cached on the meta-class, so every instance of the same class gets
		// the same set object after the first computation.
		MDFClassImpl mdfClass = (MDFClassImpl) this.refGetClass();
		Set<String> res = mdfClass.mdfGetCachedOppositeTypeOfAndRoleRelationNames();
		// On a cache miss both tag kinds go into one set, so a name carried by both tags appears
		// once. The set is stored through mdfSetCachedOppositeTypeOfRelationNames before it is
		// returned.
		if (res == null) {
			res = new HashSet<>();
			internalCollectTaggedRelationOtherSideNames(MDFTag.USE_RIGHT_OF_OPPOSITE_ROLE, res);
			internalCollectTaggedRelationOtherSideNames(MDFTag.TYPE_OF, res);
			mdfClass.mdfSetCachedOppositeTypeOfRelationNames(res);
			return res;
		}
		return res;
	}

	@Override
	public boolean mdfIsModelRoot() {
		return false;
	}

	/**
	 * The container this object belongs to; mdfChangeContextUUID needs it to be an
	 * MContainerInstance when this object is a container root.
	 */
	protected MContainer<?> _mdfContainer;

	/**
	 * The check applies only when the destination package is not foreign, env marks this object
	 * for reuse and rights management is active. A denial fires the refuse event before the
	 * exception is thrown. A missing authority provider only logs a warning and lets the reuse go
	 * ahead.
	 */
	protected void checkReuseRightsInRightsmanagement(CloneEnvironment env) {
		if (env._foreignDestinationOutermostPackage) {
			return;
		}
		if (!env.isReuse(this)) {
			return; // nur Prüfen für Reuse
		}
		if (repository.isRightsManagementActive()) {
			IAuthorityProvider authorityProvider = mdfGetOutermostPackage()
					.getAuthorityProvider();
			if (authorityProvider != null) {
				MDFClass mdfClass = (MDFClass) this.refGetClass();
				if (authorityProvider.isReuseDenied(mdfClass)) {
					repository.fireRefuseActionMetaClassAccess(mdfClass);
					throw new IllegalAuthorityCreateException(
							"Insufficient Privilegs for the User to reuse {0} .", mdfClass);
				}
			} else {
				Log.warning("Authority Provider is not present.");
			}
		}
	}

	/**
	 * Für übergebenes Richtext wird neues Richtext erzeugt, der auf den
	 * gleichen Datensatz in der MDFMC DB verweisst. Nur wenn der RichText noch
	 * nicht in die aktuelle Datenbank geladen wurde, wird der jeweilige Datensatz in mdfmc
	 * DB eingefügt. Es wird nicht auf Identität beider Objekte geprüft.
	 */
	protected MDFRichText importMDFRichText(MDFRichText oldRichText) {

		// The source package decides whether reloading is forced and which workspace directory the
		// text comes from.
		MDFOutermostPackageImpl srcOprImpl = (MDFOutermostPackageImpl) oldRichText
				.getOutermostPackage();

		// The copy keeps plain text, UUID, file id and checksum, so both objects point at the same
		// database record.
		MDFRichText newRichText = new MDFRichText(oldRichText.getPlainText(),
				oldRichText.getUUID(), oldRichText.getFileId(), oldRichText.getCheckSum());

		// When reloading is enabled, content is re-imported even if both packages share a
		// workspace directory.
		boolean cheatRollDbObjectsActive = srcOprImpl
				.isReloadingOfRichTextsEnabled();
		/*
		 * Wird das Richtext aus einem anderem Arbeitsverzeichnis heruntergeladen
		 * muss der Richtext komplet in DB geladen werden.
		 */
		if (!cheatRollDbObjectsActive
				&& Objects.equals(srcOprImpl.getRichTextWorkspaceDirectory(),
						mdfGetOutermostPackage().getRichTextWorkspaceDirectory()))
			return newRichText;
		
		// Nothing is inserted when this repository's database already holds the UUID, or when the
		// content map is empty.
		try {
			if (!MDFRichTextLocalDataBaseManager.isRichTextContainedInDB(repository, newRichText.getUUID())) {

				Map<String, Pair<byte[], Boolean>> map = oldRichText.getAllRichTextContent(cheatRollDbObjectsActive);
				if (!map.isEmpty()) {
					try (MDFRichTextLocalDataBaseManager.MDFRichtTextManagerAutoCloseable richtextManager = MDFRichTextLocalDataBaseManager
							.getConnectionToRichTextDataBase(repository);) {
						srcOprImpl.markRichtextDBActivity();
						Connection localDBConnection = richtextManager.getConnection();
						for (Map.Entry<String, Pair<byte[], Boolean>> entry : map.entrySet()) {
							try {
								MDFRichTextLocalDataBaseManager.insertFileInRichTextDB(oldRichText.getUUID(),
										entry.getKey(), entry.getValue().getValue1(), entry.getValue().getValue2(),
										localDBConnection);
								// Each file entry is committed on its own. A failure rolls back
								// only the current entry, leaves earlier entries committed, and
								// ends the loop with an MDFRuntimeException.
								localDBConnection.commit();
							} catch (Exception excep) {
								localDBConnection.rollback();
								throw new MDFRuntimeException(excep);
							}

						}
					}

				}

			}
		} catch (SQLException e) {
			// SQL errors from the lookup, the connection or a rollback are all wrapped in
			// MDFRuntimeException.
			throw new MDFRuntimeException(e);
		}
		return newRichText;
	}

	/**
	 * Prüft, ob dieses Objekt zum übergebenen Outermost-Package gehört, und
	 * wirft sonst eine ClosureViolationException.
	 */
	public void outermostPackageEquals(MDFOutermostPackage mdfop, Object target) {
		// Packages are compared by identity. Each id defaults to "n/a" when its package, DB or
		// context is null, so the message can always be built. The target is handed to the
		// exception only when it is a RefObject.
		if (mdfGetOutermostPackage() != mdfop) {
			String outermostPackageIdOfMdfmo = "n/a";
			if (mdfop != null) {
				if ((mdfop.getDB() != null && mdfop.getDB().getContext() != null)) {
					outermostPackageIdOfMdfmo = mdfop.getDB().getContext().getId();
				}
			}
			String outermostPackageIdOfThis = "n/a";
			if ((mdfGetOutermostPackage() != null)) {
				if (mdfGetOutermostPackage().getDB() != null && mdfGetOutermostPackage().getDB().getContext() != null) {
					outermostPackageIdOfThis = mdfGetOutermostPackage().getDB().getContext()
							.getId();
				}
			}
			throw new ClosureViolationException(
					(target instanceof RefObject ? (RefObject) target : null),
					this, "outermost packages differ: " + mdfGetOutermostPackage() + " (Id: "
							+ outermostPackageIdOfThis + ")" + " != " + mdfop + " (Id: "
							+ outermostPackageIdOfMdfmo + ")");
		}
	}

	public final void mdfChangeContextUUID(String newContextUUID) {
		// Only a container root whose container is an MContainerInstance is supported; every other
		// case throws UnsupportedOperationException.
		if (this.mdfIsMDFContainerRoot()) {
			if (this._mdfContainer instanceof MContainerInstance) {
				// The container is deregistered before its UUID changes and registered again
				// afterwards, so it is added under the new UUID.
				repository.removeReusedContainer((MContainerInstance) this._mdfContainer);
				this._mdfContainer.setUUID(newContextUUID);
				repository.addReusedContainer((MContainerInstance) this._mdfContainer);

				// Only the context part of the composed UUID is replaced, and the setter skips its
				// usual check.
				ComposedUUID thisComposedUUID = ComposedUUIDParser.parseComposedUUID(this.getUUID());
				thisComposedUUID.setContextUUID(newContextUUID);
				this.mdfInternalSetUUIDWithoutCheck(thisComposedUUID.toString());

				// Every other contained object gets the same context part. The root is skipped
				// because its UUID was already rewritten above. Contained objects are cast to
				// MDFObjectImpl.
				for (MDFObject object : this._mdfContainer.mdfGetContained()) {
					if (object != this) {
						ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(object.getUUID());
						composedUUID.setContextUUID(newContextUUID);
						((MDFObjectImpl) object).mdfInternalSetUUIDWithoutCheck(composedUUID.toString());
					}
				}
			} else {
				throw new UnsupportedOperationException(
						"unable to change context-uuid for non-containerinstance of meta-type " + ((MDFClassImpl) refGetClass()).mdfGetMofName() + " " + this.getUUID() + "/" + this.getXMIID());
			}
		} else {
			throw new UnsupportedOperationException(
					"unable to change context-uuid for non-version-object of meta-type " + ((MDFClassImpl) refGetClass()).mdfGetMofName()+ " " + this.getUUID() + "/" + this.getXMIID());
		}
	}

	@Override
	public boolean mdfIsUpdateableRevision() {
		// Without a UUID there is no revision to parse, so the answer comes straight from
		// isNewestRevision.
		if (this.getUUID() == null) {
			return this.isNewestRevision();
		}
		ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(this.getUUID());
		String revisionFromUUID = composedUUID.getRevision();
		// The service path applies only to reuse units whose UUID carries an absolute revision.
		// Every other object goes through the checked-in reuse unit check instead.
		if ((this instanceof MDFReuseUnit) && (revisionFromUUID != null)
				&& !composedUUID.isRelativeRevision()) {
			// Without an activator there is no bundle context to look up the service.
			if (MDFActivator.getDefault() == null) {
				Log.warning("not bundle-environment. Assuming run as JUnit-test");
				return this.isNewestRevision();
			}
			Boolean hasNewerRevision = repository
					.getCachedIsNewestRevision((MDFReuseUnit) this);
			// A value already cached for this reuse unit short-circuits the service lookup.
			if (hasNewerRevision != null) {
				return !hasNewerRevision.booleanValue();
			}
			BundleContext bundleContext = MDFActivator.getDefault().getBundle().getBundleContext();
			try {
				ServiceReference<?>[] ref = bundleContext.getServiceReferences(IReuseUnitService.class.getName(), null);
				// A null array, meaning no registered service, and more than one reference both go
				// to the error branch, which falls back to isNewestRevision.
				if (ref != null && ref.length <= 1) {
					final IReuseUnitService reuseUnitService = (IReuseUnitService) bundleContext.getService(ref[0]);
					// The service call runs through runScopeDisabled on the scope handler, so it
					// executes with the scope handler's scope disabled.
					int[] revs = repository.getMdfScopeHandler().runScopeDisabled(
							new ICallable<int[],RuntimeException>(){

								@Override
								public int[] call() throws RuntimeException {
									return reuseUnitService.getReuseUnitUpdateRevisionNumbers((MDFReuseUnit) MDFObjectImpl.this);
								}});
					if (revs.length != 0) {
						// Example: revs {3, 7, 5} gives max 7. A UUID revision of "7" makes
						// isNewestRevision true, while "5" makes it false. A non-numeric revision
						// makes parseInt throw NumberFormatException.
						int max = -1;
						for(int rev : revs){
							if(rev > max){
								max = rev;
							}
						}
						boolean isNewestRevision = max <= Integer
								.parseInt(revisionFromUUID);
						boolean b = !repository.setCachedIsNewestRevision(
								(MDFReuseUnit) this, isNewestRevision);
						return b;
					} else if (hasRelationToCheckedInReuseUnit(this)) {
						return false;
					}
				} else {
					Log.errorMessage("Wrong implementation number of service "
							+ IReuseUnitService.class.getName());
					return this.isNewestRevision();
				}
			} catch (InvalidSyntaxException e) {
				// A filter syntax error is only logged; the method then reaches the final return.
				Log.logException(
						"unable to get service-reference of {0}", e,
						IReuseUnitService.class.getName());
			}
		} else {
			if (hasRelationToCheckedInReuseUnit(this)) {
				return false;
			}
		}
		return !this.isNewestRevision();
	}

	/**
	 * Prüft entlang der Komposition nach oben, ob eine nicht ausgecheckte
	 * ReuseUnit als Kern oder Grenze am Objekt hängt.
	 */
	private static boolean hasRelationToCheckedInReuseUnit(MDFObject mdfObject) {
		// Core reuse units are checked first, then boundary ones, then the walk repeats on the
		// immediate composite. It stops at the first unit not checked out, or at an object without
		// a composite. Null collections count as empty.
		Collection<MDFReuseUnit> coreOfReuseUnits = mdfObject.mdfGetCoreOfReuseUnits();
		if(coreOfReuseUnits != null ){
			for( MDFReuseUnit reuseUnit : coreOfReuseUnits){
				if(!MDFObjectUtil.isCheckedOut(reuseUnit)){
					return true;
				}
			}
			
		}
		Collection<MDFReuseUnit> boundaryOfReuseUnits = mdfObject.mdfGetBoundaryOfReuseUnits();
		if(boundaryOfReuseUnits != null ){
			for( MDFReuseUnit reuseUnit : boundaryOfReuseUnits){
				if(!MDFObjectUtil.isCheckedOut(reuseUnit)){
					return true;
				}
			}
			
		}
		MDFObject rootObject = mdfObject.refImmediateComposite();
		if(rootObject!=null){
			return hasRelationToCheckedInReuseUnit(rootObject);
		}
		return false;
	}

	@Override
	public boolean mdfIsReuseable() {
		return repository.hasReusableContainerSupport();
	}

	@Override
	public Collection<MDFReuseUnit> mdfGetBoundaryOfReuseUnits() {
		// At this level an object has no boundary or core reuse units, so
		// hasRelationToCheckedInReuseUnit only climbs the composite chain.
		return Collections.emptySet();
	}

	@Override
	public Collection<MDFReuseUnit> mdfGetCoreOfReuseUnits() {
		return Collections.emptySet();
	}

	/**
	 * @see IShadowableObject#isInScope()
	 */
	@Override
	public boolean mdfIsInScope() {
		// Each scope question goes to the scope handler with the time-slice reference object,
		// which may differ from this object.
		return repository.getMdfScopeHandler()
				.isInScope(getReferenceObjectForTimeSlice(this));
	}

	/**
	 * @see IShadowableObject#isInScopeBoundary()
	 */
	@Override
	public boolean mdfIsInScopeBoundary() {
		return repository.getMdfScopeHandler()
				.isInScopeBoundary(getReferenceObjectForTimeSlice(this));
	}

	/**
	 * @see IShadowableObject#isOutOfScopeNavigable()
	 */
	@Override
	public boolean mdfIsOutOfScopeNavigable() {
		return repository.getMdfScopeHandler()
				.isOutOfScopeNavigable(getReferenceObjectForTimeSlice(this));
	}

	public boolean isInScopeOrBoundary(Object mdfObject) {
		// With no active scope everything counts as visible. Proxies need to be in scope or on the
		// boundary, while real objects are also accepted when out-of-scope navigable. Other types
		// return true.
		if (repository.getMdfScopeHandler().isScopeActive()) {
			if (mdfObject instanceof AbstractMDFObjectProxy) {
				AbstractMDFObjectProxy objectProxy = (AbstractMDFObjectProxy) mdfObject;
				return objectProxy.isInScope() || objectProxy.isInScopeBoundary();
			} else if (mdfObject instanceof MDFObject) {
				MDFObject mdf = (MDFObject) mdfObject;
				return mdf.mdfIsInScope() || mdf.mdfIsInScopeBoundary()
						|| mdf.mdfIsOutOfScopeNavigable();
			}
		}
		return true;
	}

	public Object handleProxy(Object obj, String relationName, String domain_relationName) {
		// Real objects, and any value during unload or merge, are returned unchanged, so nothing
		// is loaded then.
		if (obj instanceof MDFObject) {
			return obj;
		}
		if (repository.isInUnload() || repository.isMerging()) {
			return obj;
		}
		// No-read-access proxies are never resolved: a refuse event fires and the proxy itself is
		// returned.
		if (obj instanceof MDFNoReadAccessProxy) {
			fireRefuseActionObjectAccess((MDFNoReadAccessProxy) obj);
			return obj;
		} else if (obj instanceof MDFObjectProxy) {
			MDFOutermostPackage mdfOutermostPackage = mdfGetOutermostPackage();

			MDFObjectProxy proxy = (MDFObjectProxy) obj;
			// An object already loaded under the proxy's XMI id is used without touching the
			// database.
			MDFObject result = (MDFObject) mdfOutermostPackage.getLoadedXMIID2MDFObject()
					.get(proxy.getXmiid());

			if (result == null) {
				// The proxy is returned unresolved when dynamic loading is disabled, when the DB
				// is offline, or when the proxy lies outside scope and boundary. Only the first
				// two cases fire refuse events.
				if (!mdfOutermostPackage.isDynamicLoadEnabled()) {
					fireRefusedDueToDisabledDynamicLoad(this);
					return obj;
				} else if (mdfOutermostPackage.getDB().isInOfflineMode()) {
					// Im Offline-Modus wird nicht dynamisch nachgeladen
					fireRefuseDueNoDynamicLoadInOffline(this);
					return obj;
				}
				else if (!mdfOutermostPackage.getMdfScopeHandler().isInScopeOrScopeBoundary(
						(MDFObjectProxy) obj)) {
					return obj;
				} else {
					mdfOutermostPackage.getDB()
							.loadMDFObjectProxies(this, relationName, new MDFObjectProxy[] {
									(MDFObjectProxy) obj});
					// After loading, the object is looked up by the proxy's UUID; if it is still
					// absent, the proxy is returned.
					result = (MDFObject) mdfOutermostPackage.getLoadedUUID2MDFObject()
							.get(((MDFObjectProxy) obj).getUuid());

					if (result == null) {
						return obj;
					}
				}
			} else {
				// Proxy wurde zum MDFObject: Undo Manager informieren
				MDFUndoManager undoManager = ((MDFOutermostPackageImpl) mdfOutermostPackage)
						.getUndoManager();
				// Only the already-loaded path records an undo entry for replacing the proxy, with
				// -1 as the position argument.
				if (undoManager != null) {
					undoManager.enlistUndo(new MDFUndoProxyReplaced(this, relationName,
							(AbstractMDFObjectProxy) obj, -1));
				}
			}
			// Scope-Flag des geladenen Objekts richtig setzen
			updateScopeFlag(relationName, result);
			return result;
		}
		// A value that is neither an MDFObject nor one of the proxy types is a runtime error.
		throw new MDFRuntimeException("object was neither proxy nor mdfObject:" + obj);
	}

	private void updateScopeFlag(String relationName, MDFObject targetObject) {
		// Null targets, such as an unresolved load, leave all flags untouched.
		if (targetObject == null) {
			return;
		}
		MDFOutermostPackageImpl outermostPackageImpl = (MDFOutermostPackageImpl) mdfGetOutermostPackage();
		Set<String> activeScopeXmiids = outermostPackageImpl.getMdfScopeHandler()
				.getActiveScopeRootXmiids();
		// Dynamic loading stays disabled only inside this block, and closing the resource ends
		// that state even if an exception escapes.
		try(MDFOutermostPackageImpl.MDFAutoCloseable autoCloseableScope = outermostPackageImpl.execWithDynamicLoadDisabled()){
			// A composite target becomes in scope only when this object is. Any other target is
			// marked boundary only when MDFScopeUtil finds it on the boundary of the active scope
			// roots. Flags are only set here, never cleared.
			if (this.mdfGetClass().mdfGetRelationInfo(relationName).isToTargetIsComposite()) {
				// geladene Komposition immer in Scope
				if (isInScope()) {
					((MDFObjectStateFlags) targetObject).setInScope(true);
				}
			} else {
				if (MDFScopeUtil.isInScopeBoundary(targetObject, activeScopeXmiids)) {
					((MDFObjectStateFlags) targetObject).setInScopeBoundary(true);
				}
			}
		}
	}

	@Override
	public Iterator<MDFReference> mdfCreateReferenceIterator(
			MDFReferenceIteratorKind kind) {
		// Wraps the single kind in an EnumSet and keeps the default of including empty relations.
		return mdfCreateReferenceIterator(EnumSet.of(kind));
	}

	@Override
	public Iterator<MDFReference> mdfCreateReferenceIterator(
			MDFReferenceIteratorKind kind, boolean includeEmptyRelations) {
		return mdfCreateReferenceIterator(EnumSet.of(kind), includeEmptyRelations);
	}

	@Override
	public Iterator<MDFReference> mdfCreateReferenceIterator(
			EnumSet<MDFReferenceIteratorKind> kind, boolean includeEmptyRelations) {
		// The environment path filters by kinds and includeEmptyRelations while collecting,
		// pre-sizing the list to the relation-info count. The classic path collects everything and
		// leaves kind filtering to MDFReferenceIterator, so includeEmptyRelations is not passed
		// there.
		if (repository.supportsReferenceIterator()) {
			Collection<MDFReference> mdfReferences = new ArrayList<MDFReference>(
					mdfGetClass().mdfGetRelationInfos().length);
			MDFReferenceIteratorEnvironment env = MDFReferenceIteratorEnvironment.fromKinds(kind);
			env.setIncludeEmptyRelations(includeEmptyRelations);
			this.internalCollectMDFReferences(mdfReferences, env);
			// The caller gets a read-only view, so the iterator cannot remove references from the
			// collected list.
			return Collections.unmodifiableCollection(mdfReferences).iterator();
		} else {
			// klassisches Befüllen der Liste für ein klassisches Referenz-iterator
			Collection<MDFReference> mdfReferences = new LinkedList<MDFReference>();
			this.internalCollectMDFReferences(mdfReferences);

			return new MDFReferenceIterator(mdfReferences, kind);
		}
	}

	@Override
	public Iterator<MDFReference> mdfCreateReferenceIterator(
			EnumSet<MDFReferenceIteratorKind> kind) {
		// Includes empty relations by default.
		return mdfCreateReferenceIterator(kind, true);
	}

	public Iterator<MDFInternalReference> mdfCreateInternalReferenceIterator(
			EnumSet<MDFReferenceIteratorKind> kind) {
		// Internal references always take the environment path, without empty-relation settings,
		// and are returned read-only.
		Collection<MDFInternalReference> mdfReferences = new ArrayList<MDFInternalReference>(
				mdfGetClass().mdfGetRelationInfos().length);
		this.internalCollectInternalMDFReferences(mdfReferences,
				MDFReferenceIteratorEnvironment.fromKinds(kind));
		return Collections.unmodifiableCollection(mdfReferences).iterator();
	}

	@Override
	@Deprecated
	protected void internalCollectMDFReferences(Collection<MDFReference> result) {
		// At this level both reference-collecting overloads throw, so iteration works only where
		// they are overridden.
		throw new UnsupportedOperationException(
				"Not implemented here - overwrite in subclass");
	}

	public void internalCollectMDFReferences(Collection<MDFReference> result,
			MDFReferenceIteratorEnvironment env) {
		throw new UnsupportedOperationException(
				"Not implemented here - overwrite in subclass");

	}

	public void internalCollectInternalMDFReferences(
			Collection<MDFInternalReference> result, MDFReferenceIteratorEnvironment env) {
		throw new UnsupportedOperationException(
				"Not implemented here - overwrite in subclass");
	}

	/**
	 * Erkennen und Setzen der Scope-Flags bei Addition.
	 */
	public void mdfInternalUpdateScopeFlagAddedCase(Object targetValue, boolean isClassDifferent,
			boolean isScopeRelationFrom, boolean isScopeRelationTo, boolean isCpmposition) {
		// Without an active scope UUID no scope flags are maintained, so the call does nothing.
		if (repository.getMdfScopeHandler().getActiveScopeUUID() == null) {
			return;
		}

		MDFScopeUtil.updateScopeFlagAddedCase(this, targetValue, isClassDifferent, isScopeRelationFrom,
				isScopeRelationTo, isCpmposition);
		return;
	}

	/**
	 * Erkennen und Setzen der Scope-Flags bei Entfernung.
	 */
	public void mdfInternalUpdateScopeFlagRemovedCase(Object removedValue, boolean isCompositionFrom,
			boolean isCompositionTo, boolean isScopeRelation, boolean isClassDifferent) {
		// Removing null changes no flags.
		if (removedValue == null) {
			return;
		}

		if (repository.getMdfScopeHandler().getActiveScopeUUID() == null) {
			return;
		}
		boolean isRemovedValueInScope = MDFScopeUtil.isInScopeFlagSet(removedValue);

		boolean isThisInScope = this.isInScope();
		// For relations that are composite on neither side, the side left outside scope spreads to
		// the other. If this object is in scope and the removed value is not, the value (its whole
		// tree if it is an object) is marked not in scope. In the reverse case, this object's tree
		// is marked. Matching states change nothing.
		if ((!isCompositionFrom) && (!isCompositionTo)) {
			if (isThisInScope && !isRemovedValueInScope) {
				if (removedValue instanceof MDFObject) {
					MDFScopeUtil.markTreeAsNotInScope((MDFObject) removedValue, null);
				} else {
					MDFScopeUtil.markAsNotInScope(removedValue);
				}
			} else if (!isThisInScope && isRemovedValueInScope) {
				MDFScopeUtil.markTreeAsNotInScope((MDFObject) this, null);
			}
		} else if (isCompositionTo && !(removedValue instanceof MDFObject)) {
			MDFScopeUtil.markAsNotInScope(removedValue);
		}

		// Every removed proxy gets an unknown scope state, whatever branch ran above.
		if (removedValue instanceof AbstractMDFObjectProxy) {
			((AbstractMDFObjectProxy) removedValue).setUnknownScopeState(true);
		}
	}

	/**
	 * Liest Date Objekt aus Bytes
	 */
	protected Date getDateFromByte(byte year, byte quarter, byte yearday, byte hour, byte min) {
		// The five bytes are year, quarter, yearday, hour and min; the conversion lives in
		// MDFObjectUtil.
		return MDFObjectUtil.getDateFromByte(year, quarter, yearday, hour, min);
	}

	protected byte[] getByteFromDate(Date date) {
		return MDFObjectUtil.getByteFromDate(date);
	}

	/**
	 * Prüft ob diese Date aus diesen Bytes besteht.
	 */
	protected boolean compareDateWithByteDate(final Date date, final byte year,
			final byte quarter, final byte yearday, final byte hour, final byte min) {
		byte[] byteDate = getByteFromDate(date);
		// Equal bytes give a fast match. Otherwise both dates are compared at whole-second
		// precision, so 12:00:00.400 and 12:00:00.900 both divide to the same second and count as
		// equal. A null on either side gives false.
		if (byteDate[0] == year && byteDate[1] == quarter && byteDate[2] == yearday
				&& byteDate[3] == hour && byteDate[4] == min) {
			return true;
		}
		final Date dateFromByte = getDateFromByte(year, quarter, yearday, hour, min);
		if (date == null || dateFromByte == null) {
			return false;
		}
		return date.getTime() / 1000 == dateFromByte.getTime() / 1000;
	}

}
