package ru.jallezo.mdf.impl;

import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.log.Log;
import vellavex.mdf.exception.InvisibleChildrenException;
import vellavex.mdf.exception.InvisibleContextReuseException;
import vellavex.mdf.modification.ModifiableState;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;
import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import org.eclipse.core.runtime.IAdaptable;
import ru.jallezo.mdf.ext.IMDFAutoValueSetter;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFAutoCloseable;
import ru.jallezo.mdf.ext.MDFFile;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFReuseUnit;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.ext.event.RefuseReason;

import vi.mdf.nodsl.base.ReferencedByCodeGenerator;
import vi.mdf.nodsl.modeling.internal.authority.IInternalAccessRestricted;
import vi.mdf.nodsl.modeling.internal.autolock.IAutoLockable;
import vi.mdf.nodsl.modeling.util.deletion.DeletionPropagationFailedException;
import vi.mdf.nodsl.modeling.util.modification.ModifiableUtils;

@Deprecated
@ReferencedByCodeGenerator(since = "?")
public abstract class MDFObjectImpl extends MDFObjectDefaultImpl implements IAdaptable, IShadowableObject, Cloneable, IAutoLockable, IInternalAccessRestricted
{
    protected String _uuid = null;

    @ReferencedByCodeGenerator(since = "?")
    protected MContainer<?> _mdfContainer;

    private void internalMDFSetAutoValueCreation(String attributeName)
    {
        if (isScheduledForRemove() || !repository.isAutoValueEnabled(MDFTag.AUTO_VALUE_CREATION))
        {
            return;
        }
        try (MDFAutoCloseable autoOrMarkerAttributeSetting = repository.execWithAutoOrMarkerAttributeSetting())
        {
            for (IMDFAutoValueSetter valueSetter : repository.getAutoValueSetters())
            {
                valueSetter.setAutoValue(this, attributeName, MDFTag.AUTO_VALUE_CREATION);
            }
        }
    }

    protected void internalMorphReusedToRevisionBranch(MDFObject.IRevisionIncrementor revisionIncrementor, String destinationBranch)
    {
        throw new UnsupportedOperationException("morph to revision/branch it not supported on this object");
    }

    @Override
    public void mdfUpdateUUIDForContainer(boolean updateType) {
        // While a time slice is active, a non-shadow object forwards the update to its shadow
        // artifact and leaves its own UUID unchanged.
        if (repository.isTimeSliceActive() && !isShadowObject()) {
            checkTimeSliceTransaction(true);
            MDFObjectImpl shadowArtifact = getShadowArtifact(this, true);
            shadowArtifact.mdfUpdateUUIDForContainer(updateType);
            return;
        }

        // if there is no uuid everything is fine
        if (_uuid == null) {
            return;
        }

        ComposedUUID parsedUUID = ComposedUUIDParser.parseComposedUUID(_uuid);
        String objectUUID = parsedUUID.getObjectUUID();
        // For a root UUID with updateType set, the object part is taken from the container type,
        // so the root follows a changed container type.
        if (updateType && parsedUUID.isRoot()) {
            objectUUID = _mdfContainer.mdfGetContainerType().mdfGetObjectUUID();
        }
        String newUUID = MDFObjectUtil.composeUUID(
                this._mdfContainer,
                parsedUUID.isRoot(),
                objectUUID);
        if (repository.isCheckAccess()
                && isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()) {

            IgnoreCheckInStatesAndLocksResult ignoreCheckInStatesAndLocksResult =
                    this.repository.getIgnoreCheckInStatesAndLocksResult();

            // New objects and objects already locked by the current user need no lock entry; any
            // other object has its revision or branch part changed and must be recorded as needing
            // a lock.
            if(!refIsNewObject() && !refIsLockedByCurrentUser()) {
                // Revision or Branch-UUID was changed -> Artifact must be locked
                ignoreCheckInStatesAndLocksResult.putMissingArtefactState(this.wrap(), ModifiableState.LOCKED);
            }
            this.requestContextLockIfNecessary();
        }
        this.mdfInternalSetUUID(newUUID, false);
    }

    private void internalMDFDeleteAll()
    {
        this.checkExists();
        try {
            operationStarted();
            // With reusable containers, deleting a container root deletes every reuse of it, not
            // only this one.
            if (mdfGetOutermostPackage().hasReusableContainerSupport() && mdfIsMDFContainerRoot()) {
                internalMDFDeleteContainerRootAllReusages();
            } else {
                mdfDeleteInContext();
            }
        } finally {
            operationFinished();
        }
    }

