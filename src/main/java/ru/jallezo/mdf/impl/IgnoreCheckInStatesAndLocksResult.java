/*
 * Collects, for one modelling operation, the missing modifiable states that touched artifacts
 * still need: checkouts, full or shared single and tree locks, and proxy states. It also collects
 * implicit locks, relation and attribute changes, UUID changes and checkout reservations. Most
 * requests pass through putMissingArtefactState, which drops redundant lock requests and merges
 * states so a stronger lock replaces the weaker ones it covers. It enlists undo actions while the
 * package's undo manager is executing, then lets an optional OSGi IMissingStateValidator propagate
 * further states. With the revoke-neutral-changes feature on, requests are first held as
 * candidates and become real states only when promoted or passed to putMissingArtefactStates.
 * buildLockCollection turns the confirmed states and lock data into a LockCollection.
 */
package ru.jallezo.mdf.impl;

import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerType;
import vellavex.log.Log;
import vellavex.mdf.MDFActivator;
import vellavex.mdf.MDFObjectProxy;
import vellavex.mdf.checkout.service.ICheckoutModification;
import vellavex.mdf.checkout.service.ICheckoutValidator;
import vellavex.mdf.modification.ModifiableObjectWrapper;
import vellavex.mdf.modification.ModifiableState;
import vellavex.mdf.modification.ModifiableStateObjectWrapper;
import vellavex.utilities.LRUCache;
import vellavex.utilities.service.IShortTermedServiceUse;
import vellavex.utilities.service.MandatoryOSGiServiceUse;

import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

import ru.jallezo.mdf.ext.IAddedRelation;
import ru.jallezo.mdf.ext.IFinishedModifiableStateSubtree;
import ru.jallezo.mdf.ext.IIgnoreCheckInStatesAndLocksResult;
import ru.jallezo.mdf.ext.IMissingStateValidator;
import ru.jallezo.mdf.ext.IRelationChange;
import ru.jallezo.mdf.ext.IRemovedRelation;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFReuseUnit;
import ru.jallezo.mdf.ext.MissingStateValidationResult;
import ru.jallezo.mdf.ext.undo.MDFUndoAllContextsLockRequest;
import ru.jallezo.mdf.ext.undo.MDFUndoImplicitLock;
import ru.jallezo.mdf.ext.undo.MDFUndoManager;
import ru.jallezo.mdf.ext.undo.MDFUndoMissingStateAction;
import ru.jallezo.mdf.ext.undo.MDFUndoableAction;
import ru.jallezo.mdf.impl.locallychanged.LocallyChangedRelation;
import ru.jallezo.mdf.impl.locallychanged.LocallyChangedRelations;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vellavex.mdf.modification.ModifiableUtils;
import vi.mdf.nodsl.modeling.util.reuseunit.MDFReuseUnitUtility;

public final class IgnoreCheckInStatesAndLocksResult implements IIgnoreCheckInStatesAndLocksResult {

    /**
     * UseProperty for the hidden Feature "Revoke Neutral Model Changes"
     */
    public final static String REVOKE_NEUTRAL_MODEL_CHANGES = "revokeNeutralModelChanges"; //$NON-NLS-1$
    /**
     * whether the feature "Revoke Neutral Model Changes" is used by this result
     */
    private boolean _revokeNeutralModelChanges;

    /**
     * Set of MDFObject original modified and changed by the commands
     */
    private final ChangedAttributes _changedAttributes = new ChangedAttributes();

    /**
     * Set of MDfObjects to which Relationchanges have been made. The changes for
     * every MDFObject ist directly accessible by the corresponding RelationDTO
     * object (without interpreting a stream)
     */
    private LocallyChangedRelations _changeRelations = new LocallyChangedRelations();

    /**
     * Pending candidate entries; each is flagged as an addition or a removal.
     * getAndClearMissingArtefactStateCandidates hands the whole set out and starts a new one.
     */
    private Set<ModifiableStateObjectWrapper> _missingArtefactStateCandidates = new HashSet<>();
    /**
     * Candidate states per artifact that are registered but not yet confirmed. They count in lock
     * and checkout queries, but buildLockCollection ignores them.
     */
    private Map<MDFObjectWrapper, EnumSet<ModifiableState>> _registeredArtefactsStateCandidates = new HashMap<>();
    /**
     * Confirmed missing states per artifact. This map feeds buildLockCollection, isEmpty and the
     * isAboutTo queries. addMissingArtifactState keeps each set free of states covered by a
     * stronger one.
     */
    private Map<MDFObjectWrapper, EnumSet<ModifiableState>> _missingArtefactsStates = new HashMap<>();

    /**
     * Holds implicit locks, no-read-access shared locks, requested all-contexts locks, reuse units
     * awaiting shared locks and checkout reservations. All of them end up in buildLockCollection
     * or toString.
     */
    private final IgnoreCheckInStatesAndLocksResultLockData _lockData = new IgnoreCheckInStatesAndLocksResultLockData();

    /**
     * Proxies reported through putMDFObjectRelatedProxyTouched; the set is returned as is by
     * getTouchedProxies.
     */
    private Set<MDFObjectProxy> _touchedProxies = new HashSet<>();

    /**
     * UUIDs generated during this call, filled by registerUUIDChange and queried by isNewUUID.
     */
    private Set<String> _changedUuidNew = new HashSet<>();

    /**
     * Lookup used by every isAboutTo query. An object whose wrapper was never registered is never
     * reported as about to be locked or checked out. Registering the same XMI id again replaces
     * the earlier wrapper.
     */
    private Map<String, MDFObjectWrapper> _xmiToMDFObjectWrapper = new HashMap<>();

    private final MDFOutermostPackage _outermostPackage;
    private final IMissingStateValidator _missingStateValidator;

    /**
     * Once true, checkReadOnly throws for each later put that calls it. Nothing shown resets it to
     * false.
     */
    private boolean _readonly = false;

    /**
     * At most one modification may be set at a time; see setOneTimeCheckoutModification.
     */
    private ICheckoutModification _oneTimeCheckoutModification;
    private List<ICheckoutValidator> _oneTimeCheckoutValidation = new ArrayList<>();

    /**
     * Container types whose contexts have already been requested to be locked
     */
    private Set<MContainerType<?>> _containerTypesOfLockedReuses = new HashSet<>();

