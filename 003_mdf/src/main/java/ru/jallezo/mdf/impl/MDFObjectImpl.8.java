/*
 * Moves an object from one MDF container to another and rewrites its composed UUID from the target
 * container: context, root flag, object part, revision, branch and reuse sequence. It also updates
 * old and new container membership, the root of each container and the reusable and reused
 * container records held by the repository. When the object's root state changes and the
 * repository holds a last-parent record, typeof relations are rebuilt by cloning the object,
 * swapping UUID and XMI id with the clone and reattaching the typeof targets. The static sync
 * helpers package relation and delete edits as change records and apply them to the object's
 * container with authority management disabled.
 */
package ru.jallezo.mdf.impl;
import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerImpl;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.core.mm.container.MContainerTypeImpl;
import vellavex.core.mm.container.MDFDeleteChange;
import vellavex.core.mm.container.MDFRelationChange;
import vellavex.mdf.modification.ModifiableState;
import vellavex.mdf.util.UUIDFactory;
import vellavex.utilities.ObjectUtils;
import vellavex.utilities.uuid.UUIDUtility;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;
import com.elredor.generalStore.model.MDFDuplicateInSameVersionObjectException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import almeRel.MDFObjectStateFlags;

import org.eclipse.core.runtime.IAdaptable;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;

/*
 * Moves an object between MDF containers, handles reused objects and typeof instances,
 * switches UUIDs with clones, and synchronizes relation and container changes.
 */
public abstract class MDFObjectImpl extends MDFFeaturedImpl implements Cloneable, IAdaptable, IShadowableObject, MDFObject {
    /**
     * Composed UUID string of this object; the switch parses it before writing the new one, and a
     * null value leaves the object part of the recomposed UUID null.
     */
    protected String _uuid = null;
    /**
     * Container that currently holds this object; the switch compares it by identity with the
     * target to decide whether membership must be removed and added.
     */
    protected MContainer<?> _mdfContainer;
    private static final MDFObject[] EMPTY_MDFOBJECT_ARRAY;

