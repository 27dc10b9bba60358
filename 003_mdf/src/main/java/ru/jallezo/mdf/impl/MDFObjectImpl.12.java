/*
 * Provides the shared model-object logic for checkout, reuse and rights checks, and for cleaning
 * context information off an object. Most checks first ask the repository whether access checking
 * is on; when the repository is set to ignore check-in state and record the result, a missing
 * checkout is stored in that result as CHECKED_OUT instead of being thrown. Checkout state of an
 * object below a container root is taken from that root. Cleaning resets configuration attributes
 * through the model bridge and clears non-composite references, collecting IStatus entries whose
 * severity the clean configuration can lower to INFO. Hierarchy checks walk refImmediateComposite
 * upward from an object.
 */
package ru.jallezo.mdf.impl;
import vellavex.log.Log;
import vellavex.mdf.MDFActivator;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.mdf.exception.InvisibleReuseException;
import vellavex.mdf.modification.ModifiableState;
import vellavex.utilities.ObjectUtils;
import vellavex.utilities.Pair;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.status.ResultStatus;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;

import com.elredor.generalStore.model.GCheckOutViolationOfCommonParentException;
import com.elredor.generalStore.model.GIllegalModelAccessAuthorityException;
import com.elredor.generalStore.model.GIllegalOppositeObjectAccessException;
import com.elredor.generalStore.model.GIllegalReuseException;
import com.elredor.generalStore.model.GModelBridgeException;
import com.elredor.generalStore.model.MDFReuseUnitConstraintViolationException;
import com.elredor.generalStore.model.authority.IAuthorityProvider;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jmi.model.AggregationKindEnum;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.AttributeKindEnum;
import javax.jmi.model.MofClass;
import javax.jmi.model.Tag;
import javax.jmi.reflect.CompositionCycleException;
import javax.jmi.reflect.RefEnum;

import almeRel.MDFObjectStateFlags;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFCleanConfiguration;
import ru.jallezo.mdf.ext.MDFCleanFailures;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.ext.MDFReuseUnit;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.ext.event.RefuseReason;

/**
 * Abstract base for model objects; the repository it queries is not declared in this class and is
 * read throughout without a null check.
 */
