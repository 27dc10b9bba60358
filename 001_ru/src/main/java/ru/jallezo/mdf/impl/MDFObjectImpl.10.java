package ru.jallezo.mdf.impl;

import vellavex.core.mm.container.AbstractMDFModelChange;
import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerInstanceImpl;
import vellavex.core.mm.container.MContainerType;
import vellavex.core.mm.container.MContainerTypeImpl;
import vellavex.core.mm.container.MDFAttributeChange;
import vellavex.core.mm.container.MDFCloneChange;
import vellavex.core.mm.container.MDFObjectFlagChange;
import vellavex.log.Log;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.uuid.UUIDUtility;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;
import vellavex.uuid.UUIDFactory;
import com.elredor.generalStore.model.GIllegalModelAccessException;
import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

import org.eclipse.core.runtime.IAdaptable;
import ru.jallezo.mdf.ext.IMDFAutoValueSetter;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFAutoCloseable;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFTag;

import vi.mdf.nodsl.base.ReferencedByCodeGenerator;
import vi.mdf.nodsl.modeling.internal.authority.IInternalAccessRestricted;
import vi.mdf.nodsl.modeling.internal.autolock.IAutoLockable;
import vi.mdf.nodsl.modeling.util.uuid.ComposedUUIDParserMDF;

@Deprecated
@ReferencedByCodeGenerator(since = "?")
public abstract class MDFObjectImpl extends MDFObjectDefaultImpl implements IAdaptable, IShadowableObject, Cloneable, IAutoLockable, IInternalAccessRestricted {

    // fields ----------------------------------------------------------------------------------------------------------

    /**
     * {@code null}-value is allowed here, representing an object without a uuid
     */
    protected String _uuid = null;

    // etc fields ------------------------------------------------------------------------------------------------------
    protected @ReferencedByCodeGenerator(since = "?")
            MContainer<?> _mdfContainer;

    // functional ---------------------------------------------------------------------------------------------
    /**
     * executed to log an attribute change to the registered delta models
     */
    @ReferencedByCodeGenerator(since = "9.0.3")
    protected final void mdfChangeLogAttributeChange(MDFAttributeInfo attribute, Object oldValue, Object newValue) {
        MDFAttributeChange<Object> attributeChange = new MDFAttributeChange<Object>(attribute);
        // The source is the reference object for the current time slice, not necessarily this
        // instance.
        attributeChange._source = getReferenceObjectForTimeSlice(this);
        attributeChange._uuid = getUUID();
        attributeChange._oldValue = oldValue;
        attributeChange._newValue = newValue;
        mdfChangeLogToRegisteredDeltaModels(attributeChange);
    }

    /**
     * executed to log a clone event to the registered delta models
     */
    @ReferencedByCodeGenerator(since = "10.5.0")
    protected final void mdfChangeLogClone(MDFObject clone) {
        mdfChangeLogToRegisteredDeltaModels(new MDFCloneChange(getReferenceObjectForTimeSlice(this), clone));
    }

    /**
     * executed to log modifications of the object flags
     */
    private static void mdfChangeLogObjectFlagChange(MDFObject source, int flag, boolean oldValue, boolean newValue) {
        MDFObjectFlagChange<Object> flagChange = new MDFObjectFlagChange<Object>();
        flagChange._source = getReferenceObjectForTimeSlice(source);
        flagChange._uuid = source.getUUID();
        flagChange._flag = flag;
        flagChange._oldValue = oldValue;
        flagChange._newValue = newValue;
        mdfChangeLogToRegisteredDeltaModels(flagChange);
    }

    /**
     * internal helper for performing the actual log to the relevant models
     */
    private static void mdfChangeLogToRegisteredDeltaModels(AbstractMDFModelChange<Object> modelChange) {
        // The outermost package of the change's source handles logging. The cached reuse-unit
        // predecessor result is flushed before listeners run, so they never see a stale value.
        MDFOutermostPackageImpl outermostPackage = (MDFOutermostPackageImpl) modelChange._source.mdfGetOutermostPackage();
        outermostPackage.flushCachedReuseUnitPredecessorResult();
        outermostPackage.storeOutermostStateInModelChange(modelChange);
        // Trusted changes and changes caused by merging notify listeners in full read-only mode,
        // so listeners cannot modify the model while handling them.
        if (outermostPackage.isInTrustedModelChange() || modelChange._causedByMerging) {
            outermostPackage.runInFullReadOnlyMode(
                    () -> {
                        internalChangeLogToRegisteredDeltaModels(modelChange, outermostPackage);
                        return null;
                    });
        } else
            internalChangeLogToRegisteredDeltaModels(modelChange, outermostPackage);
    }