    private void internalMDFDeleteContainerRootAllReusages() {
        Set<? extends MDFObject> reuses = MDFObjectUtil.getReUsesOfObject(this);

        for (MDFObject reused : reuses) {
            // Reuses already removed are skipped, so a reuse that an earlier deletion in this loop
            // removed is not deleted twice.
            if (!reused.refIsRemoved()) {
                reused.mdfDeleteInContext();
            }
        }
    }

    private void internalMDFDeleteContainerRootReusage() {

        // A deleted root that still has a parent container is detached here, so the container
        // hierarchy keeps no link to it.
        boolean inconsistentContainerState =
                mdfIsMDFContainerRoot()
                        && mdfGetMDFContainer() != null
                        && mdfGetMDFContainer().mdfGetParentContainer() != null;
        if (inconsistentContainerState) {
            // detach the deleted root from its parent container
            Log.warning("Object with UUID {0} was deleted but not removed from container hierarchy", new Object[]{getUUID()});
            mdfGetMDFContainer().mdfSetParentContainer(null);
        }
    }

    protected void internalMDFDeleteInContext()
    {
        // All checks run before operationStarted, so a rejected delete leaves no operation open
        // and changes nothing.
        this.checkReadOnlyForDelete();
        this.checkExists();
        this.internalCheckAccessForDelete();

        try
        {
            this.operationStarted(true);

            MDFObjectUtil.removeFromParent(this);

            if (mdfGetOutermostPackage().hasReusableContainerSupport()) {
               deleteContainer();
            }
            // This must run while _uuid still holds the UUID of the object being deleted, because
            // the revision and root flags of that UUID decide whether predecessor reuses get
            // flagged.
            handleNotLatestRevisionStatus(_uuid);
            this.removeCompositeElementsInContext();

            this.syncRemovalOfToInstanceRelations();

            // Cleanup runs with container sync, scope, dynamic loading and feature callbacks off
            // and read-only changes allowed, so it can clear every feature without loading or
            // rejecting anything.
            try (MDFAutoCloseable syncContainer = this.repository.execWithDisabledSyncContainers())
            {
                try (MDFAutoCloseable scope = this.repository.getMdfScopeHandler().execWithDisabledScope())
                {
                    try (MDFAutoCloseable dynamicLoad = repository.execWithDynamicLoadDisabled())
                    {
                        try (MDFAutoCloseable autoCloseable = this.repository.execWithAllowedReadOnlyChange())
                        {
                            try (MDFAutoCloseable featureChange =
                                         this.repository.execWithDisabledFeatureChangeCallbacks())
                            {
                                this.cleanup();
                            }
                        }
                    }
                }
            }
            repository.removeLastParentObject(this);
            mdfSetNameUniquenessSuffix(null);
            this.repository.removeArtifactFromAuthorityCaches(this);
            logRemove();

            // Dynamic loading is off during redo recording so that no other objects are loaded as
            // a side effect.
            try (MDFAutoCloseable dynamicLoad = repository.execWithDynamicLoadDisabled())
            {
                this.internalRedoRemove();
            }

        }
        finally
        {
            this.operationFinished();
        }
    }

    private void deleteContainer()
    {
        if (mdfIsMDFContainerRoot())
        {
            internalMDFDeleteContainerRootReusage();
        }
        else
        {
            MContainer<?> container = mdfGetMDFContainer();

            // An instance container whose only content is this object and that has no container
            // type is dropped along with it.
            if (container instanceof MContainerInstance && container.mdfGetContainedSize() == 1 &&
                    container.mdfGetContained().contains(this) && container.mdfGetContainerType() == null)
            {
                mdfGetOutermostPackage().removeReusedContainer((MContainerInstance<?>) container);
            }
        }
    }

    private void removeCompositeElementsInContext()
    {
        try (MDFAutoCloseable authority = this.repository.execWithAuthorityManagementDisabled())
        {
            try (MDFAutoCloseable scope = this.repository.getMdfScopeHandler().execWithDisabledScope())
            {
                try (MDFAutoCloseable syncContainers = this.repository.execWithDisabledSyncContainers())
                {
                    // delete the composite children in reverse order
                    try (MDFAutoCloseable dynamicLoad = this.repository.execWithDynamicLoadDisabled()) {
                        List<MDFObject> scheduledForRemove = new ArrayList<>();
                        for (MDFReference reference : mdfReferences(MDFReferenceIteratorKind.COMPOSITE_CHILDREN,
                                false)) {
                            reference.forEach(scheduledForRemove::add);
                        }
                        // Children are collected into a list first and then deleted from the last
                        // one back, so each deletion never modifies the reference collections
                        // still being walked.
                        ListIterator<MDFObject> i = scheduledForRemove.listIterator(scheduledForRemove.size());
                        while (i.hasPrevious()) {
                            MDFObject toDelete = i.previous();
                            ((MDFObjectImpl) toDelete).internalMDFDeleteInContext();
                        }
                    }
                }
            }
        }
    }

