/*
 * Manages a model element's identity (its UUID and XMI id), its composite owner, its container
 * membership, and its remove and undo-remove lifecycle. When time-slice mode is active, almost
 * every operation first checks the time-slice transaction; on a non-shadow object it then forwards
 * the call to the shadow artifact, so state is read from and written to the shadow. The identity
 * setters keep the repository lookup tables consistent: they delist the element under the old
 * value, change the field, and enlist it under the new value, then log the change and fire events.
 * When the repository ignores check-in state and lock results, identity changes are also recorded
 * there, so missing LOCKED or CHECKED_OUT states can be reported.
 */
package ru.jallezo.mdf.impl;
import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerImpl;
import vellavex.core.mm.container.MContainerType;
import vellavex.core.mm.container.MContainerTypeImpl;
import vellavex.log.Log;
import vellavex.log.progress.ProgressMonitorRegistry;
import vellavex.mdf.IMDFModelAccess;
import vellavex.mdf.MDFNoReadAccessProxy;
import vellavex.mdf.dblayer.IDynamicLoadService;
import vellavex.mdf.modification.ModifiableState;
import vellavex.mdf.util.UUIDCompareUtil;
import vellavex.utilities.ObjectUtils;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.uuid.UUIDPool;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;
import com.elredor.generalStore.model.MDFDuplicateUUIDException;
import com.elredor.generalStore.model.MDFDuplicateXMIIDException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import javax.jmi.model.AttributeKindEnum;
import javax.jmi.reflect.RefObject;

import almeRel.MDFObjectStateFlags;

import org.eclipse.core.runtime.IAdaptable;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.impl.timeslice.exception.MDFMissingTimeSliceWriteTransactionException;

public abstract class MDFObjectImpl extends MDFFeaturedImpl implements Cloneable, IAdaptable, IShadowableObject, MDFObject {
	/**
	 * Reflective handle to mdfInternalSetXmiId, handed to logPropertySet whenever the XMI id
	 * changes.
	 */
	private static Method setxmiid_method = MDFObjectImpl.mdfGetMethod1(MDFObjectImpl.class, "mdfInternalSetXmiId", String.class);

	/**
	 * Reflective handle to mdfInternalSetUUID, handed to logPropertySet by the UUID setter.
	 */
	private static Method setuuid_method = MDFObjectImpl.mdfGetMethod1(MDFObjectImpl.class, "mdfInternalSetUUID", String.class);

	/**
	 * Null until a UUID is assigned, and set back to null by internalRedoRemove; the stored value
	 * comes from UUIDPool.add.
	 */
	protected String _uuid = null;

	/**
	 * Owner of this element; refImmediateComposite exposes it only when it is an MDFObject,
	 * otherwise it reports null.
	 */
	protected Object _mdfElementOwner = null;

	/**
	 * Describes the role this element fills in its owner; mdfGetImmediateCompositeAttribute and
	 * mdfRemoveArtifactFromCurrentParentRole read their role names from it.
	 */
	protected MDFRelationInfo _mdfElementOwnerRelationInfo = null;

	/**
	 * mdfSetXmiId may set this only while it is still null, whereas mdfInternalSetXmiId may
	 * replace or clear it.
	 */
	public String _xmiId;

	/**
	 * Set to null by internalRedoRemove when reusable container support is on.
	 */
	protected MContainer<?> _mdfContainer;

	/**
	 * Returns without a check when UUIDs are disabled or the value would not change; otherwise it
	 * throws if another loaded element is already registered under the new UUID.
	 */
	private void checkDuplicateUUID(String new_value) {
		if (repository.areUUIDsDisabled()) {
			return;
		}
		if (ObjectUtils.equalsSafely(_uuid, new_value)) {
			return;
		}
		if (repository.getLoadedUUID2MDFObject().get(new_value) == null) {
			return;
		}

		throw new MDFDuplicateUUIDException("Element with UUID: " + new_value + " already exists in the repository");
	}

