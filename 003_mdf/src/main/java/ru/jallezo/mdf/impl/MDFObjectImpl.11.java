/*
 * Deletes model objects together with their contents, links and morphs related objects across
 * containers, and checks whether a relation change is allowed by the checkout state of a common
 * parent. A delete runs through mdfDeleteInContext, which raises an undo status flag and may first
 * load unresolved proxies from the store. It then marks the object and its descendants as
 * scheduled for removal, and calls internalMDFDeleteInContext. That method checks access, deletes
 * the children in turn through mdfDeleteInContextWithoutSync, and then detaches and cleans up the
 * object itself. Undo flags and repository modes are always saved and restored in finally blocks
 * or try-with-resources, so a failing step leaves them unchanged.
 * checkNearestCommonParentForCheckout reads the scheduled-for-removal marks set during a delete.
 */
package ru.jallezo.mdf.impl;
import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.mdf.IMDFModelAccess;
import vellavex.mdf.dblayer.IDynamicLoadService;
import vellavex.mdf.dblayer.StrategyHint;
import vellavex.mdf.exception.DeletionPropagationFailedException;
import vellavex.mdf.exception.InvisibleChildrenException;
import vellavex.mdf.exception.InvisibleContextReuseException;
import vellavex.mdf.exception.InvisibleReuseException;
import vellavex.mdf.modification.ModifiableState;
import vellavex.mdf.modification.ModifiableUtils;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.concurrent.CallableAdapter;
import vellavex.utilities.concurrent.ICallable;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;

import com.elredor.generalStore.model.GCheckOutViolationOfCommonParentException;
import com.elredor.generalStore.model.MDFReuseUnitConstraintViolationException;
import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import javax.jmi.reflect.RefObject;
import javax.jmi.reflect.RefPackage;

import almeRel.MDFObjectStateFlags;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.ext.MDFReuseUnit;
import ru.jallezo.mdf.ext.MDFReuseUnitBoundaryIntegration;
import ru.jallezo.mdf.ext.MDFReuseUnitCoreIntegration;

@SuppressWarnings("rawtypes")
public abstract class MDFObjectImpl extends MDFFeaturedImpl implements Cloneable, IAdaptable, IShadowableObject, MDFObject {

    /**
     * Universally unique identifier of this object.
     */
    protected String _uuid = null;

    /**
     * Container this object belongs to; it is compared with other objects' containers to decide
     * reusage and morphing, and ensureMDFContainer may assign it.
     */
    protected MContainer<?> _mdfContainer;