    private void internalCheckAccessForDelete()
    {
        // Access checks are skipped during cleanup or when the invisible-children exception is
        // disabled; unload and merge skip only the read and write checks, not the invisible reuse
        // check.
        if(!repository.isInCleanupState() && !repository.isInvisibleChildrenExceptionDisabled() )
        {
            try (MDFAutoCloseable authorityEnabled = this.repository.execWithAuthorityManagementEnabled())
            {
                try (MDFAutoCloseable dynamicLoadingDisabled = this.repository.execWithDynamicLoadDisabled())
                {
                    if(!this.repository.isInUnload() && !this.repository.isMerging())
                    {
                        if (!this.hasReadAccess() || this.mdfContainsInvisbleElementContents())
                        {
                            // A failing log call must not replace the InvisibleChildrenException
                            // thrown next.
                            try
                            {
                                Log.logInfoText("Invisible children metaclass: " + getClass().getName());
                            }
                            catch(Exception e)
                            {
                                // logging failures are ignored
                            }
                            throw new InvisibleChildrenException(this);
                        }
                        // A visible object is still rejected if it lacks write access itself or on
                        // either side of its composite relation.
                        if (!this.hasWriteAccess() || !this.canRemoveFromParent())
                        {
                            throw new DeletionPropagationFailedException(this);
                        }
                    }
                    if(hasInvisibleContextReuse(getReferenceObjectForTimeSlice(this))) {
                        Log.printInfoText("Delete reject for invisible reuse or artifact: " + this.mdfGetName()
                            + " - UUID: " + this.mdfGetUUID()
                            + " - XMI: " + this.mdfGetXMIID(), new Object[0]);
                        throw new InvisibleContextReuseException(this);
                    }
                }
            }
        }
    }