    /**
     * Precondition: the target container must be non-null, because its type and root are read
     * unconditionally. Within an active time slice the call is passed to the shadow artifact, so
     * only shadow objects or objects outside a time slice run the body.
     */
    public void mdfSwitchToMDFContainer(MContainer<?> _newMDFContainer) {
        if(repository.isTimeSliceActive())
        {
            checkTimeSliceTransaction(true);
            // The early return stops the non-shadow object from being moved as well; only its
            // shadow changes container.
            if(!isShadowObject())
            {
                ((MDFObjectImpl)getShadowArtifact(this, true)).mdfSwitchToMDFContainer(_newMDFContainer);
                return;
            }
        }
        boolean isRoot = false;
        // Captured before any container change, because the root checks below and the hierarchy
        // step at the end compare the old root state with the new one.
        boolean wasRoot = mdfIsMDFContainerRoot();
        // From here on, container membership and last-parent lookups use this reference object,
        // which is the original object of the time slice.
        MDFObjectImpl refObj = this;
        //-- the original object of the time slice
        refObj = getReferenceObjectForTimeSlice((MDFObjectImpl)refObj);

        //-- the object was the root of a reused container
        boolean wasReusedRoot = wasRoot && MDFObjectUtil.isReUsed(refObj);

        //-- the old container is set
        if (_mdfContainer != null) {
            // Currently a container root but no longer allowed to be one: the UUID is treated as
            // illegally reused and is rebuilt for the target root's context.
            if ((!mdfIsPossibleMDFContainerRoot() && mdfIsMDFContainerRoot())) {
                //-- illegal reused element: the illegal and the correct UUID must be calculated
                ComposedUUID illegalUUID = ComposedUUIDParser.parseComposedUUID(getUUID());
                // Registered under its old context so that a later switch out of that context can
                // find it again through getOldVersionObjectUUIDForIllegalReusageUUID.
                repository.addIllegalReusageUUID(illegalUUID.getContextUUID(), illegalUUID);

                // With no root in the target container the UUID and the status flags are left
                // untouched.
                MDFObject newRoot = _newMDFContainer.mdfGetRoot();
                if (newRoot != null) {
                    illegalUUID.setContextUUID(newRoot.mdfGetMDFContainer().getUUID());
                    illegalUUID.setRoot(false);
                    illegalUUID.setRevision(null);
                    illegalUUID.setBranchUUID(null);
                    // Example: target root type UUID T, object part O and reuse sequence 2 give
                    // the hash input "T\O\2"; with sequence 0 the input is "T\O" and no sequence
                    // segment is added.
                    String sequence = "";
                    if (illegalUUID.getLocalReuseSequence() > 0) {
                        sequence = "\\" + Integer.toString(illegalUUID.getLocalReuseSequence());
                    }
                    String hashInput = newRoot.mdfGetTypeUUID() + "\\" + illegalUUID.getObjectUUID() + sequence;
                    illegalUUID.setObjectUUID(UUIDUtility.createMD5HashUUID(hashInput));

                    // The unchecked setter is used because this UUID is an intermediate value; the
                    // fully composed UUID is set further down.
                    mdfInternalSetUUIDWithoutCheck(illegalUUID.toString());

                    // Checkout, database checkout and newest-revision state follow the new root;
                    // the cast requires the root to implement MDFObjectStateFlags.
                    setCheckoutStatus(((MDFObjectStateFlags) newRoot).isCheckedout());
                    setDBCheckoutStatus(((MDFObjectStateFlags) newRoot).isCheckedoutInDatabase());
                    setNewestRevisionStatus(((MDFObjectStateFlags) newRoot).isNewestRevision());
                }
            } else if (!ObjectUtils.equalsSafely(_newMDFContainer.getUUID(), _mdfContainer.getUUID())) {
                // Only applies when the old container's UUID was recorded as an illegal reuse;
                // otherwise a move between different containers keeps the current UUID at this
                // stage.
                ComposedUUID oldContext = repository.getOldVersionObjectUUIDForIllegalReusageUUID(_mdfContainer.getUUID());
                if (oldContext != null) {
                    ComposedUUID uuid = ComposedUUIDParser.parseComposedUUID(getUUID());
                    String sequence = "";
                    if (oldContext.getLocalReuseSequence() > 0) {
                        sequence = "\\" + Integer.toString(oldContext.getLocalReuseSequence());
                    }
                    // Like the hash above but with the old context's object part appended as a
                    // fourth segment, e.g. "T\O\2\C" for old object part C.
                    String hashInput = _newMDFContainer.mdfGetRoot().mdfGetTypeUUID() + "\\" + uuid.getObjectUUID() + sequence + "\\" + oldContext.getObjectUUID();
                    uuid.setObjectUUID(UUIDUtility.createMD5HashUUID(hashInput));

                    MDFObject newRoot = _newMDFContainer.mdfGetRoot();
                    mdfInternalSetUUIDWithoutCheck(uuid.toString());

                    setCheckoutStatus(((MDFObjectStateFlags) newRoot).isCheckedout());
                    setDBCheckoutStatus(((MDFObjectStateFlags) newRoot).isCheckedoutInDatabase());
                    setNewestRevisionStatus(((MDFObjectStateFlags) newRoot).isNewestRevision());
                }
            }

            // isRoot becomes true only if this object roots the old container, the target has no
            // root or is rooted by this object, and the target's root type accepts this class.
            if (_mdfContainer.mdfGetRoot() == this) {
                if (_newMDFContainer.mdfGetRoot() == null ||
                        _newMDFContainer.mdfGetRoot() == this) {
                    Class<?> rootType = _newMDFContainer.mdfGetRootType();
                    if (rootType.isAssignableFrom(getClass())) {
                        isRoot = true;
                    }
                }
            }

            //-- the element is being removed from the old container
            if (_mdfContainer != _newMDFContainer) {
                _mdfContainer.mdfRemoveContainedElement(refObj);
            }


            //-- the container removing has to be done
            if (!isRoot && wasRoot) {
                    _mdfContainer.mdfSetRoot(null);

                if (_mdfContainer instanceof MContainerType) {
                    repository.removeReusableContainer((MContainerType) _mdfContainer);
                } else if (_mdfContainer instanceof MContainerInstance) {
                    // A container instance is also detached from its container type, and the type
                    // itself is dropped as reusable once its last instance is gone.
                    if (_mdfContainer.mdfGetContainerType() != null) {
                        MContainerType containerType = _mdfContainer.mdfGetContainerType();
                        ((MContainerTypeImpl) containerType).mdfRemoveInstance((MContainerInstance) _mdfContainer);
                        if(containerType.mdfGetInstances().isEmpty())
                            repository.removeReusableContainer(containerType);
                    }
                    repository.removeReusedContainer((MContainerInstance) _mdfContainer);
                }

            }
        }

        //-- the (old) UUID has to be parsed
        ComposedUUID uuid = null;
        // Parsed before any new UUID is written, so the pieces below come from the UUID the object
        // had before the move.
        if (_uuid != null) {
            uuid = ComposedUUIDParser.parseComposedUUID(_uuid);
        }

        // The object part of the old UUID serves as the type UUID for the duplicate lookup and the
        // recomposed UUID.
        String typeUUID = (uuid == null ? null : uuid.getObjectUUID());
        //-- an element with the same type UUID must not exist in the new container
        if(_newMDFContainer instanceof MContainerInstance)
        {
            // Only container instances are checked for an element with the same type UUID.
            MDFObject pasteObjectWithSameUUID = _newMDFContainer.mdfGetElementByTypeUUID(typeUUID);

            // A duplicate is reported only for shadow artifacts, and only when the found element
            // is neither this object nor its time-slice original.
            if(pasteObjectWithSameUUID != null && pasteObjectWithSameUUID != this && this.isShadowArtifact() && refObj != pasteObjectWithSameUUID)
            {
                StringBuilder _ex = new StringBuilder("Artefact of type ").append(((MDFClassImpl)this.refGetClass()).mdfGetMofName()).append(" with UUID ");
                _ex.append(getUUID()).append(" already exist in VersionObject ").append(_newMDFContainer.mdfGetRoot());
                throw (new MDFDuplicateInSameVersionObjectException(_ex.toString()));
            }
        }
        //-- the container is set
        MContainer<?> oldContainer = _mdfContainer;
        // The field is assigned before the element is added, so the target container already sees
        // this object's new container when membership is recorded.
        _mdfContainer = _newMDFContainer;
        if (_mdfContainer != null && _newMDFContainer != oldContainer) {
            _mdfContainer.mdfAddContainedElement(refObj);
        }

        //-- the root state has changed
        if (wasRoot != isRoot && !repository.isExtendedMoveDisabled()) {
            LastParentInfo lastParentInfo = repository.getLastParentObject(refObj);
            if (lastParentInfo != null) {

                // The current undo flag segment is saved so the finally block restores it even
                // when handleTypeOfInstances throws, for example on several typeof role names.
                int undoFlagSegment = repository.getObjectStatusFlagConsideredForUndo();

                try {
                    // status flags to be considered for undo
                    repository.addObjectStatusFlagConsideredForUndo(32);
                    repository.addObjectStatusFlagConsideredForUndo(1024);
                    repository.addObjectStatusFlagConsideredForUndo(64);
                    repository.addObjectStatusFlagConsideredForUndo(8192);
                    repository.addObjectStatusFlagConsideredForUndo(4);
                    repository.addObjectStatusFlagConsideredForUndo(8388608);
                    repository.addObjectStatusFlagConsideredForUndo(2);
                    repository.addObjectStatusFlagConsideredForUndo(1);
                    // release the lock status
                    setLockStatus(false);
                    // handleTypeOfInstances may give this object a new UUID, so the lock is
                    // released beforehand and the type UUID is reread afterwards.
                    handleTypeOfInstances(_newMDFContainer.mdfGetRoot(), lastParentInfo, wasReusedRoot);
                    // we revert status into check out
                    setCheckoutStatus(true);
                    typeUUID = mdfGetTypeUUID();
                }
                finally {
                    // restore the previous undo flags
                    repository.setObjectStatusFlagConsideredForUndo(undoFlagSegment);
                }
            }
        }

        // The last-parent record is dropped on every switch, whether or not it was used above.
        repository.removeLastParentObject(refObj);


        //-- the UUID has to be adapted to the (new) container
        String branch = null;
        // Branch and revision are overwritten whenever they differ from the container type's
        // values, so both always end up equal to what the container type gives, null when there is
        // no container type.
        if (_newMDFContainer.mdfGetContainerType() != null) {
            branch = _newMDFContainer.mdfGetContainerType().mdfGetBranch();
        }
        String branchUUID = uuid == null ? null : uuid.getBranchUUID();
        if (!ObjectUtils.equalsSafely(branch, branchUUID)) {
            // the branch provided by the container is kept
            branchUUID = branch;
        }
        // Only a container instance gives a context UUID; for other containers the context part is
        // composed as null.
        String oldRootUUID = _newMDFContainer instanceof MContainerInstance ? _newMDFContainer.getUUID() : null;
        String revision = null;
        if (_newMDFContainer.mdfGetContainerType() != null) {
            revision = _newMDFContainer.mdfGetContainerType().mdfGetRevision();
        }
        String revisionUUID = uuid == null ? null : uuid.getRevision();
        if (!ObjectUtils.equalsSafely(revision, revisionUUID))
            revisionUUID = revision;
        // The container's local reuse sequence enters the UUID only when this object becomes the
        // root; non-root objects get 0.
        int localIncrementer = 0;
        if (isRoot)
            localIncrementer = _newMDFContainer.mdfGetLocalReuseSequence();

        String uuidStr = ComposedUUIDParser.composeUUID(oldRootUUID, isRoot, typeUUID, revisionUUID, branchUUID, localIncrementer);
        mdfInternalSetUUID(uuidStr, false);


        // After a real change of container, and only if the old UUID had a context, child
        // container roots are reattached unless the object was and still is a root.
        if (oldContainer != _mdfContainer) {
            if (uuid != null && uuid.getContextUUID() != null) {
                if ((!wasRoot && mdfIsMDFContainerRoot()) ||
                        (!mdfIsMDFContainerRoot())) {
                    ensureContainerHierarchy(refObj);
                }
            }
        }
    }