	/**
	 * Returns the version id of the root form of the given UUID.
	 */
	private String getVersionId(ComposedUUID composedUUID) {
		// The clone is changed instead of the argument, so setRoot(true) leaves the caller's UUID
		// untouched.
		ComposedUUID srcClone = composedUUID.clone();
		srcClone.setRoot(true);
		return srcClone.getVersionID();
	}

	/**
	 * Moves this element to the reusable container type with the given UUID, or gives the
	 * container type that UUID if no such reusable container type exists yet.
	 * 
	 * @param dstComposedUUID UUID that supplies revision and branch
	 * @param dstContainerType current container type of this element
	 * @param srcContainerUUID UUID of the container type to switch to
	 * @return the container type this element now belongs to
	 */
	@SuppressWarnings({
			"unchecked",
			"rawtypes" })
	public MContainerType<?> mdfInternalSwitchUUIDOfContainerType(ComposedUUID dstComposedUUID, MContainerType<?> dstContainerType, String srcContainerUUID) {
		// In time-slice mode this needs a write transaction, and non-shadow objects hand the whole
		// switch over to their shadow.
		if (repository.isTimeSliceActive()) {
			checkTimeSliceTransaction(true);
			if (!isShadowObject()) {
				MDFObjectImpl shadow = getShadowArtifact(this, true);
				return shadow.mdfInternalSwitchUUIDOfContainerType(dstComposedUUID, dstContainerType, srcContainerUUID);
			}
		}

		// The lookup of an existing reusable type under the target UUID happens before any change
		// is made.
		MContainerType<?> containerType = mdfGetOutermostPackage().getReusableContainerByUUID(srcContainerUUID);
		// Root status and the contained elements are captured now, because _mdfContainer may be
		// replaced further down.
		boolean isRoot = this == _mdfContainer.mdfGetRoot();
		MDFObject[] contained = _mdfContainer.mdfGetContained().toArray(new MDFObject[0]);
		// A type with no instances is unregistered so that it can be renamed; a type still in use
		// is cloned instead, so its instances keep the original while the clone is rooted at this
		// element.
		if (dstContainerType.mdfGetInstances().size() == 0) {
			mdfGetOutermostPackage().removeReusableContainer(dstContainerType);
		}
		else {
			dstContainerType = dstContainerType.clone();

			Class<? extends MDFObject> rootClass = mdfGetInterfaceClass().asSubclass(MDFObject.class);
			// The clone's root type is narrowed to this element's interface only when the current
			// root type cannot hold it.
			if (!dstContainerType.mdfGetRootType().isAssignableFrom(rootClass)) {
				((MContainerTypeImpl) dstContainerType).mdfSetRootType(rootClass);
			}
			((MContainerType) dstContainerType).mdfSetRoot(this);
		}
		if (containerType != null) {
			// An existing target type is adopted only by elements without a composite owner; an
			// owned element keeps the clone or the unregistered type.
			if (refImmediateComposite() == null) {
				_mdfContainer = containerType;
				// if element type differs from that of the container 
				if (!mdfGetInterfaceClass().asSubclass(MDFObject.class).equals(containerType.mdfGetRootType())) {
					repository.assureCorrectRootType(containerType);
				}

				// if we have a root on our hands...
				if (isRoot) {
					((MContainer) _mdfContainer).mdfSetRoot(this);
					// add all items that were part of the previous containment
					((MContainer) _mdfContainer).mdfAddAllToContainedElement(Arrays.asList(contained));
				}
				// An adopted root carries its former contained elements into the adopted
				// container, and the adopted type becomes the result.
				dstContainerType = containerType;
			}
		}
		else {
			// With no existing type under srcContainerUUID, the current type is renamed to it,
			// taking revision and branch from dstComposedUUID. For example, an unused type is
			// unregistered by the earlier step, renamed here, and then registered again under its
			// new UUID below.
			dstContainerType.mdfSetRevision(dstComposedUUID.getRevision());
			dstContainerType.mdfSetBranch(dstComposedUUID.getBranchUUID());
			dstContainerType.setUUID(srcContainerUUID);
			Class<? extends MDFObject> rootClass = mdfGetInterfaceClass().asSubclass(MDFObject.class);
			((MContainerTypeImpl) dstContainerType).mdfSetRootType(rootClass);
			dstContainerType.castTo(rootClass);
		}

		// Registers the result only when nothing is yet registered under its UUID, so an adopted
		// type is not added a second time.
		if (mdfGetOutermostPackage().getReusableContainerByUUID(dstContainerType.getUUID()) == null) {
			mdfGetOutermostPackage().addReusableContainer(dstContainerType);
		}
		return dstContainerType;
	}