    /**
     * Package-private shortcut that leaves force false, so the system property and delta model
     * checks decide the feature.
     */
    IgnoreCheckInStatesAndLocksResult(MDFOutermostPackage outermostPackage, boolean revokeNeutralModelChanges) {
        this(outermostPackage, revokeNeutralModelChanges, false);
    }
    /**
     * Constructor
     *
     * @param force if true, {@code revokeNeutralModelChanges} is used as given, without checking the system property and the delta model support.
     */
    public IgnoreCheckInStatesAndLocksResult(MDFOutermostPackage outermostPackage, boolean revokeNeutralModelChanges, boolean force) {
        _outermostPackage = outermostPackage;
        // Without force, the feature stays on only if it was requested, the system property is not
        // "false" (an unset property counts as true), delta listeners have model change visitors,
        // and the database has a delta MOF model. Short-circuiting means the cast to
        // MDFOutermostPackageImpl runs only after the first two conditions hold.
        _revokeNeutralModelChanges = force ? revokeNeutralModelChanges
                : revokeNeutralModelChanges && Boolean.parseBoolean(System.getProperty(REVOKE_NEUTRAL_MODEL_CHANGES, Boolean.TRUE.toString()))
                        && ((MDFOutermostPackageImpl) outermostPackage).getDeltaListeners().hasModelChangeVisitors()
                        && outermostPackage.getDB().getDatabaseSupportKnowledge().hasDeltaMofModel();
        // The validator is looked up once per result. When it is null, every propagation and
        // validation step in this class is skipped.
        _missingStateValidator = getMissingStateValidator();
    }

    /**
     * Collection of changed attributes, which are preliminary. A call to a command fills this collection with changes, which were made to an attribute.
     *
     * @return the changes
     */
    @Override
    public ChangedAttributes changedAttributes() {
        return _changedAttributes;
    }

    /**
     * Changed Relations
     *
     * @return Changed Relations
     */
    public LocallyChangedRelations getChangeRelations() {
        return _changeRelations;
    }

    /**
     * getter for missingArtefactsStates map
     *
     * @return the _missingArtefactsStates
     */
    public Map<MDFObjectWrapper, EnumSet<ModifiableState>> getMissingArtefactsStates() {
        // The map is a read-only view, but its EnumSet values stay mutable and live.
        return Collections.unmodifiableMap(_missingArtefactsStates);
    }

    /**
     * checks if this xmi id has an own UUID
     *
     * @param uuid the uuid string
     * @return <code>true</code> if a new UUID has been generated in this service call. </br>
     *         <code>false</code> else.
     */
    public boolean isNewUUID(String uuid) {
        return _changedUuidNew.contains(uuid);
    }

    /**
     * Overview of artifacts which are message receivers but not where locked before
     *
     * @param implicitLockedArtefact the artefact to be marked as implicitly locked
     */
    public void addImplicitLockedArtefact(MDFObjectWrapper implicitLockedArtefact) {
        // Set.add returns true only for an XMI id not seen before, so a repeated call enlists no
        // second undo action.
        boolean wasImplicitLockNew = _lockData.getImplicitLocks().add(implicitLockedArtefact.getXmiid());

        if (wasImplicitLockNew) {
            enlistMissingStateToUndoManager(new MDFUndoImplicitLock(this, implicitLockedArtefact));
        }
    }

    private void enlistMissingStateToUndoManager(MDFUndoableAction undoAction) {
        // Undo actions are recorded only while an undo manager exists and is executing. Outside
        // that window, changes are not undoable through it.
        MDFUndoManager undoManager = ((MDFOutermostPackageImpl) _outermostPackage).getUndoManager();
        if (undoManager != null && undoManager.isExecuting()) {
            undoManager.enlistMissingStateUndo(undoAction);
        }
    }


    /**
     * Counterpart of addImplicitLockedArtefact. It enlists no undo action, so an undo can call it
     * without recursing.
     */
    public void removeImplicitLockedArtefact(MDFObjectWrapper implicitLockedArtefact) {
        _lockData.getImplicitLocks().remove(implicitLockedArtefact.getXmiid());
    }

    /**
     * Put a missingArtefactState
     *
     * @param artifact            Artifact to which a missingArtefactState ha been made
     * @param missingArtefactState the missing State
     * @return Set of objects, on which a missing state ha been also put (passive needle)
     */
    public Set<MDFObject> putMissingArtefactState(MDFObjectWrapper artifact, ModifiableState missingArtefactState) {
        // Passing a null cache makes propagation use the validator's full validate instead of
        // validatePartially.
        return internalPutMissingArtefactState(artifact, missingArtefactState, null);
    }

    private Set<MDFObject> internalPutMissingArtefactState(MDFObjectWrapper artifact, ModifiableState missingArtefactState, Map<IFinishedModifiableStateSubtree, Boolean> finishedSubtreeCache) {
        // The strategy ties validation to this one request. putMissingArtefactStates passes a
        // collecting strategy instead, so it can validate everything once.
        return putMissingArtefactState(artifact, missingArtefactState, (wrapper, state) -> propagateMissingState(wrapper, state, finishedSubtreeCache));
    }

    private Set<MDFObject> putMissingArtefactState(MDFObjectWrapper artifact, ModifiableState missingArtefactState, IMissingModifialbeStatePropagationStrategy propagationStrategy) {
        // A request during a model update is only logged with a thread dump; processing continues.
        if (artifact.getArtifact().mdfGetOutermostPackage().getDB().isUpdating()) {
            Log.errorMessage(
                    "Requesting an missing object state during model update is not allowed! The missing state is {0} for artifact {1} with uuid \"{2}\"", //$NON-NLS-1$
                    missingArtefactState.getDisplayName(), artifact.getArtifact(), artifact.getUuid());
            Log.dumpThreads();
        }

        // Throws ReadOnlyModifiableStatesMDFRuntimeException after revertMissingArtifactStates or
        // setToReadonly.
        checkReadOnly(artifact.getXmiid());

        Set<MDFObject> result = new HashSet<>();

        // A skipped request returns an empty set. Callers such as validateMissingStates then mark
        // nothing as handled.
        if (shouldSkipMissingArtifactState(artifact, missingArtefactState)) {
            return result;
        }

        // The returned set holds just this artifact; propagated objects are not added to it.
        result.add(addMissingArtifactState(artifact, missingArtefactState));

        MDFObject mdfObject = artifact.getArtifact();

        // Removed objects are stored but neither propagated nor tree-expanded.
        if (!mdfObject.mdfIsRemoved()) {
            propagationStrategy.propagateMissingState(artifact, missingArtefactState);
        }

        if (missingArtefactState == ModifiableState.TREE_LOCKED && !mdfObject.mdfIsRemoved()) {
            // skip(1) drops the first element of the subtree stream. Each remaining object becomes
            // an implicit lock, so later LOCKED or SHARED_LOCKED requests for it are skipped by
            // shouldSkipMissingArtifactState.
            mdfObject.subtree().skip(1).map(MDFObject::wrap).forEach(this::addImplicitLockedArtefact);
        }
        return result;
    }

    private void propagateMissingState(MDFObjectWrapper artifact, ModifiableState missingArtefactState, Map<IFinishedModifiableStateSubtree, Boolean> finishedSubtreeCache) {
        if (_missingStateValidator != null) {
            MissingStateValidationResult validate = null;
            // validateAll and validatePartially share a finished-subtree cache across many
            // requests; single requests use plain validate.
            if (finishedSubtreeCache != null) {
                validate = _missingStateValidator.validatePartially(artifact, missingArtefactState, finishedSubtreeCache);
            } else {
                validate = _missingStateValidator.validate(artifact, missingArtefactState);
            }
            applyValidationResult(validate);
        }

    }

