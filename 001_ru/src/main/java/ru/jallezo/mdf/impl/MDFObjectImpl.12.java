package ru.jallezo.mdf.impl;
import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.log.Log;
import vellavex.mdf.IMDFModelAccess;
import vellavex.mdf.MDFActivator;
import vellavex.mdf.mmregistry.MDFMetamodelMetadata;
import vellavex.mdf.modification.ModifiableState;
import vellavex.mdf.reuse.MDFReuseInHierarchyChecker;
import vellavex.utilities.collections.HashSet;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;
import com.elredor.generalStore.model.GIllegalOppositeObjectAccessException;
import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.model.IModelContext;
import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.model.authority.IAuthorityProvider;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import javax.jmi.reflect.ClosureViolationException;
import javax.jmi.reflect.RefEnum;
import javax.jmi.reflect.RefObject;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.NullProgressMonitor;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFBaseObject;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFReuseUnit;
import ru.jallezo.mdf.ext.MDFReuseUnitBoundaryIntegration;
import ru.jallezo.mdf.ext.MDFReuseUnitCoreIntegration;
import ru.jallezo.mdf.ext.MDFTag;

import vi.mdf.nodsl.base.ReferencedByCodeGenerator;
import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.internal.authority.IInternalAccessRestricted;
import vi.mdf.nodsl.modeling.internal.autolock.IAutoLockable;
import vi.mdf.nodsl.modeling.internal.lazyloading.IIncompletelyLoadedArtefactsFacade;
import vi.mdf.nodsl.modeling.util.modification.ModifiableUtils;
import vi.mdf.nodsl.modeling.util.reuseunit.MDFReuseUnitUtility;