    /**
     * Walks the composite children depth-first; each child that roots its own container gets this
     * object's current container as parent container, and its subtree is not descended.
     */
    private void ensureContainerHierarchy(MDFObject object) {
        Iterator iterator;
        iterator = object.mdfCreateReferenceIterator(EnumSet.of(MDFReferenceIteratorKind.COMPOSITE_CHILDREN));
        while (iterator.hasNext()) {
            for (MDFObject object1 : (MDFReference) iterator.next()) {
                if(object1.mdfIsMDFContainerRoot())
                {
                    object1.mdfGetMDFContainer().mdfSetParentContainer(_mdfContainer);
                    continue;
                }
                ensureContainerHierarchy(object1);
            }
        }
    }

    /**
     * With more than one typeof role name this throws IllegalStateException; with exactly one it
     * clones this object and hands its identity to the clone; with none and removeOriginalFromUUID
     * set it only gives this object a fresh UUID and XMI id.
     */
    private void handleTypeOfInstances(MDFObject newObjects, LastParentInfo lastParent, boolean removeOriginalFromUUID) {
        Map<String, Set<MDFObject>> relNameToObjectsMap = MDFObjectUtil.getRoleNamesWithInstancesOfTypeObjects(this, newObjects);

        if (relNameToObjectsMap.size() > 1)
            throw new IllegalStateException("Different typeof relations to the same instance are not supported! Role names: " + relNameToObjectsMap.entrySet().toString());
        else if (relNameToObjectsMap.size() > 0) {
            //-- get the parent role name
            for (Map.Entry<String, Set<MDFObject>> entry : relNameToObjectsMap.entrySet()) {
                String parentRoleName = entry.getKey();
                //-- use clone to calculate the newObjects value

                CloneEnvironment copyArtefact = new CloneEnvironment();
                // The clone copies attributes, context attributes, children and external relations
                // into the repository without keeping element UUIDs; _originalToClone is filled
                // during cloning and later used to find each child's clone.
                copyArtefact._withAttributes = true;
                copyArtefact._copyContextAttributes = true;
                copyArtefact._withChildren = true;

                copyArtefact._withSameContainer = false;
                copyArtefact._copyExternalRelations = true;
                copyArtefact._preserveElementUUIDs = false;
                copyArtefact._copyExternalRelationsIfTargetNeedsNoLock = true;
                copyArtefact._revisionIncrementor = null;
                copyArtefact._destinationBranch = null;
                copyArtefact._containerToLinkWith = null;
                copyArtefact._foreignDestinationOutermostPackage = false;
                copyArtefact._destinationOutermostPackage = repository;
                copyArtefact._fillOpenAssociationsSet = true;

                MDFObject copy = mdfClone(copyArtefact).getClone();
                //-- switch UUID and xmiid with clone
                switchXMIIDAndUUIDWithClone(this, copy, newObjects);
                // The clone takes this object's former place under the last recorded parent and
                // role name.
                MDFObjectUtil.addToParent(copy, lastParent.getLatParent(), lastParent.getRoleName());
                Class<?> relType = copy.mdfGetFeatureType(parentRoleName);
                //-- we add all relations of same type and same role name directly
                if (Collection.class.isAssignableFrom(relType)) {
                    Collection<MDFObject> objs = (Collection) copy.mdfGetValue(parentRoleName);
                    for (MDFObject instanceTypeObj : entry.getValue()) {
                        if (!objs.contains(instanceTypeObj)) {
                            objs.add(instanceTypeObj);
                        }
                    }
                } else {
                    for (MDFObject instanceTypeObj : entry.getValue()) {
                        copy.mdfSetValue(parentRoleName, instanceTypeObj);
                    }
                }
                // Repeats the identity swap and typeof transfer for every non-root child using the
                // clone map.
                handleTypeOfRelationsForCloneChilds(this, copyArtefact._originalToClone, newObjects);
            }
        } else if (removeOriginalFromUUID) {
            // Outside any typeof relation only the identity is renewed: a new object part within
            // the new root's reuse context, revision and branch, with reuse sequence -1.
            setCheckoutStatus(false);
            String uuidStr = ComposedUUIDParser.composeUUID(newObjects.mdfGetReusageUUID(),
                    false,
                    UUIDFactory.createUUID(),
                    newObjects.mdfGetRevision(),
                    newObjects.mdfGetBranch(),
                    -1);
            mdfInternalSetUUID(uuidStr);
            mdfInternalSetXmiId(repository.generateXmiId());
        }
    }