    private static void internalChangeLogToRegisteredDeltaModels(AbstractMDFModelChange<Object> modelChange,
            MDFOutermostPackageImpl outermostPackage) {
        outermostPackage.getDeltaListeners().notifyListeners(modelChange);
    }

    /**
     * Returns if change should be logged or not.
     *
     * @return if model has a change log.
     */
    @ReferencedByCodeGenerator(since = "?")
    protected final boolean mdfNeedChangeLog() {
        return repository.getDeltaListeners().hasModelChangeVisitors();
    }

    // morphing related ----------------------------------------------------------------------------------------------
    @ReferencedByCodeGenerator(since = "?")
    public void morphToInstanceIfNecessary(MDFObject parent) {
        if (!repository.hasReusableContainerSupport())
            return;

        // During an active time slice, the morph is applied to the shadow artifact rather than to
        // this object.
        if (repository.isTimeSliceActive() && !isShadowArtifact()) {
            checkTimeSliceTransaction(true);
            MDFObjectImpl shadow = getShadowArtifact(this, true);
            shadow.morphToInstanceIfNecessary(parent);
        } else if (parent == null || !mdfIsPossibleMDFContainerRoot()) {
            // nothing to do without a parent or if this object cannot be a container root
        } else {
            MContainer<?> parentContainer = parent.mdfGetMDFContainer();
            if (parentContainer instanceof MContainerInstance) {
                // Below a container instance: a container type is instantiated, an existing
                // container root is only re-parented, and any other object becomes the root of a
                // new version container.
                if (_mdfContainer instanceof MContainerType) {
                    morphToInstance(parentContainer);
                } else if (mdfIsMDFContainerRoot()) {
                    _mdfContainer.mdfSetParentContainer(parentContainer);
                } else {
                    String unmorphedUUID = _uuid;
                    morphToVersionObjectWithDeterministicContext(parent, unmorphedUUID);
                }
            } else if (!mdfIsMDFContainerRoot() && (parentContainer instanceof MContainerType) && (_mdfContainer instanceof MContainerInstance)) {
                // this object is not yet a container root but lives in an instance below a container type:
                // make it the root of a new version container
                String unmorphedUUID = _uuid;
                morphToVersionObjectWithDeterministicContext(parent, unmorphedUUID);
            } else if (parentContainer instanceof MContainerType) {
                // nothing to do below a container type
            } else {
                // the parent is not part of a reusable container, so this container has no parent container
                _mdfContainer.mdfSetParentContainer(null);
            }
        }
    }