	/**
	 * Public entry point with time-slice forwarding; it logs the change through setuuid_method.
	 */
	public void mdfInternalSetUUIDWithoutCheck(String new_uuid) {
		if (repository.isTimeSliceActive()) {
			checkTimeSliceTransaction(true);
			if (!isShadowObject()) {
				MDFObjectImpl shadow = getShadowArtifact(this, true);
				shadow.mdfInternalSetUUIDWithoutCheck(new_uuid);
				return;
			}
		}

		mdfInternalSetUUIDWithoutCheck(new_uuid, setuuid_method);
	}

	private void mdfInternalSetUUIDWithoutCheck(String new_uuid, Method property_set_method) {
		if (repository.areUUIDsDisabled()) return;
		if (ObjectUtils.equalsSafely(_uuid, new_uuid)) return;
		checkDuplicateUUID(new_uuid);
		// Both flags go to logPropertySet: not_removed becomes false when a UUID is cleared
		// (non-null to null), and not_added becomes false when the first UUID is set (null to
		// non-null); a change between two non-null values keeps both true.
		boolean not_removed = true;
		boolean not_added = true;
		if (new_uuid == null && _uuid != null) {
			not_removed = false;
		}
		else if (new_uuid != null && _uuid == null) {
			not_added = false;
		}
		logPropertySet(property_set_method, _uuid, new_uuid, not_removed, not_added);
		// Delisting must happen while the field still holds the old UUID, otherwise the lookup
		// would keep a stale key.
		if (_uuid != null) {
			repository.delistElementWithUUID(getReferenceObjectForTimeSlice(this));
		}
		String old_value = _uuid;
		_uuid = UUIDPool.add(new_uuid);

		// Only elements that are already persisted, getting a non-null UUID while access checks
		// are on and check-in and lock results are ignored, record the old-to-new mapping; they
		// are marked LOCKED as missing if lock checking is on and the current user holds no lock.
		if (repository.isCheckAccess() && isRepositoryIgnoreCheckinStateAndLockResultAndWriteable() && (new_uuid != null) && !refIsNewObject()) {
			repository._ignoreCheckInStatedAndLocksResult.putChangedUUIDMapOldToNew(old_value, new_uuid);
			if (repository.isCheckLockState() && !refIsLockedByCurrentUser()) {
				repository._ignoreCheckInStatedAndLocksResult.putMissingArtefactState(MDFObjectWrapper.wrap(this), ModifiableState.LOCKED);
			}

			// A revision or branch change also requires checkouts. This element loses its own
			// missing CHECKED_OUT state, and each collected related element gains it, except those
			// whose UUID is already the new value of a recorded rename.
			if (UUIDCompareUtil.isRevisionChanged(_uuid, old_value) || UUIDCompareUtil.isBranchChanged(_uuid, old_value)) {
				Set<MDFObject> result = new HashSet<MDFObject>();
				MDFObjectUtil.collectInstanceOfOrRequiredCheckout(this, result);
				repository._ignoreCheckInStatedAndLocksResult.removeMissingArtifactState(MDFObjectWrapper.wrap(this), ModifiableState.CHECKED_OUT);
				for (MDFObject current : result) {
					if (repository._ignoreCheckInStatedAndLocksResult.getChangedUUIDMapNewToOld().get(current.getUUID()) == null) {
						repository._ignoreCheckInStatedAndLocksResult.putMissingArtefactState(MDFObjectWrapper.wrap(current), ModifiableState.CHECKED_OUT);
					}
				}
			}
		}

		if (_uuid != null) {
			repository.enlistElementWithUUID(getReferenceObjectForTimeSlice(this));
		}

		// Replacing an existing UUID is logged as an attribute change and fires a property event;
		// the first assignment is logged as a creation together with the current XMI id.
		if (old_value != null) {
			MDFObjectImpl.mdfChangeLogAttributeChange(this, "UUID", AttributeKindEnum.UUID_ATTRIBUTE, old_value, new_uuid);
			firePropertySet("uuid", AttributeKindEnum.UUID_ATTRIBUTE, old_value, new_uuid);
		}
		else {
			MDFObjectImpl.mdfChangeLogCreateChange(this, new_uuid, _xmiId);
		}

	}