    /**
     * States found by the validator are added directly. They skip the read-only check, the skip
     * rules and further propagation, so validation does not cascade.
     */
    private void applyValidationResult(MissingStateValidationResult validationResult) {
        for (Entry<MDFObject, Set<ModifiableState>> entry : validationResult.getModifiableStatesToAdd().entrySet()) {
            MDFObject mdfObject = entry.getKey();
            // The validator may report removed objects; they get no states.
            if (mdfObject.mdfIsRemoved()) {
                continue;
            }
            for (ModifiableState state : entry.getValue()) {
                addMissingArtifactState(mdfObject.wrap(), state);
            }
        }
    }
    private boolean shouldSkipMissingArtifactState(MDFObjectWrapper artifact, ModifiableState missingArtefactState) {
        // A checkout of an object already scheduled for removal is not requested.
        if (missingArtefactState == ModifiableState.CHECKED_OUT && artifact.getArtifact().isScheduledForRemove()) {
            return true;
        }
        // A single lock, full or shared, is not needed on an object that is implicitly locked or
        // newly created.
        return (missingArtefactState == ModifiableState.LOCKED || missingArtefactState == ModifiableState.SHARED_LOCKED) && (_lockData.getImplicitLocks().contains(artifact.getXmiid()) || artifact.getArtifact().refIsNewObject());
    }

    /**
     * Puts the {@code missingArtefactState} for the artifact. Depending on the option 'Revoke Neutral Model Changes' state candicates will only be registered but not send to the server side.
     *
     * @param artifact             the object affected by the missing state.
     * @param missingArtefactState the missing state to add.
     */
    @Override
    public void putMissingArtefactStateCandidate(MDFObjectWrapper artifact, ModifiableState missingArtefactState) {
        checkReadOnly(artifact.getXmiid());
        // With the feature on, the state only becomes a candidate and is not placed in
        // _missingArtefactsStates. It can later be promoted by checkMissingStateCandidate or come
        // back through putMissingArtefactStates.
        if (_revokeNeutralModelChanges) {
            registerMissingArtefactStateCandidate(artifact, missingArtefactState);
        } else {
            putMissingArtefactState(artifact, missingArtefactState);
        }
    }


    public Set<ModifiableStateObjectWrapper> getAndClearMissingArtefactStateCandidates() {
        // The finally block swaps in a fresh set after the return value is taken, so the caller
        // owns the old set and new candidates go to the new one.
        // _registeredArtefactsStateCandidates is left untouched.
        try {
            return _missingArtefactStateCandidates;
        } finally {
            _missingArtefactStateCandidates = new HashSet<>();
        }
    }

    /**
     * Both candidate collections are cleared in place, so a set previously returned by
     * getAndClearMissingArtefactStateCandidates is not affected.
     */
    public void clearCandidates() {
        _registeredArtefactsStateCandidates.clear();
        _missingArtefactStateCandidates.clear();
    }

    /**
     * Adds all candidate states to _missingArtefactsStates.
     *
     */
    public void putMissingArtefactStates(Collection<ModifiableStateObjectWrapper> missingModifiableStates) {
        // Null or empty input changes nothing and runs no validation.
        if (missingModifiableStates == null || missingModifiableStates.isEmpty()) {
            return;
        }

        // Collects, per object, the states to propagate. All of them then go through one
        // validateAll call instead of one validation per request.
        Map<MDFObjectWrapper, Set<ModifiableState>> toPropagate = new HashMap<>();

        for (ModifiableStateObjectWrapper missingState : missingModifiableStates) {
            if (missingState.isToAdd()) {
                // The lambda runs only when the state was not skipped and the object is not
                // removed. Only such states are collected for propagation.
                putMissingArtefactState(missingState.getObject(), missingState.getModifiableState(), (wrapper, state) -> {
                    Set<ModifiableState> states = toPropagate.computeIfAbsent(wrapper, key -> new HashSet<>());
                    states.add(state);
                });
            } else {
                // Removal here bypasses the candidate bookkeeping done by
                // removeMissingArtifactState.
                internalRemoveMissingArtifactState(missingState.getObject(), missingState.getModifiableState());
            }
        }

        // Shared locks for recorded reuse unit cores join the same validation batch, even when the
        // loop above added nothing.
        addMissingSharedLocksToEffectiveReuseUnitCore(toPropagate);

        if (_missingStateValidator != null) {
            MissingStateValidationResult validationResult = _missingStateValidator.validateAll(toPropagate);
            applyValidationResult(validationResult);
        }
    }

    private void addMissingSharedLocksToEffectiveReuseUnitCore(Map<MDFObjectWrapper, Set<ModifiableState>> toPropagate) {
        // Each recorded wrapper is cast to MDFReuseUnit, so only reuse units may be registered
        // through addMissingSharedTreeLocksToEffectiveReuseUnitCore.
        Set<MDFReuseUnit> reuseUnits = _lockData.getMissingSharedTreeLocksToEffectiveReuseUnitCore().stream().map(wrapper -> (MDFReuseUnit) wrapper.getArtifact())
                .collect(Collectors.toSet());
        for (MDFObject artifact : MDFReuseUnitUtility.fetchCompleteCoreIncludingSubtrees(reuseUnits)) {
            if (!ModifiableUtils.isLockedOrSharedLocked(artifact)) {
                // computeIfAbsent keeps states already collected for that object. SHARED_LOCKED is
                // only sent to the validator, not stored as a missing state here.
                toPropagate.computeIfAbsent(artifact.wrap(), key -> Collections.singleton(ModifiableState.SHARED_LOCKED));
            }
        }
    }

    /**
     * Merges one state into the confirmed set of the artifact and returns the artifact's
     * MDFObject. Any candidate that the state makes obsolete is dropped first.
     */
    private MDFObject addMissingArtifactState(MDFObjectWrapper artifact, ModifiableState missingArtefactState) {
        EnumSet<ModifiableState> registeredCandidates = _registeredArtefactsStateCandidates.get(artifact);
        if (registeredCandidates != null) {
            removeObsoleteStateCandidates(artifact, missingArtefactState, registeredCandidates);
        }

        boolean addToUndo = false;
        EnumSet<ModifiableState> missingArtefactStates = _missingArtefactsStates.get(artifact);
        // The first state for an artifact creates its set and is always recorded for undo.
        if (missingArtefactStates == null) {
            _missingArtefactsStates.put(artifact, EnumSet.of(missingArtefactState));
            addToUndo = true;
        } else if (!isSubStateOfContained(missingArtefactState, missingArtefactStates)) {
            ModifiableState newState = missingArtefactState;

            // Example: the set {CHECKED_OUT, LOCKED} plus TREE_LOCKED yields {LOCKED} here. The
            // set then becomes {CHECKED_OUT, TREE_LOCKED} with one undo action pairing TREE_LOCKED
            // with LOCKED.
            EnumSet<ModifiableState> subStatesToRemove = getSubStatesToRemove(newState, missingArtefactStates);
            subStatesToRemove.retainAll(missingArtefactStates);
            missingArtefactStates.add(newState);
            for (ModifiableState removedState : subStatesToRemove) {
                missingArtefactStates.remove(removedState);
                enlistMissingStateToUndoManager(new MDFUndoMissingStateAction(this, artifact, newState, removedState));
                // After the first replacement, newState is null, so addToUndo stays false. Each
                // removal already has its own undo action that pairs it with the new state.
                newState = null;
            }
            // Example: {CHECKED_OUT} plus LOCKED removes nothing, so one undo action with the new
            // state and no replaced state is enlisted below.
            if (newState != null) {
                addToUndo = true;
            }
        }

        if (addToUndo) {
            enlistMissingStateToUndoManager(new MDFUndoMissingStateAction(this, artifact, missingArtefactState, null));
        }
        return artifact.getArtifact();
    }