    /**
     * Recurses through element contents but skips container roots; every visited element must have
     * an entry in the clone map, since its clone is used without a null check.
     */
    private void handleTypeOfRelationsForCloneChilds(MDFObject obj, Map<MDFObjectImpl, MDFObjectImpl> track, MDFObject newObjects) {
        for (MDFObject element : obj.mdfGetElementContents()) {
            if (element.mdfIsMDFContainerRoot()) continue;
            MDFObjectImpl elementClone = track.get(element);
            switchXMIIDAndUUIDWithClone(element, elementClone, newObjects);
            for (Map.Entry<String, Set<MDFObject>> entry : MDFObjectUtil.getRoleNamesWithInstancesOfTypeObjects(element, newObjects).entrySet()) {
                Class<?> relType = element.mdfGetFeatureType(entry.getKey());
                if (Collection.class.isAssignableFrom(relType)) {
                    Collection<MDFObject> objs = (Collection) elementClone.mdfGetValue(entry.getKey());
                    for (MDFObject instanceTypeObj : entry.getValue()) {
                        if (!objs.contains(instanceTypeObj)) {
                            objs.add(instanceTypeObj);
                        }
                    }
                } else
                    for (MDFObject instanceTypeObj : entry.getValue()) {
                        elementClone.mdfSetValue(entry.getKey(), instanceTypeObj);
                    }
            }
            handleTypeOfRelationsForCloneChilds(element, track, newObjects);
        }
    }

