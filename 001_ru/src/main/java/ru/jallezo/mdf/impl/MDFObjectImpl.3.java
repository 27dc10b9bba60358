package ru.jallezo.mdf.impl;
import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerImpl;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.log.Log;
import vellavex.mdf.ForeignOutermostProxy;
import vellavex.mdf.IMDFModelAccess;
import vellavex.mdf.MDFNoReadAccessProxy;
import vellavex.mdf.MDFObjectProxy;
import vellavex.mdf.dblayer.IDynamicLoadService;
import vellavex.utilities.collections.HashSet;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;
import com.elredor.generalStore.model.MDFDuplicateUUIDException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.NullProgressMonitor;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFAutoCloseable;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFReuseUnit;
import ru.jallezo.mdf.impl.timeslice.exception.MDFMissingTimeSliceWriteTransactionException;

import vi.mdf.nodsl.base.ReferencedByCodeGenerator;
import vi.mdf.nodsl.modeling.internal.authority.IInternalAccessRestricted;
import vi.mdf.nodsl.modeling.internal.autolock.IAutoLockable;

@Deprecated
@ReferencedByCodeGenerator(since = "?")
public abstract class MDFObjectImpl extends MDFObjectDefaultImpl implements IAdaptable, IShadowableObject,
		Cloneable, IAutoLockable, IInternalAccessRestricted {

	private static final Method setuuid_method = mdfGetMethod1(MDFObjectImpl.class, "mdfInternalSetUUID", String.class);

	protected String _uuid = null;

	@ReferencedByCodeGenerator(since = "?") protected Object _mdfElementOwner = null;
	
	protected MDFRelationInfo _mdfElementOwnerRelationInfo = null;


	/**
	 * this attribute holds the Xmi id String for this object.
	 */
	protected String _xmiId;

	@ReferencedByCodeGenerator(since = "?") protected MContainer<?> _mdfContainer;

	private String executeIsRootMorph(String theUUID, ComposedUUID parsedUUID) {
		MDFObject backpointer = refImmediateComposite();
		// Without a composite, or with a null or relative revision, the UUID is kept as given and
		// no morph happens.
		if (backpointer == null || parsedUUID.isRevisionNullOrRelativeRevision()) {
			return theUUID;
		}

		// Non-root UUID on a possible container root: morphs to a version object, and the UUID set
		// during the morph is returned.
		if (!parsedUUID.isRoot() && this.mdfIsPossibleMDFContainerRoot()) {
			this.morphToVersionObjectWithDeterministicContext(backpointer, theUUID);
			return this._uuid;
		}

		// Root UUID on an element that cannot be a container root: morphs to a non-version object.
		if (parsedUUID.isRoot() && !this.mdfIsPossibleMDFContainerRoot()) {
			this.morphToNonVersionObjectWithDeterministicObject(backpointer, theUUID);
			return this._uuid;
		}

		return theUUID;
	}

	/**
	 * Optionally - under the marker switch {@code ChangeMarkerOriginReuseUnit} - marks all derived reuse units as "origin changed" when the
	 * version id of this element changes.
	 *
	 * @param newUUID if {@code null}, nothing is marked.
	 */
	private void propagateOriginChangeMarkerIfNecessary(String newUUID, String oldUUID) {
		MDFObjectImpl modelElement = this;
		if (repository.isTimeSliceActive() && !isShadowArtifact()) {
			checkTimeSliceTransaction(true);
			modelElement = getShadowArtifact(this, true);
		}
		if (!modelElement.mdfIsRemoved() && newUUID != null && modelElement instanceof MDFReuseUnit
				&& repository.isMarkerAttributeSettingEnabled("ChangeMarkerOriginReuseUnit")) {
			String oldVersionId = ComposedUUIDParser.extractVersionID(oldUUID);
			String newVersionId = ComposedUUIDParser.extractVersionID(newUUID);
			// Derived reuse units are only marked when the version id part of the UUID actually
			// changes, not on every UUID change.
			if (!Objects.equals(oldVersionId, newVersionId)) {
				try (MDFAutoCloseable ac = repository.execLockfreeAutoOrMarkerAttributeSetting()) {
					for (MDFReuseUnit derivedObject : ((MDFReuseUnit) modelElement).mdfGetDerivedReuseUnits()) {
						// Nothing is marked while undo or redo is running.
						if (derivedObject != null && !isUndoingOrRedoing_2()) {
							derivedObject.mdfSetOriginChanged(true);
						}
					}
				}
			}
		}
	}

	private void changeContainerTypeForInstance(MContainerType<?> currentType, MContainerType<?> instance) {
		((MContainerType) currentType).mdfRemoveInstance((MContainerInstance) _mdfContainer);
		instance.mdfSetRoot(null);
		instance.mdfRemoveContainedElement(this);
		((MContainerType) instance).mdfAddInstance((MContainerInstance) _mdfContainer, false);
		if (currentType.mdfGetInstances().isEmpty()) {
			repository.removeReusableContainer(currentType);
		}
	}

	private void checkDuplicateUUID(String uuid) {
		if (repository.areUUIDsDisabled()) {
			return;
		}

		// Setting the same UUID again is not a duplicate; only a UUID already held by another
		// loaded element fails.
		if (!Objects.equals(_uuid, uuid)) {
			MDFObject other = repository.getLoadedUUID2MDFObject().get(uuid);
			if (other != null) {
				throw new MDFDuplicateUUIDException("Element with UUID: " + uuid + " already exists in the repository");
			}
		}
	}

	private static String getVersionId(ComposedUUID parsedUUID) {
		// The parsed UUID is cloned so that forcing root here does not change the caller's object.
		ComposedUUID rootUUID = parsedUUID.clone();
		rootUUID.setRoot(true);
		return rootUUID.getVersionID();
	}

	public MContainerType<?> mdfInternalSwitchUUIDOfContainerType(ComposedUUID parsedUUID, MContainerType<?> container, String versionID) {

		if (repository.isTimeSliceActive() && !isShadowArtifact()) {
			checkTimeSliceTransaction(true);
			MDFObjectImpl shadowArtifact = getShadowArtifact(this, true);
			return shadowArtifact.mdfInternalSwitchUUIDOfContainerType(parsedUUID, container, versionID);
		}

		MDFObject referenceObjectForTimeslice = getReferenceObjectForTimeSlice(this);
		MContainerType<?> newContainerType = container;
		MContainer<?> myFirstInstance = _mdfContainer;
		MContainerType<?> instance = mdfGetOutermostPackage().getReusableContainerByUUID(versionID);
		boolean isRootContainer = mdfIsMDFContainerRoot();
		// The contents are copied before the container is swapped, so they can be re-added to the
		// new one.
		Set<MDFObject> containedElements = new HashSet<>(myFirstInstance.mdfGetContained());
		// An unused container type is unregistered and reused directly; a shared one is cloned so
		// other instances keep the old type.
		if (newContainerType.mdfGetInstances().isEmpty()) {
			mdfGetOutermostPackage().removeReusableContainer(newContainerType);
		} else {
			newContainerType = newContainerType.clone();
			newContainerType.mdfSetRoot(referenceObjectForTimeslice);
		}
		// An existing reusable container for this version id is only adopted when this element has
		// no composite; root elements then move their contained elements into it.
		if (instance != null) {
			if (refImmediateComposite() == null) {
				_mdfContainer = instance;
				repository.assureCorrectRootType(instance);
				if (isRootContainer) {
					_mdfContainer.mdfSetRoot(referenceObjectForTimeslice);
					for (MDFObject containedElement : containedElements) {
						_mdfContainer.mdfAddContainedElement(containedElement);
					}
				}
				newContainerType = instance;
			}
		} else {
			newContainerType.mdfSetRevision(parsedUUID.getRevision());
			newContainerType.mdfSetBranch(parsedUUID.getBranchUUID());
			newContainerType.setUUID(versionID);
		}
		// The resulting type is registered only if its UUID is not registered yet, which avoids
		// registering it twice.
		MContainerType<?> reuseContainer = mdfGetOutermostPackage().getReusableContainerByUUID(newContainerType.getUUID());
		if (reuseContainer == null) {
			mdfGetOutermostPackage().addReusableContainer(newContainerType);
		}
		return newContainerType;
	}

	/**
	 * This method inserts the uuid into the attribute member. It uses a Method to log the value change in the undo redo
	 * engine.
	 *
	 * @param uuid The uuid object that is to be set in this object
	 */
	public void mdfInternalSetUUIDWithoutCheck(String uuid) {
		// With time slices active, writes go to the shadow artifact;
		// checkTimeSliceTransaction(true) requires a write transaction first.
		if (repository.isTimeSliceActive() && !isShadowArtifact()) {
			checkTimeSliceTransaction(true);
			MDFObjectImpl shadowArtifact = getShadowArtifact(this, true);
			shadowArtifact.mdfInternalSetUUIDWithoutCheck(uuid);
		} else {
			mdfInternalSetUUIDWithoutCheck(uuid, setuuid_method);
		}
	}

	private void mdfInternalSetUUIDWithoutCheck(String uuid, Method undoMethod) {
		if (repository.areUUIDsDisabled()) {
			return;
		}
		if (Objects.equals(_uuid, uuid)) {
			return;
		}

		// The duplicate check must come before the undo log and the repository registration, so a
		// rejected UUID leaves no undo entry and no half-updated index.
		checkDuplicateUUID(uuid);
		logPropertySet(undoMethod, _uuid, uuid);

		// The old UUID is delisted before the field changes and the new one enlisted after, so the
		// repository index never maps both or neither.
		if (_uuid != null) {
			repository.delistElementWithUUID(getReferenceObjectForTimeSlice(this));
		}
		String oldUUID = _uuid;
		// Interning lets equal UUID strings share one instance across many elements.
		_uuid = (uuid != null) ? uuid.intern() : null;
		if (_uuid != null) {
			repository.enlistElementWithUUID(getReferenceObjectForTimeSlice(this));
		}

		// An old UUID means this is a change; no old UUID on a live element means first
		// registration, which is logged as a creation instead.
		if (oldUUID != null) {
			mdfChangeLogAttributeChange(MDFClass.UUID_ATTRIBUTE_INFO, oldUUID, uuid);
			firePropertySet(MDFClass.UUID_ATTRIBUTE_INFO, oldUUID, uuid);
			// Setting the UUID to null on an element that has an XMI id is reported as a removal.
			if (uuid == null && _xmiId != null) {
				// was set before, now will be removed
				fireRemoved(oldUUID, _xmiId);
			}
		} else if (!mdfIsRemoved()) {
			if (_xmiId != null) {
				fireCreated();
			}
			mdfChangeLogCreateChange(this, uuid, _xmiId);
		}

	}

	private void requestContextLockIfNecessary() {
		MDFObject reuseSibling = internalGetArtifactToUseForAllContextsLock(true);
		// After a UUID change on an element that is checked out in memory but not in the DB, the
		// lock goes to a reuse sibling instead.
		if (reuseSibling != null && isSwitchToCheckoutAfterUUIDchange()) {
			reuseSibling = getReuseSibling();
		}
		if (reuseSibling != null) {
			repository.getIgnoreCheckInStatesAndLocksResult().addAllContextsLockRequest(reuseSibling.wrap(), this);
		}
	}

	private boolean isSwitchToCheckoutAfterUUIDchange() {
		return isCheckedout() && !mdfIsCheckedOutInDB();
	}

	private MDFObject getReuseSibling() {
		// Any one re-use is taken; which one depends on the set's iteration order.
		Set<MDFObject> derivedObjects = MDFObjectUtil.getReUsesOfObject(this, false, false, false, MDFObject.class);
		return derivedObjects.isEmpty() ? null : derivedObjects.iterator().next();
	}

	@ReferencedByCodeGenerator(since = "?")
	public final void mdfInternalSetUUID(String elementUuid) {
		mdfInternalSetUUID(elementUuid, true);
	}

	@Override
	@ReferencedByCodeGenerator(since = "?")
	public boolean mdfIsRemoved() {
		if (repository.isTimeSliceActive() && !isShadowObject()) {
			checkTimeSliceTransaction(false);
			aquireTimeSliceReadLock();
			MDFObjectImpl shadowArtifact = getShadowArtifact(this, false);
			if (shadowArtifact != null) {
				// The read lock is released before delegating, because the shadow artifact runs
				// its own acquire/release pair.
				releaseTimeSliceReadLock();
				return shadowArtifact.mdfIsRemoved();
			}
		}
		// Without a shadow artifact the time-slice read lock stays held, so every path must go
		// through this finally block to release it.
		try {
			return isRemoved();
		} finally {
			releaseTimeSliceReadLock();
		}
	}

	public boolean mdfIsObsolete() {
		if (repository.isTimeSliceActive() && !isShadowObject()) {
			checkTimeSliceTransaction(false);
			aquireTimeSliceReadLock();
			MDFObjectImpl shadowArtifact = getShadowArtifact(this, false);
			if (shadowArtifact != null) {
				releaseTimeSliceReadLock();
				return shadowArtifact.mdfIsObsolete();
			}
		}
		try {
			return isMarkedObsolete();
		} finally {
			releaseTimeSliceReadLock();
		}
	}

	public void mdfSetIsObsolete(boolean obsolete) {
		setIsMarkedObsolete(obsolete);
	}

	/**
	 * For undo of a remove only. Sets isRemoved to false and registers the element with the repository again.
	 */
	public final void internalUndoRemove() {
		if (repository.isTimeSliceActive() && !isShadowArtifact()) {
			checkTimeSliceTransaction(true);
			MDFObjectImpl shadowArtifact = getShadowArtifact(this, true);
			shadowArtifact.internalUndoRemove();
			return;
		}

		// Reverses internalRedoRemove: the removed flags are reset, the root and UUID/XMI id
		// registrations restored, and a create change is logged.
		operationStarted();
		try {
			setRemoved(false);
			setScheduledForRemove(false);

			repository.addRoot(getReferenceObjectForTimeSlice(this));
			// An element without a UUID is not re-enlisted in the UUID or XMI id indexes.
			if (_uuid != null) {
				repository.enlistElementWithUUID(getReferenceObjectForTimeSlice(this));
				repository.enlistElementWithXmiId(getReferenceObjectForTimeSlice(this));
			}
			fireCreated();
			addToProxy(this);
			mdfChangeLogCreateChange(this, _uuid, _xmiId);
		} finally {
			operationFinished();
		}
	}

	/**
	 * For redo of a remove only. Sets isRemoved to true and removes the element from the repository.
	 */
	public final void internalRedoRemove() {
		if (repository.isTimeSliceActive() && !isShadowArtifact()) {
			checkTimeSliceTransaction(true);
			MDFObjectImpl shadowArtifact = getShadowArtifact(this, true);
			shadowArtifact.internalRedoRemove();
			return;
		}

		operationStarted(true);
		try {

			MDFObjectImpl referenceObjectForTimeSlice = getReferenceObjectForTimeSlice(this);
			// before the element is deleted the uuid and xmiid
			// are stored into local variables.
			String saveUUID = _uuid;
			String saveXMIID = _xmiId;
			repository.removeRoot(referenceObjectForTimeSlice);
			// The element is marked removed before its UUID is cleared, so the clearing takes the
			// change path and not the creation path.
			setRemoved(true);
			mdfInternalSetUUID(null);
			mdfInternalSetXmiId(null);
			removeFromContainer(referenceObjectForTimeSlice);
			removeFromProxy(this);
			mdfChangeLogDeleteChange(this, saveUUID, saveXMIID);
		} finally {
			operationFinished();
		}
	}

	/**
	 * Removes the element from its reusable container and cleans up the container and its container type once they are empty.
	 */

	void removeFromContainer(MDFObjectImpl mdfRefBaseObject) {
		if (!mdfGetOutermostPackage().hasReusableContainerSupport()) {
			return;
		}

		if (_mdfContainer != null) {
			boolean isContainerRoot = mdfIsMDFContainerRoot();
			// A container root is not removed as a contained element; instead, its whole container
			// instance is dismantled below.
			if (!isContainerRoot) {

				_mdfContainer.mdfRemoveContainedElement(mdfRefBaseObject);
			}

			if (isContainerRoot || _mdfContainer.mdfGetContainedSize() == 0) {
				MContainerType<?> containerType = _mdfContainer.mdfGetContainerType();
				// The type is checked by identity against the instance, so when the container is
				// its own type the instance step is skipped and only the type cleanup below
				// applies.
				if (containerType != _mdfContainer) {
					((MContainerImpl) _mdfContainer).mdfInternalRemoveContainer();
					_mdfContainer.setUUID(null);
				}

				// Removes the container type as well, if nothing is left in it
				if (containerType != null) {
					// The container type is only removed once it has no contents, child containers
					// or instances left.
					if ((isContainerRoot || containerType.mdfGetContainedSize() == 0) && containerType.mdfGetChildContainer().isEmpty()
										&& containerType.mdfGetInstances().isEmpty()) {
						((MContainerImpl) containerType).mdfInternalRemoveContainer();
						containerType.setUUID(null);
					}
				}
			}
		}
		// The container reference is always cleared, including when reusable containers are
		// unsupported.
		_mdfContainer = null;
	}

	/**
	 * Loads the direct children of this element if dynamic loading is activated.
	 * 
	 * @return an empty, modifiable set; subclasses add their contents.
	 */
	@Override
	@ReferencedByCodeGenerator(since = "?")
	public Set<MDFObject> mdfGetElementContents() {
		IMDFModelAccess<?, ?> mdfModelAccess = mdfGetOutermostPackage().getDB();
		if (mdfModelAccess != null) {
			if (mdfModelAccess.getDatabaseSupportKnowledge().isDynamicLoadActivated()) {
				IDynamicLoadService dynamicLoadService = mdfModelAccess.getDynamicLoadService();
				if (dynamicLoadService != null) {
					// Only loads one level of the composition tree; the returned set is empty here
					// and subclasses fill it.
					dynamicLoadService.loadCompositionTree(null, this, 1, false, new NullProgressMonitor());
				}
			}
		}

		return new LinkedHashSet<>();
	}

	@ReferencedByCodeGenerator(since = "?")
	public boolean mdfContainsInvisbleElementContents() {
		return false;
	}

	/**
	 * Determines whether this element contains, directly or below readable children, non-container-root elements the current user
	 * has no read access to. Must not be executed on the client.
	 *
	 * @return {@code true} if such an invisible child exists.
	 */
	public boolean mdfContainsInvisibleNonVersionRootChildren() {
		Set<Object> elementContents;
		// Contents are read with authority management disabled, so elements without read access
		// also show up and can be detected.
		try (MDFAutoCloseable ac = repository.execWithAuthorityManagementDisabled()) {
			elementContents = mdfGetInternalElementContents();
		}
		for (Object element : elementContents) {
			if ((element instanceof MDFNoReadAccessProxy)) {
				throw new UnsupportedOperationException("This check must not be executed on the client");
			}
			if (element instanceof MDFObject) {
				MDFObject mdfObject = (MDFObject) element;
				// Container roots and their subtrees are skipped; only readable non-root children
				// are searched further.
				if (mdfObject.mdfIsMDFContainerRoot()) {
					continue;
				}
				if (!mdfObject.hasReadAccess() || ((MDFObjectImpl) mdfObject).mdfContainsInvisibleNonVersionRootChildren()) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	@ReferencedByCodeGenerator(since = "?")
	public Set<MDFObject> mdfGetLoadedElementContents() {
		return new HashSet();
	}

	@Override
	@ReferencedByCodeGenerator(since = "?")
	public Set<Object> mdfGetInternalElementContents() {
		return new HashSet();
	}

	/**
	 * @param element a potential {@link MDFObject}.
	 * @param contentSet {@link MDFObject}-only result collection - to be modified by this method
	 */
	@ReferencedByCodeGenerator(since = "?")
	protected void mdfInternalAddLoadedArtifact(Object element, Set<MDFObject> contentSet) {
		if (element instanceof MDFObject) {
			contentSet.add((MDFObject) element);
		}
	}

	/**
	 * Adds all elements of the list that are MDFObjects to the specified set; a {@code null} list is ignored.
	 *
	 * @param list an MDF list
	 * @param contentSet to be modified by this method
	 */
	@ReferencedByCodeGenerator(since = "?")
	protected void mdfInternalAddLoadedArtifactList(Collection<?> list, Set<MDFObject> contentSet) {
		// A null list is ignored; any other collection must be an MDFListImpl or the cast fails.
		MDFListImpl mdfList = (MDFListImpl) list;

		if (mdfList != null) {
			for (Object object : mdfList.internalGetList()) {
				if (object instanceof MDFObject) {
					contentSet.add((MDFObject) object);
				}
			}
		}
	}

	/**
	 * returns the immediate composite of this element
	 * @return the composite if available, otherwise <code>null</code>
	 */
	@Override
	@ReferencedByCodeGenerator(since = "?")
	public final MDFObject refImmediateComposite() {
		if (repository.isTimeSliceActive() && !isShadowArtifact()) {
			checkTimeSliceTransaction(false);
			aquireTimeSliceReadLock();
			MDFObjectImpl shadowArtifact = getShadowArtifact(this, false);
			if (shadowArtifact != null) {
				// The read lock is released before delegating, because the shadow artifact runs
				// its own acquire/release pair.
				releaseTimeSliceReadLock();
				return shadowArtifact.refImmediateComposite();
			}
		}

		// Every return below, including the early null return, passes through the finally block,
		// so the read lock taken above is always released.
		try {
			if (_mdfElementOwner == null) {
				return null;
			}
			checkExists();
			resolveParentRelation();
			if (_mdfElementOwner instanceof MDFObject) {
				return (MDFObject) _mdfElementOwner;
			} else if (_mdfElementOwner instanceof ForeignOutermostProxy) {
				return ((ForeignOutermostProxy) _mdfElementOwner).getForeignObject();
			} else if (_mdfElementOwner instanceof MDFObjectProxy) {

				// Handle MDFObjectProxy parent
				MDFRelationInfo compositeInfo = mdfGetImmediateCompositeRelationInfo();
				// A proxy owner is resolved through the composite relation; only a resolved
				// MDFObject replaces the stored owner, otherwise null is returned and the proxy is
				// kept.
				Object element = handleProxy(_mdfElementOwner, compositeInfo.getName(), compositeInfo.getOppositeRoleName());

				// the resolved object has to be checked
				if (element instanceof MDFObject) {
					internalSetElementOwner(element);
				} else {
					return null;
				}

				return (MDFObject) _mdfElementOwner;
			}
			return null;
		} finally {
			releaseTimeSliceReadLock();
		}
	}

	private void resolveParentRelation() {
		// A lazily resolved owner is replaced in place, so later calls see the resolved object
		// instead of the proxy.
		if (_mdfElementOwner instanceof MDFRamcProxy) {
			_mdfElementOwner = ((MDFRamcProxy) _mdfElementOwner).resolve(this, _mdfElementOwnerRelationInfo);
		}
	}

	/**
	 * @return the opposite role name corresponding to the relation via which this element is bound to it's immediate composite.
	 * 	null if this object is not contained.
	 */
	@Override
	public String mdfGetImmediateCompositeAttribute() {
		MDFRelationInfo info = mdfGetImmediateCompositeRelationInfo();
		String result = null;
		if (info != null) {
			result = info.getOppositeRoleName();
		}
		return result;
	}

	public final Object mdfGetElementOwnerInternal() {
		if (repository.isTimeSliceActive() && !isShadowArtifact()) {
			checkTimeSliceTransaction(false);
			aquireTimeSliceReadLock();
			MDFObjectImpl shadowArtifact = getShadowArtifact(this, false);
			if (shadowArtifact != null) {
				releaseTimeSliceReadLock();
				return shadowArtifact.mdfGetElementOwnerInternal();
			}
		}

		try {
			return _mdfElementOwner;
		} finally {
			releaseTimeSliceReadLock();
		}
	}

	@ReferencedByCodeGenerator(since = "10.5.0")
	public MDFRelationInfo mdfGetImmediateCompositeRelationInfo() {
		if (repository.isTimeSliceActive() && !isShadowArtifact()) {
			checkTimeSliceTransaction(false);
			aquireTimeSliceReadLock();
			MDFObjectImpl shadowArtifact = getShadowArtifact(this, false);
			if (shadowArtifact != null) {
				releaseTimeSliceReadLock();
				return shadowArtifact.mdfGetImmediateCompositeRelationInfo();
			}
		}

		try {
			return _mdfElementOwnerRelationInfo;
		} finally {
			releaseTimeSliceReadLock();
		}
	}

	/**
	 * Returns the XMI ID of the object. Will assign and set a fresh new one if
	 * the XMI ID is null.
	 *
	 * @return Returns the XMI ID String.
	 */
	@Override
	@ReferencedByCodeGenerator(since = "?")
	public String mdfGenXmiId() {
		String xmiId = mdfGetXMIID();
		if (xmiId == null) {
			// The time-slice check only runs when an id must be generated; an existing id is
			// returned without a write transaction.
			if (repository.isTimeSliceActive() && !isShadowArtifact()) {
				try {
					checkTimeSliceTransaction(true);
				} catch (MDFMissingTimeSliceWriteTransactionException e) {
					Log.errorMessage("Missing time slice transaction for an artifact of: {0} ",
							new Object[]{refMetaObject().refGetElementName()});
					throw e;
				}
				MDFObjectImpl shadowArtifact = getShadowArtifact(this, true);
				return shadowArtifact.mdfGenXmiId();
			}
			xmiId = repository.generateXmiId();
			mdfSetXmiId(xmiId);
		}
		return xmiId;
	}

}