    private void morphToVersionObjectWithDeterministicContext(MDFObject parent, String unmorphedUUID) {
        MContainer<?> oldContainer = _mdfContainer;
        String oldUUID = _uuid;
        internalRemoveFromOldContainer();
        // derive the new uuid of this object as root of a new container
        ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(unmorphedUUID);
        // Order matters: the context UUID is hashed with the still unchanged object UUID first,
        // and only then is the object UUID replaced by the parent-combined hash. Both hashes are
        // deterministic, so morphing the same object under the same parent always yields the same
        // UUIDs.
        internalBuildNewUuidForMorph(parent, oldContainer, composedUUID);
        String versionID = getVersionId(composedUUID);
        MContainerType<?> reusableContainer = mdfGetOutermostPackage().getReusableContainerByUUID(versionID);
        boolean createNewContainerType = (reusableContainer == null);
        handleMDFContainerCreation(repository, reusableContainer, true, composedUUID.getContextUUID());

        // set reused instance
        MContainerInstanceImpl<?> containerInstance = (MContainerInstanceImpl<?>) _mdfContainer;
        containerInstance.mdfSetRoot(getReferenceObjectForTimeSlice(this));
        // append current container to reused
        if (parent != null) {
            // child containers of the parent whose roots lie below this object
            // are moved below the new container instance
            Collection<MContainer<?>> childOfParent = new ArrayList<MContainer<?>>(parent.mdfGetMDFContainer().mdfGetChildContainer());
            for (MContainer<?> childContainerOfParent : childOfParent) {
                if (childContainerOfParent.mdfGetRoot() != null
                        && MDFObjectUtil.isParent(this, childContainerOfParent.mdfGetRoot(), parent)) {
                    parent.mdfGetMDFContainer().mdfRemoveChildContainer(childContainerOfParent);
                    childContainerOfParent.mdfSetParentContainer(containerInstance);
                }
            }
            containerInstance.mdfSetParentContainer(parent.mdfGetMDFContainer());
            // The local reuse sequence is only known once the instance hangs below the parent
            // container, so it is taken after the parent is set and before the instance UUID is
            // assigned.
            composedUUID.setLocalReuseSequence(containerInstance.mdfGetLocalReuseSequence());
        }
        containerInstance.setUUID(composedUUID.getContextUUID());
        // update reused
        if (createNewContainerType) {
            MContainerType<?> containerType = containerInstance.mdfGetContainerType();
            containerType.setUUID(versionID);
            containerType.mdfSetRevision(composedUUID.getRevision());
            containerType.mdfSetBranch(composedUUID.getBranchUUID());
            mdfGetOutermostPackage().addReusableContainer(containerType);
        }
        _mdfContainer = containerInstance;
        // related objects still point to the old container
        updateMDFContainerOfRelatedObjects(oldContainer);
        // The morphed UUID is registered against the UUID from before the morph, so lookups by the
        // old UUID can still be resolved. The UUID itself is set last, once the container
        // structure is complete.
        repository.registerMorphedUUIDForNewVersionObject(composedUUID.toString(), oldUUID);
        mdfInternalSetUUIDWithoutCheck(composedUUID.toString());
    }

    private void morphToNonVersionObjectWithDeterministicObject(MDFObject parent, String unmorphedUUID) {
        MContainer<?> oldContainer = _mdfContainer;
        String oldUUID = _uuid;
        // the new uuid lives in the context of the parent; its object part combines
        // the parent's object uuid and the old object uuid
        String oldObjectUUID = ComposedUUIDParser.extractObjectUUID(unmorphedUUID);
        ComposedUUID composedParentUUID = ComposedUUIDParserMDF.parseComposedUUID(parent);
        // The new UUID takes the parent's context, revision and branch, is marked non-root with
        // reuse sequence 0, and gets a deterministic object UUID hashed from the parent's object
        // UUID and the old object UUID.
        String newUUID = ComposedUUIDParser.composeUUID(
                composedParentUUID.getContextUUID(),
                false,
                UUIDUtility.createCombinedMD5HashUUID(composedParentUUID.getObjectUUID(), oldObjectUUID),
                composedParentUUID.getRevision(),
                composedParentUUID.getBranchUUID(),
                0);
        internalRemoveFromOldContainer();
        // merge the content of the old container into the parent's container
        _mdfContainer = parent.mdfGetMDFContainer();
        _mdfContainer.mdfAddContainedElement(this);
        // Every object of the old container moves into the parent's container, along with all of
        // its child containers. The copied list avoids changing the child collection while
        // iterating over it.
        for (MDFObject contained : oldContainer.mdfGetContained()) {
            contained.mdfSetMDFContainer(_mdfContainer);
            _mdfContainer.mdfAddContainedElement(contained);
        }
        Collection<MContainer<?>> childContainer = new ArrayList<MContainer<?>>(oldContainer.mdfGetChildContainer());
        for (MContainer<?> c : childContainer) {
            oldContainer.mdfRemoveChildContainer(c);
            _mdfContainer.mdfAddChildContainer(c);
        }

        repository.registerMorphedUUIDForNewVersionObject(newUUID, oldUUID);
        mdfInternalSetUUIDWithoutCheck(newUUID);
    }