    /**
     * Swaps identity between xObj and its clone yObj: yObj takes xObj's UUID, XMI id and checkout
     * states, while xObj is unlocked, marked checked out and given a new UUID in the new root's
     * context with sequence -1.
     */
    private void switchXMIIDAndUUIDWithClone(MDFObject xObj, MDFObject yObj, MDFObject newObjects) {
        ((MDFObjectImpl) xObj).setLockStatus(false);
        String tempUUID = xObj.getUUID();
        String tempXmiId = xObj.getXMIID();

        ((MDFObjectImpl) yObj).setCheckoutStatus(((MDFObjectImpl) xObj).isCheckedout());
        ((MDFObjectImpl) yObj).setDBCheckoutStatus(((MDFObjectImpl) xObj).isCheckedoutInDatabase());
        ((MDFObjectImpl) xObj).setCheckoutStatus(true);

        String uuidStr = ComposedUUIDParser.composeUUID(newObjects.mdfGetReusageUUID(),
                false,
                UUIDFactory.createUUID(),
                newObjects.mdfGetRevision(),
                newObjects.mdfGetBranch(),
                -1);

        ((MDFObjectImpl) xObj).mdfInternalSetUUID(uuidStr);
        ((MDFObjectImpl) yObj).mdfInternalSetUUID(tempUUID);

        ((MDFObjectImpl) xObj).mdfInternalSetXmiId(repository.generateXmiId());
        ((MDFObjectImpl) yObj).mdfInternalSetXmiId(tempXmiId);

        // The clone's container is registered as reused when the repository does not know it yet;
        // the cast requires it to be a container instance.
        if (repository.getReusedContainerByUUID(yObj.mdfGetMDFContainer().getUUID()) == null)
            repository.addReusedContainer((MContainerInstance) yObj.mdfGetMDFContainer());

        // When the repository ignores check-in state and lock results and is writeable, the clone
        // is recorded with the TREE_LOCKED state.
        if (isRepositoryIgnoreCheckinStateAndLockResultAndWriteable())
            repository._ignoreCheckInStatedAndLocksResult.putMissingArtefactState(MDFObjectWrapper.wrap(yObj), ModifiableState.TREE_LOCKED);
    }