    //Remove candidates which are handled in the end because of underlying potential composition state: 
    //e.g.: lockstate for artifact and lockstate for tree locks children
    private void removeObsoleteStateCandidates(MDFObjectWrapper artifact, ModifiableState missingArtefactState, EnumSet<ModifiableState> registeredCandidates) {
        // The exact state is removed first. Then every candidate covered by it goes too, such as
        // SHARED_LOCKED when LOCKED is confirmed.
        registeredCandidates.remove(missingArtefactState);

        EnumSet<ModifiableState> superState = EnumSet.of(missingArtefactState);
        for (ModifiableState modifiableStateCandidate : registeredCandidates) {
            if (isSubStateOfContained(modifiableStateCandidate, superState)) {
                registeredCandidates.remove(modifiableStateCandidate);
                // The map entry is dropped only when a covered candidate empties the set inside
                // the loop.
                if (registeredCandidates.isEmpty()) {
                    _registeredArtefactsStateCandidates.remove(artifact);
                }
            }
        }
    }

    /**
     * Tells whether newState is already covered by the states in the set. LOCKED is covered by
     * LOCKED or TREE_LOCKED. SHARED_LOCKED is covered by any of the four lock states.
     * SHARED_TREE_LOCKED is covered by itself or TREE_LOCKED. TREE_LOCKED is covered only by
     * itself, and any other state only by itself.
     */
    private static boolean isSubStateOfContained(ModifiableState newState, EnumSet<ModifiableState> missingArtefactStates) {
        switch (newState) {
        case LOCKED:
            if (!missingArtefactStates.contains(ModifiableState.LOCKED) && !missingArtefactStates.contains(ModifiableState.TREE_LOCKED)) {
                return false;
            }
            return true;
        case SHARED_LOCKED:
            if (!missingArtefactStates.contains(ModifiableState.LOCKED) && !missingArtefactStates.contains(ModifiableState.TREE_LOCKED) && !missingArtefactStates.contains(ModifiableState.SHARED_LOCKED)
                    && !missingArtefactStates.contains(ModifiableState.SHARED_TREE_LOCKED)) {
                return false;
            }
            return true;
        case SHARED_TREE_LOCKED:
            if (!missingArtefactStates.contains(ModifiableState.SHARED_TREE_LOCKED) && !missingArtefactStates.contains(ModifiableState.TREE_LOCKED)) {
                return false;
            }
            return true;
        case TREE_LOCKED:
            return missingArtefactStates.contains(ModifiableState.TREE_LOCKED);
        default:
            return missingArtefactStates.contains(newState);

        }
    }

    /**
     * Returns the weaker states in the set that newState covers, and that addMissingArtifactState
     * must remove. It mirrors isSubStateOfContained.
     */
    private static EnumSet<ModifiableState> getSubStatesToRemove(ModifiableState newState, EnumSet<ModifiableState> missingArtefactStates) {

        switch (newState) {
        case LOCKED:
        case SHARED_TREE_LOCKED:
            return missingArtefactStates.contains(ModifiableState.SHARED_LOCKED) ? EnumSet.of(ModifiableState.SHARED_LOCKED) : EnumSet.noneOf(ModifiableState.class);
        case TREE_LOCKED:
            // TREE_LOCKED covers all three weaker lock states; retainAll keeps only those actually
            // present.
            EnumSet<ModifiableState> result = EnumSet.<ModifiableState> of(ModifiableState.LOCKED, ModifiableState.SHARED_TREE_LOCKED, ModifiableState.SHARED_LOCKED);
            result.retainAll(missingArtefactStates);
            return result;
        case CHECKED_OUT:
        case SHARED_LOCKED:
        default:
            // nothing to do
            return EnumSet.noneOf(ModifiableState.class);
        }
    }

    /**
     * Remove an missing state
     *
     * @param artifact             the Artifact on which this state needs to be removed
     * @param missingArtefactState the MissingState
     */

    public void removeMissingArtifactState(MDFObjectWrapper artifact, ModifiableState missingArtefactState) {
        // Confirmed states are removed in every mode; candidate bookkeeping follows only when the
        // feature is on.
        internalRemoveMissingArtifactState(artifact, missingArtefactState);
        if (_revokeNeutralModelChanges) {
            EnumSet<ModifiableState> missingArtefactStates = _registeredArtefactsStateCandidates.get(artifact);
            if (missingArtefactStates != null) {
                if (missingArtefactStates.remove(missingArtefactState)) {
                    // An actual withdrawal is queued as a removal entry with isToAdd false. A
                    // later putMissingArtefactStates then removes rather than adds that state.
                    _missingArtefactStateCandidates.add(new ModifiableStateObjectWrapper(artifact, missingArtefactState, false));
                }

                if (missingArtefactStates.isEmpty()) {
                    _registeredArtefactsStateCandidates.remove(artifact);
                }
            }
        }
    }

    private void internalRemoveMissingArtifactState(MDFObjectWrapper artifact, ModifiableState missingArtefactState) {
        EnumSet<ModifiableState> missingArtefactStates = _missingArtefactsStates.get(artifact);

        if (missingArtefactStates != null) {
            missingArtefactStates.remove(missingArtefactState);
            // An emptied set is removed, so containsKey-style checks and isEmpty see no leftover
            // entry.
            if (missingArtefactStates.isEmpty()) {
                _missingArtefactsStates.remove(artifact);
            }
        }
    }

    /**
     * Additional relations
     *
     * @param source    the source
     * @param roleName  the role
     * @param index     the changeposition
     * @param newTarget the new Element to be inserted
     */
    public void putAddedRelation(MDFObjectWrapper source, String roleName, int index, MDFObjectWrapper newTarget) {
        // Recorded in _changeRelations by source and role; toString lists them as "added="
        // entries.
        AddedRelation relation = new AddedRelation(index, newTarget);
        addRelation(source, roleName, relation);
    }