    private void internalBuildNewUuidForMorph(MDFObject parent, MContainer<?> oldContainer, ComposedUUID composedUUID) {
        composedUUID.setContextUUID(UUIDUtility.createCombinedMD5HashUUID(composedUUID.getContextUUID(),
                composedUUID.getObjectUUID()));
        composedUUID.setRoot(true);
        if (parent != null) {
            String oldObjectUUID = composedUUID.getObjectUUID();
            ComposedUUID composedParentUUID = ComposedUUIDParser.parseComposedUUID(MDFMorphingUUIDUtility.getParentUUIDForMorph(this, parent, oldContainer));
            composedUUID.setObjectUUID(UUIDUtility.createCombinedMD5HashUUID(oldObjectUUID, composedParentUUID.getObjectUUID()));
            composedUUID.setRevision(composedParentUUID.getRevision());
            if (composedUUID.getBranchUUID() != null) {
                String branchName = repository.getBranchName(composedParentUUID.getBranchUUID());
                // morph related to branch
                if (composedUUID.getBranchUUID().equals(composedParentUUID.getObjectUUID())) {
                    composedUUID.setBranchUUID(composedUUID.getObjectUUID());
                } else {
                    String newBranchUUID = UUIDUtility.createCombinedMD5HashUUID(oldObjectUUID, composedParentUUID.getBranchUUID());
                    composedUUID.setBranchUUID(newBranchUUID);
                }
                if (branchName == null) {
                    branchName = "-";
                }
                repository.addBranchUuid2Name(composedUUID.getBranchUUID(), branchName);
            }
            // switch to correct derivation flag
            setDerivative(((MDFObject) parent.mdfGetMDFContainer().mdfGetRoot()).isDerivative());
        }
    }

    private void internalRemoveFromOldContainer() {
        // detach this object from its current container
        if (_mdfContainer != null) {
            _mdfContainer.mdfRemoveContainedElement(getReferenceObjectForTimeSlice(this));
            // Removing the last contained element drops the container instance from the
            // repository. A container type that then has no instances left is removed as well.
            if (_mdfContainer.mdfGetContained().isEmpty()) {
                // this object was the last one, so the old container gets removed
                repository.removeReusedContainer((MContainerInstance<?>) _mdfContainer);
                MContainerType<?> containerType = _mdfContainer.mdfGetContainerType();
                if (containerType != null) {
                    ((MContainerTypeImpl<?>) containerType).mdfRemoveInstance((MContainerInstance<?>) _mdfContainer);
                    if (containerType.mdfGetInstances().isEmpty()) {
                        repository.removeReusableContainer(containerType);
                    }
                }
            }
            // This always leaves the object without a container. Callers must assign a new one
            // before the object is used again.
            _mdfContainer = null;
        }
    }

    /**
     * morph normal model structure to reusable model structure
     *
     * @param parentContainer the container the new container instance is placed below
     */
    public void morphToInstance(MContainer<?> parentContainer) {
        if (mdfGetOutermostPackage().hasReusableContainerSupport()) {
            if (_uuid == null)
                throw new MDFRuntimeException("artifact has no uuid (" + getXMIID() + "): " + this);
            MContainerType<?> containerType = (MContainerType<?>) mdfGetMDFContainer();
            mdfGetOutermostPackage().getDB().prepareContainerTypeInstantiation(containerType);
            // get model elements from original container to be transferred
            MDFObject[] containedMDFObjects = containerType.mdfGetContained().toArray(new MDFObject[0]);
            MDFObject root = containerType.mdfGetRoot();
            // remove current elements from container
            containerType.mdfRemoveAllContainedElement();
            // create reused instance
            MContainerInstance<?> containerInstance = containerType.mdfNewInstance(root);
            // place the new instance below the parent container
            containerInstance.mdfSetParentContainer(parentContainer);
            // give the instance a new uuid
            containerInstance.setUUID(UUIDFactory.createUUID());
            // append current container to reused
            mdfGetOutermostPackage().addReusedContainer(containerInstance);
            // transfer all model object to new containerInstance
            // and to assign the correct relation to the container
            if (root != null) {
                // attach the root first
                attachMDFObjectToContainerInstance(root, true, containerInstance);
            }
            for (MDFObject mo : containedMDFObjects) {
                if (mo != root) {
                    attachMDFObjectToContainerInstance(mo, false, containerInstance);
                }
            }
            // move the child containers from the type to the instance
            for (MContainer<?> childContainer : new HashSet<MContainer<?>>(containerType.mdfGetChildContainer())) {
                containerType.mdfRemoveChildContainer(childContainer);
                containerInstance.mdfAddChildContainer(childContainer);
            }
            // update artifacts contained in this container relation
            for (MDFObject mo : _mdfContainer.mdfGetContained()) {
                ((MDFObjectImpl) mo).mdfMorphRelatedObjectToInstance();
            }
        }
    }