@Deprecated
@ReferencedByCodeGenerator(since = "?")
public abstract class MDFObjectImpl extends MDFObjectDefaultImpl implements IAdaptable, IShadowableObject, Cloneable, IAutoLockable,
		IInternalAccessRestricted {


	protected String _xmiId;
	/**
	 * The MDF-container to which this object belongs
	 */
	@ReferencedByCodeGenerator(since = "?")
	protected MContainer<?> _mdfContainer;

	private void checkReadOnlyForDelete() {
		// Deletion is refused whenever the repository is read-only; the xmi id names the artifact.
		if (repository.isReadOnly()) {
			throw new MDFRuntimeException(
					"Repository is in read-only-mode. Unable to delete artifact with xmiId " + _xmiId);
		}
	}
	
	/**
	 * Mark reuse  unit children as scheduled for remove.
	 * If some of the children is proxy it will be loaded from storage and its child will be marked for remove
	 *
	 * @param reuseUnit the reuse unit
	 */
	private static void markReuseUnitChildrenAsScheduledForRemove(MDFReuseUnit reuseUnit) {
		// mark all reuse unit core elements and its children as scheduled for remove
		reuseUnit.mdfGetReuseUnitCore().forEach(coreArtifact -> {
			// Only core artifacts whose immediate composite is a core integration are marked;
			// other core artifacts are skipped.
			if (coreArtifact.refImmediateComposite() instanceof MDFReuseUnitCoreIntegration) {
				markChildrenAsScheduledForRemove(coreArtifact);
			}
		});

		// mark all reuse unit boundaries artifacts and its children as scheduled for remove
		reuseUnit.mdfGetReuseUnitBoundary().forEach(boundaryArtifact -> {
			// Same rule for boundary artifacts: only those held by a boundary integration are
			// marked.
			if (boundaryArtifact.refImmediateComposite() instanceof MDFReuseUnitBoundaryIntegration) {
				markChildrenAsScheduledForRemove(boundaryArtifact);
			}
		});
	}
	

	public void addMissingLockState() {
		// The missing-state methods below record a state only in the ignore-check-in-and-lock mode
		// and only when the object lacks that state.
		if (isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()) {
			if (!ModifiableUtils.isLocked(this)) {
				repository.getIgnoreCheckInStatesAndLocksResult().putMissingArtefactState(this.wrap(), ModifiableState.LOCKED);
			}
		}
	}

	public void addMissingTreeLockState() {
		if (isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()) {
			if (!ModifiableUtils.isTreeLocked(this)) {
				repository.getIgnoreCheckInStatesAndLocksResult().putMissingArtefactState(this.wrap(), ModifiableState.TREE_LOCKED);
			}
		}
	}

	public void addMissingSharedLockState() {
		if (isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()) {
			if (!ModifiableUtils.isLockedOrSharedLocked(this)) {
				repository.getIgnoreCheckInStatesAndLocksResult().putMissingArtefactState(this.wrap(), ModifiableState.SHARED_LOCKED);
			}
		}
	}

	public void addMissingCheckOutState() {
		if (isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()) {
			if (!ModifiableUtils.isCheckedOut(this)) {
				repository.getIgnoreCheckInStatesAndLocksResult().putMissingArtefactState(this.wrap(), ModifiableState.CHECKED_OUT);
			}
		}
	}

	/**
	 * Mark all children as scheduled for remove.
	 * If some of the children is proxy it will be loaded from storage and its child will be marked for remove
	 *
	 * @param mdfObject the artefact which children will be collected for remove
	 */
	private static void markChildrenAsScheduledForRemove(MDFObject mdfObject) {
		IIncompletelyLoadedArtefactsFacade artefactsFacade = ((IInternalMDFOutermostPackage)mdfObject.mdfGetOutermostPackage()).getIncompletelyLoadedArtefactsFacade();
		// When the object itself must be reloaded, none of it is marked now; it is marked after
		// the reload below.
		boolean isObjectToReload = artefactsFacade.collectForReload(mdfObject);

		if (!isObjectToReload) {
			mdfObject.setScheduledForRemove(true);

			MDFObjectUtil.executeForEachChild(mdfObject, child -> {
				// A child that still needs loading is only collected here and is marked after the
				// reload instead.
				boolean needsDynamicLoad = artefactsFacade.collectForReload(child);
				if (!needsDynamicLoad) {
					((GMDObject)child).setScheduledForRemove(true);
				}
			});
		}

		// The reload collection is copied before reloading, so the objects gathered above are
		// still known afterwards and can be marked once their content is loaded.
		Collection<MDFObject> reloadCollection = new ArrayList<>(((IInternalMDFOutermostPackage)mdfObject.mdfGetOutermostPackage()).getIncompletelyLoadedArtefactsFacade().getReloadCollection());
		((IInternalMDFOutermostPackage)mdfObject.mdfGetOutermostPackage()).getIncompletelyLoadedArtefactsFacade()
				.reloadCollectedArtefacts(new NullProgressMonitor(), true);

		// Objects that were proxies are marked here, after the reload, together with all their
		// children; before the reload their children were not available.
		for(MDFObject loadedObject : reloadCollection) {
			loadedObject.setScheduledForRemove(true);
			MDFObjectUtil.executeForEachChild(loadedObject, child -> child.setScheduledForRemove(true));
		}
	}

	@ReferencedByCodeGenerator(since = "?")
	protected MDFObject internalPrepareElementBeforeLink(MDFObjectImpl mdfObject) {
		// Nothing is done when both objects already share a container.
		if (mdfGetMDFContainer() != mdfObject.mdfGetMDFContainer()) {
			// An element from a type container, or one with no container, is prepared for reuse in
			// this instance container, and the prepared object is returned.
			if ((mdfGetMDFContainer() instanceof MContainerInstance)
					&& ((mdfObject.mdfGetMDFContainer() instanceof MContainerType) || (mdfObject.mdfGetMDFContainer() == null))) {
				return mdfObject.mdfPrepareForReusage(mdfGetMDFContainer(), this);
			} else if ((mdfObject.mdfGetMDFContainer() instanceof MContainerInstance) && !mdfObject.mdfIsModelRoot() && (mdfObject.mdfGetMDFContainer().mdfGetParentContainer() == null) && mdfObject.mdfIsMDFContainerRoot()) {
				// The parent container is set only when this object already has a container; the
				// ensure call can add one but still returns false.
				if ((mdfGetMDFContainer() != null) || ensureMDFContainer()) {
					mdfObject.mdfGetMDFContainer().mdfSetParentContainer(mdfGetMDFContainer());
				}
			}
		}
		// Null means the given element is linked as it is.
		return null;
	}

	private boolean ensureMDFContainer() {
		// A container is created or looked up only for a non-root composed UUID with a non-empty
		// context UUID; the result is always false either way.
		ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(getUUID());
		// only non-root objects with a context UUID get a container
		if ((composedUUID.getContextUUID() != null) && (composedUUID.getContextUUID().length() > 0) && !composedUUID.isRoot())
		{
			_mdfContainer = ((MDFOutermostPackageImpl)mdfGetOutermostPackage()).getOrCreateMDFContainer(composedUUID.getContextUUID());
			_mdfContainer.mdfAddContainedElement(this);
		}
		return false;
	}

	@ReferencedByCodeGenerator(since = "?")
	protected void internalMorphSingleElementToRevisionBranch(Object object, MDFObject.IRevisionIncrementor revisionIncrementor, String destinationBranch) {
		// only for MDFObjects and not for GMObjects
		if (object instanceof MDFObjectImpl) {
			MDFObjectImpl element = (MDFObjectImpl)object;
			// Only container roots from a different container are moved; elements in this
			// container are left alone.
			if (element.mdfIsMDFContainerRoot() && (mdfGetMDFContainer() != element.mdfGetMDFContainer())) {
				element.mdfMorphToRevisionBranch(revisionIncrementor, destinationBranch, false, true);
			}
		}
	}

	@ReferencedByCodeGenerator(since = "?")
	protected void internalMorphCollectionToRevisionBranch(Collection<?> objects, MDFObject.IRevisionIncrementor revisionIncrementor, String destinationBranch) {
		if (objects != null) {
			// Iterates over a copy, so morphing may change the collection without breaking the
			// loop.
			for (Object object : objects.toArray()) {
				internalMorphSingleElementToRevisionBranch(object, revisionIncrementor, destinationBranch);
			}
		}
	}

	@ReferencedByCodeGenerator(since = "?")
	protected void internalMorphRelatedObjectInstance(Object object) {
		if (object != null) {
			MDFObjectImpl mdfObject = (MDFObjectImpl)object;
			// Only elements from a type container other than this one are turned into instances of
			// this container.
			if ((mdfGetMDFContainer() != mdfObject.mdfGetMDFContainer()) && (mdfObject.mdfGetMDFContainer() instanceof MContainerType)) {
				mdfObject.morphToInstance(mdfGetMDFContainer());
			}
		}
	}

	@ReferencedByCodeGenerator(since = "?")
	protected void internalMorphRelatedListToInstance(Collection<?> objects) {
		if (objects != null) {
			// Iterates over a copy, so morphing may change the collection without breaking the
			// loop.
			for (Object object : objects.toArray()) {
				if (object instanceof MDFObjectImpl) {
					MDFObjectImpl element = (MDFObjectImpl)object;
					if ((mdfGetMDFContainer() != element.mdfGetMDFContainer()) && (element.mdfGetMDFContainer() instanceof MContainerType)) {
						element.morphToInstance(mdfGetMDFContainer());
					}
				}
			}
		}
	}

	//////////////////////////////
	// JMI related / JMI API
	/////////////////////////////////////

	@Override
	public void refSetValue(String feature, Object value) {
		// The JMI accessors delegate to the MDF accessors for the same feature name.
		mdfSetValue(feature, value);
	}

	@Override
	public Object refGetValue(String feature) {
		return mdfGetValue(feature);
	}

	//////////////////////////////
	// end of JMI related / JMI API
	/////////////////////////////////////

	@ReferencedByCodeGenerator(since = "?")
	protected void checkNearestCommonParentForCheckout(MDFObject thisObject, MDFObject otherObject, MDFRelationInfo relationInfo) {
		repository.getNearestCommonParentForCheckoutChecker().checkNearestCommonParentForCheckout(repository, thisObject, otherObject, relationInfo);
	}

	protected void mdfReportMissingCheckOut(MDFObject objectToCheck) {
		// In ignore mode the missing check-out is recorded as a candidate instead of failing;
		// outside that mode the access throws.
		if (isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()) {
			// Nothing is recorded when check-in states in storage are to be ignored for illegal
			// changes.
			if (!repository.isIgnoreCheckinStatesInStorageForIllegalChanges()) {
				repository.getIgnoreCheckInStatesAndLocksResult().putMissingArtefactStateCandidate(objectToCheck.wrap(), ModifiableState.CHECKED_OUT);
			}
		} else {
			throw new GIllegalOppositeObjectAccessException("Object is not checked-out.", objectToCheck);
		}
	}

	@Override
	@ReferencedByCodeGenerator(since = "?")
	public boolean mdfIsCheckedOut() {
		if (repository.isCheckAccess()) {
			// When check-in states are to be ignored, or the database has no revision support,
			// every change is accepted.
			if (repository.isIgnoreCheckinStatesInStorageForIllegalChanges()
				|| ((repository.getDB() != null)
				&& !repository.getDB().getDatabaseSupportKnowledge().hasRevisionSupport())) {
				// when repository do not support revisions (in DB) or
				// if want's to ignore states in db for evaluate
				// we accept all altering
				return true;
			}
			// The check-out state of a contained object is that of its container root; roots and
			// objects without a container use their own state.
			if (mdfIsMDFContainerRoot() || (mdfGetMDFContainer() == null)) {
				return isCheckedout();
			} else {
				MDFObject containerRoot = mdfGetMDFContainer().mdfGetRoot();
				if (containerRoot != null) {
					return containerRoot.mdfIsCheckedOut();
				}
			}
		}
		// Reached when access checks are off, or when the container has no root.
		return true;
	}

	@Override
	public boolean mdfIsCheckedOutInDB() {
		// Unlike the check above, the ignore-check-in-states setting is not consulted here, only
		// database revision support.
		if (repository.isCheckAccess()) {
			if ((repository.getDB() != null) && !repository.getDB().getDatabaseSupportKnowledge().hasRevisionSupport()) {
				// when repository do not support revisions (in DB)
				// we accept all altering
				return true;
			}
			if (mdfIsMDFContainerRoot() || (mdfGetMDFContainer() == null)) {
				return isCheckedoutInDatabase();
			} else {
				MDFObject containerRoot = mdfGetMDFContainer().mdfGetRoot();
				if (containerRoot != null) {
					return containerRoot.mdfIsCheckedOutInDB();
				}
			}
		}
		// Reached when access checks are off, or when the container has no root.
		return true;
	}

	public boolean mdfIsReadOnlyArtifact() {
		return repository.mdfIsReadOnlyArtifact(this);
	}

	public void mdfSetReadOnlyArtifact(boolean readOnly) {
		if (readOnly) {
			repository.mdfAddToReadOnlyArtifacts(this);
		} else {
			repository.mdfRemoveFromReadOnlyArtifacts(this);
		}
	}

	@ReferencedByCodeGenerator(since = "?")
	public void checkForReuseInHierarchy(MDFObject newChild) {
		MDFReuseInHierarchyChecker.checkForReuseInHierarchy(this, newChild, repository);
	}

	public boolean checkForReuseInHierarchyWithPassedResult(MDFObject newChild) {
		return MDFReuseInHierarchyChecker.checkForReuseInHierarchyWithPassedResult(this, newChild, repository);
	}

	private void checkCreationRightsInRightsmanagement() {
		// The check runs only with active rights management and an available activator.
		if (repository.isRightsManagementActive() && (MDFActivator.getDefault() != null)) {
			IAuthorityProvider<?, ?, ?> authorityProvider = mdfGetOutermostPackage().getAuthorityProvider();
			if (authorityProvider != null) {
				MDFClass<? extends MDFObject> mdfClass = mdfGetClass();
				RefEnum elementAuthority = authorityProvider.getMetaClassAuthority(mdfClass);
				// Creation is allowed when the class authority is either the creation authority or
				// the creation-without-lock authority; otherwise the refusal is fired and an
				// exception is thrown.
				if (!authorityProvider.getCreationAuthorityEnum().equals(elementAuthority)
						&& !authorityProvider.getCreationWithoutLockAuthorityEnum().equals(elementAuthority)) {

					authorityProvider.setHasInvisibleCreationElements(true);

					repository.fireRefuseActionCreationAccess(mdfClass);
					String name = mdfClass.refNLSName();
					// Falls back to the Java class name when the class has no NLS name.
					if ((name == null) || name.isEmpty()) {
						name = mdfClass.getClass().getName();
					}
					throw new IllegalAuthorityCreateException(Messages.getString("MDFObjectImpl.illegalAuthorityCreateException.text", name), (MDFBaseObject)mdfClass);
				}
			} else {
				Log.warning("Authority Provider is not present.");
			}
		}
	}

	/**
	 * Collect the names of all attributes in the classes hierarchy that are tagged with the given tag.
	 * The collected relations is the relations itself - not the opposite relations!
	 *
	 * @param mdfTag         the searched tag
	 * @param relationNames, the collected relations
	 */
	@ReferencedByCodeGenerator(since = "?")
	protected void internalCollectTaggedRelationNames(MDFTag mdfTag, Collection<String> relationNames) {

	}

	/**
	 * Collect the names of all opposite role names in the classes hierarchy that are tagged with the given tag.
	 * The collected opposite role names is provided from the opposite relations - not from the relations itself!
	 *
	 * @param mdfTag         the searched tag
	 * @param relationNames, the collected relations
	 */
	@ReferencedByCodeGenerator(since = "?")
	protected void internalCollectTaggedRelationOtherSideNames(MDFTag mdfTag, Collection<String> relationNames) {

	}

	@Override
	public Set<String> mdfGetTypeOfRelationNames() {
		MDFClass<? extends MDFObject> mdfClass = mdfGetClass();
		Set<String> cachedTypeOfRelationNames = mdfClass.mdfGetCachedTypeOfRelationNames();
		// The tagged relation names are collected once per class and then served from the class
		// cache.
		if (cachedTypeOfRelationNames == null) {
			cachedTypeOfRelationNames = new HashSet();
			internalCollectTaggedRelationNames(MDFTag.TYPE_OF, cachedTypeOfRelationNames);
			((MDFClassImpl)mdfClass).mdfSetCachedTypeOfRelationNames(cachedTypeOfRelationNames);
		}
		return mdfClass.mdfGetCachedTypeOfRelationNames();
	}

	public Set<String> mdfGetContextSensitiveRelationNames() {
		// Built anew on every call; no cache is used here.
		Set<String> contextSensitiveRelationNames = new HashSet();
		internalCollectTaggedRelationNames(MDFTag.CONTEXT_SENSITIVE, contextSensitiveRelationNames);
		return contextSensitiveRelationNames;
	}

	public Set<String> mdfGetOppositeTypeOfRelationNames() {
		Set<String> oppositeTypeOfRelationNames = new HashSet();
		internalCollectTaggedRelationOtherSideNames(MDFTag.TYPE_OF, oppositeTypeOfRelationNames);
		return oppositeTypeOfRelationNames;
	}

	public Set<String> mdfGetOppositeTypeOfAndRoleRelationNames() {
		MDFClass<? extends MDFObject> mdfClass = mdfGetClass();
		Set<String> cachedTypeOfRelationNames = mdfClass.mdfGetCachedOppositeTypeOfAndRoleRelationNames();
		// Both the use-right-of-opposite-role and type-of opposite names are collected into one
		// set and cached on the class.
		if (cachedTypeOfRelationNames == null) {
			cachedTypeOfRelationNames = new HashSet();
			internalCollectTaggedRelationOtherSideNames(MDFTag.USE_RIGHT_OF_OPPOSITE_ROLE, cachedTypeOfRelationNames);
			internalCollectTaggedRelationOtherSideNames(MDFTag.TYPE_OF, cachedTypeOfRelationNames);
			((MDFClassImpl)mdfClass).mdfSetCachedOppositeTypeOfRelationNames(cachedTypeOfRelationNames);
			return cachedTypeOfRelationNames;
		}
		return cachedTypeOfRelationNames;
	}

	public boolean mdfIsModelRoot() {
		if (repository.supportsModelRootTag()) {
			return false;
		} else {
			return ((MDFMetamodelMetadata)repository.getMDFMetamodelMetadata()).isModelRootFallback(this);
		}
	}

	/**
	 * Check whether reused object is allowed in current outermost package in the rights management
	 *
	 * @param cloneEnvironment
	 */
	private void checkReuseRightsInRightsmanagement(CloneEnvironment cloneEnvironment) {
		// Reuse into a foreign outermost package, or a clone that is not a reuse, needs no rights
		// check.
		if (cloneEnvironment._foreignDestinationOutermostPackage) {
			return;
		}
		if (!cloneEnvironment.isReuse(this)) {
			return;
		}
		if (repository.isRightsManagementActive()) {
			IAuthorityProvider<?, ?, ?> authorityProvider = mdfGetOutermostPackage().getAuthorityProvider();
			if (authorityProvider != null) {
				MDFClass<? extends MDFObject> mdfClass = mdfGetClass();
				if (authorityProvider.isReuseDenied(mdfClass)) {

					repository.fireRefuseActionMetaClassAccess(mdfClass);
					throw new IllegalAuthorityCreateException("Insufficient Privilegs for the User to reuse {0} .", (MDFBaseObject)mdfClass);
				}
			} else {
				Log.warning("Authority Provider is not present.");
			}
		}
	}

	/**
	 * Checks that the new element belongs to the same outermost package as this object.
	 *
	 * @param outermostPackageFromNewElement
	 * @param newElement
	 * @throws ClosureViolationException
	 */
	@ReferencedByCodeGenerator(since = "?")
	protected final void outermostPackageEquals(MDFOutermostPackage outermostPackageFromNewElement, Object newElement) {
		// Packages are compared by identity; the message shows each package's context ID, or "n/a"
		// when the package has no database or context.
		if (mdfGetOutermostPackage() != outermostPackageFromNewElement) {
			Function<MDFOutermostPackage, String> getContextID = p -> Optional.of(p).map(MDFOutermostPackage::getDB)
					.map(IMDFModelAccess::getContext).map(IModelContext::getId).orElse("n/a");
			String message = String.format("outermost packages differ: %s (ID: %s) != %s (ID: %s)",
					mdfGetOutermostPackage(), getContextID.apply(mdfGetOutermostPackage()), outermostPackageFromNewElement,
					getContextID.apply(outermostPackageFromNewElement));
			// The violating object is reported only when the new element is a RefObject; otherwise
			// null is passed.
			RefObject violatingObject = newElement instanceof RefObject ? (RefObject)newElement : null;
			throw new ClosureViolationException(violatingObject, this, message);
		}
	}

	public final void mdfChangeContextUUID(String newContextUUID) {
		// Only a container root of a container instance may change its context UUID; any other
		// object throws.
		if (!mdfIsMDFContainerRoot()) {
			throw new UnsupportedOperationException("unable to change context-uuid for non-version-object of meta-type "
					+ mdfGetClass().mdfGetMofName() + " " + getUUID() + "/" + getXMIID());
		}
		if (!(_mdfContainer instanceof MContainerInstance)) {
			throw new UnsupportedOperationException("unable to change context-uuid for non-containerinstance of meta-type "
					+ mdfGetClass().mdfGetMofName() + " " + getUUID() + "/" + getXMIID());
		}

		// The container is removed from the reused-container registry before its UUID changes and
		// added back afterwards, so the registry is kept under the new UUID.
		repository.removeReusedContainer((MContainerInstance)_mdfContainer);
		_mdfContainer.setUUID(newContextUUID);
		repository.addReusedContainer((MContainerInstance)_mdfContainer);

		// The object's own composed UUID keeps all its parts except the context UUID, which
		// becomes the new value.
		ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(getUUID());
		composedUUID.setContextUUID(newContextUUID);
		mdfInternalSetUUIDWithoutCheck(composedUUID.toString());

		// Every other element in the container gets the same new context UUID; this object was
		// updated just above and is skipped.
		for (MDFObject element : _mdfContainer.mdfGetContained()) {
			if (element != this) {
				composedUUID = ComposedUUIDParser.parseComposedUUID(element.getUUID());
				composedUUID.setContextUUID(newContextUUID);
				((MDFObjectImpl)element).mdfInternalSetUUIDWithoutCheck(composedUUID.toString());
			}
		}
	}

	public boolean mdfIsUpdatableRevision() {
		// Without a UUID the answer is the newest-revision state itself.
		if (getUUID() == null) {
			return isNewestRevision();
		}

		// An artifact that is, or has parents, in any reuse unit is never treated as updatable.
		if (!MDFReuseUnitUtility.getAllReuseUnitsWhichContainArtifactOrParents(this).isEmpty()) {
			return false;
		}
		// Otherwise only a revision that is not the newest is updatable.
		return (isNewestRevision()) ? (false) : (true);
	}

	@ReferencedByCodeGenerator(since = "?")
	public boolean mdfIsReuseable() {
		return repository.hasReusableContainerSupport();
	}

	@Override
	public Collection<MDFReuseUnit> mdfGetBoundaryOfReuseUnits() {
		return Collections.emptySet();
	}

	@Override
	public Collection<MDFReuseUnit> mdfGetCoreOfReuseUnits() {
		return Collections.emptySet();
	}

	@Override
	public boolean mdfIsInScope() {
		// The scope check runs on the reference object for the time slice, not necessarily on this
		// object.
		return getReferenceObjectForTimeSlice(this).mdfIsInScopeNoShadowCheck();
	}

	private boolean mdfIsInScopeNoShadowCheck() {
		boolean inScope = repository.getMdfScopeHandler().isInScope(this);
		// A refusal event is fired for each object found out of scope.
		if (!inScope) {
			repository.fireRefusedDueToNotInScope(this);
		}
		return inScope;
	}

}