public abstract class MDFObjectImpl extends MDFFeaturedImpl implements Cloneable, IAdaptable, IShadowableObject,
MDFObject {

    /**
     * Runs in two phases: first every pair of reuse units from both sides is checked for a
     * checked-in common reuse unit, then the nearest common parent itself is checked for invisible
     * reuse, write access and checkout. The removal early-returns sit between the phases, so they
     * skip only the second one.
     */
    @Deprecated
    protected void checkNearestCommonParentForCheckout(MDFObject oldContainer, MDFObject setFrom,
            boolean containerIsCommonParent, boolean ignoreCheck) {
        if (!repository.isCheckAccess())
            return;

        MDFObject nearestCommonParent = null;
        Set<MDFReuseUnit> oldContainerReuseUnits = null;
        Set<MDFReuseUnit> setFromReuseUnits = null;

        // With either side null the pairwise reuse-unit loop below is never reached, so only the
        // common-parent checks can run, and only when containerIsCommonParent made oldContainer
        // the parent.
        if ((oldContainer == null) || (setFrom == null)) {
            // Without both objects no nearest common parent is computed
            if (containerIsCommonParent)
                nearestCommonParent = oldContainer;
        } else {
            if (containerIsCommonParent) {
                nearestCommonParent = oldContainer;
                // Each side's set is its core reuse units plus its boundary reuse units, so a unit
                // that only touches an object's boundary still takes part in the check.
                oldContainerReuseUnits = new HashSet<MDFReuseUnit>(oldContainer.mdfGetCoreOfReuseUnits());
                setFromReuseUnits = new HashSet<MDFReuseUnit>(setFrom.mdfGetCoreOfReuseUnits());
                oldContainerReuseUnits.addAll(oldContainer.mdfGetBoundaryOfReuseUnits());
                setFromReuseUnits.addAll(setFrom.mdfGetBoundaryOfReuseUnits());
            } else {
                // When the container is not the common parent, the finder computes both the parent
                // and the reuse units of each side in one pass.
                NearestCommonParentFinder ncpf = new NearestCommonParentFinder(oldContainer, setFrom);
                nearestCommonParent = ncpf.getNearestCommonParent();
                oldContainerReuseUnits = ncpf.getReuseUnitsOfSource();
                setFromReuseUnits = ncpf.getReuseUnitsOfTarget();
            }

            // Every pair is tested, so two units on one side and three on the other mean six
            // nearest-common-reuse-unit lookups.
            for (MDFReuseUnit oldContainerReuseUnit : oldContainerReuseUnits) {
                for (MDFReuseUnit setFromReuseUnit : setFromReuseUnits) {
                    MDFReuseUnit commonReuseUnit = MDFObjectUtil.getNearestCommonReuseUnitParent(oldContainerReuseUnit,
                            setFromReuseUnit);
                    // A common reuse unit that is already checked out or about to be removed does
                    // not block the change.
                    if ((commonReuseUnit != null) && (!((MDFObject) commonReuseUnit).mdfIsCheckedOut())
                            && !((MDFObjectStateFlags) commonReuseUnit).isScheduledForRemove()) {
                        // In ignore-and-record mode the loop keeps going after recording, so
                        // several checked-in reuse units can be recorded in one call; otherwise
                        // the first one found aborts with an exception.
                        if (isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()) {
                            if (!repository.isIgnoreCheckinStatesInStorageForIllegalChanges()) {
                                repository._ignoreCheckInStatedAndLocksResult
                                .putMissingArtefactState(MDFObjectWrapper.wrap(commonReuseUnit),
                                        ModifiableState.CHECKED_OUT);
                            }
                        } else {
                            throw new MDFReuseUnitConstraintViolationException(commonReuseUnit, oldContainer,
                                    "Relation not allowed to change, because it is part of checked in reuse unit");
                        }
                    }
                }
            }
        }
        // if source has been deleted, checks are not performed too
        if (oldContainer instanceof MDFObjectStateFlags) {
            // Returning here means a container that is about to be deleted never needs a
            // checked-out common parent.
            if (((MDFObjectStateFlags) oldContainer).isScheduledForRemove()) {
                return;
            }
            // The setFrom removal state is only consulted when oldContainer is itself a state-flag
            // object and is not the common parent.
            if (!containerIsCommonParent && (setFrom instanceof MDFObjectStateFlags)
                    && ((MDFObjectStateFlags) setFrom).isScheduledForRemove()) {
                return;
            }
        }

        // check if a nearest common parent is found and it is checked out
        if (nearestCommonParent != null) {
            // The order of the checks fixes which exception a caller sees: invisible reuse wins
            // over missing write access, which wins over missing checkout.
            if (MDFObjectUtil.hasInvisibleReuse(nearestCommonParent)) {
                throw new InvisibleReuseException(nearestCommonParent);
            }
            if (!nearestCommonParent.hasWriteAccess()) {
                throw new GIllegalModelAccessAuthorityException("Common parent is not writable to set relation",
                        nearestCommonParent);
            }

            if (!nearestCommonParent.mdfIsCheckedOut()) {
                // Unlike the reuse-unit loop, recording here ends the method, so the
                // locally-recreated test below is skipped.
                if (isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()) {
                    if (!repository.isIgnoreCheckinStatesInStorageForIllegalChanges()) {
                        repository._ignoreCheckInStatedAndLocksResult
                        .putMissingArtefactState(MDFObjectWrapper.wrap(nearestCommonParent),
                                ModifiableState.CHECKED_OUT);
                    }
                    return;
                }
                // A parent recreated locally is accepted even though it is not checked out; the
                // cast assumes every common parent implements the state flags.
                if (!((MDFObjectStateFlags) nearestCommonParent).isRecreatedLocally()) {
                    throw new GCheckOutViolationOfCommonParentException(
                            MessageFormat.format("The common parent with uuid {0} is not checked out",
                                    nearestCommonParent.getUUID()), nearestCommonParent, oldContainer, setFrom);
                }

            }
        }
    }

    /**
     * Handles a missing checkout: records it in the repository's result if
     * that is enabled, otherwise throws.
     */
    protected void mdfReportMissingCheckOut(MDFObject object) {
        if (isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()) {

            // When the repository ignores check-in states in storage, nothing is recorded and
            // nothing is thrown, so the missing checkout is silently accepted.
            if (!repository.isIgnoreCheckinStatesInStorageForIllegalChanges()) {
                repository._ignoreCheckInStatedAndLocksResult.putMissingArtefactState(MDFObjectWrapper.wrap(object),
                        ModifiableState.CHECKED_OUT);
            }
        } else {
            throw new GIllegalOppositeObjectAccessException("Object is not checked-out.", object);
        }
    }

    /**
     * This will calculate the nearest common parent of the given objects. If no
     * nearest common parent can be found, null will be returned.
     */
    protected static MDFObject mdfFindNearestCommonParent(MDFObject o1, MDFObject o2) {
        // Only ancestors are compared, never o1 or o2 themselves: if o1 sits under A under R and
        // o2 is A, the chain is {A, R}, o2's first ancestor is R, and R is returned rather than A.
        MDFObject common = null;
        // All ancestors of o1 go into a set so each ancestor of o2 is tested by one lookup instead
        // of a second walk.
        Set<MDFObject> chain = new HashSet<MDFObject>();
        MDFObject current = o1.refImmediateComposite();
        while (current != null) {
            chain.add(current);
            current = current.refImmediateComposite();
        }
        // Walking o2 upward from its parent, the first ancestor already in the chain is the
        // deepest shared one; reaching the top without a hit leaves null.
        current = o2.refImmediateComposite();
        while (current != null) {
            if (chain.contains(current)) {
                common = current;
                break;
            } else {
                current = current.refImmediateComposite();
            }
        }
        return common;
    }

    @Override
    public boolean mdfIsCheckedOut() {
        // Checkout state only matters with access checks on; ignoring check-in states in storage,
        // or a database without revision support, makes every object count as checked out.
        if (repository.isCheckAccess()) {
            if ((repository.isIgnoreCheckinStatesInStorageForIllegalChanges())
                    || (repository.getDB() != null
                    && !repository.getDB().getDatabaseSupportKnowledge().hasRevisionSupport())) {
                return true;
            }
            // The object "this" can be every object (reusable or not )
            if (mdfIsMDFContainerRoot() || mdfGetMDFContainer() == null) {
                // it whether that object is a reusable/okam-container-object
                // or object is not a reusable object
                return isCheckedout();
            } else {
                /**
                 * If this object is not the okam-Container-Root, it is a non
                 * reusable object, that was created in or moved to the current
                 * reuse unit/container.
                 *
                 * Since the state is about the state of the complete reuse unit
                 * we use the root of the reuse unit to determine the state.
                 */
                MDFObject okamContainerRoot = mdfGetMDFContainer().mdfGetRoot();
                // A container whose root is null falls through to the final true, so such an
                // object counts as checked out.
                if (okamContainerRoot != null) {
                    return okamContainerRoot.mdfIsCheckedOut();
                }
            }
        }
        // Reached when access checks are off or the container root is missing.
        return true;
    }

    @Override
    public boolean mdfIsCheckedOutInDB() {
        // Same decision as mdfIsCheckedOut, except the storage-ignore flag is not consulted and
        // the state comes from the database, so both methods can disagree for the same object.
        if (repository.isCheckAccess()) {
            if (repository.getDB() != null
                    && !repository.getDB().getDatabaseSupportKnowledge().hasRevisionSupport()) {
                return true;
            }
            // The object "this" can be every object (reusable or not )
            if (mdfIsMDFContainerRoot() || mdfGetMDFContainer() == null) {
                // it whether that object is a reusable/okam-container-object
                // or object is not a reusable object
                return isCheckedoutInDatabase();
            } else {
                /**
                 * If this object is not the okam-Container-Root, it is a non
                 * reusable object, that was created in or moved to the current
                 * reuse unit/container.
                 *
                 * Since the state is about the state of the complete reuse unit
                 * we use the root of the reuse unit to determine the state.
                 */
                MDFObject okamContainerRoot = mdfGetMDFContainer().mdfGetRoot();
                if (okamContainerRoot != null) {
                    return okamContainerRoot.mdfIsCheckedOutInDB();
                }
            }
        }
        return true;
    }

    /**
     * Passes a null attribute name and, unlike the overload below, fires no refuse event when the
     * answer is false.
     */
    @Deprecated
    protected boolean mdfContextAttributesChangable() {
        if (repository.isCheckAccess()) {
            return MDFObjectUtil.areContextAttributeChangeable(this, null);
        }
        return true;
    }

    protected boolean mdfContextAttributesChangable(String attributName) {
        // With access checks off every context attribute may change.
        if (!repository.isCheckAccess()) {
            return true;
        }

        if (!MDFObjectUtil.areContextAttributeChangeable(this, attributName)) {
            // Before refusing, listeners are told which attribute was blocked and that the reason
            // is a missing checkout; the cast requires the outermost package to be the
            // implementation class.
            MDFOutermostPackageImpl op = (MDFOutermostPackageImpl) mdfGetOutermostPackage();
            op.fireRefuseActionAttributeChange(this, attributName, RefuseReason.NOT_CHECKEDOUT);
            return false;
        }
        return true;
    }

    @Deprecated
    public boolean mdfIsSyncedArtefact() {
        // Always reports the object as synced, whatever its state.
        return true;
    }

    @Override
    public boolean mdfIsReadOnlyArtifact() {
        // The read-only flag lives in the repository's set, not on the object, so it is lost if
        // the object moves to another repository.
        return repository.mdfIsReadOnlyArtifact(this);
    }

    @Override
    public void mdfSetReadOnlyArtifact(boolean readOnly) {
        if (readOnly) {
            repository.mdfAddToReadOnlyArtifacts(this);
        } else {
            repository.mdfRemoveFromReadOnlyArtifacts(this);
        }
    }

    @Override
    public IStatus mdfCleanContextInformation(MDFCleanConfiguration mdfCleanConfiguration) {
        // An object that may not change gets a single status with the IMMUTABLE failure kind,
        // whose severity depends on whether the configuration ignores that kind.
        if (refIsAllowedToChange()) {
            List<IStatus> results = new ArrayList<IStatus>();
            MofClass mc = (MofClass) refMetaObject();
            // Attributes and relations are cleaned independently, each only when its configuration
            // flag is set; both append to the same results list.
            if (mdfCleanConfiguration._cleanContextAttributes) {
                mdfCleanContextAttributes(mc, results, mdfCleanConfiguration);
            }
            if (mdfCleanConfiguration._cleanExternalRelations) {
                mdfCleanContextRelations(results, mdfCleanConfiguration);
            }
            // No problems collected means plain OK; otherwise every collected status is wrapped in
            // one MultiStatus, so a single INFO entry still yields a MultiStatus.
            if (results.size() == 0) {
                return Status.OK_STATUS;
            }
            return new MultiStatus("vellavex.mdf", 0, results.toArray(new IStatus[results.size()]),
                    Messages.getString("MDFObjectImpl.CleanContextInformation.InformationsOccurred"), null); //$NON-NLS-1$
        }
        return new ResultStatus(getSeverity(mdfCleanConfiguration, MDFCleanFailures.IMMUTABLE), "vellavex.mdf", MessageFormat.format(
                Messages.getString("MDFObjectImpl.CleanContextInformation.ObjectImmutable"), this),
                MDFCleanFailures.IMMUTABLE);
    }

    /**
     * Cleans up all relations that exceed the current reuse unit.
     */
    private void mdfCleanContextRelations(List<IStatus> results, MDFCleanConfiguration configuration) {
        // 1. Read all AssoiatonEnds
        Collection<?> associationEnds = MDFObjectUtil.getAssociationEnds(this);
        // The key is the name of the second end of each pair, the role seen from this object; a
        // later pair with the same name replaces the earlier one.
        Map<String, Pair<?, ?>> roleName2AssociationEnd = new HashMap<String, Pair<?, ?>>();
        for (Iterator<?> iterator = associationEnds.iterator(); iterator.hasNext();) {
            Pair<?, ?> assocEnds = (Pair<?, ?>) iterator.next();
            roleName2AssociationEnd.put(((AssociationEnd) assocEnds.getValue2()).getName(), assocEnds);
        }
        // 2. Read current relations
        Map<String, Object> roleName2value = new HashMap<String, Object>();
        // Fills the map with every current reference of this object, keyed by role name, holding
        // either a single object, a collection or null.
        mdfGetReferences(roleName2value);

        // 3. check all from 1 with 2 which would exceed the reuse unit
        for (Map.Entry<String, Object> nameValue : roleName2value.entrySet()) {
            // Keys may be qualified, so only the text after the last dot is used: "x.y.owner"
            // becomes "owner", and a key without a dot is used as is.
            String name = nameValue.getKey().lastIndexOf('.') > -1 ? nameValue.getKey().substring(
                    nameValue.getKey().lastIndexOf('.') + 1) : nameValue.getKey();
            String bidirectionalName = name;
            Pair<?, ?> p = roleName2AssociationEnd.get(bidirectionalName);
            // composites and type ofs have to be ignored
            if ((((AssociationEnd) p.getValue1()).getAggregation() == AggregationKindEnum.COMPOSITE)
                    || (((AssociationEnd) p.getValue2()).getAggregation() == AggregationKindEnum.COMPOSITE)
                    || hasTypeOfOrRequiresCheckInTag(((AssociationEnd) p.getValue2()).getTag())) {
                // Relations where either end is a composition, or whose far end carries the
                // isTypeOf or requiresCheckIn tag, are left untouched.
                continue;
            }

            // A role this object may not write is reported and skipped, with its value left as it
            // was.
            if (!hasWriteAccess(name)) {
                results.add(new ResultStatus(getSeverity(configuration, MDFCleanFailures.MISSING_WRITE_ACCESS_TO_ROLE),
                        "vellavex.mdf",
                        MessageFormat.format(
                                Messages.getString("MDFObjectImpl.CleanContextInformation.MissingWriteAccessToRole"),
                                name, this), MDFCleanFailures.MISSING_WRITE_ACCESS_TO_ROLE));
                continue;
            }

            // For a single-valued reference the context is the nearest common parent of this
            // object and the target; the relation is only cleared when that context is neither
            // reused nor immutable.
            if (nameValue.getValue() instanceof MDFObject) {
                // 4. call mdfSet to null. Check Result
                MDFObject context = mdfFindNearestCommonParent(this, (MDFObject) nameValue.getValue());
                if (hasReusages(context)) {
                    results.add(new ResultStatus(getSeverity(configuration, MDFCleanFailures.REUSED_CONTEXT_RELATION),
                            "vellavex.mdf", MessageFormat.format(
                                    Messages.getString("MDFObjectImpl.CleanContextInformation.ReusedContextRelation"),
                                    name, this, context), MDFCleanFailures.REUSED_CONTEXT_RELATION));
                    continue;
                }

                // A null context, meaning no shared ancestor, passes this check, so the reference
                // is cleared.
                if (context != null && !context.refIsAllowedToChange()) {
                    results.add(new ResultStatus(getSeverity(configuration, MDFCleanFailures.CONTEXT_IMMUTABLE),
                            "vellavex.mdf", MessageFormat.format(
                                    Messages.getString("MDFObjectImpl.CleanContextInformation.ContextObjectImmutable"),
                                    name, this, context), MDFCleanFailures.CONTEXT_IMMUTABLE));
                    continue;
                }

                // Clearing goes through mdfSetValue, so the normal setter checks still apply to
                // the reset.
                mdfSetValue(name, null);
            } else if (nameValue.getValue() instanceof Collection) {
                // 4. remove from the collection. Check Result
                Collection c = (Collection) nameValue.getValue();
                // Iterating over an array copy lets elements be removed from the live collection
                // without disturbing the loop.
                for (Object o : c.toArray()) {
                    if (o instanceof MDFObject) {

                        MDFObject context = mdfFindNearestCommonParent(this, (MDFObject) o);
                        // Collection elements use MDFObjectUtil.isReUsed on the context, while
                        // single references use hasReusages, which also asks the database about
                        // this object.
                        if (MDFObjectUtil.isReUsed(context)) {
                            results.add(new ResultStatus(getSeverity(configuration,
                                    MDFCleanFailures.REUSED_CONTEXT_RELATION), "vellavex.mdf",
                                    MessageFormat.format(
                                            Messages
                                            .getString("MDFObjectImpl.CleanContextInformation.ReusedContextRelation"), //$NON-NLS-1$
                                            name, this, context), MDFCleanFailures.REUSED_CONTEXT_RELATION));
                            continue;
                        }
                        // Context may be null => Do not log operation.
                        if (context != null && !context.refIsAllowedToChange()) {
                            results.add(
                                    new ResultStatus(getSeverity(configuration, MDFCleanFailures.CONTEXT_IMMUTABLE),
                                            "vellavex.mdf",
                                            MessageFormat
                                            .format(
                                                    Messages
                                                    .getString("MDFObjectImpl.CleanContextInformation.ContextObjectImmutable"), //$NON-NLS-1$
                                                    name, this, context), MDFCleanFailures.CONTEXT_IMMUTABLE));

                            continue;
                        }
                        // Each allowed element is removed on its own, so a collection can end up
                        // partly cleaned when some elements were blocked.
                        c.remove(o);
                    } else {
                        // A non-model element is always reported as ERROR; the configuration
                        // cannot lower its severity.
                        results.add(new Status(IStatus.ERROR, "vellavex.mdf", MessageFormat.format(Messages
                                .getString("MDFObjectImpl.CleanContextInformation.NonMDFObjectEnd"), name, this, o))); //$NON-NLS-1$
                    }
                }
            } else if (nameValue.getValue() != null) {
                // A non-null value that is neither a model object nor a collection is reported as
                // ERROR; a null value needs nothing and is passed over.
                results.add(new Status(IStatus.ERROR, "vellavex.mdf", MessageFormat.format(Messages
                        .getString("MDFObjectImpl.CleanContextInformation.NonMDFObjectCollection"), name, this))); //$NON-NLS-1$
            }
        }
    }

    /**
     * True if the database reports reusages of this object; otherwise, with reusable-container
     * support and a non-null context, true when the context's container type has more than one
     * instance, so two instances already count as reuse.
     */
    private boolean hasReusages(MDFObject context) {
        if (repository.getDB().hasReusages(this)) {
            return true;
        }
        Log.warning("{0} has to model-access", this);
        if (context != null && repository.hasReusableContainerSupport()) {
            // Assumes a non-null context lies in a container.
            if (context.mdfGetMDFContainer().mdfGetContainerType().mdfGetInstances().size() > 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resets all attributes of kind configuration or non-finalizable
     * configuration. Appends errors to results, if caused.
     */
    private void mdfCleanContextAttributes(MofClass mc, List<IStatus> results, MDFCleanConfiguration configuration) {
        // Includes all attributes of the metaclass as returned by the utility, but only the two
        // configuration kinds are reset.
        Collection<Attribute> attributes = MDFObjectUtil.getAllAttributes(mc);
        for (Iterator<Attribute> iterator = attributes.iterator(); iterator.hasNext();) {
            Attribute a = iterator.next();
            if ((a.getAttributeKind() == AttributeKindEnum.CONFIGURATION_ATTRIBUTE)
                    || (a.getAttributeKind() == AttributeKindEnum.NON_FINALIZABLE_CONFIGURATION_ATTRIBUTE)) {
                // Each attribute is written back to its declared initial value through the model
                // bridge.
                if (hasWriteAccess(a.getName())) {
                    try {
                        ((IMDFModelBridge) repository.getModelBridge()).writeAttributeOnObject(a.getName(), a.getInitialValue(), this);
                    } catch (GModelBridgeException e) {
                        // A bridge failure is only logged; it adds no status, so the caller's
                        // result can be OK even though an attribute was not reset.
                        Log.logException("Could not clean context information on object {0} for attribute {1}", e, getUUID(),
                                a.getName());
                    }
                } else {
                    // This status carries no failure kind, unlike the ResultStatus entries for
                    // relations, though its severity still follows the configuration.
                    results.add(new Status(getSeverity(configuration, MDFCleanFailures.MISSING_WRITE_ACCESS_TO_ATTRIBUTE),
                            "vellavex.mdf", MessageFormat.format(Messages
                                    .getString("MDFObjectImpl.CleanContextInformation.MissingWriteAccessToAttribute"), //$NON-NLS-1$
                                    a.getName(), this)));
                }
            }
        }
    }

    /**
     * Returns INFO as soon as any given failure kind is in the configuration's ignore set, else
     * ERROR; with ignore set {IMMUTABLE}, passing IMMUTABLE yields INFO and passing
     * CONTEXT_IMMUTABLE yields ERROR.
     */
    private int getSeverity(MDFCleanConfiguration configuration, MDFCleanFailures... failures) {
        for (MDFCleanFailures f : failures) {
            if (configuration._ignoreFailures.contains(f)) {
                return IStatus.INFO;
            }
        }
        return IStatus.ERROR;
    }

    private boolean hasTypeOfOrRequiresCheckInTag(List<?> tags) {
        // Matches tag ids exactly against either of the two ids.
        return hasTag(tags, "isTypeOf", "requiresCheckIn");
    }

    /**
     * An empty tag list gives false; the unchecked cast means any non-Tag element would fail when
     * read.
     */
    private boolean hasTag(List<?> tags, String... ids) {
        for (Tag tag : (List<Tag>) tags) {
            for (String id : ids) {
                if (id.equals(tag.getTagId())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void checkForReuseInHierarchy(MDFObject oldImmediateComposite) {
        // With access checks off, moving objects under one another is never checked for cycles or
        // reuse.
        if (!repository.isCheckAccess()) {
            // access checks are disabled
            return;
        }
        if (oldImmediateComposite == null) {
            // there is no possibility for re-use, if there is no old composite.
            return;
        }
        // The walk starts at this object, the new composite, and climbs through its ancestors
        // comparing each one with the old composite.
        MDFObject newImmediateComposite = this;

        if (newImmediateComposite.mdfGetClass().mdfProhibitsFiles()) {
            // the result of this check is not used
            oldImmediateComposite.mdfGetClass().mdfProhibitsFiles();
        }

        // The old composite's UUID is parsed once, outside the loop, and compared against each
        // ancestor's UUID below.
        ComposedUUID oldUuid = ComposedUUIDParser.parseComposedUUID(oldImmediateComposite.getUUID());

        // Container reuse is only checked when the repository supports reusable containers and the
        // old composite is a container root that actually has a container.
        boolean checkForReusableContainerReuse = repository.hasReusableContainerSupport()
                && oldImmediateComposite.mdfIsMDFContainerRoot();

        if (oldImmediateComposite.mdfGetMDFContainer() == null) {
            checkForReusableContainerReuse = false;
        }
        // Branch UUIDs are compared only when the database supports branches; otherwise branches
        // always count as equal.
        boolean hasBranches = checkForReusableContainerReuse && oldImmediateComposite.mdfGetOutermostPackage().getDB()
                .getDatabaseSupportKnowledge().hasBranchSupport();

        while (newImmediateComposite != null) {

            // Finding the old composite among the new composite's ancestors means the move would
            // make a composition cycle.
            if (oldImmediateComposite == newImmediateComposite) {
                throw new CompositionCycleException(this, oldImmediateComposite);
            }
            if (checkForReusableContainerReuse) {
                // checking whether you try to reuse a reuse unit. It's forbidden to insert a unit several times below the same.
                if (newImmediateComposite.mdfGetMDFContainer() != oldImmediateComposite.mdfGetMDFContainer()
                        && newImmediateComposite.mdfGetMDFContainer() != null) {
                    if (newImmediateComposite.mdfGetMDFContainer().mdfGetContainerType() != null
                            && newImmediateComposite.mdfGetMDFContainer().mdfGetContainerType()
                            .equals(oldImmediateComposite.mdfGetMDFContainer().mdfGetContainerType())) {
                        String msg = Messages.getString("MDFObjectImpl.error.ReuseAlreadyInHierarchy",
                                oldImmediateComposite);
                        throw new GIllegalReuseException(msg, oldImmediateComposite);
                    }
                }

                // checking whether you try to have hierarchy-cycles in which they effectively reuse a reused reuse unit,
                // comparing the object uuids of each composite in the hierarchy with the old composite.
                ComposedUUID newUuid = ComposedUUIDParser.parseComposedUUID(newImmediateComposite.getUUID());
                // The same object UUID in the ancestry means another revision of the old composite
                // lies above it, so its revision must be strictly newer.
                if (oldUuid.getObjectUUID().equals(newUuid.getObjectUUID())) {
                    // Having the same obj-uuid but different branches is no problem then (only problem with branches if repository supports branching),
                    boolean branchesAreEqual = true;
                    if (hasBranches) {
                        branchesAreEqual = ObjectUtils.equalsSafely(newUuid.getBranchUUID(),
                                oldUuid.getBranchUUID());
                    }
                    // For a relative old revision the ancestor must also be relative and strictly
                    // higher: old relative 3 with ancestor 3 throws, with ancestor 4 passes.
                    if (branchesAreEqual && oldUuid.isRelativeRevision()) {
                        if (!newUuid.isRelativeRevision()
                                || (newUuid.getRelativeRevision() <= oldUuid.getRelativeRevision())) {
                            String msg = Messages.getString("MDFObjectImpl.error.LowerRevisionInHierarchy",
                                    oldImmediateComposite, newUuid.getRevision());
                            throw new GIllegalReuseException(msg, oldImmediateComposite);
                        }
                    } else if (branchesAreEqual && !newUuid.isRelativeRevision()) {
                        if (oldUuid.getRevisionAsNumber() >= newUuid.getRevisionAsNumber()) {
                            String msg = Messages.getString("MDFObjectImpl.error.LowerRevisionInHierarchy",
                                    oldImmediateComposite, newUuid.getRevision());
                            throw new GIllegalReuseException(msg, oldImmediateComposite);
                        }
                    }
                }
            }
            // The climb ends when an object with no composite is reached, so an acyclic hierarchy
            // always terminates the loop.
            newImmediateComposite = newImmediateComposite.refImmediateComposite();
        }
    }

    /**
     * Asserts that creation rights are available.
     */
    protected void checkCreationRightsInRightsmanagement() {
        // Creation rights are only checked with rights management active and the activator
        // running; otherwise creation is always allowed.
        if (repository.isRightsManagementActive() && (MDFActivator.getDefault() != null)) {
            IAuthorityProvider authorityProvider = mdfGetOutermostPackage().getAuthorityProvider();
            if (authorityProvider != null) {
                MDFClass okamClass = (MDFClass) refGetClass();
                RefEnum theAuthority = authorityProvider.getMetaClassAuthority(okamClass);
                // Either creation authority, with or without lock, is enough; any other authority
                // value for the metaclass blocks creation.
                if (!authorityProvider.getCreationAuthorityEnum().equals(theAuthority)
                        && !authorityProvider.getCreationWithoutLockAuthorityEnum().equals(theAuthority)) {

                    // every creation authority (from missing authority to allow
                    // creation without lock)
                    // is enough.

                    authorityProvider.setHasInvisibleCreationElements(true);
                    // The provider is marked as having invisible creation elements and listeners
                    // are told of the refusal before the exception is thrown.
                    repository.fireRefuseActionCreationAccess(okamClass);

                    String className = okamClass.refNLSName();
                    if (className == null || className.isEmpty()) {
                        // Without a readable NLS name the Java class name of the metaclass object
                        // is shown in the message instead.
                        className = okamClass.getClass().getName();
                    }

                    throw new IllegalAuthorityCreateException(Messages
                            .getString("MDFObjectImpl.illegalAuthorityCreateException.text", className), //$NON-NLS-1$
                            okamClass);
                }
            } else {
                // A missing provider only logs a warning and creation goes ahead.
                Log.warning("Authority Provider is not present.");
            }
        }
    }

    /**
     * Default hook adds no names; a subclass may override it to fill result with relation names
     * carrying the given tag.
     */
    @SuppressWarnings("unused")
    protected void internalCollectTaggedRelationNames(MDFTag tag, Collection<String> result) {
        // Do nothing
    }

    /**
     * Default hook adds no names; a subclass may override it to add names of relations whose
     * opposite end carries the given tag.
     */
    @SuppressWarnings("unused")
    protected void internalCollectTaggedRelationOtherSideNames(MDFTag tag, Collection<String> result) {
        // Do nothing
    }

    @Override
    public Set<String> mdfGetTypeOfRelationNames() {
        MDFClassImpl theClass = (MDFClassImpl) refGetClass();
        // The names are cached on the class, so they are gathered once per class; an empty set is
        // also cached because only null triggers collection.
        if (theClass.mdfGetCachedTypeOfRelationNames() == null) {
            Set<String> relationNames = new HashSet<String>();
            internalCollectTaggedRelationNames(MDFTag.TYPE_OF, relationNames);
            theClass.mdfSetCachedTypeOfRelationNames(relationNames);
        }
        return theClass.mdfGetCachedTypeOfRelationNames();
    }

    /**
     * Not cached: each call builds a new set from the hook, so callers may modify it freely.
     */
    public Set<String> mdfGetOtherSideRequiresCheckinRelationNames() {
        Set<String> relationNames = new HashSet<String>();
        internalCollectTaggedRelationOtherSideNames(MDFTag.REQUIRES_CHECKIN, relationNames);
        return relationNames;
    }

}