    private void attachMDFObjectToContainerInstance(MDFObject mdfObject, boolean isInstanceRoot,
            MContainerInstance<?> containerInstance) {
        // The container is reset first. Objects with a UUID get a new composed UUID in the context
        // of the instance. Only objects without a UUID are attached to the instance directly here.
        mdfObject.mdfSetMDFContainer(null);
        /** case 1: MDFObject has got a valid UUID */
        if (mdfObject.getUUID() != null) {
            String objectUUID = ComposedUUIDParser.extractObjectUUID(mdfObject.getUUID());
            ((MDFObjectImpl) mdfObject).mdfInternalSetUUID(
                    MDFObjectUtil.composeUUID(containerInstance,
                            isInstanceRoot,
                            objectUUID));
        }
        /** case 2: MDFObject has got no valid UUID */
        else {
            mdfObject.mdfSetMDFContainer(containerInstance);
            if (isInstanceRoot) {
                containerInstance.mdfSetRoot(mdfObject);
                containerInstance.mdfAddContainedElement(mdfObject);
            }
        }
    }

    @ReferencedByCodeGenerator(since = "?")
    protected void mdfMorphRelatedObjectToInstance() {
    }

    private MDFObject mdfPrepareForReusage(MContainer<?> parentMDFContainer, MDFObject parent) {
        ComposedUUID orgUUID = ComposedUUIDParser.parseComposedUUID(getUUID());
        // morph if necessary
        if (parent != null && mdfGetMDFContainer() instanceof MContainerType
                && parent.mdfGetMDFContainer() instanceof MContainerInstance) {
            morphToInstance(parentMDFContainer);
        }
        // morph if necessary for extended move mode
        if (orgUUID.getContextUUID() != null
                && orgUUID.isRoot() != ComposedUUIDParser.extractIsRoot(getUUID())) {
            if (!repository.isExtendedMoveDisabled()) {
                String newXMIID = repository.generateXmiId();
                Log.printInfoText("Switching to new XMI. Old value ={0}, new value = {1} for artifact {2}:{3}",
                        new Object[] {
                                mdfGetXMIID(),
                                newXMIID, _uuid, mdfGetClass().mdfGetMofName()
                        });
                mdfInternalSetXmiId(newXMIID);
                setLockStatus(false);
                setNewestRevisionStatus(true);
            }
        }
        return this;
    }

    /**
     * The method execute the morph to revision/branch.
     *
     * This needs to be a final method.
     */
    public final void mdfMorphToRevisionBranch(MDFObject.IRevisionIncrementor revisionIncrementor, String destinationBranch,
            boolean allReusedInstances, boolean recursive) {
        // Validation is skipped when all reused instances are being morphed together.
        if (!allReusedInstances) {
            MorphToRevisionBranchValidator.validate(this);
        }

        boolean isDerivative = isDerivative();
        String previousBranch = null;
        String previousRevision = null;

        // Branch and revision are recorded before the morph. A derivative whose container type's
        // branch or revision changes stops being a derivative.
        if (isDerivative) {
            previousBranch = mdfGetMDFContainer().mdfGetContainerType().mdfGetBranch();
            previousRevision = mdfGetMDFContainer().mdfGetContainerType().mdfGetRevision();
        }

        // Without the ignore-checkin-state mode, every instance root of the container type must be
        // locked or new, otherwise the morph aborts before any change is made.
        if (!isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()) {
            // the roots of all instances of the container type must be locked or new
            for (MContainerInstance<?> containerInstance : mdfGetMDFContainer().mdfGetContainerType()
                    .mdfGetInstances()) {
                MDFObject root = containerInstance.mdfGetRoot();
                if (root != null && !((MDFObjectImpl) root).refIsLockedOrNewIgnoringRepositoryReadOnly()) {
                    throw new GIllegalModelAccessException("unable to morph unmodifiable object to revision/branch",
                            this);
                }
            }
        } else {
            // propagate checkout changes and lock requests
            repository.getIgnoreCheckInStatesAndLocksResult().addCheckoutPropagationLockRequests(this);
        }
        // Only a version object, meaning the root of its container, can be morphed. Anything else
        // throws through handleInvalidContainer.
        if ((mdfGetMDFContainer() != null)
                // only version objects can be morphed
                && (mdfGetMDFContainer().mdfGetRoot() == this)) {
            MContainerType<?> containerType = mdfGetMDFContainer().mdfGetContainerType();
            if (containerType == null) {
                Log.warning("Unexpected null-containertype for object {0} of type {1}. Adding a dummy container-type.",
                        new Object[] {
                                getUUID(),
                                mdfGetInterfaceClass().getCanonicalName()
                        });
                containerType = ((MContainerInstance<?>) mdfGetMDFContainer()).mdfCreateContainerType();
                // The fallback container type takes its UUID from the object's UUID, with the
                // context cleared and reuse sequence -1, keeping revision and branch.
                ComposedUUID parsedUUID = ComposedUUIDParser.parseComposedUUID(getUUID());
                parsedUUID.setContextUUID(null);
                parsedUUID.setLocalReuseSequence(-1);
                containerType.mdfSetRevision(parsedUUID.getRevision());
                containerType.mdfSetBranch(parsedUUID.getBranchUUID());
                containerType.setUUID(parsedUUID.toString());
            }
            // try to execute the morph action (will take care of revision/branch on container level)
            if (!mdfGetMDFContainer().mdfMorphToRevisionBranch(revisionIncrementor == null ? null
                    : revisionIncrementor.incrementRevision(
                            mdfGetMDFContainer().mdfGetContainerType().mdfGetRevision()),
                    destinationBranch, allReusedInstances))
                return;

            internalMDFSetAutoValueCheckout();
            if (isDerivative) {
                if (!Objects.equals(previousBranch, mdfGetMDFContainer().mdfGetContainerType().mdfGetBranch())
                        || !Objects.equals(previousRevision,
                                mdfGetMDFContainer().mdfGetContainerType().mdfGetRevision())) {
                    setDerivative(false);
                }
            }

            if (recursive) {
                // morph the reused objects too
                internalMorphReusedToRevisionBranch(revisionIncrementor, destinationBranch);
            }

        } else {
            handleInvalidContainer();
        }
    }