    /**
     * Registers a relation change for the given source and role.
     *
     * @param source   the source
     * @param roleName the role
     * @param relation the relation change
     */
    private void addRelation(MDFObjectWrapper source, String roleName, AbstractRelationChange relation) {
        _changeRelations.addRelation(source, roleName, relation);
    }

    /**
     * Same as putAddedRelation, but printed as "removed=" by toString.
     */
    public void putRemovedRelation(MDFObjectWrapper source, String roleName, int index, MDFObjectWrapper removedOne) {
        RemovedRelation relation = new RemovedRelation(index, removedOne);
        addRelation(source, roleName, relation);
    }

    /**
     * Only this result tracks the UUID; isNewUUID answers from this set.
     */
    void registerUUIDChange(String newUUID) {
        _changedUuidNew.add(newUUID);
    }

    void registerMDFObjectWrapper(MDFObjectWrapper mdfObjectWrapper) {
        _xmiToMDFObjectWrapper.put(mdfObjectWrapper.getXmiid(), mdfObjectWrapper);
    }

    @Override
    public MDFObjectWrapper getMDFObjectWrapper(String xmiId) {
        return _xmiToMDFObjectWrapper.get(xmiId);
    }

    /**
     * Always false here.
     */
    public boolean isNestedExecution() {
        return false;
    }

    /**
     * Validates the current missing states, removes the obsolete ones and adds the additionally required ones.
     */
    public void validateMissingStates() {
        // Without a validator, the states stay as they are.
        if (_missingStateValidator == null) {
            return;
        }
        // validateAll gets a separate map, so entries removed from _missingArtefactsStates below
        // do not disappear from it. The EnumSet values are still shared.
        HashMap<MDFObjectWrapper, Set<ModifiableState>> missingStatesCopy = new HashMap<>(_missingArtefactsStates);
        MissingStateValidationResult validate = _missingStateValidator.validateAll(missingStatesCopy);
        Map<MDFObject, Set<ModifiableState>> handled = new HashMap<>();
        // Removals go through the public method, so matching candidates are withdrawn as well.
        for (Entry<MDFObjectWrapper, Set<ModifiableState>> entry : validate.getModifiableStatesToRemove().entrySet()) {
            for (ModifiableState state : entry.getValue()) {
                removeMissingArtifactState(entry.getKey(), state);
            }
        }

        // One cache serves every addition in this run, so finished subtrees are not validated
        // again for each state.
        LRUCache<IFinishedModifiableStateSubtree, Boolean> finishedModifiableSubtreeCache = new LRUCache<>();
        for (Entry<MDFObject, Set<ModifiableState>> entry : validate.getModifiableStatesToAdd().entrySet()) {
            for (ModifiableState state : entry.getValue()) {
                MDFObject mdfObject = entry.getKey();
                Set<ModifiableState> knownStates = handled.computeIfAbsent(mdfObject, k -> new HashSet<>());
                // Skips a state already put for this object earlier in the loop.
                if (knownStates.contains(state)) {
                    continue;
                }
                Set<MDFObject> putMissingArtefactState = internalPutMissingArtefactState(mdfObject.wrap(), state, finishedModifiableSubtreeCache);
                // Only the artifact itself comes back, so only that object and state are marked as
                // handled.
                for (MDFObject objectToAdd : putMissingArtefactState) {
                    Set<ModifiableState> statesOfObjectToAdd = handled.computeIfAbsent(objectToAdd, k -> new HashSet<>());
                    statesOfObjectToAdd.add(state);
                }
            }
        }
    }

    /**
     * Returns null when the bundle has no context, no service is registered under the interface
     * name, or the service object does not implement the interface.
     */
    private static IMissingStateValidator getMissingStateValidator() {
        BundleContext bundleContext = MDFActivator.getDefault().getBundle().getBundleContext();
        if (bundleContext != null) {
            ServiceReference<?> serviceReference = bundleContext.getServiceReference(IMissingStateValidator.class.getName());
            if (serviceReference != null) {
                Object service = bundleContext.getService(serviceReference);
                if (service instanceof IMissingStateValidator) {
                    return (IMissingStateValidator) service;
                }
            }
        }

        return null;
    }