    /**
     * With no objects the object part counts as needing sync, so the result depends only on the
     * container and its container type.
     */
    protected boolean needContainerSync() {
        return needContainerSync(EMPTY_MDFOBJECT_ARRAY);
    }

    /**
     * Returns true only if both the container part and the object part hold. The container part
     * holds when there is no container and objects were given, or when neither the container nor
     * its type has synchronization disabled. The object part holds when no objects are given or
     * any non-null given object needs sync. Example: container null and objs {a}: the result is
     * whatever a.needContainerSync() returns.
     */
    protected boolean needContainerSync(MDFObject... objs) {
        MContainer<?> container = mdfGetMDFContainer();
        //-- not yet in container
        boolean cont = (container == null && objs.length > 0);
        boolean obj = objs.length > 0 ? false : true;
        // A container whose synchronization is disabled leaves the container part false, and so
        // does a container without a container type.
        if (container != null && !((MContainerImpl) container).synchronizationDisabled()) {
            MContainerType type = container.mdfGetContainerType();
            if (type != null && !((MContainerImpl) type).synchronizationDisabled()) {
                cont = true;
            }
        }
        //-- any of the given MDF objects that needs a synchronization enforces it
        for (MDFObject o : objs) {
            if (o != null) {
                if (((MDFObjectImpl) o).needContainerSync()) {
                    obj = true;
                }
            }
        }
        return cont && obj;
    }