	public final void mdfInternalSetUUID(String new_uuid) {
		// Delegates to the two-argument overload with its flag set to true.
		mdfInternalSetUUID(new_uuid, true);
	}

	@Override
	public boolean mdfIsRemoved() {
		// The read lock is taken only on a non-shadow object in time-slice mode. When a shadow
		// exists, the lock is released before delegating; otherwise the finally block releases it
		// after this object's own flag is read.
		if (repository.isTimeSliceActive() && !isShadowObject()) {
			checkTimeSliceTransaction(false);
			aquireTimeSliceReadLock();
			MDFObjectImpl shadow = getShadowArtifact(this, false);
			if (shadow != null) {
				releaseTimeSliceReadLock();
				return shadow.mdfIsRemoved();
			}
		}
		try {
			return isRemoved();
		}
		finally {
			releaseTimeSliceReadLock();
		}
	}

	public final void internalUndoRemove() {
		if (repository.isTimeSliceActive()) {
			checkTimeSliceTransaction(true);
			if (!isShadowObject()) {
				MDFObjectImpl shadow = getShadowArtifact(this, true);
				shadow.internalUndoRemove();
				return;
			}
		}
		// Everything between operationStarted and operationFinished forms a single operation, and
		// operationFinished runs even if a step throws.
		operationStarted();
		try {
			setRemoved(false);
			((MDFObjectStateFlags) this).setScheduledForRemove(false);
			repository.addRoot(getReferenceObjectForTimeSlice(this));
			// Both the UUID lookup and the XMI-id lookup are re-entered only when a UUID is
			// present; the XMI id alone does not trigger this.
			if (_uuid != null) {
				repository.enlistElementWithUUID(getReferenceObjectForTimeSlice(this));
				repository.enlistElementWithXmiId(getReferenceObjectForTimeSlice(this));
			}
			fireCreated();
			addToProxy(this);
			MDFObjectImpl.mdfChangeLogCreateChange(this, _uuid, _xmiId);
		}
		finally {
			operationFinished();
		}
	}

	@SuppressWarnings("rawtypes")
	public final void internalRedoRemove() {
		if (repository.isTimeSliceActive()) {
			checkTimeSliceTransaction(true);
			if (!isShadowObject()) {
				MDFObjectImpl shadow = getShadowArtifact(this, true);
				shadow.internalRedoRemove();
				return;
			}
		}

		operationStarted(true);
		try {
			// The ids are captured before mdfInternalSetUUID(null) and mdfInternalSetXmiId(null)
			// clear them, so the delete change log still receives the original values.
			String uuid = _uuid;
			String xmiId = _xmiId;
			repository.removeRoot(getReferenceObjectForTimeSlice(this));
			setRemoved(true);
			fireRemoved();
			// Clearing the ids through the internal setters also delists the element from both
			// lookups and logs those changes.
			mdfInternalSetUUID(null);
			mdfInternalSetXmiId(null);
			if (mdfGetOutermostPackage().hasReusableContainerSupport() && _mdfContainer != null) {
				// A container root tears down its whole container and clears its UUID; afterwards
				// the container type goes too, but only once it has no contained elements, child
				// containers or instances left.
				if (this.mdfIsMDFContainerRoot()) {
					MContainerType<?> containerType = _mdfContainer.mdfGetContainerType();
					((MContainerImpl<?>) _mdfContainer).mdfInternalRemoveContainer();
					_mdfContainer.setUUID(null);
					_mdfContainer = null;

					if (containerType != null && containerType.mdfGetContainedSize() == 0 && containerType.mdfGetChildContainer().size() == 0 && containerType.mdfGetInstances().size() == 0) {

						((MContainerImpl<?>) containerType).mdfInternalRemoveContainer();
						containerType.setUUID(null);
					}
				}
				else {
					((MContainer) _mdfContainer).mdfRemoveContainedElement(this);
					_mdfContainer = null;
				}
			}
			removeFromProxy(this);
			MDFObjectImpl.mdfChangeLogDeleteChange(this, uuid, xmiId);
		}
		finally {
			operationFinished();
		}
	}

