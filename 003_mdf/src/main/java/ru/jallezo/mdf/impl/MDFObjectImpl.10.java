/*
 * Moves a model object between reusable container types and their instances, keeps its composed
 * UUID in step with those moves, morphs a version object and its reused copies to a new revision
 * or branch, and deletes either one reuse or every reuse of an object. Each object holds a
 * composed UUID string and a link to the container that holds it. Most methods change the
 * container links first, then parse the UUID, replace parts of it (context, object, revision,
 * branch, root flag) and write it back. Container types own instances, and instances own contained
 * objects and child containers. The repository keeps registries of reusable types, reused
 * instances, branch names and morphed UUIDs, and these methods update them to match.
 */
package ru.jallezo.mdf.impl;

import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerInstanceImpl;
import vellavex.core.mm.container.MContainerType;
import vellavex.core.mm.container.MContainerTypeImpl;
import vellavex.log.Log;
import vellavex.mdf.modification.ModifiableState;
import vellavex.mdf.util.UUIDFactory;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.uuid.UUIDUtility;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;
import com.elredor.generalStore.model.GIllegalModelAccessException;
import com.elredor.generalStore.utilities.MDFMorphPurposeEnum;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import javax.jmi.model.AggregationKindEnum;
import javax.jmi.model.Association;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.MofClass;

import org.eclipse.core.runtime.IAdaptable;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;

/**
 * Base class for model objects that live in a container and carry a composed UUID; subclasses
 * supply the reused-copy morphing and related-object hooks.
 */
