package ru.jallezo.mdf.impl;
import vellavex.core.mm.container.MContainer;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.exception.MDFIllegalOutOfScopeSTOParentException;
import vellavex.mdf.modification.ModifiableState;
import vellavex.mdf.scope.IMDFScopeHandler;
import com.elredor.generalStore.model.GIllegalModelAccessException;
import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.model.MDFDuplicateXMIIDException;
import com.elredor.generalStore.model.MDFRuntimeException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.Objects;
import java.util.function.Consumer;
import javax.jmi.reflect.InvalidObjectException;

import org.eclipse.core.runtime.IAdaptable;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFAutoCloseable;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFFeatured;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFTag;

import vi.mdf.nodsl.base.ReferencedByCodeGenerator;
import vi.mdf.nodsl.modeling.internal.authority.IInternalAccessRestricted;
import vi.mdf.nodsl.modeling.internal.autolock.IAutoLockable;
import vi.mdf.nodsl.modeling.util.scope.MDFScopeUtil;

/**
 * Basisimplementierung für Modellelemente, die detaillierte rechteseitige Referenzverwaltung unterstützen (speziell für
 * Objekte erzeugt, die aus dem Code-Generator generiert wurden)
 */
@Deprecated
@ReferencedByCodeGenerator(since = "?")
public abstract class MDFObjectImpl extends MDFObjectDefaultImpl implements IAdaptable, IShadowableObject,
        Cloneable, IAutoLockable, IInternalAccessRestricted {
	private final static Method setxmiid_method = mdfGetMethod1(MDFObjectImpl.class, "mdfInternalSetXmiId", String.class);

	/**
	 * eindeutige ID des Elements
	 */
	protected java.lang.String _uuid = null;

	/**
	 * Element, dem dieses Element untergeordnet ist Wird bei Zuweisung einer Element-Container-Beziehung gefüllt
	 */
	@ReferencedByCodeGenerator(since = "?")
	protected Object _mdfElementOwner = null;

	/**
	 * Information über die Beziehung zum Element-Container
	 */
	protected MDFRelationInfo _mdfElementOwnerRelationInfo = null;

	protected String _xmiId;

	@ReferencedByCodeGenerator(since = "?")
	protected MContainer<?> _mdfContainer;

	private static final Method remove_method;

	private static final Method recover_method;

	@Override
	public java.lang.String mdfGetXMIID() {
		if (repository.isTimeSliceActive() && !isShadowArtifact()) {
			checkTimeSliceTransaction(false);
			aquireTimeSliceReadLock();
			MDFObjectImpl shadowObject = getShadowArtifact(this, false);
			if (shadowObject != null) {
				releaseTimeSliceReadLock();
				return shadowObject.mdfGetXMIID();
			}
		}
		try {
			return _xmiId;
		}
		finally {
			releaseTimeSliceReadLock();
		}
	}

	@Override
	public void mdfSetXmiId(final java.lang.String arg) {
		if (repository.isTimeSliceActive() && !isShadowArtifact()) {
			// must first ensure that shadow object exists
			checkTimeSliceTransaction(true);
			MDFObjectImpl shadowObject = getShadowArtifact(this, true);
			shadowObject.mdfSetXmiId(arg);
			return;
		}
		checkExists();
		if (_xmiId != null) {
			throw new java.lang.IllegalStateException("xmi.id already assigned to this element");
		}
		if (arg == null) {
			return;
		}
		mdfInternalSetXmiId(arg);
	}

	public final void mdfInternalSetXmiId(String newXmiId) {
		if (repository.isTimeSliceActive() && !isShadowArtifact()) {
			executeForShadow(shadow -> shadow.mdfInternalSetXmiId(newXmiId), true);
			return;
		}
		if ((repository.isReadOnly() && !repository.isInUnload())) {
			throw new MDFRuntimeException("Repository is in read-only-mode. Unable to change xmiId.");
		}
		try {
			try (MDFAutoCloseable c = repository.execWithDynamicLoadDisabled();
					MDFAutoCloseable disabledScope = repository.getMdfScopeHandler().execWithDisabledScope()) {
				if (!Objects.equals(newXmiId, _xmiId)) {
					if (newXmiId != null && repository.getLoadedXMIID2MDFObject().containsKey(newXmiId)) {
						throw new MDFDuplicateXMIIDException(
								"Element with xmi id: " + newXmiId + " already exists in the repository");
					}
					logPropertySet(setxmiid_method, _xmiId, newXmiId);
					if (_xmiId != null) {
						repository.delistElementWithXmiId(getReferenceObjectForTimeSlice(this));
					}
					String oldXmiId = _xmiId;
					if( !refIsNewObject() ) {
						if( !refIsRemoved() ) {
							if( isRepositoryIgnoreCheckinStateAndLockResultAndWriteable() ) {
								if( repository.isCheckAccess() ) {
									if( !refIsLockedByCurrentUser() ) {
										repository.getIgnoreCheckInStatesAndLocksResult().putMissingArtefactState(wrap(), ModifiableState.LOCKED);
									}
								}
							}
						}
					}
					_xmiId = newXmiId;
					enlistXmiChange(newXmiId);
					notifyModelChangeVisitorsForXmiIdChange(newXmiId, oldXmiId);
					internalPostXmiIdChange(oldXmiId, newXmiId);
				}
			}
		}
		catch (Throwable undeclared) {
			// rethrows checked exceptions from closing the resources unchanged
			throw rethrow$(undeclared);
		}
	}

	private void notifyModelChangeVisitorsForXmiIdChange(String newXmiId, String oldXmiId) {
		if (oldXmiId != null) {
			mdfChangeLogAttributeChange(MDFClass.XMIID_ATTRIBUTE_INFO, oldXmiId, newXmiId);
			firePropertySet(MDFClass.XMIID_ATTRIBUTE_INFO, oldXmiId, newXmiId);
			if (newXmiId == null && _uuid != null) {
				fireRemoved(_uuid, oldXmiId);
			}
		}
		else if (!mdfIsRemoved()) {
			mdfChangeLogCreateChange(this, _uuid, newXmiId);
			if (_uuid != null) {
				fireCreated();
			}
		}
	}

	private void executeForShadow(Consumer<MDFObjectImpl> c, boolean createShadow) {
		checkTimeSliceTransaction(createShadow);
		MDFObjectImpl shadowrefObject = getShadowArtifact(this, createShadow);
		c.accept(shadowrefObject);
	}

	private void enlistXmiChange(String newXmiId) {
		if (newXmiId != null) {
			repository.enlistElementWithXmiId(getReferenceObjectForTimeSlice(this));
		}
	}

	/**
	 * Template method that is called after a xmi id change has been processed.
	 *
	 * @param oldXmiId
	 *            the previously set xmi id
	 * @param newXmiId
	 *            the new xmi id
	 */
	protected void internalPostXmiIdChange(String oldXmiId, String newXmiId) {
		/*
		 * intentionally left blank / template method
		 */
	}

	/**
	 * Entfernt das Artefakt aus der aktuellen Rolle, welche das Artefakt mit seinem parent verknüpft.
	 */
	@ReferencedByCodeGenerator(since = "?")
	protected void mdfRemoveArtifactFromCurrentParentRole() {
		if (_mdfElementOwnerRelationInfo != null) {
			mdfSetValue(_mdfElementOwnerRelationInfo.getName(), null);
		}
	}

	/**
	 * Ermöglicht den Konstruktoren dieses Objekts, den Container dieses Objekts als den übergebenen Container zu
	 * initialisieren
	 */
	@ReferencedByCodeGenerator(since = "?")
	public final void mdfSetElementOwner(Object elementOwner, MDFRelationInfo ownerRelationInfo) {
		if (repository.isTimeSliceActive() && !isShadowArtifact()) {
			checkTimeSliceTransaction(true);
			MDFObjectImpl shadowObject = getShadowArtifact(this, true);
			shadowObject.mdfSetElementOwner(elementOwner, ownerRelationInfo);
			return;
		}
		/*
		 * Not a valid condition to continue with this method.
		 */
		boolean parentChangedOrSameParentButDifferentRelation = elementOwner != _mdfElementOwner
				|| (_mdfElementOwnerRelationInfo != null && ownerRelationInfo != _mdfElementOwnerRelationInfo);
		if (!parentChangedOrSameParentButDifferentRelation) {
			return;
		}
		if (elementOwner == null && _mdfElementOwner == null) {
			throw new RuntimeException("Attempt to clear ownership of non owned element.");
		}
		MDFObjectImpl referenceObjectForTimeSlice = getReferenceObjectForTimeSlice(this);
		if (elementOwner == null) {
			// clear child
			clearElementOwner(referenceObjectForTimeSlice);
		}
		else if (elementOwner instanceof AbstractMDFObjectProxy) {
			// containment to a proxy: the proxy itself is stored as owner and the element stays a root
			internalSetElementOwner(elementOwner);
			_mdfElementOwnerRelationInfo = ownerRelationInfo;
			repository.addRoot(referenceObjectForTimeSlice);
			repository.containerChanged(referenceObjectForTimeSlice);
		}
		else {
			// parent wird zurückgenommen, d.h. trenne alte parent-beziehung
			if (_mdfElementOwner != null && (_mdfElementOwner != elementOwner
					|| (_mdfElementOwnerRelationInfo != null && ownerRelationInfo != _mdfElementOwnerRelationInfo))
					&& !(_mdfElementOwner instanceof AbstractMDFObjectProxy)) {
				boolean isMoveInSameVersionObject = isMoveInSameMDFContainer(elementOwner, _mdfContainer);
				((MDFObject) _mdfElementOwner).refDereferenceRefObject(
						_mdfElementOwnerRelationInfo.getOppositeRoleName(), referenceObjectForTimeSlice);
				if (isMoveInSameVersionObject && elementOwner instanceof MDFObject) {
					mdfSwitchToMDFContainer(((MDFObject) elementOwner).mdfGetMDFContainer());
					updateMDFContainerOfRelatedObjects(((MDFObject) elementOwner).mdfGetMDFContainer());
				}
			}
			if (mdfIsMDFContainerRoot() && _mdfElementOwner != elementOwner && elementOwner instanceof MDFObject) {
				mdfGetMDFContainer().mdfSetParentContainer(((MDFObject) elementOwner).mdfGetMDFContainer());
			}
			internalSetElementOwner(elementOwner);
			_mdfElementOwnerRelationInfo = ownerRelationInfo;
			propagateLegendStatus(_mdfElementOwner);
			if (!repository.isCheckAccess() && repository.isAutomaticallyPropagateCheckinFromParent()
					&& _mdfElementOwner instanceof MDFObject) {
				MDFObject parent = (MDFObject) _mdfElementOwner;
				if (!((GMDObject) parent).isCheckedout() && (isCheckedout() || isCheckedoutInDatabase())) {
					repository.addObjectToCheckin(referenceObjectForTimeSlice);
				}
			}
			repository.removeRoot(getReferenceObjectForTimeSlice(this));
			IMDFScopeHandler scopeHandler = repository.getMdfScopeHandler();
			if (scopeHandler.isAddingNewArtifactsToScope() && !repository.isUndoingOrRedoing()
					&& !MDFScopeUtil.isInScopeFlagSet(elementOwner)) {
				if (elementOwner instanceof MDFObject && ownerRelationInfo.isStructureSyncRelation()) {
					throw new MDFIllegalOutOfScopeSTOParentException((MDFObject) elementOwner);
				}
				scopeHandler.addToScope(Collections.singleton(this), true, scopeHandler.getActiveScopeUUID());
			}
			repository.containerChanged(referenceObjectForTimeSlice);
			if (repository.hasReusableContainerSupport() && !repository.isUndoingOrRedoing()) {
				repository.getDB().containerChanged(referenceObjectForTimeSlice);
			}
			if (repository.hasReusableContainerSupport() && !repository.isExtendedMoveDisabled()) {
				repository.removeLastParentObject(referenceObjectForTimeSlice);
			}
		}
	}

	/**
	 * Clears the owner of this element and registers the element as a root.
	 */
	private void clearElementOwner(MDFObjectImpl referenceObjectForTimeSlice) {
		if (repository.hasReusableContainerSupport()) {
			if (!repository.isExtendedMoveDisabled() && _mdfElementOwner instanceof MDFObject) {
				repository.storeLastParentObject(referenceObjectForTimeSlice, (MDFFeatured) _mdfElementOwner);
			}
			if (mdfIsMDFContainerRoot()) {
				mdfGetMDFContainer().mdfSetParentContainer(null);
			}
		}
		_mdfElementOwner = null;
		_mdfElementOwnerRelationInfo = null;
		repository.addRoot(referenceObjectForTimeSlice);
		repository.containerChanged(referenceObjectForTimeSlice);
		propagateLegendStatus(_mdfElementOwner);
	}

	/**
	 * Sets the given new owner. Attention: This method does <b>NOT</b> care about any dependencies. So this method is
	 * not infallible when it comes to consistency if not used properly! Nothing should change concerning the owner of
	 * this object if you do not know what you are actually doing. Call {@link #mdfSetElementOwner(Object, MDFRelationInfo)}
	 * instead.
	 *
	 * @param newElementOwner
	 */
	private void internalSetElementOwner(Object newElementOwner) {
		if (this == newElementOwner) {
			Thread.dumpStack();
			throw new MDFRuntimeException("Setting itself as its element owner is not valid.");
		}
		_mdfElementOwner = newElementOwner;
	}

	/**
	 * The legend status has to be propagated down the tree, stopping below legend roots.
	 *
	 * @param parent
	 *            the new parent of this object, or null if it has none
	 */
	private void propagateLegendStatus(Object parent) {
		if (shouldSwitchLegendAftefactStatus(parent)) {
			boolean futureLegendArtefactStatus = !isLegendArtefact();
			Deque<MDFObject> deque = new ArrayDeque<>();
			deque.add(this);
			MDFObjectImpl currentMDFObject = null;
			while (!deque.isEmpty()) {
				currentMDFObject = (MDFObjectImpl) deque.pop();
				if (currentMDFObject.isLegendArtefact() != futureLegendArtefactStatus) {
					currentMDFObject.setIsLegendArtefact(futureLegendArtefactStatus);
					if (!currentMDFObject.mdfGetClass().mdfGetTags().contains(MDFTag.IS_LEGEND_ROOT)) {
						deque.addAll(currentMDFObject.mdfGetElementContents());
					}
				}
			}
		}
	}

	private boolean shouldSwitchLegendAftefactStatus(Object parent) {
		boolean isLegendArtefact = isLegendArtefact();
		if (parent instanceof MDFObjectImpl) {
			MDFObjectImpl mdfParent = (MDFObjectImpl) parent;
			boolean parentIsLegendArtefact = mdfParent.isLegendArtefact();
			boolean parentIsLegendRoot = mdfParent.mdfGetClass().mdfGetTags().contains(MDFTag.IS_LEGEND_ROOT);
			return isLegendArtefact ^ (parentIsLegendArtefact || parentIsLegendRoot);
		}
		else if (parent == null && (isLegendArtefact)) {
			return true;
		}
		return false;
	}

	/**
	 * Tests if a move is in the same MDFContainer
	 *
	 * @param parentArtifact
	 * @param currentContainer
	 * @return
	 */
	private boolean isMoveInSameMDFContainer(Object parentArtifact, MContainer<?> currentContainer) {
		if (repository.hasReusableContainerSupport() && parentArtifact instanceof MDFObject
				&& ((MDFObject) parentArtifact).mdfGetMDFContainer() != null
				&& ((MDFObject) parentArtifact).mdfGetMDFContainer() == currentContainer) {
			return true;
		}
		return false;
	}

	/**
	 * Setzt das Element, in welchem dieses Element enthalten ist
	 *
	 * @param arg
	 *            das Element, in welchem das Element jetzt enthalten sein soll
	 * @param role
	 *            Rolle, über die das Element enthalten ist
	 */
	@Deprecated
	public final void mdfSetElementContainer(MDFFeatured arg, String role) {
		mdfSetElementOwner(arg, new MDFRelationInfo((short) 0, role, ""));
	}

	@Override
	public final java.lang.String mdfGetUUID() {
		if (repository.isTimeSliceActive() && !isShadowArtifact()) {
			checkTimeSliceTransaction(false);
			aquireTimeSliceReadLock();
			MDFObjectImpl shadowObject = getShadowArtifact(this, false);
			if (shadowObject != null) {
				releaseTimeSliceReadLock();
				return shadowObject.mdfGetUUID();
			}
		}
		try {
			if (repository.areUUIDsDisabled()) {
				return mdfGetXMIID();
			}
			return _uuid;
		}
		finally {
			releaseTimeSliceReadLock();
		}
	}

	@Override
	public void mdfSetUUID(java.lang.String uuid) {
		if (repository.isTimeSliceActive() && !isShadowArtifact()) {
			checkTimeSliceTransaction(true);
			MDFObjectImpl shadowObject = getShadowArtifact(this, true);
			shadowObject.mdfSetUUID(uuid);
			return;
		}
		checkExists();
		if (_uuid != null && !"null".equals(mdfGetTypeUUID()) && !"".equals(mdfGetTypeUUID())
				&& mdfGetTypeUUID() != null) {
			throw new java.lang.IllegalStateException("UUID already assigned to this element");
		}
		if (uuid == null) {
			return;
		}
		mdfInternalSetUUID(uuid);
	}

	protected final void logRemove() {
		if (repository.getUndoManager() != null && repository.isUndoable() && needUndo()) {
			repository.enlistUndo(this, recover_method, OBJ0, remove_method, OBJ0);
		}
	}

	protected final void logCreate() {
		if (repository.getUndoManager() != null && repository.isUndoable() && needUndo()) {
			repository.enlistUndo(this, remove_method, OBJ0, recover_method, OBJ0);
		}
	}

	@Deprecated
	@ReferencedByCodeGenerator(since = "?")
	protected final void logProxyRelationCreated(String property, AbstractMDFObjectProxy arg, int mult) {
		return;
	}

	@Deprecated
	@ReferencedByCodeGenerator(since = "?")
	protected final void logProxyRelationRemoved(String property, AbstractMDFObjectProxy arg, int mult) {
		return;
	}

	@Deprecated
	@ReferencedByCodeGenerator(since = "?")
	protected final void logProxyRelationChanged(String property, AbstractMDFObjectProxy old, Object arg) {
		return;
	}

	@Override
	@ReferencedByCodeGenerator(since = "?")
	protected final void checkExists() {
		if (isRemoved()) {
			((MDFOutermostPackageImpl) mdfGetOutermostPackage()).fireRefuseActionAlreadyDeleted(this);
			throw new InvalidObjectException(this, "object has been removed.");
		}
		else if (isShadowArtifact()) {
			repository.checkShadow(this);
		}
	}

	@ReferencedByCodeGenerator(since = "?")
	protected final void checkExistsShadowDelegate() {
		if (repository.isTimeSliceActive() && !isShadowArtifact()) {
			checkTimeSliceTransaction(false);
			aquireTimeSliceReadLock();
			MDFObjectImpl shadowObject2 = repository.getShadowArtifact(this, false);
			if (shadowObject2 != null) {
				releaseTimeSliceReadLock();
				shadowObject2.checkExists();
				return;
			}
		}
		try {
			checkExists();
		}
		finally {
			if ((repository.isTimeSliceActive() && !isShadowArtifact())) {
				releaseTimeSliceReadLock();
			}
		}
	}

	@ReferencedByCodeGenerator(since = "?")
	protected final void checkExistOnArtifact(MDFObjectImpl artifact) {
		artifact.checkExists();
	}

	/**
	 * @param forDeletion
	 *            <code>true</code> wenn die Operation das Löschendes aktuellen Modellobjektes beinhaltet.
	 */
	protected void operationStarted(boolean forDeletion) {
		if (!refIsRemoved() && !hasWriteAccess() && !forDeletion) {
			boolean isChangeAllowed = refIsAllowedToChange();
			if (!isChangeAllowed) {
				String message = "Object is not allowed to change (DB:{0} Authority:{1}).";
				throw new GIllegalModelAccessException(
						MessageFormat.format(message, isChangeAllowed, hasWriteAccess()), this);
			}
		}
		super.operationStarted();
	}

	@Override
	protected void operationStarted() {
		operationStarted(false);
	}

	/**
	 * @param feature
	 *            das Attribut, das geändert werden soll
	 */
	protected void operationStarted(java.lang.String feature) {
		checkAccess(feature);
		super.operationStarted();
	}

	/**
	 * Prüft, ob das angegebene Attribut geändert werden darf.
	 */
	protected void checkAccess(java.lang.String attributeName) {
		if (!refIsRemoved() && !refIsAllowedToChange(attributeName)) {
			throw new GIllegalModelAccessException("Attribute is not allowed to change (" + attributeName + ").", this);
		}
	}

}