    private void handleInvalidContainer() {
        String reason = null;
        if (mdfGetMDFContainer() == null) {
            reason = "Container is null";
        } else if (mdfGetMDFContainer().mdfGetRoot() != this) {
            reason = "Object is no version object";
        }
        throw new UnsupportedOperationException(MessageFormat.format(
                "Morph to revision/branch is not supported on object {2} with uuid {0} because {1}",
                getUUID(), reason, mdfGetInterfaceClass().getCanonicalName()));
    }

    /**
     * For a non-new object, the result is this object when its checkout state equals checkedOut,
     * and null otherwise. For a new object, the first reuse that is not new decides. The result is
     * null when there is no container or when every reuse is new.
     */
    private MDFObject internalGetArtifactToUseForAllContextsLock(boolean checkedOut) {
        if (!refIsNewObject()) {
            return isCheckedout() == checkedOut ? this : null;
        }
        MContainer<?> mdfContainer = mdfGetMDFContainer();
        if (mdfContainer == null) {
            return null;
        }
        Collection<MDFObject> reusesIncludingThis = MDFObjectUtil.getReUsesOfObject(this, true, false, false,
                MDFObject.class);
        for (MDFObject reuse : reusesIncludingThis) {
            if (reuse != null && !reuse.refIsNewObject()) {
                // the first reuse that is not new decides
                return ((GMDObject) reuse).isCheckedout() == checkedOut ? reuse : null;
            }
        }
        return null;
    }

    private void internalMDFSetAutoValueCheckout() {
        try {
            // Auto-values for checkout are skipped for objects scheduled for removal. Every
            // registered setter runs inside the marker-setting scope, which is closed even if a
            // setter throws.
            if (!isScheduledForRemove() && repository.isAutoValueEnabled(MDFTag.AUTO_VALUE_CHECKOUT)) {
                try (MDFAutoCloseable execWithMarkerAttributeSetting = repository.execWithAutoOrMarkerAttributeSetting()) {
                    for (IMDFAutoValueSetter autoValueSetter : repository.getAutoValueSetters()) {
                        autoValueSetter.setAutoValue(this, null, MDFTag.AUTO_VALUE_CHECKOUT);
                    }
                }
            }
        } catch (Throwable thrown) {
            // Any Throwable, including checked ones, is passed to rethrow$.
            throw rethrow$(thrown);
        }
    }

}