abstract public class MDFObjectImpl extends MDFFeaturedImpl
        implements Cloneable, IAdaptable, IShadowableObject, MDFObject {

    /**
     * Composed UUID string of this object; it stays null until the identity is defined, and
     * mdfUpdateUUIDForContainer does nothing while it is null.
     */
    protected String _uuid = null;
    /**
     * Container holding this object, either a container type or one of its instances; several
     * methods cast it to one of the two kinds.
     */
    protected MContainer<?> _mdfContainer;

    /**
     * Moves this object out of its current container into a new root container with a context UUID
     * derived from the old one, so repeating the morph on the same input gives the same UUIDs.
     */
    private void morphToVersionObjectWithDeterministicContext(
            MDFObject newImmediateContainer) {
        // The old container and the original UUID are kept because both fields are overwritten
        // below; the old container supplies the parent root and is passed on to the related
        // objects, and the original UUID is registered at the end.
        MContainer oldContainer = _mdfContainer;
        String originalUUID = _uuid;
        ComposedUUID newUUID = ComposedUUIDParser
                .parseComposedUUID(_uuid);
        if (_mdfContainer != null) {
            _mdfContainer
                    .mdfRemoveContainedElement(getReferenceObjectForTimeSlice(this));
            // A container left empty is dropped from the reused registry and from its type, and
            // the type itself is dropped once it has no instances left.
            if (_mdfContainer.mdfGetContained().isEmpty()) {
                repository
                        .removeReusedContainer((MContainerInstance) _mdfContainer);
                MContainerType containerType = _mdfContainer
                        .mdfGetContainerType();
                if (containerType != null) {
                    ((MContainerTypeImpl) containerType)
                            .mdfRemoveInstance((MContainerInstance) _mdfContainer);
                    if (containerType.mdfGetInstances().isEmpty()) {
                        repository.removeReusableContainer(containerType);
                    }
                }
            }
            // Cleared so that handleMDFContainerCreation below builds or finds a fresh container
            // for this object.
            _mdfContainer = null;
        }
        // Context = MD5 of old context, a backslash and object UUID; the same pair always gives
        // the same context.
        String contextUUID = UUIDUtility
                .createMD5HashUUID(newUUID.getContextUUID() + "\\"
                        + newUUID.getObjectUUID());
        newUUID.setContextUUID(contextUUID);
        newUUID.setRoot(true);
        // Holds the object UUID from before the morph; the branch hash below uses this old value,
        // not the recomputed one.
        String newObjectUUID = newUUID.getObjectUUID();
        // Object UUID, revision and branch are derived from a parent only when a new parent
        // container is given; otherwise only the context and root flag change.
        if (newImmediateContainer != null) {
            String testUuid = null;
            String parentContainerRootUuid = null;
            // The root of the old container is preferred as the parent, and the new parent's own
            // UUID is the fallback.
            if (oldContainer != null
                    && oldContainer.mdfGetRoot() != null
                    && ((MDFObject) oldContainer.mdfGetRoot()).getUUID() != null) {
                parentContainerRootUuid = ((MDFObject) oldContainer.mdfGetRoot())
                        .getUUID();
            } else {
                parentContainerRootUuid = newImmediateContainer
                        .getUUID();
            }
            // If the parent root was already morphed, its registered UUID replaces it so that this
            // object follows the parent's new identity.
            testUuid = (String) repository
                    .getMorphedUUIDsForNewVersionObjects().get(
                            parentContainerRootUuid);
            if (testUuid != null) {
                parentContainerRootUuid = testUuid;
                // A mapped UUID that is not a container root cannot supply revision and branch, so
                // the lookup is repeated for the composite that owns the new parent.
                if (!ComposedUUIDParser.parseComposedUUID(testUuid)
                        .isRoot()) {
                    MDFObject immediateComposite = newImmediateContainer
                            .refImmediateComposite();
                    if (immediateComposite != null) {
                        // das parents reicht nicht, ist nicht root in container
                        parentContainerRootUuid = immediateComposite.getUUID();
                        testUuid = (String) repository
                                .getMorphedUUIDsForNewVersionObjects().get(
                                        parentContainerRootUuid);
                        if (testUuid != null) {
                            parentContainerRootUuid = testUuid; // objekt wurde
                                                                // bereits
                                                                // weitergemorpht
                                                                // -> Composite
                                                                // ist wichtig
                        }
                    }
                }
            }
            // New object UUID = MD5 of old object UUID, backslash, parent object UUID; the
            // revision is copied from the parent, so the morphed object sits on the parent's
            // revision.
            String parentObjectUUID = ComposedUUIDParser
                    .extractObjectUUID(parentContainerRootUuid);
            newUUID.setObjectUUID(createNewObjectUUID(newObjectUUID,
                    parentObjectUUID));
            newUUID.setRevision(ComposedUUIDParser
                    .extractRevision(parentContainerRootUuid));
            // The branch is recomputed only when the UUID already carries one, and the parent's
            // branch name is read before the branch is overwritten.
            if (newUUID.getBranchUUID() != null) {
                String parentBranchUUID = ComposedUUIDParser
                        .extractBranchUUID(parentContainerRootUuid);
                String branchName = repository.getBranchName(parentBranchUUID);

                // A branch equal to the parent's object UUID follows the new object UUID; any
                // other branch becomes MD5 of old object UUID, backslash, parent branch.
                if (newUUID.getBranchUUID().equals(parentObjectUUID)) {
                    newUUID.setBranchUUID(newUUID.getObjectUUID());
                } else {
                    newUUID.setBranchUUID(UUIDUtility
                            .createMD5HashUUID(newObjectUUID + "\\"
                                    + ComposedUUIDParser
                                            .extractBranchUUID(parentContainerRootUuid)));
                }
                // A parent branch without a name is recorded as "-", so the branch-name map always
                // receives a non-null name.
                if (branchName == null) {
                    branchName = "-";
                }
                repository.addBranchUuid2Name(newUUID.getBranchUUID(),
                        branchName);
            }
        }
        // The container type is looked up by the version id of the new UUID; when none is
        // registered, a new type is created and set up further down.
        String containerUUID = getVersionId(newUUID);
        MContainerType containerType = mdfGetOutermostPackage()
                .getReusableContainerByUUID(containerUUID);
        boolean isNewContainerType = containerType == null;
        // The first attempt uses the context UUID; if it leaves no container, the second overload
        // is called.
        handleMDFContainerCreation(repository, containerType, true, contextUUID);
        if (_mdfContainer == null) {
            handleMDFContainerCreation(repository, containerType, true, true);
        }

        MContainerInstanceImpl mdfContainer = (MContainerInstanceImpl) _mdfContainer;
        mdfContainer.mdfSetRoot(MDFObjectImpl.getReferenceObjectForTimeSlice(this));
        if (newImmediateContainer != null) {
            // Iterates a copy because matching child containers are removed from this same
            // collection; those whose root lies under this object are moved beneath the new
            // container.
            for (MContainer childContainer : new HashSet<MContainer>(
                    newImmediateContainer.mdfGetMDFContainer()
                            .mdfGetChildContainer())) {
                MContainerInstanceImpl cc = (MContainerInstanceImpl) childContainer;
                if (cc.mdfGetRoot() != null) {
                    if (MDFObjectUtil.isParent(this, cc.mdfGetRoot())) {
                        newImmediateContainer.mdfGetMDFContainer()
                                .mdfRemoveChildContainer(cc);
                        cc.mdfSetParentContainer(mdfContainer);
                    }
                }
            }
            // The new container becomes a child of the new parent's container, next to the
            // children that stayed there.
            mdfContainer.mdfSetParentContainer(newImmediateContainer
                    .mdfGetMDFContainer());
        }
        mdfContainer.setUUID(newUUID.getContextUUID());
        mdfContainer.mdfSetRootType(this.mdfGetInterfaceClass()
                .asSubclass(MDFObject.class));
        // Only a newly created type gets this UUID, revision and branch and is registered; an
        // existing reusable type keeps its identity.
        if (isNewContainerType) {
            MContainerType tempContainer = mdfContainer
                    .mdfGetContainerType();
            tempContainer.setUUID(containerUUID);
            tempContainer.mdfSetRevision(newUUID.getRevision());
            tempContainer.mdfSetBranch(newUUID.getBranchUUID());
            mdfGetOutermostPackage().addReusableContainer(tempContainer);
        }

        _mdfContainer = mdfContainer;
        // Objects related to this one are updated from the old container before the new UUID is
        // registered and written.
        updateMDFContainerOfRelatedObjects(oldContainer);
        repository.registerMorphedUUIDForNewVersionObject(newUUID.toString(),
                originalUUID);
        // The UUID is written last, after every container link is in place.
        mdfInternalSetUUIDWithoutCheck(newUUID.toString());
    }

    /**
     * Deterministic: joining the two strings with one backslash and hashing means inputs "a" and
     * "b" always hash "a\b" to the same UUID.
     */
    public static String createNewObjectUUID(String newContextUUID,
            String parentContainerRootUuid) {
        return UUIDUtility.createMD5HashUUID(newContextUUID + "\\"
                + parentContainerRootUuid);
    }

    /**
     * Passes no parent, so the new instance has no parent container.
     */
    @Deprecated
    public void morphToInstance() {
        morphToInstance(null);
    }

    /**
     * Replaces the container type that holds this object with a new instance of that type, moves
     * the type's contents and child containers into it and gives it a fresh UUID; the current
     * container must be a container type or the cast fails.
     */
    public void morphToInstance(MContainer<?> immediateContainer) {
        // Does nothing when the outermost package has no reusable-container support.
        if (!mdfGetOutermostPackage().hasReusableContainerSupport()) {
            return;
        }
        MContainerType cType = (MContainerType) mdfGetMDFContainer();
        if (mdfGetOutermostPackage().hasReusableContainerSupport()) {
            mdfGetOutermostPackage().getDB()
                    .prepareContainerTypeInstantiation(cType);
        }
        // The contents are copied to an array before the type is emptied, because the loops below
        // need them after the removal.
        MDFObject[] containedElements = (MDFObject[]) cType
                .mdfGetContained().toArray(new MDFObject[0]);
        MDFObject root = (MDFObject) cType.mdfGetRoot();
        cType.mdfRemoveAllContainedElement();
        MContainerInstance newInstance = cType.mdfNewInstance();
        newInstance.mdfSetParentContainer(immediateContainer);
        newInstance.setUUID(UUIDFactory.createUUID());
        mdfGetOutermostPackage().addReusedContainer(newInstance);
        // The root gets a UUID composed against the new instance with the root flag set; a root
        // without a UUID is linked to the instance by hand instead.
        if (root != null) {
            root.mdfSetMDFContainer(
                    null);
            if (root.getUUID() != null) {
                String objectUUID = ComposedUUIDParser.extractObjectUUID(root
                        .getUUID());
                ((MDFObjectImpl) root).mdfInternalSetUUID(MDFObjectUtil
                        .composeUUID(newInstance, true, objectUUID));
            } else {
                root.mdfSetMDFContainer(newInstance);
                newInstance.mdfSetRoot(root);
                newInstance.mdfAddContainedElement(root);
            }
        }
        // The root is skipped here because it was handled above; the other elements get a UUID
        // with the root flag cleared, or a direct container link if they have no UUID.
        for (MDFObject element : containedElements) {
            if (element != root) {
                element.mdfSetMDFContainer(null);
                if (element.getUUID() != null) {
                    String objectUUID = ComposedUUIDParser
                            .extractObjectUUID(element.getUUID());
                    ((MDFObjectImpl) element).mdfInternalSetUUID(MDFObjectUtil
                            .composeUUID(newInstance, false, objectUUID));
                } else {
                    element.mdfSetMDFContainer(newInstance);
                }
            }
        }
        // Iterates a copy because each child container is removed from the type's set inside the
        // loop.
        for (MContainer<?> cont : new HashSet<MContainer<?>>(
                cType.mdfGetChildContainer())) {
            cType.mdfRemoveChildContainer(cont);
            newInstance.mdfAddChildContainer(cont);
        }
        // The subclass hook runs for each contained object only after all of them have been moved.
        for (MDFObject object : _mdfContainer.mdfGetContained()) {
            ((MDFObjectImpl) object).mdfMorphRelatedObjectToInstance();
        }
    }

    /**
     * Empty by default; subclasses add their own handling here.
     */
    protected void mdfMorphRelatedObjectToInstance() {
        // Hook for subclasses, called from morphToInstance
    }

    /**
     * Makes this object ready to be reused next to an original, and always returns this object.
     */
    public MDFObject mdfPrepareForReusage(MContainer<?> immediateContainer,
            MDFObject originalObjectNotToBeReferenced) {
        ComposedUUID oldUUIDComposition = ComposedUUIDParser
                .parseComposedUUID(getUUID());
        // Morphs only when this object is still in a container type while the original sits in an
        // instance, so that both end up in instances.
        if (originalObjectNotToBeReferenced != null
                && mdfGetMDFContainer() instanceof MContainerType) {
            if (originalObjectNotToBeReferenced.mdfGetMDFContainer() instanceof MContainerInstance) {
                morphToInstance(immediateContainer);
            }
        }
        ComposedUUID newUUIDComposition = ComposedUUIDParser
                .parseComposedUUID(getUUID());
        // When the morph flipped the root flag of a UUID that had a context, the object gets a new
        // XMI id, is marked unlocked and is marked as newest revision, unless extended moves are
        // disabled.
        if (oldUUIDComposition.getContextUUID() != null
                && oldUUIDComposition.isRoot() != newUUIDComposition.isRoot()
                && !repository.isExtendedMoveDisabled()) {
            String newXmiId = repository.generateXmiId();
            Log.printInfoText("Switching to new XMI. Old value ={0}, new value = {1} for artifact {2}:{3}",
                    new Object[] { mdfGetXMIID(),
                    newXmiId, _uuid,
                    ((MDFClassImpl) refGetClass()).mdfGetMofName() });
            mdfInternalSetXmiId(newXmiId);
            setLockStatus(false);
            setNewestRevisionStatus(true);
        }
        return this;
    }

    @Override
    public void mdfMorphToRevisionBranch(IRevisionIncrementor incrementor,
            String newBranch, boolean morphSubObjects,
            boolean morphReusedCopies) {
        // Delegates with the UNKNOW purpose.
        mdfMorphToRevisionBranch(incrementor, newBranch, morphSubObjects,
                morphReusedCopies, MDFMorphPurposeEnum.UNKNOW);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void mdfMorphToRevisionBranch(IRevisionIncrementor incrementor,
            String newBranch, boolean morphSubObjects,
            boolean morphReusedCopies, MDFMorphPurposeEnum purpose) {
        // The label lets the switch cases leave the whole modifiability check at once.
        checkModifiable: {
            if (isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()) {
                // the purpose decides whether unlocked reused copies are collected
                switch (purpose.ordinal() + 1) {
                // The case values are one-based ordinals, not enum names; case 2 skips
                // the collection for new objects, case 3 collects, and every other purpose skips
                // it.
                case 2:
                    if (refIsNewObject()) {
                        break checkModifiable;
                    }
                    break;
                case 3:
                    break;
                default:
                    break checkModifiable;
                }
                // Every object in every instance of this object's type has its relation types
                // checked, and each one that is neither locked nor new is recorded as missing with
                // state LOCKED instead of failing.
                for (MContainerInstance instance : mdfGetMDFContainer()
                        .mdfGetContainerType().mdfGetInstances()) {
                    for (MDFObject test : (Collection<MDFObject>) instance
                            .mdfGetContained()) {
                        checkTypeOfRelations(test);
                        if (!((MDFObjectImpl) test)
                                .refIsLockedOrNewIgnoringRepositoryReadOnly()) {
                            repository._ignoreCheckInStatedAndLocksResult
                                    .putMissingArtefactState(MDFObjectWrapper
                                            .wrap(test), ModifiableState.LOCKED);
                        }
                    }
                }
            } else {
                // Without ignore mode, each instance root must be locked or new; otherwise the
                // morph is refused before anything changes.
                for (MContainerInstance instance : mdfGetMDFContainer()
                        .mdfGetContainerType().mdfGetInstances()) {
                    MDFObject test = (MDFObject) instance.mdfGetRoot();
                    if (test != null
                            && !((MDFObjectImpl) test)
                                    .refIsLockedOrNewIgnoringRepositoryReadOnly()) {
                        throw new GIllegalModelAccessException(
                                "unable to morph unmodifiable object to revision/branch",
                                this);
                    }
                }
            }
        }
        // Only the root of its container, a version object, can be morphed; any other object is
        // rejected in the else branch.
        if (mdfGetMDFContainer() != null &&
                mdfGetMDFContainer().mdfGetRoot() == this) {
            // A missing type is replaced by a dummy whose UUID is this UUID with the context
            // cleared and reuse sequence -1, and which takes this UUID's revision and branch.
            if (mdfGetMDFContainer().mdfGetContainerType() == null) {
                Log.warning("Unexpected null-containertype for object {0} of type {1}. Adding a dummy container-type.",
                        new Object[] { getUUID(), mdfGetInterfaceClass().getCanonicalName() });
                MContainerType containerType = ((MContainerInstance) mdfGetMDFContainer()).mdfCreateContainerType();
                ComposedUUID uuidComposition = ComposedUUIDParser.parseComposedUUID(getUUID());
                uuidComposition.setContextUUID(null);
                uuidComposition.setLocalReuseSequence(-1);
                containerType.mdfSetRevision(uuidComposition.getRevision());
                containerType.mdfSetBranch(uuidComposition.getBranchUUID());
                containerType.setUUID(uuidComposition.toString());
            }
            // The container morph gets the incremented revision, or null when no incrementor is
            // given; if it reports false, reused copies are left untouched.
            if (!mdfGetMDFContainer()
                    .mdfMorphToRevisionBranch(
                            incrementor == null ? null : incrementor
                                    .incrementRevision(mdfGetMDFContainer()
                                            .mdfGetContainerType()
                                            .mdfGetRevision()), newBranch,
                            morphSubObjects)) {
                return;
            }
            // The base internalMorphReusedToRevisionBranch throws, so morphing reused copies needs
            // a subclass override.
            if (morphReusedCopies) {
                internalMorphReusedToRevisionBranch(incrementor, newBranch);
                if (morphSubObjects) {
                    // The roots of all other instances of the type are morphed as well; an
                    // instance without a root is logged and skipped.
                    for (MContainerInstance instance : mdfGetMDFContainer()
                            .mdfGetContainerType().mdfGetInstances()) {
                        if (instance != _mdfContainer) {
                            MDFObjectImpl dependant = (MDFObjectImpl) instance
                                    .mdfGetRoot();
                            if (dependant != null) {
                                dependant.internalMorphReusedToRevisionBranch(
                                        incrementor, newBranch);
                            } else {
                                Log
                                        .warning(
                                                "Found illegal container instance without root while morphing artifact {0} to revision/branch",
                                                new Object[] { getUUID() });
                            }
                        }
                    }
                }
            }
        } else {
            // MessageFormat places the class name at {2}, the UUID at {0} and this reason at {1}.
            String errorString = null;
            if (mdfGetMDFContainer() == null){
                errorString = "Container is null";
            } else if (mdfGetMDFContainer().mdfGetRoot() != this){
                errorString = "Object is no version object";
            } 
            throw new UnsupportedOperationException(
                    MessageFormat.format("Morph to revision/branch is not supported on object {2} with uuid {0} because {1}", 
                            getUUID(), errorString, mdfGetInterfaceClass().getCanonicalName()));
        }
    }

    /**
     * Default for objects that cannot morph reused copies.
     */
    protected void internalMorphReusedToRevisionBranch(
            IRevisionIncrementor incrementor, String newBranch) {
        throw new UnsupportedOperationException(
                "morph to revision/branch it not supported on this object");
    }

    /**
     * Uses false, so a root keeps the object UUID from its own UUID.
     */
    public void mdfUpdateUUIDForContainer() {
        mdfUpdateUUIDForContainer(false);
    }

    public void mdfUpdateUUIDForContainer(boolean checkContainerType) {
        // While a time slice is active, the update goes to this object's shadow artifact after the
        // transaction check, and the object itself is not changed.
        if (repository.isTimeSliceActive() && !isShadowObject()) {
            checkTimeSliceTransaction(true);
            getShadowArtifact(this, true).mdfUpdateUUIDForContainer(
                    checkContainerType);
            return;
        }
        if (_uuid == null) {
            // voraussichtlich noch undefiniert
            return;
        }
        ComposedUUID oldUUIDComposition = ComposedUUIDParser
                .parseComposedUUID(_uuid);
        String objectUUID = oldUUIDComposition.getObjectUUID();
        // For a root, checkContainerType takes the object UUID from the container type instead of
        // from the current UUID.
        if (checkContainerType && oldUUIDComposition.isRoot()) {
            objectUUID = _mdfContainer.mdfGetContainerType()
                    .mdfGetObjectUUID();
        }
        // Recomposes the UUID from the current container and the old root flag.
        mdfInternalSetUUID(MDFObjectUtil.composeUUID(_mdfContainer,
                oldUUIDComposition.isRoot(), objectUUID), false);
    }

    /**
     * operationStarted and operationFinished bracket the deletion; the finally block runs
     * operationFinished even when the deletion throws.
     */
    private void internalMDFDeleteAll() {
        checkExists();
        try {
            operationStarted();
            // A container root with reusable-container support deletes every reuse; any other
            // object deletes only itself in its context.
            if (mdfGetOutermostPackage().hasReusableContainerSupport()
                    && mdfIsMDFContainerRoot()) {
                internalMDFDeleteContainerRootAllReusages();
            } else {
                mdfDeleteInContext();
            }
        } finally {
            operationFinished();
        }
    }

    private void internalMDFDeleteContainerRootAllReusages() {
        for (MDFObject obj : MDFObjectUtil.getReUsesOfObject(this)) {
            // Reuses that are already removed are skipped.
            if (!obj.refIsRemoved()) {
                obj.mdfDeleteInContext();
            }
        }
    }

    /**
     * Removes only this reuse; other reuses of the same object stay.
     */
    private void internalMDFDeleteReusage() {
        checkExists();
        try {
            operationStarted();
            if (mdfGetOutermostPackage().hasReusableContainerSupport()
                    && mdfIsMDFContainerRoot()) {
                internalMDFDeleteContainerRootReusage();
            } else {
                // A non-root object is unlinked from its parent's composite attribute: removed
                // from a collection value, or the single value is set to null.
                MDFObject parentObject = refImmediateComposite();
                String rolename = mdfGetImmediateCompositeAttribute();
                if (parentObject != null && rolename != null) {
                    Object parent = parentObject.mdfGetValue(rolename);
                    if (parent instanceof Collection<?>) {
                        ((Collection<?>) parent).remove(this);
                    } else {
                        parentObject.mdfSetValue(rolename, null);
                    }
                }
            }
        } finally {
            operationFinished();
        }
    }

    @SuppressWarnings( { "unchecked", "rawtypes" })
    private void internalMDFDeleteContainerRootReusage() {
        MContainer parentContainer = mdfGetMDFContainer() != null ? mdfGetMDFContainer()
                .mdfGetParentContainer()
                : null;
        if (parentContainer != null) {
            MofClass metaClass = (MofClass) refMetaObject();
            Set<MofClass> linearizedClasses = new HashSet<MofClass>();
            linearizedClasses.add(metaClass);
            // Breadth-first walk over all supertypes; the set's add returns false for a type
            // already seen, so a supertype shared through several paths is expanded only once.
            LinkedList<MofClass> superClasses = new LinkedList<MofClass>(metaClass
                    .getSupertypes());
            while (!superClasses.isEmpty()) {
                MofClass superClass = superClasses.removeFirst();
                if (linearizedClasses.add(superClass)) {
                    superClasses.addAll(superClass.getSupertypes());
                }
            }
            // For each association end typed by the class or a supertype, the opposite ends of the
            // same association are checked.
            for (MofClass type : linearizedClasses) {
                for (Object typedElement : type.getTypedElements()) {
                    if (typedElement instanceof AssociationEnd) {
                        Association association = (Association) ((AssociationEnd) typedElement)
                                .getContainer();
                        for (Object endOfAssociation : association
                                .getContents()) {
                            if (endOfAssociation != typedElement
                                    && endOfAssociation instanceof AssociationEnd) {
                                AssociationEnd end = (AssociationEnd) endOfAssociation;
                                // An opposite end marked COMPOSITE is the owning side, so its
                                // value on this object names the owners.
                                if (end.getAggregation() == AggregationKindEnum.COMPOSITE) {
                                    Object attrValue = mdfGetValue(end
                                            .getName());
                                    if (attrValue instanceof Collection) {
                                        // The iterator's remove deletes entries during the loop
                                        // without breaking the iteration.
                                        for (Iterator<?> iterator = ((Collection) attrValue)
                                                .iterator(); iterator.hasNext();) {
                                            Object container = iterator.next();
                                            if (container instanceof MDFObject
                                                    && ((MDFObject) container)
                                                            .mdfGetMDFContainer() == parentContainer) {
                                                iterator.remove();
                                            }
                                        }
                                    } else if (attrValue instanceof MDFObject) {
                                        if (((MDFObject) attrValue)
                                                .mdfGetMDFContainer() == parentContainer) {
                                            mdfSetValue(end.getName(), null);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // If the container is still linked to a parent after unlinking, a warning is logged and
        // the link is cut directly.
        if (mdfIsMDFContainerRoot() && mdfGetMDFContainer() != null
                && mdfGetMDFContainer().mdfGetParentContainer() != null) {
            Log.warning(
                    "Object with UUID {0} was deleted but not removed from container hierarchy",
                    new Object[] { getUUID() });
            mdfGetMDFContainer().mdfSetParentContainer(null);
        }
    }

}