    /**
     * The UUID and XMI id come from the parameters and are not read from obj; the change is
     * applied to the given container and type, and the type must be an MContainerTypeImpl.
     */
    protected static void syncDelete(final MDFObject obj, final MContainer<?> container, final MContainerType<?> type, final String uuid, final String xmiid) {
        final MDFDeleteChange change = new MDFDeleteChange();
        change._source = getReferenceObjectForTimeSlice(obj);
        change._uuid = uuid;
        change._xmiid = xmiid;
        ((MDFOutermostPackageImpl) obj.mdfGetOutermostPackage()).runAuthorityManagementDisabled(new Runnable() {
            @Override
            public void run() {
                change.accept(container, (MContainerTypeImpl) type);
            }
        });
    }

    /**
     * Removal without a position, passed on with index -1.
     */
    protected static void syncRelationRemove(final MDFObject obj, final String sourceRoleName, final String oppositeRoleName, final MDFObject oppositeObj) {
        syncRelationRemoveAt(obj, sourceRoleName, oppositeRoleName, oppositeObj, -1);
    }



    /**
     * oppositeObj must be non-null because its UUID is read; the change records it as old opposite
     * with no new opposite.
     */
    protected static void syncRelationRemoveAt(final MDFObject obj, final String sourceRoleName, final String oppositeRoleName, final MDFObject oppositeObj, int sourceRoleIndex) {
        final MDFRelationChange change = new MDFRelationChange();
        change._source = getReferenceObjectForTimeSlice(obj);
        change._uuid = obj.getUUID();
        change._sourceRoleName = sourceRoleName;
        change._oppositeRoleName = oppositeRoleName;
        change._oldOpposite = oppositeObj;
        change._oldOppositeUUID = oppositeObj.getUUID();
        change._newOpposite = null;
        change._newOppositeUUID = null;
        change._position = sourceRoleIndex;

        // The change is applied to obj's container and that container's type only when
        // needToSwitchToNonNullContainerSource returns false.
        if (!needToSwitchToNonNullContainerSource(change))
            ((MDFOutermostPackageImpl) obj.mdfGetOutermostPackage()).runAuthorityManagementDisabled(new Runnable() {
                @Override
                public void run() {
                    change.accept(obj.mdfGetMDFContainer(), (MContainerTypeImpl) obj.mdfGetMDFContainer().mdfGetContainerType());
                }
            });
    }


    /**
     * Inserts oppositeObj at sourceRoleIndex; the new opposite is stored as its time-slice
     * original, while its UUID is read from oppositeObj itself.
     */
    protected static void syncRelationInsertAt(final MDFObject obj, final String sourceRoleName, final String oppositeRoleName, final MDFObject oppositeObj, int sourceRoleIndex) {
        final MDFRelationChange change = new MDFRelationChange();
        change._source = getReferenceObjectForTimeSlice(obj);
        change._uuid = obj.getUUID();
        change._sourceRoleName = sourceRoleName;
        change._oppositeRoleName = oppositeRoleName;
        change._oldOpposite = null;
        change._oldOppositeUUID = null;
        change._newOpposite = getReferenceObjectForTimeSlice(oppositeObj);
        change._newOppositeUUID = oppositeObj.getUUID();
        change._position = sourceRoleIndex;

        if (!needToSwitchToNonNullContainerSource(change))
            ((MDFOutermostPackageImpl) obj.mdfGetOutermostPackage()).runAuthorityManagementDisabled(new Runnable() {
                @Override
                public void run() {
                    change.accept(obj.mdfGetMDFContainer(), (MContainerTypeImpl) obj.mdfGetMDFContainer().mdfGetContainerType());
                }
            });
    }