    private boolean canRemoveFromParent()
    {
        MDFRelationInfo compositionInfo = this.mdfGetImmediateCompositeRelationInfo();
        // An object without a composite relation has no parent link to check, so its removal is
        // allowed.
        if(compositionInfo != null)
        {
            // Both calls run before the result is tested, so a refuse event is fired for each side
            // that is not writable.
            boolean hasWriteAccessOnChildToParentRelation = checkWriteAccessOnMetaattribute(this, compositionInfo.getName());
            boolean hasWriteAccessOnParentToChildRelation =
                    checkWriteAccessOnMetaattribute(this.refImmediateComposite(), compositionInfo.getOppositeRoleName());
            if(hasWriteAccessOnChildToParentRelation && hasWriteAccessOnParentToChildRelation)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        return true;
    }

    /**
     * With rights management inactive no reuse counts as invisible; otherwise only the immediate
     * composite parent is checked.
     */
    private static boolean hasInvisibleContextReuse(MDFObject addedMDFObject) {
        if (!addedMDFObject.mdfGetOutermostPackage().isRightsManagementActive()) {
            return false;
        }

        MDFObject parent = addedMDFObject.refImmediateComposite();
        if (parent != null && MDFObjectUtil.hasInvisibleReuse(parent)) {
            return true;
        }
        return false;
    }

    private static boolean checkWriteAccessOnMetaattribute(MDFObject object, String attribute)
    {
        boolean hasWriteAccessOnRelation = object.mdfGetClass().hasWriteAccess(attribute);
        if(!hasWriteAccessOnRelation)
        {
            ((MDFOutermostPackageImpl)object.mdfGetOutermostPackage())
                    .fireRefuseActionAttributeChange(getReferenceObjectForTimeSlice(object), attribute,
                            RefuseReason.NOT_WRITABLE);
        }
        return hasWriteAccessOnRelation;
    }

    private void syncRemovalOfToInstanceRelations()
    {
        // Instance-of links are cleared only for reused objects; a collection target is emptied in
        // place, and a single target is unset only if it is not already scheduled for removal.
        if(MDFObjectUtil.isReUsed(getReferenceObjectForTimeSlice(this)))
        {
            try (MDFAutoCloseable enableAuth = this.repository.execWithTemporaryEnabledAuthority())
            {
                Iterator<MDFReference> instanceOfReferences = this.mdfCreateReferenceIterator(MDFReferenceIteratorKind.INSTANCE_OF, false);
                while (instanceOfReferences.hasNext())
                {
                    MDFReference instanceOfReference = instanceOfReferences.next();
                    Object target = instanceOfReference.getTarget();
                    if (target instanceof Collection) {
                        Collection<?> targetCollection = (Collection<?>) target;
                        targetCollection.clear();
                    } else if (target instanceof MDFObject && !((GMDObject) target).isScheduledForRemove()) {
                        mdfSetValue(instanceOfReference.getRoleName(), null);
                    }
                }
            }
        }
    }

    private void handleNotLatestRevisionStatus(String uuid)
    {
        MDFOutermostPackageImpl mdfGetOutermostPackage = (MDFOutermostPackageImpl) mdfGetOutermostPackage();
        if (!mdfGetOutermostPackage.hasReusableContainerSupport()) {
            return;
        }
        // Only an object that is checked out here but not in the database may re-mark its
        // predecessor reuses as the newest revision.
        boolean checkedOut = isCheckedout();
        if (checkedOut && !mdfIsCheckedOutInDB())
        {
            ComposedUUID parseComposedUUID = ComposedUUIDParser.parseComposedUUID(uuid);
            // Relative or null revisions, revision 0 and non-root UUIDs have no predecessor
            // revision to re-mark, so nothing is done for them.
            if (parseComposedUUID.isRevisionNullOrRelativeRevision() || parseComposedUUID.getRevisionAsNumber() == 0L || !parseComposedUUID.isRoot()) {
                return;
            }

            // The undo status flag set is saved here and restored in finally, so the extra flag
            // applies only to the revision re-marking even if it throws.
            int backupObjectStatusFlagConsideredForUndo = mdfGetOutermostPackage.getObjectStatusFlagConsideredForUndo();

            try {
                mdfGetOutermostPackage.addObjectStatusFlagConsideredForUndo(64);

                Set<MDFObject> predecessorReUses = MDFObjectUtil.getGetAllPredecessorReuses(mdfGetOutermostPackage, parseComposedUUID);

                for (MDFObject predecessorReUse : predecessorReUses) {
                    ((GMDObject) predecessorReUse).setNewestRevisionStatus(true);
                }
            } finally {
                mdfGetOutermostPackage.setObjectStatusFlagConsideredForUndo(backupObjectStatusFlagConsideredForUndo);
            }
        }
    }


    public void mdfDeleteAll() {
        // The whole delete-all runs with authority management off; the access checks of each
        // single delete enable it again where needed.
        this.repository.runAuthorityManagementDisabled((Runnable) this::internalMDFDeleteAll);
    }
    @Override
    public final void mdfDeleteInContext()
    {
        this.checkReadOnlyForDelete();
        // The undo flag set is restored in finally, so flag 512 stays in effect only for this
        // delete, including the nested deletes of composite children.
        int backupObjectStatusFlagConsideredForUndo = this.repository.getObjectStatusFlagConsideredForUndo();

        try {
            this.repository.addObjectStatusFlagConsideredForUndo(512);

            try (MDFAutoCloseable authorityDisabled = this.repository.execWithAuthorityManagementDisabled())
            {
                // An object whose tree is not locked yet is recorded as needing a tree lock before
                // the delete goes ahead.
                if (repository.isCheckAccess() && isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()) {
                    if(!ModifiableUtils.isTreeLocked(this)) {
                        repository.getIgnoreCheckInStatesAndLocksResult().putMissingArtefactState(
                                this.wrap(), ModifiableState.TREE_LOCKED);
                    }
                }

                // Children are marked before the actual delete starts, which lets the root test
                // below tell a parent that is being deleted apart from one that is not.
                markChildrenAsScheduledForRemove(this);
                if (this instanceof MDFReuseUnit) {
                    markReuseUnitChildrenAsScheduledForRemove((MDFReuseUnit) this);
                }

                String xmiid = this.getXMIID();
                String uuid = this.getUUID();
                boolean file = this instanceof MDFFile;

                MDFObject compositeParent = this.refImmediateComposite();
                // An object counts as the root of this delete when it has no composite parent or
                // its parent is not itself scheduled for removal, so a cascade is tagged only once
                // at its top.
                boolean isRoot = (compositeParent == null || !compositeParent.isScheduledForRemove());

                boolean tagRootDeletes = this.repository.isCreateDeleteRootTags();
                if (isRoot && tagRootDeletes) {
                    tagStartOfRootDelete(uuid, xmiid, file);
                }

                // The end tag is written in finally, so the start tag is always paired with an end
                // tag even when the delete throws.
                try {
                    internalMDFDeleteInContext();
                } finally {
                    if (isRoot && tagRootDeletes) {
                        tagEndOfRootDelete(uuid, xmiid, file);
                    }
                }
            }
        }finally
        {
            this.repository.setObjectStatusFlagConsideredForUndo(backupObjectStatusFlagConsideredForUndo);
        }
    }

}
