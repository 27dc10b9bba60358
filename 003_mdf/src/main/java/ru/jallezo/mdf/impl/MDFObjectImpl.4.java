/*
 * Provides the base behaviour of model objects: setting and clearing the owning container, reading
 * and assigning the UUID, logging creation, removal and proxy relation changes for undo, and the
 * checks that must pass before an attribute or relation changes. When a repository time slice is
 * active, a non-shadow object forwards reads and writes to its shadow artifact. The
 * operationStarted variants run the permission, changeability, ownership and scope checks first
 * and then call the superclass operationStarted. A refused change either throws or, when the
 * repository holds an ignore result and is not read-only, is recorded in that result and the
 * change goes on.
 */
package ru.jallezo.mdf.impl;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.IsChangeableEvaluator;
import vellavex.mdf.exception.InvisibleReuseException;
import vellavex.mdf.modification.ModifiableState;
import vellavex.mdf.modification.ModifiableUtils;
import vellavex.mdf.scope.IMDFScopeHandler;
import vellavex.mdf.scope.MDFScopeUtil;
import com.elredor.generalStore.model.GIllegalModelAccessArtifactNotInScopeException;
import com.elredor.generalStore.model.GIllegalModelAccessException;
import com.elredor.generalStore.model.MDFArtifactNotChangeableException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.jmi.model.AttributeKindEnum;
import javax.jmi.reflect.InvalidObjectException;

import org.eclipse.core.runtime.IAdaptable;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFFeatured;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.ext.event.MDFRefusedActionEvent;

/**
 * Basisklasse für MDF-Objekte: verwaltet Besitzer (Owner), UUID,
 * Undo-Protokollierung sowie die Zugriffsprüfungen vor Änderungen
 * an Attributen und Relationen.
 */