    /**
     * Deletes this object together with all contained objects.
     */
    private void internalMDFDeleteInContext() {

        // Existence is checked before any access check or state change.
        checkExists();

        // Access checks are skipped during cleanup or when the invisible-children exception is
        // disabled; authority management is switched on for the checks because callers of this
        // method run with it disabled.
        if (!repository.isInCleanupState() && !repository.isInvisibleChildrenExceptionDisabled()) {
            try (MDFOutermostPackageImpl.MDFAutoCloseable ttc = repository.execWithAuthorityManagementEnabled()) {
                // During unload or merge the read and write checks are skipped, but the invisible
                // context reuse check below still runs.
                if (!repository.isInUnload() && !repository.isMerging()) {
                    // Missing read rights or invisible contents are reported as
                    // InvisibleChildrenException before write rights are looked at.
                    if (!hasReadAccess() || mdfContainsInvisbleElementContents()) {
                        throw new InvisibleChildrenException(this);
                    } else if (!hasWriteAccess()) {
                        throw new DeletionPropagationFailedException(this);
                    }
                }

                if (MDFObjectUtil.hasInvisibleContextReuse(this)) {
                    throw new InvisibleContextReuseException(this);
                }
            }
        }

        try {
            // Paired with operationFinished in the finally block, so the operation is closed even
            // when a later step throws.
            operationStarted(true);

            // With reusable container support, a container root first has its reusage removed.
            if (mdfGetOutermostPackage().hasReusableContainerSupport() && mdfIsMDFContainerRoot()) {
                internalMDFDeleteContainerRootReusage();
            }
            // Runs before the children are deleted; it only acts on objects checked out locally
            // but not in the database.
            handleNotLatestRevisionStatus(_uuid);

            // Children are copied into a separate list because each child's own delete can detach
            // it from this object while the loop is still running.
            List<MDFObject> containedElements = new ArrayList<>();
            // Authority management and scope are disabled so that the contents are collected
            // regardless of access rights or the current scope.
            try (MDFOutermostPackageImpl.MDFAutoCloseable tc = repository.execWithAuthorityManagementDisabled()) {
                try (MDFOutermostPackageImpl.MDFAutoCloseable tc2 = repository.getMdfScopeHandler().execWithDisabledScope()) {
                    containedElements.addAll(mdfGetElementContents());
                    // List.remove(Object) drops only the first null entry, if there is one.
                    containedElements.remove(null);
                    // delete the children in reverse order
                    for (ListIterator<MDFObject> it = containedElements.listIterator(containedElements.size()); it.hasPrevious();) {
                        ((MDFObjectImpl) it.previous()).mdfDeleteInContextWithoutSync();
                    }
                }
            }

            // Container roots are not detached from a parent here.
            if (!mdfIsMDFContainerRoot()) {
                MDFObjectUtil.removeFromParent(this);
            }

            // Cleanup runs with container sync and scope disabled and with read-only changes
            // allowed; the three modes are restored in reverse order once it returns.
            try (MDFOutermostPackageImpl.MDFAutoCloseable tc = repository.execWithDisabledSyncContainers(); MDFOutermostPackageImpl.MDFAutoCloseable tc2 = repository.getMdfScopeHandler().execWithDisabledScope(); MDFOutermostPackageImpl.MDFAutoCloseable tc3 = repository.execWithAllowedReadOnlyChange()) {
                cleanup();
            }

            // Repository bookkeeping for this object is cleared only after cleanup has finished.
            repository.removeLastParentObject(this);
            mdfSetNameUniquenessSuffix(null);
            repository.removeArtifactFromAuthorityCaches(this);

            // Logging and the redo record happen only when every earlier step succeeded;
            // operationFinished still runs if they are skipped.
            logRemove();

            internalRedoRemove();
        } finally {
            operationFinished();
        }
    }