    /**
     * Prüft ob auf diesem Result Locks gesetzt wurden. Also nicht für CHCEKINS! Es wird nur auf die Locks dier auf Server gesetzt werden gerprüft
     *
     * @return calculates whether at least one artefact is to be locked (fully, single etc.)
     */
    public boolean hasRequiredLocks() {

        // True if any implicit lock exists, or any confirmed or candidate state is in ANY_LOCK.
        // No-read-access shared locks and all-contexts lock requests are not checked here.
        if (_lockData.getImplicitLocks().isEmpty() && !_missingArtefactsStates.values().stream().anyMatch(p -> p.stream().anyMatch(ModifiableState.ANY_LOCK::contains)) && !_registeredArtefactsStateCandidates
                .values().stream().anyMatch(p -> p.stream().anyMatch(ModifiableState.ANY_LOCK::contains))) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Revert local changes
     */
    @SneakyThrows
    public void revertMissingArtifactStates() {
        // Read-only is set first, so any put after a revert throws. Implicit locks, relation and
        // attribute changes stay as they are.
        _readonly = true;
        _registeredArtefactsStateCandidates.clear();
        _missingArtefactsStates.clear();
        _missingArtefactStateCandidates.clear();

        if (_revokeNeutralModelChanges) {
            // try-with-resources closes the service use; @SneakyThrows lets checked exceptions
            // from it pass unchecked.
            try (IShortTermedServiceUse<INeutralChangeDetectionService> serviceUse = new MandatoryOSGiServiceUse<>(getClass(), INeutralChangeDetectionService.class)) {
                INeutralChangeDetectionService service = serviceUse.getService();
                service.clearNeutralChanges(_outermostPackage.getDB().getDeltaModel());
            }
        }
    }

    public MDFOutermostPackage getOutermostPackage() {
        return _outermostPackage;
    }

    @Override
    public boolean isAboutToBeLockedByCurrentUser(MDFObject mdfObject, ModifiableState lockState) {
        // Only the object itself is checked, not its composites.
        MDFObjectWrapper wrapper = getMDFObjectWrapper(mdfObject);
        if (wrapper != null) {
            EnumSet<ModifiableState> enumSet = _missingArtefactsStates.get(wrapper);
            if (enumSet != null && enumSet.contains(lockState)) {
                return true;
            }
            // May promote a matching candidate to a confirmed state as a side effect; see
            // checkMissingStateCandidate.
            if (checkMissingStateCandidate(wrapper, lockState)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isAboutToBeTreeLockedByCurrentUser(MDFObject mdfObject, ModifiableState treeLockState) {
        // Walks from the object up through refImmediateComposite until null. A tree lock on any
        // ancestor, or on the object itself, counts.
        for (MDFObject parent = mdfObject; parent != null; parent = parent.refImmediateComposite()) {
            MDFObjectWrapper wrapper = getMDFObjectWrapper(parent);
            if (wrapper != null) {
                EnumSet<ModifiableState> enumSet = _missingArtefactsStates.get(wrapper);
                if (enumSet != null && enumSet.contains(treeLockState)) {
                    return true;
                }
                if (checkMissingStateCandidate(wrapper, treeLockState)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean isAboutToBeCheckedOutByCurrentUser(MDFObject mdfObject) {
        // A checkout on any ancestor, or on the object itself, counts.
        for (MDFObject parent = mdfObject; parent != null; parent = parent.refImmediateComposite()) {
            MDFObjectWrapper wrapper = getMDFObjectWrapper(parent);
            if (wrapper != null) {
                EnumSet<ModifiableState> enumSet = _missingArtefactsStates.get(wrapper);
                if (enumSet != null && enumSet.contains(ModifiableState.CHECKED_OUT)) {
                    return true;
                }
                if (checkMissingStateCandidate(wrapper, ModifiableState.CHECKED_OUT)) {
                    return true;
                }
            }
        }
        return false;
    }

    private MDFObjectWrapper getMDFObjectWrapper(MDFObject parent) {
        return getMDFObjectWrapper(parent.getXMIID());
    }

    /**
     * purged are (object) changes but lock/checkout requests
     * 
     * @return true if no requests to lock and checkout are there, else false
     */
    public boolean isEmptyLocksAndCheckouts() {
        // Also counts lock and checkout candidates, not only confirmed states.
        if (hasRequiredLocks() || hasRequiredCheckoutElements()) {
            return false;
        }
        return true;
    }

    public boolean isEmpty() {
        // Candidates, implicit locks and relation changes do not make the result non-empty.
        if (_missingArtefactsStates.isEmpty() && this.getCheckoutReservations().isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    public boolean hasRequiredCheckoutElements() {
        return !getMissingCheckoutElements().isEmpty();
    }

    /**
     * The set is newly built on each call, so adding candidates to it leaves the confirmed states
     * unchanged. Removed objects are left out.
     */
    public Set<MDFObject> getMissingCheckoutElements() {
        Set<MDFObject> missingCheckoutStateElements = getMissingArtifactsStatesByState(ModifiableState.CHECKED_OUT);
        for (Entry<MDFObjectWrapper, EnumSet<ModifiableState>> entry : _registeredArtefactsStateCandidates.entrySet()) {
            MDFObject mdfObject = entry.getKey().getArtifact();
            if (entry.getValue().contains(ModifiableState.CHECKED_OUT) && !mdfObject.mdfIsRemoved()) {
                missingCheckoutStateElements.add(mdfObject);
            }
        }
        return missingCheckoutStateElements;
    }

    /**
     * Returns a new mutable set of non-removed objects whose confirmed states include the given
     * state.
     */
    private Set<MDFObject> getMissingArtifactsStatesByState(ModifiableState state) {
        Set<MDFObject> elementsWithState = new HashSet<>();
        for (Entry<MDFObjectWrapper, EnumSet<ModifiableState>> entry : _missingArtefactsStates.entrySet()) {
            MDFObject mdfObject = entry.getKey().getArtifact();
            if (entry.getValue().contains(state) && !mdfObject.mdfIsRemoved()) {
                elementsWithState.add(mdfObject);
            }
        }
        return elementsWithState;
    }

    @Override
    public boolean isImplicitlyLocked(String xmiid) {
        return _lockData.getImplicitLocks().contains(xmiid);
    }

    @Override
    public String toString() {
        String nl = System.getProperty("line.separator"); //$NON-NLS-1$
        // The initial capacity only sizes the buffer; the output may be longer.
        final StringBuilder b = new StringBuilder(65536);

        b.append("Changed Attributes").append(nl); //$NON-NLS-1$
        b.append("==================").append(nl); //$NON-NLS-1$

        _changedAttributes.print(b);

        b.append(nl);
        b.append("Changed Relations").append(nl); //$NON-NLS-1$
        b.append("=================").append(nl); //$NON-NLS-1$

        // Each source is printed before "#", then each role on its own line with the index and
        // target of each change.
        for (Map.Entry<MDFObjectWrapper, LocallyChangedRelation> changedRelationEntry : _changeRelations.entrySet()) {

            b.append(changedRelationEntry.getKey()).append("#"); //$NON-NLS-1$
            for (Map.Entry<String, List<IRelationChange>> roleEntry : changedRelationEntry.getValue().entrySet()) {
                b.append("  ").append(roleEntry.getKey()).append(nl); //$NON-NLS-1$
                for (IRelationChange relationEntry : roleEntry.getValue()) {
                    b.append("    at ").append(relationEntry.getIndex()); //$NON-NLS-1$
                    if (relationEntry instanceof IAddedRelation) {
                        b.append(" added="); //$NON-NLS-1$
                    } else if (relationEntry instanceof IRemovedRelation) {
                        b.append(" removed="); //$NON-NLS-1$
                    } else {
                        // Changes that are neither added nor removed relations are printed as
                        // ILLEGAL.
                        b.append(" ILLEGAL="); //$NON-NLS-1$
                    }

                    b.append(relationEntry.getTarget()).append(nl);
                }
            }

        }

        b.append(nl);
        b.append("Missing States").append(nl); //$NON-NLS-1$
        b.append("==============").append(nl); //$NON-NLS-1$

        for (Map.Entry<MDFObjectWrapper, EnumSet<ModifiableState>> entry : _missingArtefactsStates.entrySet()) {

            b.append(entry.getKey()).append(": ") //$NON-NLS-1$
                    .append(entry.getValue()).append(nl);
        }

        // CheckoutReservations
        b.append(nl);
        b.append("checkoutReservations").append(nl); //$NON-NLS-1$
        b.append("====================").append(nl); //$NON-NLS-1$
        // Reservations are printed as version key and reservation value.
        for (Map.Entry<String, String> checkoutReservation : _lockData.getCheckoutReservationsWithVersion().entrySet()) {
            b.append(checkoutReservation.getKey()).append(": ") //$NON-NLS-1$
                    .append(checkoutReservation.getValue()).append(nl);
        }
        return b.toString();
    }

    public void putNoReadAccessSharedLock(String xmiidDependentNoReadAccess) {
        checkReadOnly(xmiidDependentNoReadAccess);
        // The same XMI ids are sent both as shared locks and as no-read-access shared locks in
        // buildLockCollection.
        _lockData.getNoReadAccessSharedLocks().add(xmiidDependentNoReadAccess);

    }

    public void putMDFObjectRelatedProxyTouched(MDFObjectWrapper sourceArtifact, MDFObjectProxy touchedProxy, MDFRelationInfo relationInfo) {
        if (sourceArtifact != null && touchedProxy != null) {
            // relationInfo must be non-null once both arguments are non-null. If the source is not
            // checked out and the relation is type-of to source or a reuse unit aggregation, a
            // proxy checkout is requested. Otherwise the source is only marked as related to a
            // changed proxy.
            if ((relationInfo.isToSourceIsTypeOf() || relationInfo.isRUAggregation()) && !sourceArtifact.getArtifact().mdfIsCheckedOut()) {
                this.putMissingArtefactState(sourceArtifact, ModifiableState.PROXY_CHECKOUT);
            } else {
                this.putMissingArtefactState(sourceArtifact, ModifiableState.RELATED_PROXY_CHANGED);
            }

            // Null arguments record nothing at all.
            _touchedProxies.add(touchedProxy);
        }
    }

    /**
     * Lock every artifact which is contained in a composition which contains an artifact contained in this particular ReUse as part of its definition
     *
     * @param context by composite of this context, the lock request shall be issued
     */
    public void addAllContextsLockRequestForReuse(MContainerType<?> reuseContainerType, MDFObject context) {
        // Each reuse container type is processed once per result; later calls for it are no-ops.
        if (_containerTypesOfLockedReuses.contains(reuseContainerType)) {
            // same ReUse container has been locked
            return;
        }

        /*
         * - reuse was not selected as context; all ReUses of context get locked, too - the lock is requested even if there is only one container context (which is therefore locked) because at the
         * time the lock request is successfully carried out, further containers might exist
         */
        this.internalAddAllContextsLockRequest(context, context, false);
        _containerTypesOfLockedReuses.add(reuseContainerType);

    }

    /**
     * Lock every artifact which is contained in the same composition as the artifact wrapped by this MWE. {@code sourceCreationContext} indicates the object context used in the interaction
     * which led to the creation of this MWE.
     */
    public void addAllContextsLockRequest(MDFObjectWrapper mweWrapper, MDFObject sourceCreationContext) {
        // Objects without a container or container type are processed on every call and never
        // recorded.
        MDFObject artifact = mweWrapper.getArtifact();
        MContainer<?> container = artifact.mdfGetMDFContainer();
        MContainerType<?> containerType = container != null ? container.mdfGetContainerType() : null;
        boolean hasContainerType = containerType != null;
        if (hasContainerType && _containerTypesOfLockedReuses.contains(containerType)) {
            // the container has is shared by an already locked ReUse (ReUses always share the same container with both its contextObjects)
            return;
        }

        /*
         * - artifact was selected as context; only ReUses which already get a explicit lock get locked, too - the sourceCreationContext (not the ReUse!) gets the explicit lock from the user anyway -
         * the lock is requested even if there is only one container context (which is therefore locked) because at the time the lock request is successfully carried out, further containers might exist
         */
        this.internalAddAllContextsLockRequest(artifact, sourceCreationContext, true);
        // The type is recorded after the requests, so a call from
        // addAllContextsLockRequestForReuse with the same type now returns early.
        if (hasContainerType) {
            _containerTypesOfLockedReuses.add(containerType);
        }
    }

    /**
     * For each reuse of artifact, requests locks on every object in that reuse's container.
     * isLockedForReuseInContextsAndScopes false restricts this to checked-out reuses.
     */
    private void internalAddAllContextsLockRequest(MDFObject artifact, MDFObject sourceCreationContext, boolean isLockedForReuseInContextsAndScopes) {
        boolean isArtifactTypeNew = artifact.refIsNewObject();
        // Identity comparison. It is true on every call from addAllContextsLockRequestForReuse,
        // which passes the same object twice.
        boolean isContextArtifact = artifact == sourceCreationContext;
        for (MDFObject reUseOfArtifact : MDFObjectUtil.getReUsesOfObject(artifact, true, false, false, MDFObject.class)) {
            // A reuse that is not checked out is skipped, and iteration continues with the next
            // reuse; this happens only when the lock is not requested for reuses
            // in contexts and scopes.
            if (!isLockedForReuseInContextsAndScopes && !((GMDObject) reUseOfArtifact).isCheckedout()) {
                continue;
            }
            // Reuses that are new, or already locked by the current user, need no context locks.
            if (!reUseOfArtifact.refIsNewObject() && !reUseOfArtifact.mdfGetOutermostPackage().getDB().isLockedByCurrentUser(reUseOfArtifact.getXMIID())) {
                MDFObject reuseContextObject = reUseOfArtifact;
                for (MDFObject containerContext : reuseContextObject.mdfGetMDFContainer().mdfGetContained()) {
                    // Example: artifact A, not new, with sourceCreationContext C different from A.
                    // Every contained object except C gets the all-contexts lock request. If A
                    // were new, no object would get it.
                    boolean shouldAddContextLock = !isArtifactTypeNew && (isContextArtifact || containerContext != sourceCreationContext);
                    // Set.add returns true only the first time, so each all-contexts lock request
                    // is enlisted for undo once.
                    if (shouldAddContextLock && _lockData.getRequestedAllContextsLocks().add(containerContext.getXMIID())) {
                        this.enlistMissingStateToUndoManager(new MDFUndoAllContextsLockRequest(this, containerContext.wrap()));
                    }

                    // LOCKED is requested for every contained object, whether or not the
                    // all-contexts lock was added.
                    MDFObjectWrapper potentialNegatedReuseContextContainerContainedMWE = containerContext.wrap();
                    this.putMissingArtefactState(potentialNegatedReuseContextContainerContainedMWE, ModifiableState.LOCKED);
                }
            }
        }
    }

    /**
     * Counterpart used when an all-contexts lock request is taken back; no undo is enlisted.
     */
    public void removeAllContextsLocksRequest(MDFObjectWrapper artifact) {
        _lockData.getRequestedAllContextsLocks().remove(artifact.getXmiid());
    }

    public boolean useRevokeNeutralModelChanges() {
        return _revokeNeutralModelChanges;
    }

    /**
     * Changes the mode without touching existing candidates or confirmed states.
     */
    public void setUseRevokeNeutralModelChanges(boolean revokeNeutralModelChanges) {
        _revokeNeutralModelChanges = revokeNeutralModelChanges;
    }

    /**
     * Recorded twice: as a pending addition entry and in the per-artifact candidate map used by
     * queries.
     */
    private void registerMissingArtefactStateCandidate(MDFObjectWrapper artifact, ModifiableState missingArtefactState) {
        _missingArtefactStateCandidates.add(new ModifiableStateObjectWrapper(artifact, missingArtefactState, true));
        _registeredArtefactsStateCandidates.computeIfAbsent(artifact, k -> EnumSet.noneOf(ModifiableState.class)).add(missingArtefactState);
    }

    private boolean checkMissingStateCandidate(MDFObjectWrapper wrapper, ModifiableState missingArtefactState) {
        if (_revokeNeutralModelChanges) {
            // During automatic or marker attribute setting, the check only reads the candidates
            // and promotes nothing.
            if (((IInternalMDFOutermostPackage) _outermostPackage).isAutoOrMarkerAttributeSetting()) {
                // only query for potential candidates so no undo of registered candidate state is executed
                EnumSet<ModifiableState> enumSet = _registeredArtefactsStateCandidates.get(wrapper);
                if (enumSet != null && enumSet.contains(missingArtefactState)) {
                    return true;
                }
                return false;
            }

            if (((IInternalMDFOutermostPackage) _outermostPackage).isMissingStateCandidateCoverageEnabled()) {
                EnumSet<ModifiableState> enumSet = _registeredArtefactsStateCandidates.get(wrapper);
                // Promotion removes the candidate and puts it as a confirmed state through the
                // full put path. That path includes validation, undo and the read-only check.
                if (enumSet != null && enumSet.remove(missingArtefactState)) {
                    putMissingArtefactState(wrapper, missingArtefactState);
                    if (enumSet.isEmpty()) {
                        _registeredArtefactsStateCandidates.remove(wrapper);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * CHECKED_OUT and proxy states produce no lock entry; only the four lock states map to lock
     * kinds.
     */
    public LockCollection buildLockCollection() {
        LockCollection lockCollection = new LockCollection();

        for (Map.Entry<MDFObjectWrapper, EnumSet<ModifiableState>> entry : _missingArtefactsStates.entrySet()) {
            String xmiid = entry.getKey().getXmiid();
            EnumSet<ModifiableState> missingStatesForArtifact = entry.getValue();

            if (missingStatesForArtifact.contains(ModifiableState.LOCKED)) {
                lockCollection.addSingleLockFull(xmiid);
            }
            if (missingStatesForArtifact.contains(ModifiableState.SHARED_LOCKED)) {
                lockCollection.addSingleLockShared(xmiid);
            }
            if (missingStatesForArtifact.contains(ModifiableState.TREE_LOCKED)) {
                lockCollection.addTreeLockFull(xmiid);
            }
            if (missingStatesForArtifact.contains(ModifiableState.SHARED_TREE_LOCKED)) {
                lockCollection.addTreeLockShared(xmiid);
            }
        }

        // Implicit locks become full single locks next to the confirmed ones.
        lockCollection.addSingleLockFull(_lockData.getImplicitLocks());
        lockCollection.addSingleLockShared(_lockData.getNoReadAccessSharedLocks());
        lockCollection.addSingleLockSharedNoReadAccess(_lockData.getNoReadAccessSharedLocks());
        lockCollection.addAllContextsLock(_lockData.getRequestedAllContextsLocks());

        return lockCollection;
    }

    public void setToReadonly() {
        this._readonly = true;
    }

    /**
     * Builds the message from the XMI id, logs it, then throws.
     */
    private void checkReadOnly(String xmiId) {
        if (this._readonly) {
            String textPattern = "Adding missing modifiable state for xmiId " + xmiId + " is no longer valid."; //$NON-NLS-1$ //$NON-NLS-2$
            Log.errorMessage(textPattern);
            throw new ReadOnlyModifiableStatesMDFRuntimeException(textPattern);
        }
    }

    /**
     * Read-only view of a newly built set; removed objects are excluded.
     */
    public Set<MDFObject> getElementsWithMissingState(ModifiableState stateToSearch) {
        return Collections.unmodifiableSet(getMissingArtifactsStatesByState(stateToSearch));
    }

    public Set<MDFObjectProxy> getTouchedProxies() {
        return _touchedProxies;
    }

    public boolean canAdd() {
        return !_readonly;
    }

    public void setOneTimeCheckoutModification(ICheckoutModification checkOutModification) {
        // Replacing a set modification throws IllegalStateException. Passing null clears it, after
        // which a new one may be set.
        if (_oneTimeCheckoutModification != null && checkOutModification != null) {
            throw new IllegalStateException(
                    MessageFormat.format("Checkout Modification already set! Only one Checkout Modification can be set. \r\n"  //$NON-NLS-1$
                            + "Type of already set Checkout Modification is {0}. \r\n" //$NON-NLS-1$
                            + "Type of new Checkout Modification to be set is {1}.", _oneTimeCheckoutModification.getClass(), checkOutModification.getClass())); //$NON-NLS-1$
        }
        _oneTimeCheckoutModification = checkOutModification;
    }

    public ICheckoutModification getOneTimeCheckoutModification() {
        return _oneTimeCheckoutModification;
    }

    public List<ICheckoutValidator> getOneTimeCheckoutValidation() {
        return _oneTimeCheckoutValidation;
    }

    public void addOneTimeCheckoutValidation(ICheckoutValidator checkoutValidation) {
        this._oneTimeCheckoutValidation.add(checkoutValidation);
    }

    public Map<MDFObjectWrapper, EnumSet<ModifiableState>> getMissingArtefactsStateCandidates() {
        return _registeredArtefactsStateCandidates;
    }



    /**
     * Requests locks for the type-of instances of {@code contextObject} and for its immediate composite: a shared lock for checked out artifacts which are not yet
     * locked or shared locked, a full lock for all other artifacts which are not yet locked.
     *
     * @param contextObject the object whose related artifacts are to be locked
     */
    void addCheckoutPropagationLockRequests(MDFObject contextObject) {
        // The immediate composite is added to the collected type-of instances; a null composite is
        // ignored.
        Set<MDFObject> propagationArtifacts = MDFObjectUtil.collectTypeOfInstances(contextObject);
        MDFObject immediateComposite = contextObject.refImmediateComposite();
        if (immediateComposite != null) {
            propagationArtifacts.add(immediateComposite);
        }
        for (MDFObject propagationArtifact : propagationArtifacts) {
            ModifiableObjectWrapper wrapper = new ModifiableObjectWrapper(propagationArtifact);
            // Checked-out artifacts that are already locked or shared-locked get nothing; the
            // others get a shared lock.
            if (ModifiableUtils.isCheckedOut(wrapper)) {
                if (!ModifiableUtils.isLockedOrSharedLocked(wrapper)) {
                    this.putMissingArtefactState(propagationArtifact.wrap(), ModifiableState.SHARED_LOCKED);
                }
            } else if (!ModifiableUtils.isLocked(wrapper)) {
                this.putMissingArtefactState(propagationArtifact.wrap(), ModifiableState.LOCKED);
            }
        }

    }

    /**
     * Only recorded here. The complete core gets SHARED_LOCKED on the next
     * putMissingArtefactStates call.
     */
    public void addMissingSharedTreeLocksToEffectiveReuseUnitCore(MDFReuseUnit reuseUnit) {
        _lockData.getMissingSharedTreeLocksToEffectiveReuseUnitCore().add(reuseUnit.wrap());
    }

    /**
     * A new set of reservation values; equal reservations under different versions collapse into
     * one entry.
     */
    public Set<String> getCheckoutReservations() {
        return new HashSet<>(_lockData.getCheckoutReservationsWithVersion().values());
    }

    /**
     * Stored under versionId in the lock data, where toString and getCheckoutReservations read it.
     */
    public void addCheckoutReservation(String versionId, String checkoutReservation) {
        _lockData.addCheckoutReservation(versionId, checkoutReservation);
    }



}