	/**
	 * Triggers a dynamic load of the direct composition children, if dynamic loading is active.
	 * 
	 * @return an empty set
	 */
	@Override
	public Set<MDFObject> mdfGetElementContents() {
		// With dynamic loading active, one level of the composition tree below this element is
		// loaded without progress reporting; whatever it loads is not part of the returned set.
		IMDFModelAccess db = mdfGetOutermostPackage().getDB();
		if (db != null && db.getDatabaseSupportKnowledge().isDynamicLoadActivated()) {
			IDynamicLoadService dynamicLoadService = db.getDynamicLoadService();
			if (dynamicLoadService != null) {
				dynamicLoadService.loadCompositionTree(null, this, 1, false, ProgressMonitorRegistry.NULL_PROGRESS_MONITOR);
			}
		}
		return new LinkedHashSet<MDFObject>();
	}

	@Override
	public boolean mdfContainsInvisbleElementContents() {
		return false;
	}

	public boolean mdfContainsInvisibleNonVersionRootChildren() {
		// Searches recursively, starting below this element, for a child it cannot see: either a
		// no-read proxy whose UUID is not in root form, or a non-root MDFObject without read
		// access or with such a descendant. Container roots are skipped, so the search stops at
		// container boundaries.
		try {
			Set<Object> children;
			// Authority management is switched off while the children are collected, so that
			// unreadable children appear in the set as well.
			try (var entered = repository.execWithAuthorityManagementDisabled();) {
				children = mdfGetInternalElementContents();
			}

			for (Object child : children) {
				if (child instanceof MDFNoReadAccessProxy) {
					if (!ComposedUUIDParser.parseComposedUUID(((MDFNoReadAccessProxy) child).getUuid()).isRoot()) {
						return true;
					}

				}
				else if (child instanceof MDFObject && !((MDFObject) child).mdfIsMDFContainerRoot()) {
					if (!((MDFObject) child).hasReadAccess()) {
						return true;
					}
					if (((MDFObjectImpl) child).mdfContainsInvisibleNonVersionRootChildren()) {
						return true;
					}
				}
			}
			return false;
		}
		catch (Throwable thrown) {
			throw rethrow$(thrown);
		}
	}

	@Override
	public int mdfGetElementContentSize() {
		Set<Object> elements = mdfGetInternalElementContents();
		// A null content set counts as size 0.
		if (elements != null) {
			return elements.size();
		}
		return 0;
	}

	/**
	 *  @return The set of all elements that are contained in the sub containment tree.
	 */
	@Override
	public Set<MDFObject> mdfGetLoadedElementContents() {
		return new HashSet<MDFObject>();
	}

	/**
	 * Helper method for the retrieval of the element contents of an object.
	 * It returns a set of all artefacts (instances of MDFObject and MDFNoReadAccessProxy) which are contained in the object from whom the method has been called. 
	 * This contained artifacts contains all member variables of an object instance which are compositions and all artefacts contained in the static 
	 * decorator of this object (= all elements in the static container). 
	 * 
	 * @return The set of the contained artifacts of a MObject.  
	 */
	public Set<Object> mdfGetInternalElementContents() {
		return new HashSet<Object>();
	}

	/**
	 * Adds an object of a composition to the collection of the containment tree.
	 * 
	 * @param xmi The object to add
	 * @param xmis the set in which the object is added
	 */
	public void mdfInternalAddLoadedArtifact(Object xmi, Set<MDFObject> xmis) {
		if (xmi instanceof MDFObject) {
			final MDFObject ao = (MDFObject) xmi;
			xmis.add(ao);
		}
	}

