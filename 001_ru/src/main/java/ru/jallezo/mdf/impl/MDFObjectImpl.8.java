package ru.jallezo.mdf.impl;

import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerImpl;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.core.mm.container.MContainerTypeImpl;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.mmregistry.IMDFMetamodelMetadata;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.uuid.UUIDUtility;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;
import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.model.MDFDuplicateInSameVersionObjectException;
import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.utilities.mofmodel.MDFAccessUtility;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.NullProgressMonitor;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFAutoCloseable;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFReuseUnit;

import vi.mdf.nodsl.base.ReferencedByCodeGenerator;
import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.internal.authority.IInternalAccessRestricted;
import vi.mdf.nodsl.modeling.internal.autolock.IAutoLockable;

/**
 * Common behavior of all MDFObjects: container handling, cloning and uuid maintenance.
 */
@Deprecated
@ReferencedByCodeGenerator(since = "?")
public abstract class MDFObjectImpl extends MDFObjectDefaultImpl implements IAdaptable, IShadowableObject, Cloneable,
        IAutoLockable, IInternalAccessRestricted {
    /**
     * The unique identifier of this element.
     */
    protected String _uuid = null;

    /**
     * the mdfContainer in which this element is managed.
     */
    @ReferencedByCodeGenerator(since = "?")
    protected MContainer<?> _mdfContainer;

    @ReferencedByCodeGenerator(since = "9.5")
    protected void reloadIncompletelyLoadedArtefactsInCompositionTree() {
        // Lazy loading is checked on the time-slice reference object, not necessarily on this
        // object.
        MDFObjectImpl element = getReferenceObjectForTimeSlice(this);
        reloadIncompletelyLoadedArtefactsInCompositionTree(element);
    }

    private void reloadIncompletelyLoadedArtefactsInCompositionTree(MDFObject element) {
        // Only classes that trigger lazy loading have cached artefacts to load. Loading runs
        // without progress reporting.
        if (element.mdfGetClass().mdfIsTriggeredLazyLoading()) {
            ((IInternalMDFOutermostPackage) mdfGetOutermostPackage()).getIncompletelyLoadedArtefactsFacade()
                    .loadCachedArtefact(element, new NullProgressMonitor());
        }
    }

    /**
     * help method to clone common flags of reused originals to their clones.
     *
     * @param l_CE {@link CloneEnvironment}
     */
    private void mdfCloneFlags(CloneEnvironment l_CE) {
        for (Map.Entry<MDFObject, MDFObject> ll_Entry : l_CE._originalToClone.entrySet()) {
            MDFObjectImpl orig = (MDFObjectImpl) ll_Entry.getKey();
            if (!l_CE.isReuse(orig)) {
                // currently of no interest.
                continue;
            }
            MDFObject copy = ll_Entry.getValue();

            ((GMDObject) copy).setInvisibleReuse(orig.hasInvisibleReuse());
            // Checkout flags are copied only on request; the remaining flags are always copied for
            // reused originals.
            if (l_CE._copyCheckoutFlag) {
                copy.setCheckoutStatus(orig.isCheckedout());
                copy.setDBCheckoutStatus(orig.isCheckedoutInDatabase());
            }
            copy.setNewestRevisionStatus(orig.isNewestRevision());
            ((GMDObject)copy).setImported(orig.isImported());
        }
    }

    /**
     * handles the special case that an external relation should be cloned but the relation itself needs no lock on
     * its target.
     *
     * @param relInfo                  {@link MDFRelationInfo}
     * @param cloneEnvironment         {@link CloneEnvironment}
     * @param roleName                 name of the role of the relation
     * @param sourceType               meta class type of the source
     * @param targetType               meta class type of the target
     * @return true if the relation is registered to be set because its target needs no lock, false otherwise.
     * @see #cloneExternalRelation(MDFRelationInfo, MDFObject, CloneEnvironment)
     */
    protected boolean mdfIsCloneExternalRelationIfTargetNeedsNoLock(MDFRelationInfo relInfo,
                                                                    CloneEnvironment cloneEnvironment, String roleName,
                                                                    IMDFMetamodelMetadata.DomainMetaClassType sourceType,
                                                                    IMDFMetamodelMetadata.DomainMetaClassType targetType) {
        // Without an environment or without the option, the relation is never handled here.
        if (cloneEnvironment == null || !cloneEnvironment._copyExternalRelationsIfTargetNeedsNoLock) {
            // in doubt - no special handling needed.
            return false;
        }

        // When the copy stays within the same outermost package, relations that are multiple on
        // the source side and of kind "is type of" are left to the normal path.
        if (!cloneEnvironment._foreignDestinationOutermostPackage && //
                relInfo.isToSourceMultiple() && relInfo.isToSourceIsTypeOf()) {
            // multiple "is type of" relations are not handled here within the same outermost package.
            return false;
        }

        if (cloneEnvironment.isReuse(this)) {
            // For reused elements, relations that exist only in the sync context are never copied.
            Set<String> synhcontextOnlyRelations = mdfGetSyncContextOnlyRelations();
            if (synhcontextOnlyRelations.contains(roleName)) {
                // don't copy the context only relations from this target.
                return false;
            }
        }

        // check if relation needs lock in a way that copy operation should be withdrawn as well.
        final boolean functionalRelation = relevantForCopyExternalRelations(sourceType, targetType);
        EnumSet<MDFAccessUtility.Lock> requiredLocks = MDFAccessUtility.detectAllNecessaryLocks(this, null, relInfo);
        boolean hasMandatoryLockOnRelation = requiredLocks.contains(MDFAccessUtility.Lock.TARGET)
                || requiredLocks.contains(MDFAccessUtility.Lock.TARGET_SHARED);
        // Relations that are functional or need a target lock are collected for a later extra copy
        // and return false here. Only lock-free relations that structured sync does not deny are
        // registered and return true.
        if (functionalRelation || hasMandatoryLockOnRelation) {
            // such relations will be copied additionally.
            cloneEnvironment.addExternalRelations(this, roleName);
            return false;
        } else {
            if (repository.deniedByStructuredSync(this, relInfo, roleName)) {
                return false;
            }

            cloneEnvironment.addRelationSetBytargetNeedsNoLock(this, roleName);
            return true;
        }
    }

    /**
     * Clones an external relation of this element to the given target.
     *
     * @see CloneExternalRelationHelper
     */
    @ReferencedByCodeGenerator(since = "?")
    protected boolean cloneExternalRelation(final MDFRelationInfo relInfo, final MDFObject target,
                                            final CloneEnvironment context) {
        return CloneExternalRelationHelper.cloneExternalRelation(this, relInfo, target, context);
    }

    /**
     * Like cloneExternalRelation(MDFRelationInfo, MDFObject, CloneEnvironment)
     * but here with option to handle proxy targets.
     */
    @ReferencedByCodeGenerator(since = "?")
    protected boolean cloneExternalRelation(final MDFRelationInfo relInfo, final Object target,
                                            final CloneEnvironment context) {
        boolean handled = CloneExternalRelationHelper.cloneExternalRelation(this, relInfo, target,
                context);
        // A handled relation, or a reuse-unit aggregation kept under preserved uuids, whose target
        // is a proxy is deferred and reported as not handled. The caller must therefore not treat
        // it as finished.
        if ((handled || isReusunitAggregation(relInfo, context))
                && target instanceof AbstractMDFObjectProxy) {
            // proxy targets are registered and handled after all relations were cloned
            context.addProxyRelation(this, relInfo, (AbstractMDFObjectProxy) target);
            handled = false;
        }
        return handled;
    }

    private boolean isReusunitAggregation(MDFRelationInfo relInfo, CloneEnvironment cloneEnvironment) {
		// True only if this element is a reuse unit, the opposite role is a reuse-unit
		// aggregation, and element uuids are preserved.
		if (this instanceof MDFReuseUnit && relInfo.getOppositeRelationInfo().isRUAggregation()
				&& cloneEnvironment._preserveElementUUIDs) {
			return true;
		}

		return false;
	}

    /**
     * Activates the {@link MContainerImpl} {@link MContainerImpl#activateSynchronization()} of all containers of the
     * clone environment to activate back synchronization after cloning.
     * @param l_CE {@link CloneEnvironment}
     */
    public static final void mdfActivateContainerSynchronization(CloneEnvironment l_CE) {
        // Each container in the environment must be an MContainerImpl, otherwise the cast fails.
        for (MContainer<?> container : l_CE._mdfContainers) {
            ((MContainerImpl) container).activateSynchronization();
        }
    }

    /**
     * Deactivates the {@link MContainerImpl} {@link MContainerImpl#deactivateSynchronization()} of all containers of
     * the clone environment to suspend synchronization while cloning.
     * @param l_CE {@link CloneEnvironment}
     */
    public static final void mdfDeactivateContainerSynchronization(CloneEnvironment l_CE) {
        for (MContainer<?> container : l_CE._mdfContainers) {
            ((MContainerImpl) container).deactivateSynchronization();
        }
    }

    /**
     * Default implementation - to be provided by concrete classes.
     */
    @ReferencedByCodeGenerator(since = "?")
    public MDFObject internalClone(CloneEnvironment cloneEnvironment) {
        throw new UnsupportedOperationException("not implemented here - sub-class-mission");
    }

    /**
     * Clones the relations of all originals of the clone environment while container synchronization, feature change
     * callbacks and reuse unit constraint checks are disabled.
     *
     * @param cloneEnvironment
     */
    @ReferencedByCodeGenerator(since = "?")
    public void cloneRelations(CloneEnvironment cloneEnvironment) {
        // Container synchronization is reactivated only on the normal path; if an exception is
        // thrown, the containers stay deactivated. Any throwable, including checked ones from
        // closing the resources, is rethrown unchanged.
        try {
            mdfDeactivateContainerSynchronization(cloneEnvironment);

            // Both try-with-resources blocks restore the repository state even if cloning throws.
            // They are closed in reverse order: the reuse-unit constraint checks are restored
            // first, then the feature change callbacks. Proxy relations, flag copying and
            // reactivation therefore still run with callbacks disabled.
            try (MDFAutoCloseable enableFCBC = repository.execWithDisabledFeatureChangeCallbacks()) {
                try (MDFAutoCloseable disableCheckingConstraintAdv = repository
                        .execWithDisabledCheckingReuseUnitConstraints()) {

                    // Within the same outermost package a single pass over the originals is
                    // enough, because no further originals are expected to be added.
                    if (!cloneEnvironment._foreignDestinationOutermostPackage) {
                        for (MDFObject ll_Original : cloneEnvironment._originalToClone.keySet()) {
                            ((MDFObjectImpl) ll_Original).internalCloneRelations(cloneEnvironment);
                        }
                    } else {
                        // exact clone into foreign repository.
                        // cloning relations may add further originals, so repeat until no new one is found.
                        Set<MDFObject> ll_Processed = new HashSet<>(cloneEnvironment._originalToClone.keySet().size());
                        // The key set is copied on every pass because internalCloneRelations may
                        // add originals to _originalToClone while it is being iterated. The loop
                        // ends only after a full pass over the copy finds no unprocessed original;
                        // ll_Processed makes sure each original is cloned once.
                        do {
                            boolean newObjectFound = false;
                            final Set<MDFObject> ll_CopyOfOriginalToClone = new HashSet<>(
                                    cloneEnvironment._originalToClone.keySet());
                            for (MDFObject ll_Original : ll_CopyOfOriginalToClone) {
                                if (ll_Processed.add(ll_Original)) {
                                    // this artifact is new - mark it to receive a reloop.
                                    newObjectFound = true;
                                    ((MDFObjectImpl) ll_Original).internalCloneRelations(cloneEnvironment);
                                }
                            }

                            if (!newObjectFound) {
                                // exit loop.
                                break;
                            }
                        } while (true);
                    }
                }

                // Proxy relations that were deferred in cloneExternalRelation(MDFRelationInfo,
                // Object, CloneEnvironment) are resolved only after every original's relations
                // have been cloned.
                cloneEnvironment.handleProxyRelations();
                if (cloneEnvironment._evaluateSyncValidators) {
                    removeNotSyncedArtifacts(cloneEnvironment, this);
                }

                // Flags are copied after the relation cloning so that cloning cannot overwrite
                // them. Only reused originals are affected.
                mdfCloneFlags(cloneEnvironment);

                // now the cloning has finished, the new object trees can be
                // synchronized by again activating synchronization.
                mdfActivateContainerSynchronization(cloneEnvironment);

                notifyCloneRelationService(cloneEnvironment);
            }
        } catch (Throwable thrown) {
            // rethrows the original throwable, also checked ones from closing the resources
            throw rethrow$(thrown);
        }
    }

    /**
     * Copies the common attributes of this element to the clone.
     *
     * @param copy
     * @param cloneEnvironment
     */
    @ReferencedByCodeGenerator(since = "?")
    protected void cloneAttributes(final MDFObject copy, final CloneEnvironment cloneEnvironment) {
        ((GMDObject) copy).setHiddenChildrenChanged(hasHiddenChildrenChanged());
        // A copy into a foreign package keeps the original's derivative flag. A reused element
        // always becomes derivative. In any other case the flag is left untouched.
        if (cloneEnvironment._foreignDestinationOutermostPackage) {
            // use the value of the original object
            copy.setDerivative(this.isDerivative());
        }
        else if (cloneEnvironment.isReuse(this)) {
            copy.setDerivative(true);
        }
    }

    /**
     * Default implementation - to be provided by concrete classes.
     *
     * @param cloneEnvironment
     * @param copy             don't confuse it with frameworks notion of toClone.
     */
    @ReferencedByCodeGenerator(since = "?")
    public void cloneChildren(CloneEnvironment cloneEnvironment, MDFObject copy) {
        throw new UnsupportedOperationException("not implemented here - sub-class-mission");
    }

    /**
     * Default implementation - to be provided by concrete classes.
     *
     * @param cloneEnvironment
     */
    public void internalCloneRelations(CloneEnvironment cloneEnvironment) {
        throw new UnsupportedOperationException("not implemented here - sub-class-mission");
    }

    /**
     * Calls {@link #mdfPrepareElementBeforeLink(Object, int, String, int, String)} while the synchronization of the
     * container types of this element and of the given element is deactivated.
     *
     * @param obj              the element to prepare
     * @param roleId
     * @param roleName
     * @param oppositeRoleId
     * @param oppositeRoleName
     * @return the prepared element, the parameter itself if no reusable container support is given.
     */
    @ReferencedByCodeGenerator(since = "?")
    public final Object mdfPrepareElementBeforeWithDeactivatedContainerSync(Object obj, int roleId, String roleName,
                                                                            int oppositeRoleId, String oppositeRoleName) {
        // Without reusable container support, the element is returned unchanged and no
        // synchronization is touched.
        if (!mdfGetOutermostPackage().hasReusableContainerSupport()) {
            return obj;
        }
        final MContainer<?> ownersMdfContainer = mdfGetMDFContainer();
        // Either container or container type may be null; synchronization is toggled only for
        // those that exist.
        final MContainerType<?> ownersMdfContainerType = ownersMdfContainer != null
                ? ownersMdfContainer.mdfGetContainerType() : null;
        final MContainer<?> elementsMdfContainer = obj instanceof MDFObject ? ((MDFObject) obj).mdfGetMDFContainer()
                : null;
        final MContainerType<?> elementsMdfContainerType = elementsMdfContainer != null
                ? elementsMdfContainer.mdfGetContainerType() : null;
        try {
            if (ownersMdfContainerType != null) {
                ((MContainerTypeImpl) ownersMdfContainerType).deactivateSynchronization();
            }
            if (elementsMdfContainerType != null) {
                ((MContainerTypeImpl) elementsMdfContainerType).deactivateSynchronization();
            }
            // In finally, synchronization is reactivated in the reverse order of deactivation,
            // even if the preparation throws.
            obj = mdfPrepareElementBeforeLink(obj, roleId, roleName, oppositeRoleId, oppositeRoleName);
        } finally {
            if (elementsMdfContainerType != null) {
                ((MContainerTypeImpl) elementsMdfContainerType).activateSynchronization();
            }
            if (ownersMdfContainerType != null) {
                ((MContainerTypeImpl) ownersMdfContainerType).activateSynchronization();
            }
        }

        return obj;
    }

    /**
     * @param obj
     * @param roleId
     * @param roleName
     * @param oppositeRoleId
     * @param oppositeRoleName
     * @return the given element
     */
    public Object mdfPrepareElementBeforeLink(final Object obj, final int roleId, final String roleName,
                                              final int oppositeRoleId, final String oppositeRoleName) {
        // empty implementation - can be overridden.
        return obj;
    }

    /**
     * NOP implementation.
     *
     * @param uomName name of the attribute
     * @return null
     * @see MDFObject#mdfGetUnit(String)
     */
    @ReferencedByCodeGenerator(since = "?")
    public String mdfGetUnit(String uomName) {
        // empty implementation - can be overriden by code-generator if necessary
        return null;
    }

    /**
     * NOP implementation, see documentation of {@link #mdfGetUnit(String)}.
     *
     * @param uomName
     * @return false
     */
    @ReferencedByCodeGenerator(since = "?")
    public boolean mdfHasUnit(String uomName) {
        // empty implementation - can be overriden by code-generator if necessary
        return false;
    }

    @ReferencedByCodeGenerator(since = "?")
    public void mdfSwitchToMDFContainer(MContainer<?> newContainer) {
        // A null container is rejected before any state is changed.
        Objects.requireNonNull(newContainer, "newContainer must not be null.");

        // While a time slice is active, the change is applied to the shadow artifact instead of
        // this object. The recursive call stops because the shadow returns true for
        // isShadowArtifact.
        if (repository.isTimeSliceActive() && !isShadowArtifact()) {
            checkTimeSliceTransaction(true);
            MDFObjectImpl shadow = getShadowArtifact(this, true);
            shadow.mdfSwitchToMDFContainer(newContainer);
            return;
        }

        boolean newContainerIsRoot = false;
        boolean oldContainerIsRoot = mdfIsMDFContainerRoot();

        // All container bookkeeping below uses the time-slice reference object rather than this
        // object, so that container membership stays consistent with the shadow.
        MDFObjectImpl mdfObjectReference = getReferenceObjectForTimeSlice(this);
        // only true if this object was root and is reused
        final boolean isReUsed = oldContainerIsRoot && MDFObjectUtil.isReUsed(mdfObjectReference);

        if (_mdfContainer != null) {
            if (!mdfIsPossibleMDFContainerRoot() && mdfIsMDFContainerRoot()) {
                // this object may not be root.
                handleImpossibleContainerRoot(newContainer);
            } else {
                // The uuid is rebuilt only when the container actually changes and the old
                // container's uuid was recorded as an illegal reusage.
                if (!Objects.equals(newContainer.getUUID(), _mdfContainer.getUUID())) {
                    ComposedUUID oldVersionObject = repository
                            .getOldVersionObjectUUIDForIllegalReusageUUID(_mdfContainer.getUUID());
                    if (oldVersionObject != null) {
                        ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(getUUID());
                        String localReuseSequenceUUIDPart = oldVersionObject.getLocalReuseSequence() > 0
                                ? "\\" + Integer.toString(oldVersionObject.getLocalReuseSequence())
                                : "";
                        // The new object uuid is an MD5 hash of the new root's type uuid, this
                        // element's object uuid, the optional local reuse sequence and the old
                        // version object's object uuid, joined by backslashes. For example, a
                        // sequence of 2 adds "\2" after the object uuid, while a sequence of 0
                        // adds nothing. Hashing the same inputs always yields the same uuid, so
                        // repeating the move gives the same identity.
                        String toHash = ((MDFObject) newContainer.mdfGetRoot()).mdfGetTypeUUID() + "\\"
                                + composedUUID.getObjectUUID() + localReuseSequenceUUIDPart + "\\"
                                + oldVersionObject.getObjectUUID();
                        String newObjectUUID = UUIDUtility.createMD5HashUUID(toHash);

                        composedUUID.setObjectUUID(newObjectUUID);

                        MDFObject newVersionObject = newContainer.mdfGetRoot();

                        // build new uuid.
                        mdfInternalSetUUIDWithoutCheck(composedUUID.toString());

                        setCheckoutStatus(((GMDObject) newVersionObject).isCheckedout());
                        setDBCheckoutStatus(((GMDObject) newVersionObject).isCheckedoutInDatabase());
                        setNewestRevisionStatus(((GMDObject) newVersionObject).isNewestRevision());
                    }
                }
            }

            // stays root if it was root of the old container and the new container has no other root.
            if (_mdfContainer.mdfGetRoot() == this
                    && (newContainer.mdfGetRoot() == null || newContainer.mdfGetRoot() == this)) {
                newContainerIsRoot = true;
            }

            if (_mdfContainer != newContainer) {
                _mdfContainer.mdfRemoveContainedElement(mdfObjectReference);
            }

            // The old container is dismantled if it loses its root, either because this element
            // was its root or because it is now empty. A container type whose last instance is
            // removed is also dropped from the repository.
            if (!newContainerIsRoot && (oldContainerIsRoot || _mdfContainer.mdfGetContainedSize() == 0)) {
                // the old container loses its root and is removed from the reuse container collections
                _mdfContainer.mdfSetRoot(null);
                if (_mdfContainer instanceof MContainerType) {
                    repository.removeReusableContainer((MContainerType<?>) _mdfContainer);
                } else if (_mdfContainer instanceof MContainerInstance) {
                    if (_mdfContainer.mdfGetContainerType() != null) {
                        MContainerType<?> containerType = _mdfContainer.mdfGetContainerType();
                        ((MContainerTypeImpl) containerType).mdfRemoveInstance((MContainerInstance) _mdfContainer);
                        if (containerType.mdfGetInstances().isEmpty()) {
                            repository.removeReusableContainer(containerType);
                        }
                    }
                    repository.removeReusedContainer((MContainerInstance) _mdfContainer);
                }
            }
        }

        ComposedUUID parsedUUID = null;
        if (_uuid != null) {
            parsedUUID = ComposedUUIDParser.parseComposedUUID(_uuid);
        }
        String oldBranchUUID;
        String typeUUID = parsedUUID == null ? null : parsedUUID.getObjectUUID();

        // already contained as instance => check for same typeuuid within the new version object.
        if (newContainer instanceof MContainerInstance) {
            MDFObject elemment = newContainer.mdfGetElementByTypeUUID(typeUUID);
            if (elemment != null && mdfObjectReference != elemment) {
                String errorMsg = new StringBuilder("Artefact of type ")
                        .append(mdfGetClass().mdfGetMofName())
                        .append(" with UUID ")
                        .append(getUUID())
                        .append(" already exist in VersionObject ")
                        .append(newContainer.mdfGetRoot())
                        .toString();
                throw new MDFDuplicateInSameVersionObjectException(errorMsg);
            }
        }

        // The old container is kept to decide, further below, whether the element was added to a
        // new container and whether the hierarchy must be ensured.
        MContainer<?> oldMDFContainer = _mdfContainer;
        // now the container can be switched
        _mdfContainer = newContainer;

        if (newContainer != oldMDFContainer) {
            _mdfContainer.mdfAddContainedElement(mdfObjectReference);
        }

        // A change of root status changes the type uuid. While the instances are handled, extra
        // status flags are included in undo tracking, and the previous flag set is always restored
        // in finally.
        if (oldContainerIsRoot != newContainerIsRoot && !repository.isExtendedMoveDisabled()) {
            // old and new container roots are differently, handle typeuuids
            LastParentInfo lastParentInfo = repository.getLastParentObject(mdfObjectReference);
            if (lastParentInfo != null) {
                // save old flags
                int backup = repository.getObjectStatusFlagConsideredForUndo();
                try {
                    // add the status flags to consider for undo while the instances are handled
                    repository.addObjectStatusFlagConsideredForUndo(32);
                    repository.addObjectStatusFlagConsideredForUndo(1024);
                    repository.addObjectStatusFlagConsideredForUndo(64);
                    repository.addObjectStatusFlagConsideredForUndo(8192);
                    repository.addObjectStatusFlagConsideredForUndo(4);
                    repository.addObjectStatusFlagConsideredForUndo(8388608);
                    repository.addObjectStatusFlagConsideredForUndo(2);
                    repository.addObjectStatusFlagConsideredForUndo(1);
                    setLockStatus(false);

                    handleTypeOfInstances(newContainer.mdfGetRoot(), lastParentInfo, isReUsed);
                    setCheckoutStatus(true);

                    // and new base to string
                    typeUUID = mdfGetTypeUUID();
                } finally {
                    // reset to saved old flags
                    repository.setObjectStatusFlagConsideredForUndo(backup);
                }
            }
        }
        // we're finished processing, dont need the last parent anymore
        repository.removeLastParentObject(mdfObjectReference);

        String newBranchUUID = newContainer.mdfGetContainerType() == null ? null
                : newContainer.mdfGetContainerType().mdfGetBranch();
        String oldBranchUUIDFromParsedUUID = parsedUUID == null ? null : parsedUUID.getBranchUUID();
        // Branch and revision are taken from the new container type whenever they differ from the
        // parsed uuid; otherwise the parsed values are kept. Both may be null when the container
        // has no type.
        if (!Objects.equals(newBranchUUID, oldBranchUUIDFromParsedUUID)) {
            oldBranchUUID = newBranchUUID;
        } else {
            // branchUUID is unchanged
            oldBranchUUID = oldBranchUUIDFromParsedUUID;
        }
        String newContextUUID = newContainer instanceof MContainerInstance ? newContainer.getUUID() : null;
        String newRevision = newContainer.mdfGetContainerType() == null ? null
                : newContainer.mdfGetContainerType().mdfGetRevision();
        String oldRevisionFromParsedUUID = parsedUUID == null ? null : parsedUUID.getRevision();
        String oldRevision;
        if (!Objects.equals(newRevision, oldRevisionFromParsedUUID)) {
            oldRevision = newRevision;
        } else {
            // revision is unchanged
            oldRevision = oldRevisionFromParsedUUID;
        }
        // Without a parsed uuid, or when type handling gives none, no uuid can be composed, so the
        // method fails here. The container switch above has already been applied by then.
        if (typeUUID == null) {
            throw new MDFRuntimeException("artifact has no uuid (" + getXMIID() + "): " + this);
        }
        // The composed uuid keeps the type uuid from the old uuid (or the recomputed one after
        // type handling), takes the context uuid only from a container instance, and carries a
        // local reuse sequence only when the element is root; a non-root element always gets
        // sequence 0.
        String uuid = ComposedUUIDParser.composeUUID(//
                newContextUUID, //
                newContainerIsRoot, //
                typeUUID, //
                oldRevision, //
                oldBranchUUID, //
                newContainerIsRoot ? newContainer.mdfGetLocalReuseSequence() : 0);
        mdfInternalSetUUID(uuid, false);

        if (!mdfIsMDFContainerRoot()) {
            // this object is no longer root, so take over the checkout state of the container root
            setCheckoutStateOfContainerRoot();
        }

        // The container hierarchy is ensured only when the container changed, the old uuid had a
        // context, and the element either became root from non-root or is not root at all.
        if (oldMDFContainer != _mdfContainer && parsedUUID != null && parsedUUID.getContextUUID() != null
                && ((!oldContainerIsRoot && mdfIsMDFContainerRoot()) || !mdfIsMDFContainerRoot())) {
            // the container changed within a context, so the container hierarchy has to be ensured
            ensureContainerHierarchy(mdfObjectReference);
        }
    }

    /**
     * Handles an element that may not be root: remembers its uuid as illegal reusage and rebuilds it within the root
     * of the new container.
     *
     * @param newContainer the {@link MContainer} this element is switched to.
     */
    private void handleImpossibleContainerRoot(MContainer<?> newContainer) {
        // remember illegal reusage uuid
        ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(getUUID());
        // The old uuid is recorded under its context uuid before it is rewritten, so a later
        // switch can look it up through getOldVersionObjectUUIDForIllegalReusageUUID.
        repository.addIllegalReusageUUID(composedUUID.getContextUUID(), composedUUID);

        MDFObject versionObject = newContainer.mdfGetRoot();
        // Without a root in the new container, only the illegal reusage is recorded and the uuid
        // stays unchanged.
        if (versionObject != null) {
            // only reset state if version object was found
            composedUUID.setContextUUID(versionObject.mdfGetMDFContainer().getUUID());
            // not root anymore
            composedUUID.setRoot(false);
            // no revision if it is no root
            composedUUID.setRevision(null);
            // neither a branchuuid
            composedUUID.setBranchUUID(null);

            String localReuseSequenceUUIDPart = composedUUID.getLocalReuseSequence() > 0
                    ? "\\" + Integer.toString(composedUUID.getLocalReuseSequence())
                    : "";
            // Same hash scheme as in mdfSwitchToMDFContainer, but without the old version object's
            // uuid: root type uuid, a backslash, the object uuid, then the optional "\sequence"
            // part.
            String toHash = versionObject.mdfGetTypeUUID() + "\\" + composedUUID.getObjectUUID()
                    + localReuseSequenceUUIDPart;
            String newObjectUUID = UUIDUtility.createMD5HashUUID(toHash);
            composedUUID.setObjectUUID(newObjectUUID);

            // build new uuid
            mdfInternalSetUUIDWithoutCheck(composedUUID.toString());

            // take over the states of the version object
            setCheckoutStatus(((GMDObject) versionObject).isCheckedout());
            setDBCheckoutStatus(((GMDObject) versionObject).isCheckedoutInDatabase());
            setNewestRevisionStatus(((GMDObject) versionObject).isNewestRevision());
        }
    }
}