abstract public class MDFObjectImpl
        extends MDFFeaturedImpl
        implements Cloneable, IAdaptable, IShadowableObject, MDFObject {

    /**
     * Returned by mdfGetUUID unless the repository has UUIDs disabled, in which case the XMI ID is
     * returned. Once set, mdfSetUUID only replaces it when the type UUID is null, empty or the
     * text "null".
     */
    protected String _uuid = null;

    /**
     * Resolved once when the class loads. It serves as the redo action in logRemove and as the
     * undo action in logCreate.
     */
    private static final Method remove_method = mdfGetMethod0(MDFObjectImpl.class, "internalRedoRemove");

    /**
     * Counterpart of remove_method: the undo action in logRemove and the redo action in logCreate.
     */
    private static final Method recover_method = mdfGetMethod0(MDFObjectImpl.class, "internalUndoRemove");

    /**
     * Typed as Object, so the owner can be an AbstractMDFObjectProxy, which is never dereferenced
     * when ownership changes. A null owner makes the element a root.
     */
    protected Object _mdfElementOwner = null;

    /**
     * Kept together with the owner. When ownership moves, the old owner is dereferenced under this
     * info's opposite role name.
     */
    protected MDFRelationInfo _mdfElementOwnerRelationInfo = null;

    /**
     * Setzt den Besitzer (Container), in dem sich das Element befindet.
     * Mit <code>null</code> wird das Element wieder zu einem Root-Element.
     *
     * @param value neuer Container, in dem sich das MDFObject befindet.
     * @param mdfRelationInfo Relation zum neuen Container.
     */
    public final void mdfSetElementOwner(final Object	value
                                        ,MDFRelationInfo	mdfRelationInfo) {
        // With a time slice active, a non-shadow object passes the change to its shadow artifact,
        // fetched with the write flag set, and stops here. The shadow then runs the rest of this
        // method.
        if (repository.isTimeSliceActive()) {
            checkTimeSliceTransaction(true);
            if (!isShadowObject()) {
                final MDFObjectImpl aShadow = getShadowArtifact(this, true);
                aShadow.mdfSetElementOwner(value, mdfRelationInfo);
                return;
            }
        }

        // Relation infos are compared by identity. Setting the same owner again is a no-op when no
        // relation info is stored or when the very same instance is passed in.
        if (value == _mdfElementOwner && (_mdfElementOwnerRelationInfo == null || mdfRelationInfo == _mdfElementOwnerRelationInfo)) {
            return;
        }
        // The early return above already covers the case where both owner and stored info are
        // null. This throws only when the owner is null, a relation info is still stored and a
        // different one is passed.
        if (value == null && _mdfElementOwner == null) {
            throw new RuntimeException("Attempt to clear ownership of non owned element.");
        }

        // All repository bookkeeping below (roots, container notifications, checkin, last parent)
        // uses this reference object rather than this instance.
        MDFObjectImpl shadowArtifact = getReferenceObjectForTimeSlice(this);

        // Detaching from a real MDFObject owner takes a shortcut: it clears both fields, registers
        // the object as a root and returns. The old owner is not dereferenced and the scope and
        // checkin steps further down are skipped.
        if (value == null && _mdfElementOwner instanceof MDFObject) {
            if (repository.hasReusableContainerSupport()) {
                if (!repository.isExtendedMoveDisabled()) {
                    // The remembered last parent is removed again at the end of a later attach,
                    // when extended move is enabled.
                    repository.storeLastParentObject(shadowArtifact, (MDFFeatured) _mdfElementOwner);
                }

                // A container root's container loses its parent container link, so it stops
                // hanging below the old owner's container.
                if (mdfIsMDFContainerRoot()) {
                    mdfGetMDFContainer().mdfSetParentContainer(null);
                }
            }
            _mdfElementOwner = null;
            _mdfElementOwnerRelationInfo = null;
            repository.addRoot(shadowArtifact);
            repository.containerChanged(shadowArtifact);
            return;
        }
        // The old owner is dereferenced when the owner changes, or when a relation info is stored
        // and a different one is passed. Proxy owners are skipped; any other owner is cast to
        // MDFObject.
        if (_mdfElementOwner != null && (_mdfElementOwner != value
                                         || _mdfElementOwnerRelationInfo != null && mdfRelationInfo != _mdfElementOwnerRelationInfo) && !(_mdfElementOwner instanceof AbstractMDFObjectProxy)) {
            ((MDFObject) _mdfElementOwner).refDereferenceRefObject(
                    _mdfElementOwnerRelationInfo.getOppositeRoleName(), shadowArtifact);
        }

        // When a container root moves to a different MDFObject owner, its container is re-parented
        // to the new owner's container.
        if (mdfIsMDFContainerRoot() && _mdfElementOwner != value && value instanceof MDFObject) {
            mdfGetMDFContainer().mdfSetParentContainer(((MDFObject) value).mdfGetMDFContainer());
        }
        _mdfElementOwner = value;
        _mdfElementOwnerRelationInfo = mdfRelationInfo;

        // Checkin-Status vom nicht ausgecheckten Parent auf das ausgecheckte Element übertragen
        if (!repository.isCheckAccess() && repository.isAutomaticallyPropagateCheckinFromParent()
                && (_mdfElementOwner instanceof MDFObject) && (!((MDFObject) _mdfElementOwner).isCheckedout())
                && (isCheckedout() || isCheckedoutInDatabase())) {
            repository.addObjectToCheckin(shadowArtifact);
        }
        // Once owned, the reference object is no longer a root.
        repository.removeRoot(getReferenceObjectForTimeSlice(this));
        final IMDFScopeHandler mdfScopeHandler = repository.getMdfScopeHandler();
        // This instance, not the reference object, joins the active scope. That happens only if
        // the handler adds new artifacts, the new owner's in-scope flag is not set, and no undo or
        // redo is running, so replayed moves do not change scope membership.
        if (mdfScopeHandler.isAddingNewArtifactsToScope() &&
                !MDFScopeUtil.isInScopeFlagSet(value) &&
                (repository.getUndoManager() == null ||
                 !(repository.getUndoManager().isRedoing() || repository.getUndoManager().isUndoing()))) {
            mdfScopeHandler.addToScope(Collections.singleton(this), true, mdfScopeHandler.getActiveScopeUUID());
        }
        // The repository is always notified. The database is notified only with reusable container
        // support and outside undo or redo.
        repository.containerChanged(shadowArtifact);
        if (repository.hasReusableContainerSupport() && (repository.getUndoManager() == null ||
                                                        !(repository.getUndoManager().isUndoing() || repository.getUndoManager().isRedoing()))) {
            repository.getDB().containerChanged(shadowArtifact);
        }
        if (repository.hasReusableContainerSupport() && !repository.isExtendedMoveDisabled()) {
            // Clears the last parent that was stored when the element was detached.
            repository.removeLastParentObject(shadowArtifact);
        }
    }

    /**
     * @param container neuer Container, in dem sich das MDFObject befindet.
     * @param roleName Rollenname der Relation zum Container.
     * @deprecated Wird durch <code>mdfSetElementOwner</code> ersetzt.
     */
    @Deprecated
    public final void mdfSetElementContainer(final MDFFeatured	container
                                            ,final String		roleName) {
        // Builds a new MDFRelationInfo on each call with kind 0, the given role and an empty
        // opposite role. A later move away from this owner therefore dereferences it under the
        // empty role name, and the identity check never treats this info as the stored one.
        mdfSetElementOwner(
                container,
                new MDFRelationInfo((short) 0, roleName, "")
        );
    }

    /**
     * Ermittelt global eindeutige UUID dieses MDF-Objektes.
     *
     * @return UUID dieses MDF-Objektes
     */
    @Override
    public final String mdfGetUUID() {
        // Read path: the transaction check runs in read mode, a read lock is taken and the shadow
        // is looked up with the write flag off. If a shadow exists, the lock is released first and
        // the call is delegated.
        if (repository.isTimeSliceActive()) {
            checkTimeSliceTransaction(false);
            if (!isShadowObject()) {
                aquireTimeSliceReadLock();
                final MDFObjectImpl shadowArtifact = getShadowArtifact(this, false);
                if (shadowArtifact != null) {
                    releaseTimeSliceReadLock();
                    return shadowArtifact.mdfGetUUID();
                }
            }
        }

        // With no shadow found, the read lock taken above stays held until this finally block.
        try {
            return repository.areUUIDsDisabled() ? mdfGetXMIID() : _uuid;
        } finally {
            releaseTimeSliceReadLock();
        }
    }

    @Override
    public void mdfSetUUID(final String uuid) {
        // Write path: like mdfSetElementOwner, a non-shadow object forwards to its shadow, fetched
        // with the write flag set.
        if (repository.isTimeSliceActive()) {
            checkTimeSliceTransaction(true);
            if (!isShadowObject()) {
                final MDFObjectImpl aShadow = getShadowArtifact(this, true);
                aShadow.mdfSetUUID(uuid);
                return;
            }
        }

        // Throws if the object has been removed, before any UUID rule is applied.
        checkExists();
        // Eine bereits vergebene UUID darf nur bei fehlender Typ-UUID erneut gesetzt werden
        if (_uuid != null && ! "null".equals(mdfGetTypeUUID()) && !"".equals(mdfGetTypeUUID()) && mdfGetTypeUUID() != null)	{
            throw new IllegalStateException("UUID already assigned to this element");
        }
        // A null UUID is a silent no-op, so it never clears an assigned UUID.
        if (uuid == null) {
            return;
        }
        mdfInternalSetUUID(uuid);
    }

    /**
     * Fügt einen Löschbefehl in die "Rückgängig-Machen" - Liste ein.
     */
    protected final void logRemove() {
        // Nothing is logged without an undo manager or while the repository is not undoable. Undo
        // restores the object through internalUndoRemove and redo removes it again. The two
        // trailing flags are passed in the opposite order from logCreate.
        if (repository.getUndoManager() != null) {
            if (repository.isUndoable()) {
                repository.enlistUndo(
                        this,
                        recover_method,
                        OBJ0,
                        remove_method,
                        OBJ0,
                        false,
                        true);
            }
        }
    }

    /**
     * Fügt einen Erzeugungsbefehl in die "Rückgängig-Machen" - Liste ein.
     */
    protected final void logCreate() {
        // Mirrors logRemove: undoing a creation removes the object and redoing it recovers the
        // object.
        if (repository.getUndoManager() != null) {
            if (repository.isUndoable()) {
                repository.enlistUndo(
                        this,
                        remove_method,
                        OBJ0,
                        recover_method,
                        OBJ0,
                        true,
                        false);
            }
        }
    }

    /**
     * Logs the addition of a proxy at the given list position.
     */
    public final void logProxyRelationCreated(final String relationName, final AbstractMDFObjectProxy newValueProxy, final int index) {
        this.logProxyRelationChanged(relationName, newValueProxy, index, true);
    }

    /**
     * Logs the removal of a proxy at the given list position.
     */
    public final void logProxyRelationRemoved(final String relationName, final AbstractMDFObjectProxy oldValueProxy, final int index) {
        this.logProxyRelationChanged(relationName, oldValueProxy, index, false);
    }

    /**
     * A null realRef is logged as a removal and any other value as an addition. The index is
     * always -1 because no position is known. A null proxy logs nothing.
     */
    public final void logProxyRelationChanged(final String relationName, final AbstractMDFObjectProxy proxy, final Object realRef) {
        if (proxy != null && repository.getUndoManager() != null && repository.isUndoable()) {
            boolean add = true;
            if (realRef == null) {
                add = false;
            }
            repository.enlistUndoProxyRelationChanged(this, relationName, proxy, -1, add);
        }
    }

    /**
     * Shared by the indexed variants. It logs nothing for a null proxy, without an undo manager,
     * or while undo is off.
     */
    private final void logProxyRelationChanged(final String relationName, final AbstractMDFObjectProxy proxy, final int index, final boolean add) {
        if (proxy != null && repository.getUndoManager() != null && repository.isUndoable()) {
            repository.enlistUndoProxyRelationChanged(this, relationName, proxy, index, add);
        }
    }

    /**
     * Stellt sicher, daß das Objekt nicht gelöscht ist;
     * bei Shadow-Artefakten wird zusätzlich der Shadow geprüft.
     */
    @Override
    public final void checkExists() {
        // The refused-action event is fired before the exception, so listeners and the
        // last-refused-actions list also see the attempt.
        if (isRemoved()) {
            ((MDFOutermostPackageImpl) mdfGetOutermostPackage())
                    .fireRefuseActionAlreadyDeleted(this);
            throw new InvalidObjectException(this, "object has been removed.");
        }

        // Shadow artifacts get an extra repository-level check in addition to the removed flag.
        if (isShadowArtifact()) {
            repository.checkShadhow(this);
        }
    }

    /**
     * Wie {@link #checkExists()}, delegiert bei aktiver Zeitscheibe aber
     * an das Shadow-Artefakt, sofern eines existiert.
     */
    public final void checkExistsShadowDelegate() {
        // For a non-shadow object with a time slice active, a read lock is taken. If a shadow
        // exists, the lock is released before delegating, so the shadow's check runs without it.
        if (repository.isTimeSliceActive() && !isShadowArtifact()) {
            checkTimeSliceTransaction(false);
            aquireTimeSliceReadLock();
            final MDFObjectImpl shadowArtifact = repository.getShadowArtifact(this, false);
            if (shadowArtifact != null) {
                releaseTimeSliceReadLock();
                shadowArtifact.checkExists();
                return;
            }
        }

        try {
            checkExists();
        } finally {
            // Repeats the acquire condition, so the lock is released only on the path where it was
            // taken and kept.
            if (repository.isTimeSliceActive() && ! isShadowArtifact()) {
                releaseTimeSliceReadLock();
            }
        }
    }

    /**
     * Checks the given artifact, not this object.
     */
    public final void checkExistOnArtifact(final MDFObjectImpl artifact) {
        artifact.checkExists();
    }

    /**
     * Prüft, ob das Objekt geändert werden darf.
     */
    @Override
    public void operationStarted() {
        // Runs the full permission check, not the context-only variant.
        operationStarted(false);
    }

    protected void operationStarted(final boolean contextOnly) {

        // The permission check runs only for an object that is not removed, lacks write access and
        // is not context-only. A refusal throws with the recent refused-action events in the
        // message.
        if (!refIsRemoved() && !hasWriteAccess() && !contextOnly) {
            final boolean isAllowedToChange = contextOnly ? ModifiableUtils.isEditableContext(this) : refIsAllowedToChange();
            if (!isAllowedToChange) {
                throw new GIllegalModelAccessException(
                        MessageFormat.format("Object is not allowed to change (DB:{0} Authority:{1}). Last refused actions: {2}",
                                             isAllowedToChange, hasWriteAccess(), formatLastRefusedActions(repository.getLastActionRefusedEvents())),
                        this
                );
            }
        }
        // Runs after any check passes, and also when the check was skipped.
        super.operationStarted();
    }

		private String formatLastRefusedActions(final MDFRefusedActionEvent[] lastActionRefusedEvents) {
			// Joins the events' string forms inside braces. For example, no events give "{}" and
			// two events a and b give "{a, b}". The array must not be null.
			final StringBuffer b = new StringBuffer("{");
			if (lastActionRefusedEvents.length > 0) {
					b.append(lastActionRefusedEvents[0]);
					for (int i = 1; i < lastActionRefusedEvents.length; i++) {
							b.append(", ").append(lastActionRefusedEvents[i]);
					}
			}
			b.append("}");
			return b.toString();
	}

	/**
     * Methode zum Testen, ob das Attribut eines MDFObjekts
     * geändert werden darf.
     * @param attrName Name des Attributs
     */
    protected void operationStarted(final String attrName) {
        // A refused attribute throws before the superclass operationStarted runs.
        checkAccess(attrName);
        super.operationStarted();
    }

    protected void checkAccess(final String attrName) {
        // Removed objects skip the check entirely.
        if (!refIsRemoved() && !refIsAllowedToChange(attrName)) {
            throw new GIllegalModelAccessException("Attribute is not allowed to change ("
                    + attrName
                    + ").  Last refused actions: "
                    + formatLastRefusedActions(repository.getLastActionRefusedEvents()), this);
        }
    }

    /**
     * Methode zum Testen, ob die Attribute eines MDFObjekts geändert werden dürfen.
     * @param attrName Name des ändernden Attributs
     * @param oldValue Wert vor der Veränderung
     * @param newValue Wert nach der Veränderung
     */
    @Deprecated
    protected void operationStarted4Attribute(final String attrName,
                                              final Object oldValue,
                                              final Object newValue) {
        // Treats the attribute as not a marker.
        operationStarted4Attribute(attrName, oldValue, newValue, false);
    }

    /**
     * Methode zum Testen, ob die Attribute eines MDFObjekts geändert werden dürfen.
     * Geprüft wird nur, wenn sich der Wert tatsächlich ändert.
     * @param attrName Name des ändernden Attributs
     * @param oldValue Wert vor der Veränderung
     * @param newValue Wert nach der Veränderung
     * @param isMarker IsMarker
     */
    @Deprecated
    protected void operationStarted4Attribute(final String attrName,
                                              final Object oldValue,
                                              final Object newValue,
                                              final boolean isMarker) {
        // Checks only a real change. Both null skips the check, and so does a non-null old value
        // equal to the new one. Old null with new "x" is checked, and old "x" with new null is
        // checked because equals(null) is false.
        if (!((oldValue == null) && (newValue == null))) {
            if (!(oldValue != null && (oldValue.equals(newValue)))) {
                mdfCheckAccess4Attribute(attrName, oldValue, newValue, isMarker);
            }
        }

        super.operationStarted();
    }

    /**
     * Unlike the deprecated variants, this one returns false to refuse the change quietly, before
     * the superclass operationStarted runs. It returns true after the checks pass or when the
     * value is unchanged.
     */
    public boolean operationStarted4Attribute(final MDFAttributeInfo attributeInfo,
                                              final Object oldValue,
                                              final Object newValue) {
        if (!((oldValue == null) && (newValue == null))) {
            if (!(oldValue != null && (oldValue.equals(newValue)))) {
                switch (attributeInfo.getAttributeKind()) {
                    // Version attributes need a suitable checkout state. An object with invisible
                    // reuse throws instead of returning false.
                    case VERSION_ATTRIBUTE:
                        if (!mdfCheckCheckoutStateForAttributeChange()) {
                            return false;
                        }
                        if (MDFObjectUtil.hasInvisibleReuse(this)) {
                            throw new InvisibleReuseException(this);
                        }
                        break;
                    case USER_ATTRIBUTE:
                        // A non-marker user attribute whose context attributes are not changeable
                        // is refused, unless the object is scheduled for removal.
                        if (!attributeInfo.isMarkerAttribute() && !mdfContextAttributesChangable(attributeInfo.getName()) && !isScheduledForRemove()) {
                            return false;
                        }
                        break;
                    default:
                        break;
                }

                // Missing ownership is reported through mdfReportMissingOwnership. If that
                // returns, the access check below still runs.
                if (!mdfArtifactIsChangeableBecauseOfOwnership(attributeInfo.getName())) {
                    mdfReportMissingOwnership(this, attributeInfo.getName());
                }
                // May throw, or record the refusal in the ignore result and continue.
                mdfCheckAccess4Attribute(attributeInfo, oldValue, newValue);
            }
        }

        super.operationStarted();
        return true;
    }

    @Deprecated
    protected void mdfCheckAccess4Attribute(final String attrName,
                                            final Object oldValue,
                                            final Object newValue,
                                            final boolean isMarker) {
        // With a writable ignore result, the refused change is recorded and the caller continues.
        // Otherwise it throws.
        if (!mdfIsAllowedToChangeAttribute(attrName, isMarker)) {
            if (isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()) {
                // Verweigerte Änderung im Ergebnis vermerken statt abzubrechen
                final MDFObjectWrapper thisWrapper = MDFObjectWrapper.wrap(this);
                List arbeitList = repository._ignoreCheckInStatedAndLocksResult.changedAttributes.get(thisWrapper);
                // The list is created on first use for this object's wrapper, so several refused
                // changes to the same object collect in call order.
                if (arbeitList == null) {
                    arbeitList = new ArrayList();
                    repository._ignoreCheckInStatedAndLocksResult.changedAttributes.put(thisWrapper, arbeitList);

                }
                arbeitList.add(new AttributeValue(attrName, oldValue, newValue));
            } else {
                throw new GIllegalModelAccessException(
                        new StringBuffer(
                                "Attribute is not allowed to change (").append(
                                attrName).append(
                                ").  Last refused actions: ").append(
                                formatLastRefusedActions(repository.getLastActionRefusedEvents())).toString(),
                        this);
            }
        }
    }

    /**
     * The changeability check runs first and can throw MDFArtifactNotChangeableException before
     * permission is tested. The marker flag comes from the attribute info.
     */
    protected void mdfCheckAccess4Attribute(final MDFAttributeInfo attrInfo,
                                            final Object oldValue,
                                            final Object newValue) {
        mdfCheckIsChangeable4Attribute(attrInfo);
        if (!mdfIsAllowedToChangeAttribute(attrInfo.getName(), attrInfo.isMarkerAttribute())) {
            if (isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()) {
                // Verweigerte Änderung im Ergebnis vermerken statt abzubrechen
                final MDFObjectWrapper thisWrapper = MDFObjectWrapper.wrap(this);
                // Same recording as the deprecated variant, keyed by the attribute's name from its
                // info.
                List arbeitList = repository._ignoreCheckInStatedAndLocksResult.changedAttributes.get(thisWrapper);
                if (arbeitList == null) {
                    arbeitList = new ArrayList();
                    repository._ignoreCheckInStatedAndLocksResult.changedAttributes.put(thisWrapper, arbeitList);

                }
                arbeitList.add(new AttributeValue(attrInfo.getName(), oldValue, newValue));
            } else {
                throw new GIllegalModelAccessException(
                        new StringBuffer(
                                "Attribute is not allowed to change (").append(
                                attrInfo.getName()).append(
                                ").  Last refused actions: ").append(
                                formatLastRefusedActions(repository.getLastActionRefusedEvents())).toString(),
                        this);
            }
        }
    }

    private void mdfCheckIsChangeable4Relation(final String relationName, final Object oldValue, final Object newValue) {
        // Runs only while access checking and changeability evaluation are both on. Objects
        // scheduled for removal are exempt. A refusal is recorded as a missing CHANGEABLE state or
        // thrown.
        if (repository.isCheckAccess() && repository.isEvaluatingIsChangeable()) {
            if (!isScheduledForRemove() && !repository.getIsChangeableEvaluator().isRelationChangeAllowed(this, relationName, oldValue, newValue)) {
                if (isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()) {
                    repository._ignoreCheckInStatedAndLocksResult.putMissingArtefactState(MDFObjectWrapper.wrap(this), ModifiableState.CHANGEABLE);
                } else {
                    throw new MDFArtifactNotChangeableException("Relation " + relationName + " is not allowed to change because artifact is not changeable", this);
                }
            }
        }
    }

    private void mdfCheckIsChangeable4Attribute(final MDFAttributeInfo attrInfo) {
        // Each guard returns early, so the evaluator is consulted only with checking and
        // evaluation on. Marker attributes are exempt while the repository is setting markers, and
        // so are objects scheduled for removal.
        if (!repository.isCheckAccess()) {
            return;
        }
        if (!repository.isEvaluatingIsChangeable()) {
            return;
        }
        if (attrInfo.isMarkerAttribute() && repository.isMarkerAttributeSetting()) {
            return;
        }
        if (isScheduledForRemove()) {
            return;
        }
        final IsChangeableEvaluator evaluator = repository.getIsChangeableEvaluator();

        final AttributeKindEnum k = attrInfo.getAttributeKind();
        // Non-finalizable configuration and version attributes are never evaluated for
        // changeability.
        if (
                (AttributeKindEnum.NON_FINALIZABLE_CONFIGURATION_ATTRIBUTE.equals(k)) ||
                        (AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE.equals(k))
        ) {
            return;
        } else {
            // A refusal from the evaluator is recorded as a missing CHANGEABLE state when the
            // ignore result is writable, and otherwise throws.
            if (!evaluator.isAttributeChangeAllowed(this, attrInfo)) {
                if (isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()) {
                    repository._ignoreCheckInStatedAndLocksResult.putMissingArtefactState(MDFObjectWrapper.wrap(this), ModifiableState.CHANGEABLE);
                } else {
                    throw new MDFArtifactNotChangeableException("Attribute " + attrInfo.getName() + " is not allowed to change because there is a user lock on the artifact", this);
                }
            }
        }
    }

    /**
     * Prüft bei aktivem Dynamic Load, ob eine Relation geändert werden darf:
     * entweder das Objekt selbst, der alte oder der neue Wert muss im Scope liegen.
     * @param relationName Name der Relation
     * @param oldValue alter Wert
     * @param newValue neuer Wert
     */
    protected void mdfCheckIsInScope4Relation(final String relationName, final Object oldValue, final Object newValue) {
        // Any of these three switches being off disables the scope check entirely.
        if (!repository.getDB().getDatabaseSupportKnowledge().isDynamicLoadActivated()) {
            return; // Ohne Dynamic Load keine Scopes!
        }
        if (!repository.isDynamicLoadEnabled()) {
            return;
        }
        if (!repository.isCheckAccess()) {
            return;
        }
        // Scope-Prüfungen erfolgen bei aktiviertem Scope
        try (MDFOutermostPackageImpl.MDFAutoCloseable closeable = repository.getMdfScopeHandler().execWithEnabledScope()) {
            // Tests run in this order: out-of-scope navigable, own scope, merging or unloading,
            // old value, new value. For example, an out-of-scope object may link a new value that
            // is in scope.
            if (mdfIsOutOfScopeNavigable()) {
                return;
            }
            if (mdfIsInScope()) {
                return;
            }
            if (repository.isMerging() || repository.isInUnload()) {
                return;
            }
            if (oldValue instanceof MDFObject && ((MDFObject) oldValue).mdfIsInScope()) {
                return;
            }
            if (newValue instanceof MDFObject && ((MDFObject) newValue).mdfIsInScope()) {
                return;
            }
            throw new GIllegalModelAccessArtifactNotInScopeException(
                    new StringBuilder("Artifact out of scope. ")
                            .append("Relation is not allowed to change (")
                            .append(relationName).append(")").toString(),
                    this);
        }
    }

    /**
     * True only when an ignore result exists and the repository is not read-only. In a read-only
     * repository refusals therefore always throw.
     */
    private boolean isRepositoryIgnoreCheckinStateAndLockResultAndWriteable() {
        if (repository._ignoreCheckInStatedAndLocksResult == null || repository.isReadOnly()) {
            return false;
        }
        return true;

    }

    private boolean mdfIsAllowedToChangeAttribute(final String attrName, final boolean isMarker) {
        // A read-only repository refuses every attribute change and fires the read-only event.
        if (repository.isReadOnly()) {
            ((MDFOutermostPackageImpl) mdfGetOutermostPackage())
                    .fireRefuseActionReadOnly(this);
            return false;
        }

        return mdfIsAllowedToChangeAttributeIgnoringRepositoryReadOnly(attrName, isMarker);
    }

    private boolean mdfIsAllowedToChangeAttributeIgnoringRepositoryReadOnly
            (final String attrName, final boolean isMarker) {
        // Marker attributes pass unconditionally while the repository is setting markers.
        if (isMarker && repository.isMarkerAttributeSetting()) {
            return true;
        }
        // Locks matter only when access and lock checking are both on. Otherwise, or if the object
        // is locked by the current user or is a new object, the change is allowed.
        if ((repository.isCheckAccess()) &&
                (repository.isCheckLockState())) {
            if ((!refIsLockedByCurrentUser()) //nicht in der DB gelockt
                    && (!refIsNewObjectAndNotIllegal())) {
                // Without the lock, only attributes that the class allows when nothing is locked
                // pass. A null name is refused.
                if ((attrName != null) &&
                        (refGetClass().
                                hasWriteAccessIfNothingLocked(attrName)))
                {
                    return true;
                } else {
                    ((MDFOutermostPackageImpl) mdfGetOutermostPackage())
                            .fireRefuseActionNotLocked(this);
                    // Both branches return false. A writable ignore result additionally records a
                    // missing LOCKED state.
                    if (isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()) {

                        repository._ignoreCheckInStatedAndLocksResult.putMissingArtefactState(MDFObjectWrapper.wrap(this), ModifiableState.LOCKED);
                        return false;
                    } else {
                        return false;
                    }
                }
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * The superclass operationStarted runs only if the access check neither throws nor is left by
     * an exception.
     */
    public void operationStarted4Relation(final String relName, final int index, final Object oldObject, final Object newObject) {
        mdfCheckAccess4Relation(relName, index, oldObject, newObject);
        super.operationStarted();
    }

    public void mdfCheckAccess4Relation(final String relName, final int index, final Object oldObject, final Object newObject) {
        // Removed objects skip every relation check.
        if (refIsRemoved()) {
            return;
        }
        // Changeability, ownership and scope are checked in that order, and each may throw before
        // the permission check runs.
        mdfCheckIsChangeable4Relation(relName, oldObject, newObject);
        mdfCheckOwnerShip4Relation(this, relName, oldObject, newObject);
        mdfCheckIsInScope4Relation(relName, oldObject, newObject);
        if (!mdfIsAllowedToChangeRelation(relName)) {
            if (!isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()) {
                throw new GIllegalModelAccessException(
                        new StringBuffer("Relation is not allowed to change ("
                                + relName
                                + ").  Last refused actions: "
                                + formatLastRefusedActions(repository.getLastActionRefusedEvents())).toString(),
                        this);
            } else {
                // Verweigerte Änderung im Ergebnis vermerken statt abzubrechen
                if (newObject instanceof MDFObject) {
                    if (oldObject instanceof MDFObject) {
                        repository._ignoreCheckInStatedAndLocksResult.putRemovedRelation(MDFObjectWrapper.wrap(this), relName, -1, MDFObjectWrapper.wrap(((MDFObject) oldObject)));

                    }
                    repository._ignoreCheckInStatedAndLocksResult.putAddedRelation(MDFObjectWrapper.wrap(this), relName, index, MDFObjectWrapper.wrap(((MDFObject) newObject)));
                } else if (oldObject instanceof MDFObject) {
                    repository._ignoreCheckInStatedAndLocksResult.putRemovedRelation(MDFObjectWrapper.wrap(this), relName, index, MDFObjectWrapper.wrap(((MDFObject) oldObject)));
                }
            }
        }
    }

    private boolean mdfIsAllowedToChangeRelation(final String relName) {
        // A read-only repository refuses every relation change and fires the read-only event.
        // Otherwise the decision is delegated.
        if (repository.isReadOnly()) {
            ((MDFOutermostPackageImpl) mdfGetOutermostPackage())
                    .fireRefuseActionReadOnly(this);
            return false;
        } else {
            return mdfIsAllowedToChangeRelationIgnoringRepositoryReadOnly(relName);
        }
    }

}