	/**
	 * Adds a list of artefacts to the collection of the containment tree.
	 * 
	 * @param collection The list with the artefacts to add
	 * @param xmis the set in which the objects are added
	 */
	public void mdfInternalAddLoadedArtifactList(Collection<?> collection, Set<MDFObject> xmis) {
		// The collection must be an MDFListImpl; its internal list is read directly, only
		// MDFObject entries are added, and a null collection adds nothing.
		MDFListImpl<?> list = (MDFListImpl<?>) collection;
		if (list != null) {
			for (final Object internalXmi : list.internalGetList()) {
				if (internalXmi instanceof MDFObject) {
					final MDFObject ao = (MDFObject) internalXmi;
					xmis.add(ao);
				}
			}
		}
	}

	@Override
	public final MDFObject refImmediateComposite() {
		// Uses the same shadow forwarding and read-lock release pattern as mdfIsRemoved.
		if (repository.isTimeSliceActive()) {
			checkTimeSliceTransaction(false);
			if (!isShadowObject()) {
				aquireTimeSliceReadLock();
				MDFObjectImpl shadow = getShadowArtifact(this, false);
				if (shadow != null) {
					releaseTimeSliceReadLock();
					return shadow.refImmediateComposite();
				}
			}
		}
		try {
			if (!(_mdfElementOwner instanceof MDFObject)) {
				return null;
			}
			return (MDFObject) _mdfElementOwner;
		}
		finally {
			releaseTimeSliceReadLock();
		}
	}

	@Override
	public final RefObject refOutermostComposite() {
		// Climbs from owner to owner until refImmediateComposite returns null, and returns this
		// when the element has no owner.
		RefObject curr = this;
		while (((MDFObject) curr).refImmediateComposite() != null)
			curr = ((MDFObject) curr).refImmediateComposite();
		return curr;
	}

	@Override
	public String mdfGetImmediateCompositeAttribute() {
		// Returns the opposite role name of the owning relation, or null if there is no owner
		// relation.
		if (_mdfElementOwnerRelationInfo != null) {
			return _mdfElementOwnerRelationInfo.getOppositeRoleName();
		}
		return null;
	}

	@Override
	public MDFRelationInfo mdfGetImmediateCompositeRelationInfo() {
		return _mdfElementOwnerRelationInfo;
	}

	@Override
	public String mdfGenXmiId() {
		// An XMI id that already exists is returned unchanged, so a new one is generated only once
		// per element.
		String xmiId = mdfGetXMIID();
		if (xmiId == null) {
			if (repository.isTimeSliceActive()) {
				try {
					checkTimeSliceTransaction(true);
				}
				catch (MDFMissingTimeSliceWriteTransactionException e) {
					Log.errorMessage("Missing time slice transaction for an artifact of: {0} ", new Object[] { refMetaObject().refGetElementName() });
					throw e;
				}
				if (!isShadowObject()) {
					MDFObjectImpl objectToSetXmiId = getShadowArtifact(this, true);
					return objectToSetXmiId.mdfGenXmiId();
				}
			}
			// The new id is set through mdfSetXmiId, which enforces that the id is assigned only
			// once.
			xmiId = repository.generateXmiId();
			mdfSetXmiId(xmiId);
		}
		return xmiId;
	}