    /**
     * Sets the newest-revision status on all predecessor reuses of a container root that is
     * checked out locally but not in the database; objects in other states are left unchanged.
     */
    private void handleNotLatestRevisionStatus(final String uuid) {
        MDFOutermostPackageImpl outermostPackage = (MDFOutermostPackageImpl) mdfGetOutermostPackage();
        if (!outermostPackage.hasReusableContainerSupport()) {
            return;
        }

        if (mdfIsCheckedOut() && !mdfIsCheckedOutInDB()) {
            ComposedUUID parseComposedUUID = ComposedUUIDParser.parseComposedUUID(uuid);
            // A relative or null revision, a revision of 0 or a non-root UUID ends the method, so
            // only roots with an absolute revision above zero continue.
            if (parseComposedUUID.isRevisionNullOrRelativeRevision() || parseComposedUUID.getRevisionAsNumber() == 0L || !parseComposedUUID.isRoot()) {
                return;
            }
            // The current undo flag is saved and undo flag 64 is added for the updates; the
            // finally block restores the saved value.
            int objectStatusFlagConsideredForUndo = outermostPackage.getObjectStatusFlagConsideredForUndo();
            try {
                outermostPackage.addObjectStatusFlagConsideredForUndo(64);
                for (MDFObject reusedContainerRoot : MDFObjectUtil.getGetAllPredecessorReuses(outermostPackage, parseComposedUUID)) {
                    MDFObjectStateFlags containerRootReusageObjStFl = (MDFObjectStateFlags) reusedContainerRoot;

                    containerRootReusageObjStFl.setNewestRevisionStatus(true);
                }
            } finally {
                outermostPackage.setObjectStatusFlagConsideredForUndo(objectStatusFlagConsideredForUndo);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void mdfDeleteAll() {
        // Runs the full delete with authority management disabled.
        repository.runAuthorityManagementDisabled(new Runnable() {
            @Override
            public void run() {
                internalMDFDeleteAll();
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void mdfDeleteInContext() {
        // The current undo flag is saved and flag 512 is added for the whole delete; the finally
        // block restores the saved value even if loading or deletion throws.
        int objectStatusFlag = repository.getObjectStatusFlagConsideredForUndo();
        try {
            repository.addObjectStatusFlagConsideredForUndo(512);

            /*
             * For resolving the object trees correctly in the context delete
             * operation we trigger a deep dynamic loading operation, if the
             * store supports this service.
             */
            IMDFModelAccess packageAccess = repository.getDB();
            /* preconditions for using the dynload modul */
            if (packageAccess instanceof IAdaptable && packageAccess.getDatabaseSupportKnowledge().isDynamicLoadActivated()) {
                // The store is only asked to load when an unresolved proxy exists anywhere below
                // this object (depth Integer.MAX_VALUE). A status that is not OK aborts the delete
                // with MDFRuntimeException before any object has been marked.
                IDynamicLoadService dynamicLoadService = packageAccess.getDynamicLoadService();

                if (dynamicLoadService.anyUnresolvedProxiesBelow(this, Integer.MAX_VALUE, true)) {
                    IStatus status = dynamicLoadService.loadObjects((IAdaptable) packageAccess, getXMIID(), Integer.MAX_VALUE, StrategyHint.LoadCompositeTreeBoundaries, new NullProgressMonitor());
                    if (!status.isOK()) {
                        throw new MDFRuntimeException(status.getException());
                    }
                }
            }

            // Marking and deletion both run with authority management disabled.
            repository.runAuthorityManagementDisabled(new Runnable() {
                @Override
                public void run() {
                    // When access and lock checks are on and the repository collects ignored
                    // check-in and lock results, a tree lock missing on this object is recorded as
                    // TREE_LOCKED.
                    if (repository.isCheckAccess() && repository.isCheckLockState() && isRepositoryIgnoreCheckinStateAndLockResultAndWriteable() && !ModifiableUtils.isTreeLocked(MDFObjectImpl.this)) {
                        repository._ignoreCheckInStatedAndLocksResult.putMissingArtefactState(MDFObjectWrapper.wrap(MDFObjectImpl.this), ModifiableState.TREE_LOCKED);
                    }
                    // The whole subtree is marked before anything is deleted.
                    // checkNearestCommonParentForCheckout returns early for a source marked this
                    // way, so relation changes made during the delete skip the parent checkout
                    // check.
                    markChildrenAsScheduledForRemove(MDFObjectImpl.this);
                    // For a reuse unit, the subtrees of its cores and boundaries are also marked,
                    // but only those whose immediate composite is a core or boundary integration.
                    if (MDFObjectImpl.this instanceof MDFReuseUnit) {
                        MDFReuseUnit reuseUnit = (MDFReuseUnit) MDFObjectImpl.this;
                        for (MDFObject core : reuseUnit.mdfGetReuseUnitCore()) {
                            if (core.refImmediateComposite() instanceof MDFReuseUnitCoreIntegration) {
                                markChildrenAsScheduledForRemove(core);
                            }
                        }
                        for (MDFObject boundary : reuseUnit.mdfGetReuseUnitBoundary()) {
                            if (boundary.refImmediateComposite() instanceof MDFReuseUnitBoundaryIntegration) {
                                markChildrenAsScheduledForRemove(boundary);
                            }
                        }
                    }
                    // Runs inside the same authority-disabled block, so the read and write checks
                    // switch authority management back on for themselves.
                    internalMDFDeleteInContext();
                }
            });

        } finally {
            repository.setObjectStatusFlagConsideredForUndo(objectStatusFlag);
        }
    }

    /**
     * Same recording as the inline check in mdfDeleteInContext, but without requiring access and
     * lock-state checking to be on.
     */
    public void addMissingTreeLockState() {
        if (isRepositoryIgnoreCheckinStateAndLockResultAndWriteable() && !ModifiableUtils.isTreeLocked(this)) {
            repository._ignoreCheckInStatedAndLocksResult.putMissingArtefactState(MDFObjectWrapper.wrap(this), ModifiableState.TREE_LOCKED);
        }
    }

    /**
     * Records SHARED_LOCKED only when the object has neither a lock nor a shared lock.
     */
    public void addMissingSharedLockState() {
        if (isRepositoryIgnoreCheckinStateAndLockResultAndWriteable() && !ModifiableUtils.isLockedOrSharedLocked(this)) {
            repository._ignoreCheckInStatedAndLocksResult.putMissingArtefactState(MDFObjectWrapper.wrap(this), ModifiableState.SHARED_LOCKED);
        }
    }

    /**
     * Records CHECKED_OUT only when the object is not checked out.
     */
    public void addMissingCheckOutState() {
        if (isRepositoryIgnoreCheckinStateAndLockResultAndWriteable() && !ModifiableUtils.isCheckedOut(this)) {
            repository._ignoreCheckInStatedAndLocksResult.putMissingArtefactState(MDFObjectWrapper.wrap(this), ModifiableState.CHECKED_OUT);
        }
    }

    /**
     * Sets the scheduled-for-removal flag on the given object, then on each child that
     * executeForChild hands to the callback as _input.
     */
    private void markChildrenAsScheduledForRemove(MDFObject self) {
        ((MDFObjectStateFlags) self).setScheduledForRemove(true);
        MDFObjectUtil.executeForChild(self, new CallableAdapter<Boolean, MDFObject, RuntimeException>() {

            @SuppressWarnings("unchecked")
            @Override
            public Boolean call() {
                ((MDFObjectStateFlags) _input).setScheduledForRemove(true);
                return true;
            }
        });
    }

    /**
     * Deletes this object in context with authority management and the
     * synchronization of containers disabled.
     */
    public void mdfDeleteInContextWithoutSync() {
        // Authority management is the outer mode and container sync the inner one;
        // internalMDFDeleteInContext calls this for every child, so each level of the tree is
        // deleted the same way.
        repository.runAuthorityManagementDisabled(new ICallable<Void, RuntimeException>() {
            @Override
            public Void call() {
                repository.runDisabledSyncContainers(new ICallable<Void, RuntimeException>() {
                    @Override
                    public Void call() {
                        internalMDFDeleteInContext();

                        return null;
                    }
                });
                return null;
            }
        });
    }

    @Override
    public void mdfDeleteReusage() {
        // Runs the reusage delete with authority management disabled.
        repository.runAuthorityManagementDisabled(new Runnable() {
            @Override
            public void run() {
                internalMDFDeleteReusage();
            }
        });
    }

    /**
     * Prepares the given element for reusage before it gets linked, if
     * necessary.
     */
    protected MDFObject internalPrepareElementBeforeLink(MDFObjectImpl object) {
        // reusage logic
        if (mdfGetMDFContainer() != object.mdfGetMDFContainer()) {
            // Only applies when the two containers differ. If this object sits in a container
            // instance and the linked object sits in a container type or has none, the linked
            // object is prepared for reusage in this container and that result is returned.
            if (mdfGetMDFContainer() instanceof MContainerInstance && (object.mdfGetMDFContainer() instanceof MContainerType || (object.mdfGetMDFContainer() == null))) {
                return object.mdfPrepareForReusage(mdfGetMDFContainer(), this);
            } else if (object.mdfGetMDFContainer() instanceof MContainerInstance) {
                // A linked container root that is not a model root and whose instance container
                // has no parent gets this object's container as its parent. ensureMDFContainer may
                // still assign a container, but because it returns false, the parent is not set in
                // that call.
                if (!object.mdfIsModelRoot() && object.mdfGetMDFContainer().mdfGetParentContainer() == null && object.mdfIsMDFContainerRoot()) {
                    if (this.mdfGetMDFContainer() != null || ensureMDFContainer()) {
                        object.mdfGetMDFContainer().mdfSetParentContainer(this.mdfGetMDFContainer());
                    }
                }
            }
        }
        // Null is returned for equal containers and for every case that does not prepare a
        // reusage.
        return null;
    }

    /**
     * Special hook for conversion of classic reusage objects to morphable
     * objects. Always returns false.
     */
    private boolean ensureMDFContainer() {
        // When this object's UUID has a non-empty context part and is not a root, the container
        // for that context is fetched or created, assigned, and registered with this object; the
        // result is false in every case.
        ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(this.getUUID());
        if (composedUUID.getContextUUID() != null && composedUUID.getContextUUID().length() > 0 && !composedUUID.isRoot()) {
            /* at this point we type uid parts with mdf containers */
            _mdfContainer = mdfGetOutermostPackage().getOrCreateMDFContainer(composedUUID.getContextUUID());
            _mdfContainer.mdfAddContainedElement(this);
        }
        return false;
    }

    protected void internalMorphSingleElementToRevisionBranch(final Object elem, final IRevisionIncrementor revIncr, final String workspaceUUID) {
        if (elem instanceof MDFObjectImpl) {
            MDFObjectImpl newElement = (MDFObjectImpl) elem;
            // Only container roots lying in a different container than this object are moved to a
            // revision branch; other values, including null, are ignored.
            if (newElement.mdfIsMDFContainerRoot() && mdfGetMDFContainer() != newElement.mdfGetMDFContainer()) {
                newElement.mdfMorphToRevisionBranch(revIncr, workspaceUUID, false, true);
            }
        }
    }

    protected void internalMorphCollectionToRevisionBranch(final Collection<?> elements, final IRevisionIncrementor revIncr, final String workspaceUUID) {
        if (elements != null) {
            // Iterates an array copy, so morphing can change the collection without affecting the
            // loop; a null collection does nothing.
            for (Object object : elements.toArray()) {
                internalMorphSingleElementToRevisionBranch(object, revIncr, workspaceUUID);
            }
        }
    }

    /**
     * A non-null argument must be an MDFObjectImpl, because the cast below has no type check.
     */
    protected void internalMorphRelatedObjectInstance(final Object newElement) {
        if (newElement != null) {
            MDFObjectImpl newElementImpl = (MDFObjectImpl) newElement;
            // An object is morphed to an instance of this object's container only if it currently
            // sits in a container type different from this object's container.
            if (this.mdfGetMDFContainer() != newElementImpl.mdfGetMDFContainer() && (newElementImpl.mdfGetMDFContainer() instanceof MContainerType)) {
                newElementImpl.morphToInstance(this.mdfGetMDFContainer());
            }
        }
    }

    protected void internalMorphRelatedListToInstance(final Collection<?> elements) {
        if (elements != null) {
            for (Object object : elements.toArray()) {
                // Unlike the single-object variant, entries that are not MDFObjectImpl are
                // skipped.
                if (object instanceof MDFObjectImpl) {
                    MDFObjectImpl relatedObject = (MDFObjectImpl) object;
                    if (this.mdfGetMDFContainer() != relatedObject.mdfGetMDFContainer() && (relatedObject.mdfGetMDFContainer() instanceof MContainerType)) {
                        relatedObject.morphToInstance(this.mdfGetMDFContainer());
                    }
                }
            }
        }
    }

    /**
     * @see javax.jmi.reflect.RefObject#refImmediatePackage()
     */
    @Override
    public RefPackage refImmediatePackage() {
        // Package and meta object are taken from this object's class proxy.
        return refGetClass().refImmediatePackage();
    }

    /**
     * @see javax.jmi.reflect.RefObject#refOutermostPackage()
     */
    @Override
    public RefPackage refOutermostPackage() {
        return refGetClass().refOutermostPackage();
    }

    /**
     * @see javax.jmi.reflect.RefObject#refMetaObject()
     */
    @Override
    public RefObject refMetaObject() {
        return refGetClass().refMetaObject();
    }

    /**
     * Sets the value of the named feature; this may be an attribute or a
     * reference.
     * 
     * @param name
     *            the name of the structural feature to set
     * @param value
     *            the value to be used for the named feature
     */
    @Override
    public void refSetValue(final String name, final Object value) {
        // Delegates to the feature setter, so attributes and references are handled the same way.
        mdfSetValue(name, value);
    }

    /**
     * Returns the value of the named feature; this may be an attribute or a
     * reference.
     * 
     * @param name
     *            the name of the structural feature to get
     * @return the value for the named feature
     */
    @Override
    public Object refGetValue(final String name) {
        // Delegates to the feature getter.
        return mdfGetValue(name);
    }

    protected void checkNearestCommonParentForCheckout(MDFObject source, final MDFObject target, final MDFRelationInfo relation) {
        // All checks are skipped when the repository does not check access.
        if (!repository.isCheckAccess()) {
            return;
        }
        MDFObject parent = null;
        Set<MDFReuseUnit> sourceReuseSet = null;
        Set<MDFReuseUnit> targetReuseSet = null;

        // With a missing end, only a composite relation yields a parent: the source when the
        // relation marks the source as composite, otherwise the target, which may itself be null.
        if (source == null || target == null) {
            if (relation.isToSourceIsComposite() || relation.isToTargetIsComposite()) {
                parent = relation.isToSourceIsComposite() ? source : target;
            }
        } else {
            // With both ends present and a composite relation, the composite end is the parent,
            // and each end's reuse units are its core and boundary units combined.
            if (relation.isToSourceIsComposite() || relation.isToTargetIsComposite()) {
                parent = relation.isToSourceIsComposite() ? source : target;
                sourceReuseSet = new HashSet<MDFReuseUnit>(source.mdfGetCoreOfReuseUnits());
                targetReuseSet = new HashSet<MDFReuseUnit>(target.mdfGetCoreOfReuseUnits());
                sourceReuseSet.addAll(source.mdfGetBoundaryOfReuseUnits());
                targetReuseSet.addAll(target.mdfGetBoundaryOfReuseUnits());
            } else {
                // For a non-composite relation, the nearest common parent and both ends' reuse
                // units come from the finder.
                NearestCommonParentFinder nearestParentFinder = new NearestCommonParentFinder(source, target);
                parent = nearestParentFinder.getNearestCommonParent();
                sourceReuseSet = nearestParentFinder.getReuseUnitsOfSource();
                targetReuseSet = nearestParentFinder.getReuseUnitsOfTarget();
            }

            // Each pair of source and target units is checked, so 2 source units and 3 target
            // units give 6 lookups. A common reuse unit parent that is neither checked out nor
            // scheduled for removal is recorded as missing CHECKED_OUT, or causes an exception
            // when results are not being collected.
            for (MDFReuseUnit sourceReuse : sourceReuseSet) {
                for (MDFReuseUnit targetReuse : targetReuseSet) {
                    MDFReuseUnit nearestReusableCommonParent = MDFObjectUtil.getNearestCommonReuseUnitParent(sourceReuse, targetReuse);
                    if (nearestReusableCommonParent != null && (!((MDFObject) nearestReusableCommonParent).mdfIsCheckedOut()) && !((MDFObjectStateFlags) nearestReusableCommonParent).isScheduledForRemove()) {
                        if (isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()) {
                            if (!repository.isIgnoreCheckinStatesInStorageForIllegalChanges()) {
                                repository._ignoreCheckInStatedAndLocksResult.putMissingArtefactState(MDFObjectWrapper.wrap(nearestReusableCommonParent), ModifiableState.CHECKED_OUT);
                            }
                        } else {
                            throw new MDFReuseUnitConstraintViolationException(nearestReusableCommonParent, source, "Relation not allowed to change, because it is part of checked in reuse unit");
                        }
                    }
                }
            }
        }

        // The reuse unit checks above have already run before this early return. The return covers
        // a source scheduled for removal, or a removed target on a non-composite relation.
        if (source instanceof MDFObjectStateFlags) {
            if ((((MDFObjectStateFlags) source).isScheduledForRemove()) || (!relation.isToSourceIsComposite() && !relation.isToTargetIsComposite() && target instanceof MDFObjectStateFlags && ((MDFObjectStateFlags) target).isScheduledForRemove())) {
                return;
            }
        }

        if (parent != null) {
            // Invisible reuse below the parent fails even when the parent is checked out.
            if (MDFObjectUtil.hasInvisibleReuse(parent)) {
                throw new InvisibleReuseException(parent);
            }
            if (!parent.mdfIsCheckedOut()) {
                // When results are collected, a parent that is not checked out is recorded instead
                // of raising an exception, unless checkin states in storage are ignored for
                // illegal changes.
                if (isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()) {
                    if (!repository.isIgnoreCheckinStatesInStorageForIllegalChanges()) {
                        repository._ignoreCheckInStatedAndLocksResult.putMissingArtefactState(MDFObjectWrapper.wrap(parent), ModifiableState.CHECKED_OUT);
                    }
                } else {
                    // Only when results are not collected does a locally recreated parent allow
                    // the change without being checked out.
                    if (((MDFObjectStateFlags) parent).isRecreatedLocally()) {
                        // object is ok,
                        return;
                    }
                    throw new GCheckOutViolationOfCommonParentException(MessageFormat.format("The common parent with uuid {0} is not checked out", parent.getUUID()), parent, source, target);
                }
            }
        }
    }

}