    /**
     * Both the old and the new opposite must be non-null here, since their UUIDs are read
     * directly; syncRelationSet is the variant that accepts nulls.
     */
    protected static void syncRelationSetAt(final MDFObject obj, final String sourceRoleName, final String oppositeRoleName, final MDFObject oldOppositeObj, final MDFObject oppositeObj, int sourceRoleIndex) {
        final MDFRelationChange change = new MDFRelationChange();
        change._source = getReferenceObjectForTimeSlice(obj);
        change._uuid = obj.getUUID();
        change._sourceRoleName = sourceRoleName;
        change._oppositeRoleName = oppositeRoleName;
        change._oldOpposite = getReferenceObjectForTimeSlice(oldOppositeObj);
        change._oldOppositeUUID = oldOppositeObj.getUUID();
        change._newOpposite = getReferenceObjectForTimeSlice(oppositeObj);
        change._newOppositeUUID = oppositeObj.getUUID();
        change._position = sourceRoleIndex;

        if (!needToSwitchToNonNullContainerSource(change))
            ((MDFOutermostPackageImpl) obj.mdfGetOutermostPackage()).runAuthorityManagementDisabled(new Runnable() {
                @Override
                public void run() {
                    change.accept(obj.mdfGetMDFContainer(), (MContainerTypeImpl) obj.mdfGetMDFContainer().mdfGetContainerType());
                }
            });
    }

    /**
     * Appends without a position, recorded as index -1; oppositeObj must be non-null.
     */
    protected static void syncRelationAdd(final MDFObject obj, final String sourceRoleName, final String oppositeRoleName, final MDFObject oppositeObj) {
        final MDFRelationChange change = new MDFRelationChange();
        change._source = getReferenceObjectForTimeSlice(obj);
        change._uuid = obj.getUUID();
        change._sourceRoleName = sourceRoleName;
        change._oppositeRoleName = oppositeRoleName;
        change._oldOpposite = null;
        change._oldOppositeUUID = null;
        change._newOpposite = getReferenceObjectForTimeSlice(oppositeObj);
        change._newOppositeUUID = oppositeObj.getUUID();
        change._position = -1;

        if (!needToSwitchToNonNullContainerSource(change))
            ((MDFOutermostPackageImpl) obj.mdfGetOutermostPackage()).runAuthorityManagementDisabled(new Runnable() {
                @Override
                public void run() {
                    change.accept(obj.mdfGetMDFContainer(), (MContainerTypeImpl) obj.mdfGetMDFContainer().mdfGetContainerType());
                }
            });
    }

    /**
     * Either opposite may be null: the matching UUID is then recorded as null and the position is
     * -1.
     */
    protected static void syncRelationSet(final MDFObject obj, final String sourceRoleName, final String oppositeRoleName, final MDFObject oldOppositeObj, final MDFObject oppositeObj) {
        final MDFRelationChange change = new MDFRelationChange();
        change._source = getReferenceObjectForTimeSlice(obj);
        change._uuid = obj.getUUID();
        change._sourceRoleName = sourceRoleName;
        change._oppositeRoleName = oppositeRoleName;
        change._oldOpposite = getReferenceObjectForTimeSlice(oldOppositeObj);
        change._oldOppositeUUID = oldOppositeObj != null ? oldOppositeObj.getUUID() : null;
        change._newOpposite = getReferenceObjectForTimeSlice(oppositeObj);
        change._newOppositeUUID = oppositeObj != null ? oppositeObj.getUUID() : null;
        change._position = -1;

        if (!needToSwitchToNonNullContainerSource(change))
            ((MDFOutermostPackageImpl) obj.mdfGetOutermostPackage()).runAuthorityManagementDisabled(new Runnable() {
                @Override
                public void run() {
                    change.accept(obj.mdfGetMDFContainer(), (MContainerTypeImpl) obj.mdfGetMDFContainer().mdfGetContainerType());
                }
            });
    }

}