	public String mdfGetXMIID() {
		// Same read pattern as refImmediateComposite, but it returns the XMI id field.
		if (repository.isTimeSliceActive()) {
			checkTimeSliceTransaction(false);
			if (!isShadowObject()) {
				aquireTimeSliceReadLock();
				MDFObjectImpl shadow = getShadowArtifact(this, false);
				if (shadow != null) {
					releaseTimeSliceReadLock();
					return shadow.mdfGetXMIID();
				}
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
	public void mdfSetXmiId(String new_value) {
		if (repository.isTimeSliceActive()) {
			checkTimeSliceTransaction(true);
			if (!isShadowObject()) {
				MDFObjectImpl shadow = getShadowArtifact(this, true);
				shadow.mdfSetXmiId(new_value);
				return;
			}
		}
		// Requires an existing element. An already assigned id raises IllegalStateException, and
		// null is silently ignored.
		checkExists();
		if (_xmiId != null) {
			throw new IllegalStateException("xmi.id already assigned to this element");
		}
		if (new_value == null) return;
		mdfInternalSetXmiId(new_value);
	}

	public final void mdfInternalSetXmiId(String new_value) {
		try {
			if (repository.isTimeSliceActive()) {
				checkTimeSliceTransaction(true);
				if (!isShadowObject()) {
					MDFObjectImpl shadow = getShadowArtifact(this, true);
					shadow.mdfInternalSetXmiId(new_value);
					return;
				}
			}

			// Dynamic loading and scope handling stay off for the whole update, and both are
			// restored when the try blocks close.
			try (var ignore = repository.execWithDynamicLoadDisabled();) {
				try (MDFOutermostPackageImpl.MDFAutoCloseable scopeDisabled = repository.getMdfScopeHandler().execWithDisabledScope();) {
					// Does nothing when the value would not change: both are null, or the new
					// value equals the current one.
					if (((_xmiId == null && new_value == null) || (new_value != null && new_value.equals(_xmiId)))) {
						return;
					}
					boolean not_removed = true;
					boolean not_added = true;
					if (new_value == null && _xmiId != null) {
						not_removed = false;
					}
					else if (new_value != null && _xmiId == null) {
						not_added = false;
					}
					// The duplicate check applies only to non-null ids; clearing an id is always
					// allowed.
					if (new_value != null) {
						if (repository.getLoadedXMIID2MDFObject().containsKey(new_value)) {
							throw new MDFDuplicateXMIIDException("Element with xmi id: " + new_value + " already exists in the repository");
						}
					}
					String old_value = _xmiId;
					logPropertySet(setxmiid_method, _xmiId, new_value, not_removed, not_added);
					if (_xmiId != null) {
						repository.delistElementWithXmiId(getReferenceObjectForTimeSlice(this));
					}

					// Unlike the UUID path, the mapping is recorded here even when the id is
					// cleared and without access checking; removed elements are excluded, and the
					// LOCKED marking additionally needs both access and lock checking.
					if (isRepositoryIgnoreCheckinStateAndLockResultAndWriteable() && !refIsNewObject() && !refIsRemoved()) {
						repository._ignoreCheckInStatedAndLocksResult.putChangedXmiIdMapOldToNew(old_value, new_value);
						if (repository.isCheckAccess() && repository.isCheckLockState() && !refIsLockedByCurrentUser()) {
							repository._ignoreCheckInStatedAndLocksResult.putMissingArtefactState(MDFObjectWrapper.wrap(this), ModifiableState.LOCKED);
						}
					}

					_xmiId = new_value;
					if (_xmiId != null) {
						repository.enlistElementWithXmiId(getReferenceObjectForTimeSlice(this));
					}

					// Same logging rule as for the UUID: a replaced id is logged as an attribute
					// change, a first id as a creation together with the current UUID.
					if (old_value != null) {
						MDFObjectImpl.mdfChangeLogAttributeChange(this, "XMIID", AttributeKindEnum.XMIID_ATTRIBUTE, old_value, new_value);
						firePropertySet("xmiid", AttributeKindEnum.XMIID_ATTRIBUTE, old_value, new_value);
					}
					else {
						MDFObjectImpl.mdfChangeLogCreateChange(this, _uuid, new_value);
					}

					// The subclass hook runs last, after the lookups and the change log have been
					// updated.
					internalPostXmiIdChange(old_value, new_value);

				}
			}
		}
		catch (Throwable thrown) {
			// Any throwable from the steps above passes through rethrow$.
			throw rethrow$(thrown);
		}
	}

	/**
	 * Hook called after the xmi id of this element has changed.
	 */
	public void internalPostXmiIdChange(String oldId, String newId) {}

	/**
	 * Removes this element from the role it fills in its current owner.
	 */
	protected void mdfRemoveArtifactFromCurrentParentRole() {
		// Clears the owner's role, named by the relation info, by setting it to null; without
		// relation info it does nothing.
		if (_mdfElementOwnerRelationInfo != null) {
			mdfSetValue(_mdfElementOwnerRelationInfo.getName(), null);
		}
	}
}
