package vellavex.core.mm.container;

import vellavex.log.Log;
import vellavex.mdf.IMDFSyncValidator;
import vellavex.mdf.MDFActivator;
import vellavex.mdf.scope.IMDFScopeHandler;
import vellavex.mdf.util.UUIDFactory;
import vellavex.utilities.ObjectUtils;
import vellavex.utilities.Pair;
import vellavex.utilities.concurrent.CallableAdapter;
import vellavex.utilities.concurrent.ICallable;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;
import vellavex.uuid.ComposedUUIDUtil;

import com.elredor.generalStore.model.GIllegalModelAccessAuthorityException;
import com.elredor.generalStore.model.GIllegalModelAccessException;
import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.jmi.model.AttributeKindEnum;

import almeRel.ContainerUtils;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

import ru.jallezo.mdf.ext.IMContainerStructuredSync;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.ModificationLoggingSet;
import ru.jallezo.mdf.ext.event.IMDFRefusedActionListener;
import ru.jallezo.mdf.ext.event.MDFRefusedAlreadyDeletedAction;
import ru.jallezo.mdf.ext.event.MDFRefusedCreationAccessAction;
import ru.jallezo.mdf.ext.event.MDFRefusedDisabledDynamicLoadAction;
import ru.jallezo.mdf.ext.event.MDFRefusedFeatureAccessAction;
import ru.jallezo.mdf.ext.event.MDFRefusedFeatureChangeAction;
import ru.jallezo.mdf.ext.event.MDFRefusedMetaClassAccessAction;
import ru.jallezo.mdf.ext.event.MDFRefusedMetaClassChangeAction;
import ru.jallezo.mdf.ext.event.MDFRefusedMissingLockAction;
import ru.jallezo.mdf.ext.event.MDFRefusedMissingSharedLockAction;
import ru.jallezo.mdf.ext.event.MDFRefusedNoDynamicLoadInOfflineAction;
import ru.jallezo.mdf.ext.event.MDFRefusedObjectAccessAction;
import ru.jallezo.mdf.ext.event.MDFRefusedObjectChangeAction;
import ru.jallezo.mdf.ext.event.MDFRefusedObjectProxyAccessAction;
import ru.jallezo.mdf.ext.event.MDFRefusedReadOnlyAction;
import ru.jallezo.mdf.ext.event.MDFRefusedReadOnlyAttributeAction;
import ru.jallezo.mdf.ext.event.RefuseReason;
import ru.jallezo.mdf.impl.CloneEnvironment;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFReference;
import ru.jallezo.mdf.impl.MDFReferenceIteratorKind;
import ru.jallezo.mdf.impl.MDFRelationInfo;
import ru.jallezo.mdf.impl.MDFSizeCalculationUtil;
import ru.jallezo.mdf.impl._MDFInternalUtil;

/**
 * Implementation for the container-type.
 * 
 */
public class MContainerTypeImpl<T_RootType extends MDFObject> extends
		MContainerImpl<T_RootType> implements
		IModelChangeVisitor<MContainer<?>>,MContainerType<T_RootType> {
	/**
	 * The branch
	 */
	private String branch;

	/**
	 * The Collection of the instances of this type.
	 */
	private Collection<MContainerInstance<T_RootType>> instances;

	/**
	 * The revision
	 */
	private String _revision;

	/**
	 * Flag whether this is the head revision
	 */
	private boolean headRevision;

	/**
	 * Container for Reuse-type.
	 */
	public MContainerTypeImpl(Class<T_RootType> rootType,
			MDFOutermostPackage mdfop) {
		super(rootType, mdfop);
	}

	/**
	 * Container for Reuse-type.
	 */
	public MContainerTypeImpl(Class<T_RootType> rootType,
			MDFOutermostPackage mdfop, String typeUUID, String branch,
			String revision) {
		super(rootType, mdfop);
		this._uuid = typeUUID;
		this.branch = branch;
		this._revision = revision;
	}

	/**
	 * Implementation for interface MContainerType.
	 */
	@SuppressWarnings("rawtypes")
	public <T_DestinationRootType extends MDFObject> MContainerType<T_DestinationRootType> castTo(
			Class<T_DestinationRootType> impl) {
		return (MContainerType) super.castTo(impl);
	}

	public String mdfGetBranch() {
		if (_outermostPackage.isTimeSliceActive()) {
			_outermostPackage.checkTimeSliceTransaction(false);
			if (!isShadowObject()) {
				aquireTimeSliceReadLock();
				MContainerTypeImpl<T_RootType> containerTypeShadow = _outermostPackage
						.getShadowArtifact(this, false);
				if (containerTypeShadow != null) {
					// The lock is released before delegating, because the shadow is itself a
					// shadow object and takes no read lock of its own.
					releaseTimeSliceReadLock();
					return containerTypeShadow.mdfGetBranch();
				}
			}
		}
		// The read lock taken above is still held here only when no shadow was found. This finally
		// releases it under the same condition that acquired it, so the lock and unlock stay
		// paired on every path.
		try {
			return branch;
		} finally {
			if (_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
				releaseTimeSliceReadLock();
			}
		}
	}

	/**
	 * Reads are redirected to the time-slice shadow when one exists. Callers receive an
	 * unmodifiable view, or an empty set when no instance was ever added, so they can never change
	 * the set directly.
	 */
	public synchronized Collection<MContainerInstance<T_RootType>> mdfGetInstances() {
		if (_outermostPackage.isTimeSliceActive()) {
			_outermostPackage.checkTimeSliceTransaction(false);
			if (!isShadowObject()) {
				aquireTimeSliceReadLock();
				MContainerTypeImpl<T_RootType> containerTypeShadow = _outermostPackage
						.getShadowArtifact(this, false);
				if (containerTypeShadow != null) {
					releaseTimeSliceReadLock();
					return containerTypeShadow.mdfGetInstances();
				}
			}
		}
		try {
			// A null set means no instance has been added yet. It is created lazily by
			// initInstances.
			if (instances == null) {
				return Collections.emptySet();
			} else {
				return Collections.unmodifiableCollection(instances);
			}
		} finally {
			if (_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
				releaseTimeSliceReadLock();
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	public synchronized boolean mdfAddInstance(MContainerInstance<?> instance) {
		// Inside an active time slice, a non-shadow object never changes its own state. The write
		// is forwarded to the shadow, which is created on demand because the second argument is
		// true.
		if (_outermostPackage.isTimeSliceActive()) {
			_outermostPackage.checkTimeSliceTransaction(true);
			if (!isShadowObject()) {
				MContainerTypeImpl<T_RootType> containerTypeShadow = _outermostPackage
						.getShadowArtifact(this, true);
				return containerTypeShadow.mdfAddInstance(instance);
			}
		}
		initInstances();
		MContainerInstanceImpl<MDFObject> instanceImpl = (MContainerInstanceImpl<MDFObject>) instance;
		// The instance is linked to the reference object for the time slice rather than to this
		// object, so it never points at a short-lived shadow.
		instanceImpl.mdfSetContainerType((MContainerType<MDFObject>) getReferenceObjectForTimeSlice(this));
		instanceImpl.mdfSetRootType(mdfGetRootType());
		instanceImpl.mdfSetName(mdfGetName());
		boolean added = instances.add((MContainerInstance<T_RootType>) instance);
		// Missing-artifact states are evaluated only for the other instances, and only when the
		// set really changed; adding a duplicate is a no-op.
		if (added) {
			// Reference to missing artifacts could occur. Add the states
			for (MContainerInstance<T_RootType> other : instances) {
				if (other != instance) {
					_MDFInternalUtil.evaluateAndAddMissingArtifactStatesForReuse(((MDFOutermostPackageImpl) mdfGetOutermostPackage()),
							other.mdfGetRoot());
				}
			}
		}
		return added;
	}

	/**
	 * Checks and inits the containers
	 */
	private void initInstances() {
		if (instances == null) {
			// A shadow that has a live original logs its additions, so commit can replay them onto
			// the original's set. With a null original the logging set has no base to compare
			// against.
			if (isShadowObject()
					&& _outermostPackage.getOriginalForShadow(this) != null) {
				instances = new ModificationLoggingSet<MContainerInstance<T_RootType>>(
						new HashSet<MContainerInstance<T_RootType>>(), null);
			} else {
				instances = new HashSet<MContainerInstance<T_RootType>>();
			}
		}
	}

	/**
	 * Special version of mdfAddInstance which must be called from
	 * MContainerInstance in its method mdfSetContainerType().
	 */
	public synchronized boolean mdfInternalAddInstance(
			MContainerInstance<T_RootType> instance) {
		if (_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
			_outermostPackage.checkTimeSliceTransaction(true);
			MContainerTypeImpl<T_RootType> containerTypeShadow = _outermostPackage
					.getShadowArtifact(this, true);
			return containerTypeShadow.mdfInternalAddInstance(instance);
		}
		initInstances();
		return instances.add(instance);
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	public void commit(IShadowableObject shadowableRelatedObject) {
		super.commit(shadowableRelatedObject);

		MContainerTypeImpl<T_RootType> traType = (MContainerTypeImpl<T_RootType>) shadowableRelatedObject;

		// apply the modifications logged in the shadow
		if (traType.instances instanceof ModificationLoggingSet<?>) {
			ModificationLoggingSet<MContainerInstance<T_RootType>> listener = (ModificationLoggingSet<MContainerInstance<T_RootType>>) traType.instances;

			// If the live set is still the one the shadow was created from, the shadow's wrapped
			// copy already holds every change and simply replaces it. Otherwise the live set was
			// swapped after the shadow was taken, and only the logged changes are replayed onto
			// it.
			if (instances == listener.getOriginal()) {
				this.instances = listener.getWrappedCollection();
			} else {
				listener.applyModifications((Set) this.instances);
			}
		}

		this.branch = traType.branch;
		this._revision = traType._revision;
		this.headRevision = traType.headRevision;
	}

	/**
	 * {@inheritDoc}
	 */
	public synchronized boolean mdfRemoveInstance(MContainerInstance<?> instance) {
		if (_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
			_outermostPackage.checkTimeSliceTransaction(true);
			MContainerTypeImpl<T_RootType> containerTypeShadow = _outermostPackage
					.getShadowArtifact(this, true);
			return containerTypeShadow.mdfRemoveInstance(instance);
		}
		// With no set created yet there is nothing to remove, and the root is not re-synchronised.
		if (instances == null) {
			return false;
		}

		// Reference to missing artifacts could occur. Add the states
		for (MContainerInstance<T_RootType> other : instances) {
			_MDFInternalUtil.evaluateAndAddMissingArtifactStatesForReuse(((MDFOutermostPackageImpl) mdfGetOutermostPackage()),
					other.mdfGetRoot());
		}

		boolean removed = instances.remove(instance);
		syncRootFromInstances();
		return removed;
	}

	/**
	 * Synchronizes the root of the ContainerType with the contained instances
	 */
	private void syncRootFromInstances() {
		MContainerInstance<T_RootType> lastMain = null;
		for (MContainerInstance<T_RootType> currentMain : mdfGetInstances()) {
			if (currentMain == null) {
				continue;
			}
			// Objects.equals is used so that two null root types count as equal.
			if (lastMain != null
					&& !Objects.equals(lastMain.mdfGetRootType(), currentMain.mdfGetRootType())) {
				return;
			}
			lastMain = currentMain;
		}
		if (lastMain != null) {
			mdfSetName(lastMain.mdfGetName());
			mdfSetRootType(lastMain.mdfGetRootType());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public String mdfGetRevision() {
		if (_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
			_outermostPackage.checkTimeSliceTransaction(false);
			aquireTimeSliceReadLock();
			MContainerTypeImpl<T_RootType> containerTypeShadow = _outermostPackage
					.getShadowArtifact(this, false);
			if (containerTypeShadow != null) {
				releaseTimeSliceReadLock();
				return containerTypeShadow.mdfGetRevision();
			}
		}

		try {
			return _revision;
		} finally {
			if (_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
				releaseTimeSliceReadLock();
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void mdfSetBranch(String branch) {
		if (_outermostPackage.isTimeSliceActive()) {
			_outermostPackage.checkTimeSliceTransaction(true);
			if (!isShadowObject()) {
				MContainerTypeImpl<T_RootType> containerTypeShadow = _outermostPackage
						.getShadowArtifact(this, true);
				containerTypeShadow.mdfSetBranch(branch);
				return;
			}
		}
		this.branch = branch;
	}

	/**
	 * {@inheritDoc}
	 */
	public void mdfSetRevision(String revision) {
		if (_outermostPackage.isTimeSliceActive()) {
			_outermostPackage.checkTimeSliceTransaction(true);
			if (!isShadowObject()) {
				MContainerTypeImpl<T_RootType> containerTypeShadow = _outermostPackage
						.getShadowArtifact(this, true);
				containerTypeShadow.mdfSetRevision(revision);
				return;
			}
		}
		this._revision = revision;
	}

	/**
	 * {@inheritDoc}
	 */
	public MContainerInstance<T_RootType> mdfNewInstance() {
		// The new instance is created and wired up inside the shadow when a time slice is active,
		// so it becomes live only on commit.
		if (_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
			_outermostPackage.checkTimeSliceTransaction(true);
			MContainerTypeImpl<T_RootType> containerTypeShadow = _outermostPackage
					.getShadowArtifact(this, true);
			return containerTypeShadow.mdfNewInstance();
		}
		MContainerInstanceImpl<T_RootType> instance = new MContainerInstanceImpl<T_RootType>(
				mdfGetRootType(), mdfGetOutermostPackage());
		@SuppressWarnings("unchecked")
		MContainerType<MDFObject> shadowable = (MContainerType<MDFObject>) getReferenceObjectForTimeSlice(this);
		instance.mdfSetContainerType(shadowable);
		instance.mdfSetName(mdfGetName());
		// mdfAddInstance sets the container type and name again, and also the root type. The
		// assignments above leave the instance consistent before it is registered.
		mdfAddInstance(instance);
		return instance;
	}

	public void handleCreate(MContainer<?> source,
			MDFCreateChange<MContainer<?>> event) {
		// nothing to do here
	}

	/**
	 * {@inheritDoc}
	 */
	public synchronized void handleAttributeChange(MContainer<?> source,
			MDFAttributeChange<MContainer<?>> event) {
		// A type with no instances has nothing to synchronise, so even reuses placed directly at
		// the type are skipped.
		if (instances == null) {
			return;
		}
		// Element attributes go on to synchronisation, configuration attributes stop here, and any
		// other kind also falls through to synchronisation.
		if (event._attributeKind == AttributeKindEnum.ELEMENT_ATTRIBUTE) {
			// Element attributes are always synchronized
		} else if (event._attributeKind == AttributeKindEnum.CONFIGURATION_ATTRIBUTE
				|| event._attributeKind == AttributeKindEnum.NON_FINALIZABLE_CONFIGURATION_ATTRIBUTE) {
			// Configuration attributes are not synchronized
			return;
		}

		// When the type itself is the source, its own reuses already hold the change, so it is not
		// updated again.
		if (source != this) {

			// Reuses, which are directly added at the type, must also have all
			// attributes synchronized
			if (mdfGetContained() != null && mdfGetContained().size() > 0) {
				handleAttributeChangeForSingleContainer(mdfGetOutermostPackage(), this, event);
			}

		}
		for (MContainerInstance<?> instance : instances) {
			if (instance != source) {
				// the synchronization is only performed if the object or a
				// parent, which is reused in the same way, is checked out.
				if (event._attributeKind == AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE
						|| isCheckOutOrSameReusedParentIsCheckedOut(source, instance)) {
					handleAttributeChangeForSingleContainer(mdfGetOutermostPackage(), instance, event);
				}
			}
		}
	}

	/**
	 * Helper method to create the relation-set for synchronization.
	 * 
	 * @return a set of artifacts with the artifact itself and all reuses
	 */
	public static final Set<MDFObject> collectReusesToSync(MDFObject obj) {
		Set<MDFObject> related = new HashSet<MDFObject>();
		related.add(obj);
		MContainerInstance<?> instance = (MContainerInstance<?>) obj.mdfGetMDFContainer();
		Collection<? extends MContainerInstance<?>> all = instance.mdfGetContainerType().mdfGetInstances();
		for (MContainerInstance<?> i : all) {
			if (isCheckOutOrSameReusedParentIsCheckedOut(instance, i)) {
				related.add(i.mdfGetRoot());
			}
		}
		return related;
	}

	/**
	 * @param source
	 *            the source-container
	 * @param instance
	 *            the instance
	 * @return true if the root- container or the parent-container (if is
	 *         also reused in the same container) is checked-out
	 */
	public static boolean isCheckOutOrSameReusedParentIsCheckedOut(MContainer<?> source,
			MContainerInstance<?> instance) {
		// A checked-out source root always allows synchronisation. Otherwise the decision moves up
		// the parent chain.
		if (((MDFObject) source.mdfGetRoot()).mdfIsCheckedOut()) {
			return true;
		}
		return isSameReusedParentIsCheckedOut(source, instance);
	}

	/**
	 * @param source
	 *            the source-container
	 * @param instance
	 *            the instance
	 * @return true if the parent-container (if is also reused in the same
	 *         container) is checked-out
	 */
	public static boolean isSameReusedParentIsCheckedOut(MContainer<?> source,
			MContainerInstance<?> instance) {
		// If parent is also reused in the same container the
		// synchronization is also done if the parent is checked out
		MContainer<?> sourceParent = source;
		MContainerInstance<?> instanceParent = instance;
		sourceParent = (MContainerInstance<?>) sourceParent
				.mdfGetParentContainer();
		instanceParent = (MContainerInstance<?>) instanceParent
				.mdfGetParentContainer();

		// only synchronize the parent if the same number of reuses are
		// between the parent and the artifact which is changed.
		// Otherwise the location of the reuse should not be changed.
		while (sourceParent != null && instanceParent != null) {
			// If both sides share the same parent container, they are not two reuses of one
			// parent, so there is nothing to synchronise through.
			if (sourceParent != instanceParent
					&& sourceParent.mdfGetContainerType() == instanceParent
							.mdfGetContainerType()) {
				// The local reuse sequences compared are those of the current pair one level down,
				// not of the parents, so a reuse placed at a different position blocks the
				// synchronisation.
				if (source.mdfGetLocalReuseSequence() == instance
						.mdfGetLocalReuseSequence()) {
					if (((MDFObject) sourceParent.mdfGetRoot())
							.mdfIsCheckedOut()) {
						return true;
					} else {
						source = sourceParent;
						instance = instanceParent;
						sourceParent = (MContainerInstance<?>) source
								.mdfGetParentContainer();
						instanceParent = (MContainerInstance<?>) instance
								.mdfGetParentContainer();
						continue;
					}
				} else {
					return false;
				}
			} else {
				// not the same container-type
				return false;
			}
		}
		return false;
	}

	/**
	 * Method to do create the synchronization of a single attribute change.
	 * 
	 * @param outermostPackage
	 *            outermost-package
	 * @param instance
	 *            the instance
	 * @param event
	 *            the event
	 */
	public static void handleAttributeChangeForSingleContainer(
			MDFOutermostPackage outermostPackage,
			MContainer<?> instance,
			MDFAttributeChange<?> event) {
		final MContainerImpl<?> containerImpl = (MContainerImpl<?>) instance;

		// Once the source has been removed, its type UUID can no longer be read from the object,
		// so it is taken from the object part of the composed UUID stored in the event.
		String typeUUID = (event._source.refIsRemoved() ? ComposedUUIDParser
				.extractObjectUUID(event._uuid) : event._source
				.mdfGetTypeUUID());
		// check for root-object
		final boolean isRoot = (event._source == event._source
				.mdfGetMDFContainer().mdfGetRoot());
		if (typeUUID == null) {
			return;
		}
		// The listener is registered before the scope change and removed in the inner finally, so
		// a refusal recorded during mdfSetValue becomes an exception after the listener is
		// detached.
		final RefusedActionListener listener = new RefusedActionListener();
		outermostPackage.addMDFRefusedActionListener(listener);
		// Scope checks, including adding new artifacts to the scope, are turned off, so the reuse
		// copy can be looked up and changed even when it lies outside the current scope.
		outermostPackage.getMdfScopeHandler().runWithScopeStates(
				EnumSet.of(IMDFScopeHandler.MDFScopeState.DISABLED,
						IMDFScopeHandler.MDFScopeState.DISABLED_ADD_NEW_ARTIFACTS_TO_SCOPE),
				new ICallable<Void, RuntimeException>() {
					public Void call() {
						// 1. Get the object in the reuse.
						final MDFObject target = (MDFObject) outermostPackage.getElementByUUID(MDFObjectUtil
								.composeUUID(instance, isRoot, typeUUID));
						try {
							containerImpl
									.runWithoutSynchronization(new Runnable() {
										public void run() {
											((MDFOutermostPackageImpl) outermostPackage)
													.runWithTemporaryEnabledAuthority(new ICallable<Void, RuntimeException>() {
														public Void call() {
															// 2 change the
															// attribute
															if (target != null) {
																target
																		.mdfSetValue(
																				event._attributeName,
																				event._newValue);
															}
															return null;
														}
													});
										}
									});
						} finally {
							outermostPackage.removeMDFRefusedActionListener(listener);
						}

						// Only a refused object change sets this flag. If target is null,
						// mdfSetValue is never called and the flag stays false, so the message
						// never dereferences a null target.
						if (listener.hasActionRefused()) {
							throw new GIllegalModelAccessAuthorityException(
									Messages
											.getString("MContainerTypeImpl.illegalModelAccessAuthority", target.refGetElementName(), target.getUUID()), target); //$NON-NLS-1$
						}
						return null;
					}
				});
	}

	/**
	 * Listener for noticing important problems.
	 * 
	 */
	static class RefusedActionListener implements IMDFRefusedActionListener {
		private RefusedActionListener() {
		}

		private boolean actionRefused = false;

		public void refusedDueToDisabledDynamicLoad(
				MDFRefusedDisabledDynamicLoadAction action) {
			// Nothing to do.
		}

		public void refusedDueReadOnly(MDFRefusedReadOnlyAction action) {
			// Nothing to do.
			
		}

		public void refusedDueMissingLock(MDFRefusedMissingLockAction action) {
			// Nothing to do.
			
		}

		public void refusedDueMissingSharedLock(
				MDFRefusedMissingSharedLockAction action) {
			// Nothing to do.
			
		}

		public void refusedFeatureChange(MDFRefusedFeatureChangeAction action,
				RefuseReason reason) {
			// Nothing to do.
			
		}

		public void refusedFeatureAccess(MDFRefusedFeatureAccessAction action) {
			// Nothing to do.
			
		}

		public void refusedDueAlreadyDeleted(
				MDFRefusedAlreadyDeletedAction action) {
			// Nothing to do.
			
		}

		public void refusedMetaClassAccess(
				MDFRefusedMetaClassAccessAction action) {
			// Nothing to do.			
		}

		public void refusedObjectAccess(MDFRefusedObjectAccessAction action) {
			// Nothing to do.
		}

		public void refusedObjectAccess(
				MDFRefusedObjectProxyAccessAction action) {
			// Nothing to do.
		}

		public void refusedMetaClassChange(
				MDFRefusedMetaClassChangeAction action) {
			// Nothing to do.
		}

		public void refusedObjectChange(MDFRefusedObjectChangeAction action) {
			actionRefused = true;
		}

		public void refusedDueToReadOnlyAttribute(MDFRefusedReadOnlyAttributeAction action) {
			// do nothing
			
		}

		public void refusedDueNoDynamicLoadInOffline(
				MDFRefusedNoDynamicLoadInOfflineAction action) {
			// Nothing to do.
		}

		/**
		 * Returning true means the listener receives only refusals raised on the thread that
		 * registered it.
		 */
		public boolean monitorCallingThreadOnly() {
			return true;
		}

		public void refusedCreationAccess(MDFRefusedCreationAccessAction action) {
			// Nothing to do.
			
		}

		public boolean hasActionRefused() {
			return actionRefused;
		}
	}

	public void handleDelete(MContainer<?> source,
			MDFDeleteChange<MContainer<?>> event) {
		// Without any instances there is nothing to delete. This also keeps copyInstances from
		// cloning a null set.
		if (instances == null) {
			return;
		}

		// check for root-object
		boolean isRoot = (event._source == event._source.mdfGetMDFContainer()
				.mdfGetRoot());

		// At first delete the reuse in the container-type itself, afterwards
		// in all other instances
		if (source != this && mdfGetContained() != null) {
			// Delete reuse in the containerType self
			deleteMatchingElement(this, event, isRoot);
		}

		// The set is iterated as a copy because deleting a reuse can change the set of instances
		// while the loop runs.
		Collection<MContainerInstance<T_RootType>> instanceCopy = copyInstances();
		for (MContainerInstance<?> instance : instanceCopy) {
			if (instance != source) {
				// Also sync for deletion if the object is not checked out.
				deleteMatchingElement(instance, event, isRoot);
			}
		}

	}

	private Collection<MContainerInstance<T_RootType>> copyInstances() {
		@SuppressWarnings("unchecked")
		Collection<MContainerInstance<T_RootType>> instanceCopy = (Collection<MContainerInstance<T_RootType>>) ((HashSet<MContainerInstance<T_RootType>>) instances)
				.clone();
		return instanceCopy;
	}

	/**
	 * Deletes the element matching the deleted one in the given container.
	 */
	private void deleteMatchingElement(MContainer<?> instance,
			MDFDeleteChange<MContainer<?>> event, boolean isRoot) {
		String typeUUID = ComposedUUIDParser.extractObjectUUID(event._uuid);
		// The matching element is found by combining each container's context with the object part
		// of the deleted element's UUID.
		final MDFObject element = (MDFObject) mdfGetOutermostPackage().getElementByUUID(
				MDFObjectUtil.composeUUID(instance, isRoot, typeUUID));
		if (element != null) {
			((MContainerImpl<?>) element.mdfGetMDFContainer())
					.runWithoutSynchronization(new Runnable() {
						public void run() {
							element.mdfDeleteInContext();
						}
					});
		}
	}

	public void handleRelationChange(MContainer<?> source,
			final MDFRelationChange<MContainer<?>> change) {
		mdfGetOutermostPackage().getMdfScopeHandler().runScopeDisabled(
				new Runnable() {
					public void run() {
						MDFRelationInfo relationInfo = MDFObjectUtil
								.getMDFRelationInfo(change._source, 
										change._oppositeRoleName);
						boolean toTargetIsTypeOf = relationInfo.isToTargetIsTypeOf();
						boolean toSourceIsTypeOf = relationInfo.isToSourceIsTypeOf();

						// Find container which will contain the synchronized
						// objects.
						MContainer<?> containerOfNewOpposite = null;
						MContainer<?> containerOfOldOpposite = null;
						
						// A relation change always needs at least one opposite. Without either
						// there is no container to synchronise against.
						if (change._newOpposite == null && change._oldOpposite==null) {
							Log.errorMessage("No old nor new opposite in relation change. Skip synchronization.");
							return;
						}
						
						if (change._newOpposite != null) {
							containerOfNewOpposite = ContainerUtils.commonAncestor(
									change._source.mdfGetMDFContainer(),
									change._newOpposite.mdfGetMDFContainer());
						}
						
						if (change._oldOpposite != null) {
							containerOfOldOpposite = ContainerUtils.commonAncestor(
									change._source.mdfGetMDFContainer(),
									change._oldOpposite.mdfGetMDFContainer());
						}
						
						// If nothing was found in the containers fall back to the
						// defined relation-info.						
						if (containerOfNewOpposite == null &&
							containerOfOldOpposite == null) {

							if (change._newOpposite != null ) {
								if (relationInfo.isToSourceIsComposite()) {
									containerOfNewOpposite = change._source
											.mdfGetMDFContainer();
								} else if (relationInfo.isToTargetIsComposite()) {
									containerOfNewOpposite = change._newOpposite
											.mdfGetMDFContainer();
								}
	
								if (toTargetIsTypeOf) {
									containerOfNewOpposite = change._source
											.mdfGetMDFContainer();
								} else if (toSourceIsTypeOf) {
									containerOfNewOpposite = change._newOpposite
											.mdfGetMDFContainer();
								}
							}
							
							if (change._oldOpposite != null ) {
								if (relationInfo.isToSourceIsComposite()) {
									containerOfOldOpposite = change._source
											.mdfGetMDFContainer();								
								} else if (relationInfo.isToTargetIsComposite()) {
									containerOfOldOpposite = change._oldOpposite
										.mdfGetMDFContainer();
								}									
								
								
								if (toTargetIsTypeOf) {
									containerOfOldOpposite = change._source
											.mdfGetMDFContainer();								
								} else if (toSourceIsTypeOf) {
									containerOfOldOpposite = change._oldOpposite
										.mdfGetMDFContainer();
								}
							}							
						}

						// Handle deletion of the old.
						if (containerOfOldOpposite != null) {
							handleRelationChangeForSingleContainer(
									toTargetIsTypeOf, toSourceIsTypeOf,
									containerOfOldOpposite, change, false, null);
						}
						if (containerOfNewOpposite != null ) {
							handleRelationChangeForSingleContainer(
								toTargetIsTypeOf, toSourceIsTypeOf,
								containerOfNewOpposite, change, true, null);
						}
					}
				});
	}

	public static void handleRelationChangeForSingleContainer(
			boolean toTargetIsTypeOf,
			boolean toSourceIsTypeOf,
			MContainer<?> containerOfOpposite,
			final MDFRelationChange<?> change,
			boolean createOpposite,
			Set<MContainerInstance<?>> nearestCommonContainerOnly) {
		MContainerType<?> containerType = containerOfOpposite
				.mdfGetContainerType();
		if (containerType == null) {
			Log.errorMessage("Container-Type for nearest-common-container of relation-change {0} is null. Skip synchronization.",change);
			return;
		}

		// Relations from instances of changed container to this type are done
		// further below
		final Set<MContainer<?>> fileToInstances = new HashSet<MContainer<?>>();
		final Set<MContainer<?>> oppositeToInstances = new HashSet<MContainer<?>>();

		final MDFObject opposite = selectOpposite(change, createOpposite);

		List<Integer> changedContainerPath = buildReusePath(
				change._source.mdfGetMDFContainer(), containerOfOpposite);
		List<Integer> oppositeContainerPath;
		// An opposite without a container gets the path [-1], and the per-instance loop then maps
		// it to the same container as the source.
		if (opposite.mdfGetMDFContainer() == null) {
			oppositeContainerPath = Collections.singletonList(-1);
		} else {
			oppositeContainerPath = buildReusePath(
					opposite.mdfGetMDFContainer(), containerOfOpposite);
		}

		Set<MContainerInstance<?>> relatedInstances = collectRelatedInstances(
				change, containerOfOpposite);

		// Make a copy of the instances to iterate over
		List<MContainerInstance<?>> currentInstances = new ArrayList<MContainerInstance<?>>(
				containerType.mdfGetInstances());

		for (MContainerInstance<?> instance : currentInstances) {
			// check prevents cycles
			if ((nearestCommonContainerOnly != null && nearestCommonContainerOnly
					.contains(instance))
					|| instance == containerOfOpposite) {
				continue;
			}
			// A null set means the relation is not context-only, so every instance may be touched.
			// An empty set skips them all.
			if (relatedInstances != null
					&& !relatedInstances.contains(instance)) {
				// To prevent destruction of the model structure we only touch
				// elements which are inside the comon parent container
				continue;
			}

			if (containerOfOpposite instanceof MContainerInstance<?>) {
				// check for reuses of sync artifacts. if the sync artifacts are
				// not within the same checked out element,
				// than no sync may happen.
				if (!isCheckOutOrSameReusedParentIsCheckedOut(containerOfOpposite, instance)) {
					continue;
				}
			}

			MContainer<?> container = findContainerByPath(instance,
					change._source.mdfGetMDFContainer().mdfGetContainerType(),
					changedContainerPath, change._source.mdfGetMDFContainer(),
					0);
			// When the source is the type side, a reuse that has no matching container cannot hold
			// the relation, so it is skipped. Otherwise a null container is passed on, and
			// syncRelationInContainers returns early if both elements are missing.
			if (container == null && toSourceIsTypeOf) {
				continue;
			}
			MContainer<?> oppositeContainer = null;
			if (opposite.mdfGetMDFContainer() == null) {
				// use the mapped container instead
				oppositeContainer = container;
			} else {
				oppositeContainer = findContainerByPath(
						instance,
						opposite.mdfGetMDFContainer().mdfGetContainerType(),
						oppositeContainerPath,
						opposite.mdfGetMDFContainer(), 0);
				if (oppositeContainer == null && toTargetIsTypeOf) {
					continue;
				}
			}
			fileToInstances.add(container);
			oppositeToInstances.add(oppositeContainer);

			if (createOpposite) {
				syncRelationInContainers(instance, change, container,
						oppositeContainer, toTargetIsTypeOf, toSourceIsTypeOf);
			} else {
				removeOldOppositeRelation(change, container, oppositeContainer);
			}

		}

		// Then handle the direct relations to the instances
		if (containerOfOpposite != containerType) {
			if (containerType.mdfGetContained() != null && containerType.mdfGetContained().size() > 0) { 
				MContainer<?> container = findContainerByPath(
						containerType,
						change._source.mdfGetMDFContainer().mdfGetContainerType(),
						changedContainerPath,
						change._source.mdfGetMDFContainer(), 0);
				// As in the loop above, an opposite without a container is mapped to the same
				// container as the source.
				MContainer<?> oppositeContainer = null;
				if (opposite.mdfGetMDFContainer() == null) {
					oppositeContainer = container;
				} else {
					oppositeContainer = findContainerByPath(
						containerType,
						opposite.mdfGetMDFContainer().mdfGetContainerType(),
						oppositeContainerPath,
						opposite.mdfGetMDFContainer(), 0);
				}
	
				if (createOpposite) {
					syncRelationInContainers(
							containerType,
							change,
							container,
							oppositeContainer,
							toTargetIsTypeOf,
							toSourceIsTypeOf);
				} else {
					removeOldOppositeRelation(change, container,
							oppositeContainer);
				}
			}
		}

		// if the direction goes from the instance to the type the type
		// contains all
		// the relations.
		if (toTargetIsTypeOf) {
			for (MContainerInstance<?> instance : change._source
					.mdfGetMDFContainer().mdfGetContainerType()
					.mdfGetInstances()) {
				if (nearestCommonContainerOnly != null
						&& nearestCommonContainerOnly.contains(instance)) {
					continue;
				}
				// add returns false for containers already synchronised by the per-instance loop,
				// so each one is processed at most once.
				if (!fileToInstances.add(instance)) {
					// Already added
					continue;
				}

				if (instance == change._source.mdfGetMDFContainer()) {
					continue;
				}

				// the synchronization is only performed if the object or a
				// parent, which is reused in the same way, is checked out.
				if (!isCheckOutOrSameReusedParentIsCheckedOut(change._source
						.mdfGetMDFContainer(), instance)) {
					continue;
				}
				MContainer<?> container = findContainerByPath(
						instance,
						change._source.mdfGetMDFContainer().mdfGetContainerType(),
						changedContainerPath,
						change._source.mdfGetMDFContainer(), 0);
				MContainer<?> oppositeContainer = opposite.mdfGetMDFContainer();

				if (createOpposite) {
					syncRelationInContainers(
							instance,
							change,
							container,
							oppositeContainer,
							toTargetIsTypeOf,
							toSourceIsTypeOf);
				} else {
					removeOldOppositeRelation(change, container,
							oppositeContainer);
				}
			}
		} else if (toSourceIsTypeOf) {
			// if the direction goes from the other side to the type than the
			// reuses have also to be done for the other side
			for (MContainerInstance<?> instance : opposite.mdfGetMDFContainer()
					.mdfGetContainerType().mdfGetInstances()) {
				if (nearestCommonContainerOnly != null
						&& nearestCommonContainerOnly.contains(instance)) {
					continue;
				}
				if (!oppositeToInstances.add(instance)) {
					// Already added
					continue;
				}

				if (instance == opposite.mdfGetMDFContainer()) {
					continue;
				}

				// the synchronization is only performed if the object or a
				// parent, which is reused in the same way, is checked out.
				if (!isCheckOutOrSameReusedParentIsCheckedOut(opposite
						.mdfGetMDFContainer(), instance)) {
					continue;
				}

				MContainer<?> sourceContainer = change._source
						.mdfGetMDFContainer();
				MContainer<?> oppositeContainer = findContainerByPath(
						instance,
						opposite.mdfGetMDFContainer().mdfGetContainerType(),
						oppositeContainerPath,
						opposite.mdfGetMDFContainer(), 0);

				if (createOpposite) {
					syncRelationInContainers(
							instance,
							change,
							sourceContainer,
							oppositeContainer,
							toTargetIsTypeOf,
							toSourceIsTypeOf);
				} else {
					removeOldOppositeRelation(change, sourceContainer,
							oppositeContainer);
				}
			}
		}

	}

	/**
	 * Determines related instances based on the relation configuration. If the
	 * relation is marked as SyncContextOnly, only instances under the first
	 * reused parent are returned (empty if the common parent is not reused),
	 * otherwise null, which means to return all instances.
	 */
	private static Set<MContainerInstance<?>> collectRelatedInstances(
			MDFRelationChange<?> change, MContainer<?> containerOfOpposite) {
		
		MDFRelationInfo relationInfo = MDFObjectUtil
			.getMDFRelationInfo(change._source,change._oppositeRoleName);

		if (change._newOpposite != null
				&& (relationInfo.isToTargetIsComposite() || relationInfo
						.isToSourceIsComposite())) {
			MDFObject target = getSyncContextOnlyTarget(change._newOpposite);
			if (target != null) {
				MDFObject nearest = MDFObjectUtil.findNearestCommonParent(
						change._source, target);
				if (nearest != null && MDFObjectUtil.isReUsed(nearest)) {
					// This relation is marked as SyncContextOnly, so we only
					// touch the instances in the scope of the common parent
					// reuse.
					Set<MContainerInstance<?>> instances = new HashSet<MContainerInstance<?>>();
					List<Integer> pathFromSourceToNearest = buildReusePath(
							change._source.mdfGetMDFContainer(), nearest
									.mdfGetMDFContainer());

					// make a copy of the instances so there are no
					// ConcurrentModificationExceptions
					List<MContainerInstance<?>> currentInstances = new ArrayList<MContainerInstance<?>>(
							containerOfOpposite.mdfGetContainerType()
									.mdfGetInstances());

					for (MContainerInstance<?> instance : currentInstances) {
						if (instance != containerOfOpposite) {
							// walk up along the reuse path until the container
							// of the common parent is reached
							MContainer<?> current = instance;
							Iterator<Integer> pathIterator = pathFromSourceToNearest.iterator();
							boolean matches = true;
							// The walk runs from the first path entry upward and stops at the
							// first container whose type is that of the common parent. Instances
							// whose reuse sequence differs before that point are left out.
							while (pathIterator.hasNext()) {
								int reuseSequence = pathIterator.next();
								if (current.mdfGetContainerType() == nearest
										.mdfGetMDFContainer().mdfGetContainerType()) {
									break;
								}
								if (reuseSequence != current.mdfGetLocalReuseSequence()) {
									matches = false;
									break;
								}
								current = current.mdfGetParentContainer();
							}
							if (matches) {
								instances.add(instance);
							}
						}
					}
					return instances;
				}
				return Collections.emptySet();
			}
		}
		return null;
	}
	 
	/**
	 * Return the first found relation-target of the source-object which is
	 * marked for create-context-only copy.
	 * 
	 * @param source
	 *            the source
	 * @return the first found object or null if:
	 * <ul>
	 * <li>
	 * no object is set
	 * <li>
	 * no object is marked as create-context only relation.
	 * </ul>
	 */
	private static MDFObject getSyncContextOnlyTarget(MDFObject source) {
		if (source != null) {
			Set<String> syncContextOnly = source
					.mdfGetSyncContextOnlyRelations();
			// The first single-valued relation found wins. Multi-valued context-only relations are
			// only logged and skipped.
			for (String roleName : syncContextOnly) {
				Object target = source.mdfGetValue(roleName);
				if (target instanceof MDFObject) {
					return (MDFObject) target;
				} else if (target instanceof Collection<?>) {
					// Such relations are not supported
					Log.errorMessage("The SyncContextOnly relation is not supported as multiple!");
				}
			}
		}
		return null;
	}

	/**
	 * Selects the new or old opposite depending on 'selectNewOpposite'
	 * 
	 * @param change
	 * @param selectNewOpposite
	 * @return change._newOpposite if 'selectNewOpposite' is true, otherwise
	 *         change._oldOpposite
	 */
	private static MDFObject selectOpposite(
			final MDFRelationChange<?> change, boolean selectNewOpposite) {
		if (selectNewOpposite) {
			return change._newOpposite;
		} else {
			return change._oldOpposite;
		}
	}

	/**
	 * Creates the relation
	 * 
	 * @param instance
	 * @param change
	 * @param sourceContainer
	 * @param oppositeContainer
	 * @param toTargetIsTypeOf
	 * @param toSourceIsTypeOf
	 */
	private static void syncRelationInContainers(MContainer<?> instance,
			final MDFRelationChange<?> change, 
			MContainer<?> sourceContainer,
			MContainer<?> oppositeContainer,
			boolean toTargetIsTypeOf, 
			boolean toSourceIsTypeOf) {
		
		MDFObject sourceElement = null;
		if (sourceContainer != null) {
			sourceElement = sourceContainer.mdfGetElementByTypeUUID(change._source
							.mdfGetTypeUUID());
		}
		CloneEnvironment envForAttributes = null;

		MDFObject oppositeElement = null;
		if (oppositeContainer != null) {
			// The opposite element is always looked up through _newOpposite, so this method serves
			// only the creation path.
			oppositeElement = oppositeContainer
					.mdfGetElementByTypeUUID(change._newOpposite
							.mdfGetTypeUUID());
		}

		CloneEnvironment envForAttributesOpposite = null;
		if (sourceElement == null && oppositeElement == null) {
			return;
		}

		// A missing element is cloned into the container only for composite relations. Plain
		// references are never created by cloning.
		if (sourceElement == null) {
			MDFRelationInfo relationInfo = change._source.mdfGetClass().mdfGetRelationInfo(
					change._oppositeRoleName);
			if (relationInfo != null && !relationInfo.isToSourceIsComposite()  
					&& !relationInfo.isToTargetIsComposite()) {
				return;
			}

			if (instance.mdfGetContainerType()
					.createContextCopyWhileCloning(change._source,
							sourceContainer, oppositeContainer)) {
				// Do not create the relation as a context copy is required
				return;
			}
			Pair<MDFObject, CloneEnvironment> clonedSource = cloneWithEnvironment(
					instance instanceof MContainerInstance,
					sourceContainer,
					change._source, change);
			sourceElement = clonedSource.getValue1();
			envForAttributes = clonedSource.getValue2();

			// A clone can already be removed if cloning caused a synchronised deletion. Linking it
			// would resurrect a removed element.
			if (sourceElement.refIsRemoved()) {
				// the clone is already removed, so the relation must not be
				// created
				return;
			}
			
		}

		if (oppositeElement == null) {
			MDFRelationInfo relationInfo = change._source.mdfGetClass().mdfGetRelationInfo(
					change._oppositeRoleName);
			if (relationInfo != null && !relationInfo.isToSourceIsComposite()  
					&& !relationInfo.isToTargetIsComposite()) {
				return;
			}

			if (instance.mdfGetContainerType()
					.createContextCopyWhileCloning(change._newOpposite, sourceContainer,oppositeContainer)) {
				// Do not create the relation as a context copy is required
				return;
			}
			Pair<MDFObject, CloneEnvironment> clonedOppositeSource = cloneWithEnvironment(
					instance instanceof MContainerInstance,
					oppositeContainer,
					change._newOpposite, change);
			oppositeElement = clonedOppositeSource.getValue1();
			envForAttributesOpposite = clonedOppositeSource.getValue2();
			if (oppositeElement.refIsRemoved()) {
				// the clone is already removed, so the relation must not be
				// created
				return;
			}

		}

		// Disable the synchronization of the involved containers while the
		// relation is set.
		MContainerImpl<?> sourceElementContainerImpl = (MContainerImpl<?>) sourceElement
				.mdfGetMDFContainer();
		MContainerImpl<?> oppositeElementContainerImpl = (MContainerImpl<?>) oppositeElement
				.mdfGetMDFContainer();

		// The counters are raised on both containers, so setting the relation does not fire a
		// relation change that would synchronise back. Both are lowered in the finally block even
		// if the write fails.
		if (sourceElementContainerImpl != null) {
			sourceElementContainerImpl._synchronizationDisabledCount++;
		}
		if (oppositeElementContainerImpl != null) {
			oppositeElementContainerImpl._synchronizationDisabledCount++;
		}

		try {
			boolean managedBySyncOnly = false;
			if (toTargetIsTypeOf || toSourceIsTypeOf) {
				MDFRelationInfo relationInfo = change._source.mdfGetClass().mdfGetRelationInfo(
						change._oppositeRoleName);
				if (relationInfo != null && relationInfo
						.isStructureSyncRelation()) {
					// Every structured-sync service is called. The relation is skipped if any one
					// of them reports that it manages it.
					for (IMContainerStructuredSync sync : ((MDFOutermostPackageImpl)change._source.mdfGetOutermostPackage())
							.getContainerStructuredSyncServices()) {
						if (toTargetIsTypeOf) {
							managedBySyncOnly |= sync.syncTypeOf(change._source,change._newOpposite, 
									change._oppositeRoleName, sourceElement);
						} else if (toSourceIsTypeOf) {
							managedBySyncOnly |= sync.syncTypeOf(change._newOpposite, change._source,
									change._sourceRoleName, oppositeElement);
						}
					}
				}
			}
			if (!managedBySyncOnly) {
				// set the relation between the synchronized elements
				addRelationValue(sourceElement, change._oppositeRoleName,
						change._position, oppositeElement);
				// Open associations collected while cloning are applied only after the main
				// relation exists, so relations that point into the new clone can be resolved.
				if (envForAttributes != null) {
					applyOpenAssociations(envForAttributes);
				}
				if (envForAttributesOpposite != null) {
					applyOpenAssociations(envForAttributesOpposite);
				}
			}
		} finally {
			if (sourceElementContainerImpl != null) {
				sourceElementContainerImpl._synchronizationDisabledCount--;
			}
			if (oppositeElementContainerImpl != null) {
				oppositeElementContainerImpl._synchronizationDisabledCount--;
			}
		}

		// The environment of the cloned opposite is preferred. Both environments may be null, in
		// which case registerMoveInContext creates a fresh one.
		copyContextOnlyRelations(instance, change, envForAttributesOpposite != null ? envForAttributesOpposite : envForAttributes);
	}

	private static void copyContextOnlyRelations(MContainer<?> origContainerInstance,
			final MDFRelationChange<?> change, final CloneEnvironment env) {
		((MDFOutermostPackageImpl)change._newOpposite.mdfGetOutermostPackage()).runDisabledSyncContainers(new ICallable<Void,RuntimeException>() {
			public Void call() throws RuntimeException {
				Map<MDFObject, Set<String>> originalToRelationNames = new HashMap<MDFObject, Set<String>>(); 
				collectContextOnlyRelations(change._newOpposite,originalToRelationNames);
				for (Map.Entry<MDFObject, Set<String>> originalToRelationName : originalToRelationNames.entrySet()) {
					MDFObject original = originalToRelationName.getKey();
					for (String relation : originalToRelationName.getValue()){
						Object o = original.mdfGetValue(relation);
						if (o instanceof MDFObject) {		
							MDFObject clone = (MDFObject)o;
							registerMoveInContext(origContainerInstance,
									change, clone,env);
						} else if (o instanceof Collection<?>) {
							for (Object s:(Collection<?>)o) {
								MDFObject clone = (MDFObject)s;
								registerMoveInContext(origContainerInstance,
										change, clone,env);
							}							
						}
					}				
				}
				return null;
			}
		});
	}
	
	/**
	 * Collect all relations marked as create-context-only. These relations have
	 * to be copies during sync.
	 * 
	 * @param elementToCLone
	 * @param map
	 *            the map which collects the relations marked as
	 *            context-only-relations. The map collects the relations for all
	 *            elements which contain relations marked in opposite direction
	 *            as context-only.
	 */
	private static void collectContextOnlyRelations(MDFObject elementToCLone,
			Map<MDFObject, Set<String>> map) {
		Set<String> relations = elementToCLone
				.mdfGetSyncContextOnlyRelationsOtherSide();
		if (!relations.isEmpty()) {
			map.put(elementToCLone, relations);
		}
		for (MDFObject element : elementToCLone.mdfGetElementContents()) {
			collectContextOnlyRelations(element, map);
		}
	}

	private static void registerMoveInContext(
			MContainer<?> origContainerInstance, MDFRelationChange<?> change,
			MDFObject clone, CloneEnvironment env) {
		// Find nearest common parent.
		MDFObject nearest = MDFObjectUtil.findNearestCommonParent(
				change._newOpposite, clone);
		if (nearest == null || !MDFObjectUtil.isReUsed(nearest)) {
			return;
		}
		// Object has a non-structural sync. Must be cloned during sync.
		MContainer<?> commonContainer = origContainerInstance;
		// The loop climbs from the original instance until it reaches a container of the common
		// parent's type. If the chain ends first, nothing is registered.
		while (commonContainer.mdfGetContainerType() != nearest
				.mdfGetMDFContainer().mdfGetContainerType()) {
			commonContainer = commonContainer.mdfGetParentContainer();
			if (commonContainer == null) {
				break;
			}
		}
		if (commonContainer == null) {
			return;
		}

		// A move is registered only while the clone has no reuse in the target context. It is
		// checked again when the operation finishes, because the sync may have added one in
		// between.
		if (MDFObjectUtil.findReuseInContainer(commonContainer, clone) == null) {
			CloneEnvironment envUsed = env;

			if (envUsed == null) {
				// env is not defined, so a new one is created
				envUsed = createCloneEnvironment(true, null, clone.mdfGetOutermostPackage(), change);
			}
			
			MoveInContextSync sync = new MoveInContextSync(nearest
					.mdfGetMDFContainer(), commonContainer, 
					clone, envUsed);

			// The move into the context is evaluated after the registered
			// operation is finished.
			((MDFOutermostPackageImpl) clone.mdfGetOutermostPackage())
					.registerMoveInContextEvaluationForOperationFinished(sync);

		}

	}

	public static void evaluateAndExcecuteMoveInContext(MoveInContextSync sync) {
		// Check if during sync a reuse of the artifact to move into the context
		// was already added.
		if (MDFObjectUtil.findReuseInContainer(sync
				.getCommonParentContainerOfReuse(), sync.getArtifactToClone()) != null) {
			return;
		}
		moveInContext(sync.getCommonParentContainerOfOriginal(), sync
				.getCommonParentContainerOfReuse(), sync.getArtifactToClone(),
				sync.getCloneEnvironment());
	}

	/**
	 * Clones the topmost parent of the artifact which has no reuse in the
	 * target context and adds the clone there.
	 * 
	 * @param commonContainerOfOrig
	 * @param commonContainerOfReuse
	 * @param clone
	 *            the artifact to move into the context
	 * @param env
	 */
	private static void moveInContext(final MContainer<?> commonContainerOfOrig, 
									  final MContainer<?> commonContainerOfReuse,
									  MDFObject clone, CloneEnvironment env) {
		MDFObject original = clone;

		MDFObject composite = clone.refImmediateComposite();
		if (composite == null) {
			return;
		}

		MDFObject newContainerAttribute = MDFObjectUtil
				.findReuseInContainer(commonContainerOfReuse, composite);
		while (newContainerAttribute == null) {
			original = composite;
			composite = composite.refImmediateComposite();
			if (composite == null) {
				return;
			}
			newContainerAttribute = MDFObjectUtil
					.findReuseInContainer(commonContainerOfReuse, composite);
		}
		MDFObject cloneResult = ((MDFObjectImpl) original).mdfClone(env).getClone();
		((MDFOutermostPackageImpl)original.mdfGetOutermostPackage()).registerArtifactCreatedBecauseOfMoveInContext(
				new Pair<MDFObject,MDFObject> (original,cloneResult));
		// The clone is attached only when cloning did not already give it a parent.
		if (cloneResult.refImmediateComposite() == null) {
			MDFObjectUtil.addToParent(cloneResult, newContainerAttribute,
				original.mdfGetImmediateCompositeAttribute());
		}
		
		// Handle also the new relation-dependencies of the cloned objects.
		// Artifacts which already have a reuse in the target context are
		// excluded.
		HashSet<Map.Entry<MDFObject, Set<String>>> clonedOpenReleations = new HashSet<Map.Entry<MDFObject, Set<String>>>(
				env._openAssociationMap.entrySet());
		for (Map.Entry<MDFObject, Set<String>> relation : clonedOpenReleations) {
			MDFObject container = relation.getKey();
			for (String feature : relation.getValue()) {
				Object addTo = container.mdfGetValue(feature);
				if (addTo instanceof MDFObject) {
					// exclude artifacts which are already in reuse
					if (MDFObjectUtil.findReuseInContainer(commonContainerOfReuse, 
								(MDFObject)addTo)==null){
						moveInContext(commonContainerOfOrig,commonContainerOfReuse, (MDFObject)addTo, env);
					}
				}
				if (addTo instanceof Collection<?>) {
					@SuppressWarnings("unchecked")
					Collection<MDFObject> toAdd = (Collection<MDFObject>)addTo;
					for (MDFObject left : toAdd) {
						// exclude artifacts which are already in reuse
						if (MDFObjectUtil.findReuseInContainer(commonContainerOfReuse, 
								left)==null) {
							moveInContext(commonContainerOfOrig,commonContainerOfReuse, (MDFObject)left, env);
						}
					}
				}
			}
		}
		applyOpenAssociations(env);
	}

	/**
	 * Removes the old relation
	 * 
	 * @param change
	 * @param sourceContainer
	 * @param oppositContainer
	 */
	private static void removeOldOppositeRelation(
			final MDFRelationChange<?> change, MContainer<?> sourceContainer,
			MContainer<?> oppositContainer) {
		MDFObject removeFileOfCopy = 
			sourceContainer==null ? null : sourceContainer.mdfGetElementByTypeUUID(change._source
				.mdfGetTypeUUID());			
		MDFObject oppositRemove = (oppositContainer == null)?null:(MDFObject) 
			oppositContainer.mdfGetElementByTypeUUID(change._oldOpposite
				.mdfGetTypeUUID());

		if (removeFileOfCopy == null || oppositRemove == null) {
			return;
		}

		MContainerImpl<?> containerImpl = (MContainerImpl<?>) removeFileOfCopy
				.mdfGetMDFContainer();
		MContainerImpl<?> oppositRemoveImpl = (MContainerImpl<?>) oppositRemove
				.mdfGetMDFContainer();
		if (containerImpl != null) {
			containerImpl._synchronizationDisabledCount++;
		}
		if (oppositRemoveImpl != null) {
			oppositRemoveImpl._synchronizationDisabledCount++;
		}
		try {
			// Compose-artifact must be changed
			boolean isSourceComposite = removeFileOfCopy
					.refImmediateComposite() != null;
			boolean isOppositeComposite = oppositRemove.refImmediateComposite() != null;

			// An artifact with context-only relations whose composite is about to lose a child is
			// registered before the relation is cut, while its composite can still be read.
			if (isSourceComposite && !removeFileOfCopy.mdfGetSyncContextOnlyRelations().isEmpty()) {
				((MDFOutermostPackageImpl) removeFileOfCopy.mdfGetOutermostPackage()).registerSyncContextOnlyArtifact(
						removeFileOfCopy.refImmediateComposite());
			}
			if (isOppositeComposite && !oppositRemove.mdfGetSyncContextOnlyRelations().isEmpty()) {
				((MDFOutermostPackageImpl) oppositRemove.mdfGetOutermostPackage()).registerSyncContextOnlyArtifact(
						oppositRemove.refImmediateComposite());				
			}
						
			removeRelationValue(removeFileOfCopy, change._oppositeRoleName,
					oppositRemove);
			// Delete
			if (isSourceComposite && removeFileOfCopy.refImmediateComposite() == null) {
				deleteMergedObject(change._source, sourceContainer, removeFileOfCopy);
			}
			if (isOppositeComposite && oppositRemove.refImmediateComposite() == null) {
				deleteMergedObject(change._oldOpposite, oppositContainer, oppositRemove);
			}
		} finally {
			if (containerImpl != null) {
				containerImpl._synchronizationDisabledCount--;
			}
			if (oppositRemoveImpl != null) {
				oppositRemoveImpl._synchronizationDisabledCount--;
			}
		}
	}

	// Deletes the obsolete object which lost its parent. Before, the external
	// relations of the obsolete object are merged with the reuses of the
	// original object.
	private static void deleteMergedObject(MDFObject origObj, MContainer<?> container,
			final MDFObject obsolete) {
			
		final MDFObject replacement = origObj;
		final RefusedActionListener listener = new RefusedActionListener();
		final MDFOutermostPackage outermostPackage = obsolete.mdfGetOutermostPackage();
		outermostPackage.addMDFRefusedActionListener(listener);
		((MDFOutermostPackageImpl)outermostPackage).runWithTemporaryEnabledAuthority(new ICallable<Void,RuntimeException>(){			
			public Void call() throws RuntimeException {
				try {
					if (container != null) {
						mergeExternalRelationsWithReuses(obsolete, replacement);
					}
					obsolete.mdfDeleteInContext();
				}
				finally {
					outermostPackage.removeMDFRefusedActionListener(listener);
				}
				if (listener.hasActionRefused()) {
					throw new GIllegalModelAccessException(
							"Error performing container sync. ", obsolete);
				}
				return null;
			}
		});
	}

	private static Pair<MDFObject, CloneEnvironment> cloneWithEnvironment(
			boolean createInstances, MContainer<?> sourceContainer,
			MDFObject originalFileElement, MDFRelationChange<?> change) {

		CloneEnvironment envForAttributes = createCloneEnvironment(createInstances, sourceContainer, originalFileElement.mdfGetOutermostPackage(),change);

		MDFObject fileCopy = ((MDFObjectImpl) originalFileElement).mdfClone(
				envForAttributes).getClone();
		Pair<MDFObject, CloneEnvironment> pair = new Pair<MDFObject, CloneEnvironment>(
				fileCopy, envForAttributes);

		return pair;
	}

	private static CloneEnvironment createCloneEnvironment(
			boolean createInstances, MContainer<?> sourceContainer, MDFOutermostPackage mdfop,
			MDFRelationChange<?> change) {
		CloneEnvironment envForAttributes = new CloneEnvironment();
		// The clone keeps its element UUIDs and children but not its external or type-of
		// relations. Those are collected as open associations and resolved afterwards in the
		// target context.
		envForAttributes._withAttributes = true;
		envForAttributes._withChildren = true;
		envForAttributes._withSameContainer = true;
		envForAttributes._copyExternalRelations = false;
		envForAttributes._containerToLinkWith = sourceContainer;
		envForAttributes._createInstances = createInstances;
		envForAttributes._preserveElementUUIDs = true;
		envForAttributes.setforeignDestinationOutermostPackage(false);
		envForAttributes._copyIsTypeOfRelations = false;
		envForAttributes.setDestinationOutermostPackage(mdfop);

		// Collect the open associations, they are applied after cloning.
		envForAttributes._fillOpenAssociationsSet = true;
		envForAttributes._copyContextAttributes = true;
		envForAttributes._considerForceCopyContext = false;

		// The clone is triggered by the synchronization of the relation change.
		envForAttributes.setTriggeredBySync(true);
		envForAttributes._syncTriggeringRelationChange = change;

		return envForAttributes;
	}

	private static void applyOpenAssociations(CloneEnvironment envForAttributes) {
		// apply from openAssociations-Sets the relations which are registered
		// in the cloneEnvironment to the cloned attributes
		applyAssociationMap(envForAttributes, envForAttributes._openAssociationMap);

		applyAssociationMap(envForAttributes, 
				envForAttributes._relationsSetByTargetNeedNoLock);		
		
	}

	@SuppressWarnings("unchecked")
	private static void applyAssociationMap(
			CloneEnvironment envForAttributes,
			Map<MDFObject, Set<String>> openAssociationMap) {
		// Maps are applied only for environments built to collect open associations. A null map
		// means nothing was recorded.
		if (!envForAttributes._fillOpenAssociationsSet || openAssociationMap == null) {
			return;
		}

		for (MDFObjectImpl original : envForAttributes.getOriginalToClone()
				.keySet()) {
			Set<String> sourceRelations = openAssociationMap
					.get(original);
			if (sourceRelations != null) {
				MDFObjectImpl target = (MDFObjectImpl) envForAttributes
						.getOriginalToClone().get(original);
				Set<String> relations = target
						.mdfGetSyncContextOnlyRelations();
				// Add instructions for synchronization
				for (String toSet : sourceRelations) {
					if (relations.contains(toSet)) {
						((MDFOutermostPackageImpl) target
								.mdfGetOutermostPackage())
								.registerSyncContextOnlyArtifact(target);
					}
					boolean typeOfRelation = target
							.mdfGetTypeOfRelationNames().contains(toSet);
					Object value = original
							.mdfGetValue(toSet);
					if (value instanceof MDFObject) {
						MDFObject valueObject = (MDFObject) value;
						// Try to find the target of the relation during
						// synchronization.
						MDFObject syncTarget = findSyncedTarget(original,
								toSet, target, valueObject);
						if (syncTarget != null) {
							MContainerImpl<?> syncTargetContainer = (MContainerImpl<?>) syncTarget
									.mdfGetMDFContainer();
							syncTargetContainer
									.deactivateSynchronization();
							target.mdfSetValue(toSet, syncTarget);
							syncTargetContainer
									.activateSynchronization();
						} else if (typeOfRelation) {
							// If target-container is not found but the relation
							// is a typeOf then add the cloned relation
							// anyway
							MContainerImpl<?> copiedTargetContainerImpl = (MContainerImpl<?>) valueObject
									.mdfGetMDFContainer();
							if (copiedTargetContainerImpl != null) {
								copiedTargetContainerImpl
										.deactivateSynchronization();
							}
							target.mdfSetValue(toSet, valueObject);
							if (copiedTargetContainerImpl != null) {
								copiedTargetContainerImpl
										.activateSynchronization();
							}
						}
					} else if (value instanceof Collection<?>) {
						Collection<MDFObject> valueObjects = (Collection<MDFObject>) value;
						Collection<MDFObject> targetCollection = (Collection<MDFObject>) target
								.mdfGetValue(toSet);
						// Get from original all reuses which are
						// created inside the common parent container
						for (MDFObject added : valueObjects
								.toArray(new MDFObject[0])) {
							MDFObject syncTarget = findSyncedTarget(original,
									toSet, target, added);
							// Only a synchronised target not already in the collection is added.
							// With the type-of fallback, the original related element is added.
							if (syncTarget != null
									&& !targetCollection.contains(syncTarget)) {
								MContainerImpl<?> targetImpl = (MContainerImpl<?>) syncTarget
										.mdfGetMDFContainer();
								targetImpl.deactivateSynchronization();
								targetCollection.add(syncTarget);
								targetImpl.activateSynchronization();
							} else if (typeOfRelation) {
								MDFObject added2 = (MDFObject) added;
								MContainerImpl<?> addedImpl = (MContainerImpl<?>) added2
										.mdfGetMDFContainer();
								if (addedImpl != null) {
									addedImpl.deactivateSynchronization();
								}
								targetCollection.add(added2);
								if (addedImpl != null) {
									addedImpl.activateSynchronization();
								}
							}

						}
					}
				}
			}
		}
	}

	/**
	 * Find the synchronizeable target of a relation
	 * 
	 * @param source
	 *            the source
	 * @param sourceRole
	 *            the relation-name of the source
	 * @param newSource
	 *            the new source, which was cloned with children
	 * @param newTarget
	 *            the target of the relation at the source
	 */
	private static MDFObject findSyncedTarget(MDFObject source,
			String sourceRole, MDFObject newSource, MDFObject newTarget) {
		// Find container which is cloned to.
		MContainer<?> container = ContainerUtils.commonAncestor(
				source.mdfGetMDFContainer(), newTarget.mdfGetMDFContainer());

		// Synchronised targets are searched for only when the common container's type has more
		// than one instance. With a single instance there is no other reuse to map to.
		if (container != null
				&& container.mdfGetContainerType().mdfGetInstances().size() > 1) {
			MContainer<?> cloneContainer = newSource.mdfGetMDFContainer();
			while (cloneContainer != null) {
				if (container.mdfGetContainerType().equals(
						cloneContainer.mdfGetContainerType())) {
					Set<MDFObject> instances = new HashSet<MDFObject>();
					ContainerUtils.collectElementsByTypeUUID(cloneContainer,
							newTarget.mdfGetTypeUUID(), instances);
					// Iterate over the resulting list an find between the
					// two objects an equality of LRS.
					for (MDFObject single : instances) {
						MContainer<?> single2test = single
								.mdfGetMDFContainer();
						MContainer<?> single2test2 = newTarget
								.mdfGetMDFContainer();
						// The two container chains are climbed in step up to the clone container.
						// Each level must match in both local reuse sequence and type object UUID.
						while (single2test != cloneContainer) {
							if (single2test.mdfGetLocalReuseSequence() != single2test2
									.mdfGetLocalReuseSequence()
									|| !single2test.mdfGetContainerType()
											.mdfGetObjectUUID()
											.equals(
													single2test2
															.mdfGetContainerType()
															.mdfGetObjectUUID())) {
								break;
							}
							single2test = single2test.mdfGetParentContainer();
							single2test2 = single2test2
									.mdfGetParentContainer();
						}
						if (single2test == cloneContainer) {
							return single;
						}
					}
					return null;
				}
				cloneContainer = cloneContainer.mdfGetParentContainer();
			}
		}
		return null;
	}

	/**
	 * Finds the corresponding container of a changed relation-target
	 * 
	 * @param instance
	 *            the instance to search in
	 */
	private static MContainer<?> findContainerByPath(MContainer<?> instance,
			MContainerType<?> containerType, List<Integer> pathFromSourceToTop,
			MContainer<?> sourceNode, int startIndex) {
		if (instance.mdfGetContainerType() == containerType) {
			return instance;
		}
		if (startIndex >= pathFromSourceToTop.size()) {
			return null;
		}

		int nextPathStep = pathFromSourceToTop.get(startIndex);
		MContainer<?> parentContainer = sourceNode.mdfGetParentContainer();
		
		// When the source has no parent container, only direct children whose type and reuse
		// sequence match the first path step qualify.
		if (parentContainer == null) {
			// Only the direct children are searched
			List<MContainer<?>> containersToCheck = new ArrayList<MContainer<?>>(
					instance.mdfGetChildContainer());
			for (MContainer<?> sub : containersToCheck) {
				if (sub.mdfGetContainerType() == containerType
						&& sub.mdfGetLocalReuseSequence() == nextPathStep) {
					return sub;
				}
			}
			return null;
		}

		// The search goes depth-first with one path step per level. A match is accepted only if
		// the child's reuse sequence matches and the found container's parent has the same type as
		// the source's parent.
		for (MContainer<?> container : instance.mdfGetChildContainer()) {
			MContainer<?> found = findContainerByPath(container, containerType,
					pathFromSourceToTop, sourceNode, startIndex + 1);
			if (found != null) {
				if (container.mdfGetLocalReuseSequence() == nextPathStep) {
					MContainer<?> foundParent = found.mdfGetParentContainer();
					if (foundParent == null) {
						Log.warning("A container to sync was found which is not part of model hierarchy {0}", found.getUUID());
						continue;
					}
					if (parentContainer.mdfGetContainerType().equals(foundParent.mdfGetContainerType())) {
						return found;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Collect from the top for every container the LRS to the root node.
	 */
	private static List<Integer> buildReusePath(MContainer<?> destCont,
			MContainer<?> topNode) {
		// A container with no parent, or one that never reaches topNode, yields a one-element path
		// holding only its own reuse sequence.
		if (destCont.mdfGetParentContainer() == null) {
			// Special case: there is no parent-container.
			return Collections.<Integer> singletonList(destCont
					.mdfGetLocalReuseSequence());
		}

		List<Integer> reuseArray = new ArrayList<Integer>();
		MContainer<?> current = destCont;
		while (current != topNode) {
			if (current == null){
				return Collections.<Integer> singletonList(destCont
						.mdfGetLocalReuseSequence());				
			} else {
				reuseArray.add(current.mdfGetLocalReuseSequence());
			}
			current = current.mdfGetParentContainer();
		}
		// the path was collected bottom-up, so it is reversed to start at the
		// top.
		Collections.reverse(reuseArray);
		return reuseArray;
	}

	/**
	 * Load ISyncValidator classes
	 */
	private static Map<Class<?>, Set<IMDFSyncValidator>> syncValidators = null;


	/**
	 * {@inheritDoc}
	 */
	public boolean isSyncedArtifact(MDFObject targetObject,
			CloneEnvironment cloneEnvironment) {
		// Validators are loaded on first use and shared statically by all container types. If the
		// activator is missing, the map stays empty and everything counts as synchronised.
		if (syncValidators == null) {
			loadSyncValidators();
		}
		if (targetObject != null) {
			Class<?> clazz = targetObject.mdfGetInterfaceClass();
			if (syncValidators != null
					&& syncValidators.containsKey(clazz)) {
				for (IMDFSyncValidator validator : syncValidators
						.get(clazz)) {
					// Return false if any validator returns false
					if (!validator.syncArtifact(targetObject, cloneEnvironment)) {
						return false;
					}
				}
			}
		}
		// default if not validated: true
		return true;
	}

	/**
	 * Removes the content object from the relation of the container object.
	 * For single-valued relations the synchronization of the container of the
	 * previous value is disabled while the relation is reset.
	 */
	private static void removeRelationValue(MDFObject containerObject,
			String containerRelation, MDFObject contentObject) {

		Object reset = containerObject.mdfGetValue(containerRelation);
		if (reset instanceof Collection<?>) {
			((Collection<?>) reset).remove(contentObject);			
		} else {
			MContainerImpl<?> containerImpl = null;
			if (reset instanceof MDFObject) {
				containerImpl = (MContainerImpl<?>) ((MDFObject) reset)
						.mdfGetMDFContainer();
			}

			if (containerImpl != null) {
				containerImpl._synchronizationDisabledCount++;
			}
			try {

				containerObject.mdfSetValue(containerRelation, null);
			} finally {
				if (containerImpl != null) {
					containerImpl._synchronizationDisabledCount--;
				}
			}
		}				
	}

	@SuppressWarnings("unchecked")
	private static void addRelationValue(final MDFObject containerObject,
			final String containerRelation, final int position, final MDFObject contentObject) {
		
		final RefusedActionListener listener = new RefusedActionListener();
		containerObject.mdfGetOutermostPackage().addMDFRefusedActionListener(listener);
		
		((MDFOutermostPackageImpl)containerObject.mdfGetOutermostPackage()).runWithTemporaryEnabledAuthority(new ICallable<Void,RuntimeException>(){
			public Void call() {
				try {
					Object reset = containerObject.mdfGetValue(containerRelation);
					if (reset instanceof Collection<?>) {
						if (!((Collection<?>) reset).contains(contentObject)) {
							// The positional insert requires the value to be a List and position
							// to be no greater than the size. A negative or larger position
							// appends instead.
							if (position>=0 && ((Collection<?>) reset).size()>=position ) {
								((List<Object>) reset).add(position,contentObject);							
							}
							else {
								((Collection<Object>) reset).add(contentObject);
							}
						}
					}
					else {
						MContainerImpl<?> containerImpl = null;
						if (reset instanceof MDFObject) {
							containerImpl = (MContainerImpl<?>) ((MDFObject) reset)
									.mdfGetMDFContainer();
						}
						if (containerImpl != null) {
							containerImpl._synchronizationDisabledCount++;
						}
						try {
							containerObject.mdfSetValue(containerRelation, contentObject);
						}
						finally {
							if (containerImpl != null) {
								containerImpl._synchronizationDisabledCount--;
							}
						}
					}
				}
				finally {
					containerObject.mdfGetOutermostPackage().removeMDFRefusedActionListener(listener);
				}
				if (listener.hasActionRefused()) {
					throw new GIllegalModelAccessException(
							"Error performing container sync. ", containerObject);
				}
				return null;
			}
		});				
	}
	
	/**
	 * {@inheritDoc}
	 */
	public MContainerType<T_RootType> mdfGetContainerType() {
		return this;
	}

	/**
	 * @see MContainerType#mdfIsHeadRevision()
	 */
	public boolean mdfIsHeadRevision() {
		if (_outermostPackage.isTimeSliceActive()) {
			_outermostPackage.checkTimeSliceTransaction(false);
			if (!isShadowObject()) {
				aquireTimeSliceReadLock();
				MContainerTypeImpl<T_RootType> containerTypeShadow = _outermostPackage.getShadowArtifact(this, false);
				if (containerTypeShadow != null) {
					releaseTimeSliceReadLock();
					return containerTypeShadow.mdfIsHeadRevision();
				}
			}
		}

		try {
			return headRevision;
		} finally {
			if (_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
				releaseTimeSliceReadLock();
			}			
		}
	}

	/**
	 * @param headRevision
	 *            the headRevision to set
	 */
	public void mdfSetHeadRevision(boolean headRevision) {
		if (_outermostPackage.isTimeSliceActive()) {
			_outermostPackage.checkTimeSliceTransaction(true);
			if (!isShadowObject()) {
				MContainerTypeImpl<T_RootType> containerTypeShadow = _outermostPackage
						.getShadowArtifact(this, true);
				containerTypeShadow.mdfSetHeadRevision(headRevision);
				return;
			}
		}
		this.headRevision = headRevision;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setUUID(String uuid) {
		if (_outermostPackage.isTimeSliceActive()) {
			_outermostPackage.checkTimeSliceTransaction(true);
			if (!isShadowObject()) {
				MContainerTypeImpl<T_RootType> containerTypeShadow = _outermostPackage
						.getShadowArtifact(this, true);
				containerTypeShadow.setUUID(uuid);
				return;
			}
		}

		String oldUUID = getUUID();
		// Setting the current UUID again does nothing. Otherwise the old registration is removed
		// before the change and the new one added after it, so the package never keeps a stale
		// key.
		if (uuid != null && uuid.equals(oldUUID)) {
			return;
		}
		if (oldUUID != null) {
			mdfGetOutermostPackage().removeReusableContainer(getReferenceObjectForTimeSlice(this));
		}
		validateUUID(uuid);
		super.setUUID(uuid);
		if (uuid != null) {
			mdfGetOutermostPackage().addReusableContainer(getReferenceObjectForTimeSlice(this));
		}
	}

	private void validateUUID(String uuid) {
		if (uuid == null) {
			return;
		}
		if (!ComposedUUIDUtil.isLRSSet(uuid)) {
			return;
		}
		// A container type's UUID must not carry a local reuse sequence. Only instances do.
		throw new MDFRuntimeException("ContainerType with LRS is invalid.");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public MContainerType<T_RootType> clone() {
		@SuppressWarnings("unchecked")
		MContainerTypeImpl<T_RootType> clone = (MContainerTypeImpl<T_RootType>) super
				.clone();
		// The clone gets its own empty instance set, so adding to it never affects the original.
		// Revision and branch are cleared for the caller to set.
		clone.instances = new HashSet<MContainerInstance<T_RootType>>();
		// remove the revision and branch.
		clone._revision = null;
		clone.branch = null;
		return clone;
	}
	
	/**
	 * Implementation of {@link MContainerType#mdfCreateNewRevisionBranch(String, String)}.
	 */
	public MContainerType<T_RootType> mdfCreateNewRevisionBranch(String revision, String branchUUID) {
		MContainerTypeImpl<T_RootType> clone = (MContainerTypeImpl<T_RootType>)
				new MContainerTypeImpl<T_RootType>(mdfGetRootType(), mdfGetOutermostPackage());
		// Important: take the new instance of revision and branch!
		ComposedUUID uuid = ComposedUUIDParser.parseComposedUUID(this.getUUID());
		uuid.setRevision(revision);
		uuid.setBranchUUID(branchUUID);
		clone.setUUID(uuid.getVersionID());
		clone.mdfSetRevision(revision);
		clone.mdfSetBranch(branchUUID);		
		return clone;
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	public boolean mdfMorphToRevisionBranch(String revisionID, String branchUUID, boolean removeObjects) {
		if (_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
			_outermostPackage.checkTimeSliceTransaction(true);
			MContainerTypeImpl<T_RootType> containerTypeShadow = _outermostPackage
					.getShadowArtifact(this, true);
			return containerTypeShadow.mdfMorphToRevisionBranch(revisionID, branchUUID, removeObjects);
		}
		// Early out.
		if (ObjectUtils.equalsSafely(this._revision, revisionID)
				&& ObjectUtils.equalsSafely(this.branch, branchUUID)) {
			return false;
		}

		// If instances should remain reference them in a clone.
		if (!removeObjects) {
			MContainerTypeImpl<T_RootType> containerTypeImpl = (MContainerTypeImpl<T_RootType>)clone();
			containerTypeImpl.instances = instances;
			Collection<MContainerInstance<T_RootType>> containerInstances = containerTypeImpl
					.mdfGetInstances();
			for(MContainerInstance<T_RootType> containerInstance : containerInstances){
			    ((MContainerInstanceImpl<T_RootType>)containerInstance).mdfSetContainerType(containerTypeImpl);			
			}
			this.instances = null;
		}
		
		this._revision = revisionID;
		this.branch = branchUUID;
		ComposedUUID uuid = ComposedUUIDParser.parseComposedUUID(this.getUUID());
		uuid.setRevision(revisionID);
		uuid.setBranchUUID(branchUUID);
		// The morphed UUID is marked as root before it is set. All contained objects, and those of
		// the remaining instances, are then updated to derive their UUIDs from the new one.
		uuid.setRoot(true);
		this.setUUID(uuid.toString());
		
		for (MDFObject obj : this.mdfGetContained()) {
			((MDFObjectImpl) obj).mdfUpdateUUIDForContainer();
		}
		
		Collection<MContainerInstance<T_RootType>> instancesCollection = this
				.mdfGetInstances();
		for (MContainerInstance<T_RootType> instance : instancesCollection) {
			for (MDFObject obj : instance.mdfGetContained()) {
				((MDFObjectImpl) obj).mdfUpdateUUIDForContainer();
			}
		}

		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	public void mdfInternalRemoveContainer() {
		if (_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
			_outermostPackage.checkTimeSliceTransaction(true);
			MContainerTypeImpl<T_RootType> containerTypeShadow = _outermostPackage
					.getShadowArtifact(this, true);
			containerTypeShadow.mdfInternalRemoveContainer();
			return;
		}
		mdfSetParentContainer(null);
		for (MContainer<?> c : mdfGetChildContainer().toArray(
				new MContainer<?>[0])) {
			mdfRemoveChildContainer(c);
		}

		mdfGetOutermostPackage().removeReusableContainer(getReferenceObjectForTimeSlice(this));
	}

	/**
	 * Initializes all the MDFSyncValidator
	 */
	private void loadSyncValidators() {
		syncValidators = new HashMap<Class<?>, Set<IMDFSyncValidator>>();
		try {
			if (MDFActivator.getDefault() != null) {
				BundleContext context = MDFActivator.getDefault().getBundle()
						.getBundleContext();
				ServiceReference[] refs = context.getServiceReferences(
						IMDFSyncValidator.class.getName(), null);
				if (refs != null) {
					for (ServiceReference ref : refs) {
						Object obj = context.getService(ref);
						if (obj instanceof IMDFSyncValidator) {
							IMDFSyncValidator v = (IMDFSyncValidator) obj;
							for (Class<?> model : v.getClassesForSyncValidator()) {
								if (syncValidators.containsKey(model)) {
									syncValidators.get(model).add(v);
								} else {
									Set<IMDFSyncValidator> set = new HashSet<IMDFSyncValidator>();
									set.add(v);
									syncValidators.put(model, set);
								}
							}
						}
					}
				} else {
					return;
				}
			}
		} catch (InvalidSyntaxException e) {
			Log.logException("null-filter must not cause and error. Check call to getServiceReferences()!",e);
		}
	}

	/**
	 * Returns only the ObjectUUID from the root-object UUID. ContainerUUID and
	 * versionID are stripped.
	 */
	public String mdfGetObjectUUID() {
		ComposedUUID uuid = ComposedUUIDParser.parseComposedUUID(this.getUUID());
		return uuid.getObjectUUID();
	}

	/**
	 * Copies references TO this object (either from the workspace or through
	 * the workspace if there are reuse references) get also created at clone.
	 * 
	 * @param origObj
	 *            The source-object, which provides the original references.
	 * @param copyTo
	 *            Object to copy the references to.
	 */
	public static void mergeExternalRelationsWithReuses(MDFObject origObj,
			MDFObject copyTo) {
		copyReferencesToReuse(origObj, copyTo);

		final Map<String, MDFObject> reusesByUUID = new HashMap<String, MDFObject>();

		MDFObjectUtil.executeForEachChild(copyTo,
				new CallableAdapter<Void, MDFObject, RuntimeException>() {
					public Void call() {
						// index the children by their UUID without context
						ComposedUUID uuid = ComposedUUIDParser
								.parseComposedUUID(_input.getUUID());
						uuid.setContextUUID(null);
						reusesByUUID.put(uuid.toString(), _input);
						return null;
					}
				});
		MDFObjectUtil.executeForEachChild(origObj,
				new CallableAdapter<Void, MDFObject, RuntimeException>() {
					public Void call() {
						ComposedUUID uuid = ComposedUUIDParser
								.parseComposedUUID(_input.getUUID());
						uuid.setContextUUID(null);
						MDFObject copyToObj = reusesByUUID.get(uuid.toString());
						if (copyToObj != null) {
							copyReferencesToReuse(_input, copyToObj);
						}
						return null;
					}
				});
	}

	/**
	 * Copies the instance-of references of an object to another object.
	 * @param origObj the object providing the references
	 * @param copyTo the element to copy the references to
	 */
	@SuppressWarnings("unchecked")
	private static void copyReferencesToReuse(MDFObject origObj, MDFObject copyTo) {
		Iterator<MDFReference> iter = origObj
				.mdfCreateReferenceIterator(EnumSet.of(MDFReferenceIteratorKind.INSTANCE_OF));
		while (iter.hasNext()) {
			MDFReference ref = iter.next();
			if (ref.getTarget() instanceof Collection<?>) {
				Collection<MDFObject> newOpposite = (Collection<MDFObject>) copyTo
								.mdfGetValue(ref.getRoleName());
				Iterator<MDFObject> multipleRefs = ((Collection<MDFObject>) ref
						.getTarget()).iterator();
				while (multipleRefs.hasNext()) {
					MDFObject cachedCheck = multipleRefs.next();
					// For relations that are single-valued on the source side, each reference is
					// taken out of the original as it is copied. This keeps only one link.
					if (!ref.getRelationInfo().isToSourceMultiple()) {
						// there is only one link from the left to the right
						// side. Remove the old one.
						multipleRefs.remove();
					}
					if (newOpposite.contains(cachedCheck)
							|| cachedCheck.refIsRemoved()) {
						// already added or removed from model.
					} else {
						MContainerImpl<?> containerImpl = (MContainerImpl<?>) copyTo
								.mdfGetMDFContainer();

						// Synchronisation of the target's container is paused, so the copied
						// reference does not spread to other reuses.
						if (containerImpl != null) {
							containerImpl.deactivateSynchronization();
							newOpposite.add(cachedCheck);
							containerImpl.activateSynchronization();
						} else {
							newOpposite.add(cachedCheck);
						}
					}
				}
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void registered(MDFOutermostPackage pckg) {
		// nothing to do here
	}

	/**
	 * {@inheritDoc}
	 */
	public void deregistered(MDFOutermostPackage pckg) {
		// nothing to do here
	}

	public void handleBranch(MContainer<?> container,
			MDFBranchChange<MContainer<?>> change) {
		// nothing to do here
	}

	public void handeContextMapping(MContainer<?> container,
			MDFContextMappingChange<MContainer<?>> change) {
		// nothing to do here
	}

	public void handleObjectFlagChange(MContainer<?> container,
			MDFObjectFlagChange<MContainer<?>> change) {
		// nothing to do here
	}

	public void handleContainerChange(MContainer<?> container,
			MDFContainerChange<MContainer<?>> change) {
		// nothing to do here
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean createContextCopyWhileCloning(MDFObject copyFrom,
			MContainer<?> destinationContainer, MContainer<?> instance) {
		
		// Ask the registered sync validators whether a context copy is needed.
		if (copyFrom != null) {			
			if (syncValidators == null) {
				loadSyncValidators();
			}
			Class<?> clazz = copyFrom.mdfGetInterfaceClass();
			if (syncValidators != null
					&& syncValidators.containsKey(clazz)) {
				for (IMDFSyncValidator validator : syncValidators
						.get(clazz)) {
					if (validator
							.needContextCopy(copyFrom, destinationContainer, instance)) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isRelationIsHandledLikeTypeOf(MDFObject sourceObject, String relationName, MDFObject targetObject) {
		if (targetObject != null) {			
			if (syncValidators == null) {
				loadSyncValidators();
			}
			Class<?> clazz = sourceObject.mdfGetInterfaceClass();
			if (syncValidators != null
					&& syncValidators.containsKey(clazz)) {
				for (IMDFSyncValidator validator : syncValidators
						.get(clazz)) {
					if (validator
							.isRelationHandledLikeTypeOf(sourceObject, relationName,
									targetObject)) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void mdfUpdateUUIDForContainerType(String uuid, boolean updateContained) {
		if (this._outermostPackage.isTimeSliceActive() && !isShadowObject()) {
			_outermostPackage.checkTimeSliceTransaction(true);
			MContainerTypeImpl<T_RootType> containerTypeShadow = _outermostPackage.getShadowArtifact(this, true);
			containerTypeShadow.mdfUpdateUUIDForContainerType(uuid, updateContained);
		} else {
			this._uuid = uuid;

			Map<String, String> uuidMap = new HashMap<String, String>();

			for (MContainerInstance<T_RootType> instance : this.mdfGetInstances()) {
				if (updateContained) {
					for (MDFObject obj : instance.mdfGetContained()) {
						MDFObjectImpl objImpl = (MDFObjectImpl) obj;
						if (obj.mdfIsMDFContainerRoot()) {
							objImpl.mdfUpdateUUIDForContainer();
						} else {
							// only update the reuses
							String originalVersionID = obj.mdfGetVersionID();
							String newObjectID = uuidMap.get(originalVersionID);
							if (newObjectID == null) {
								newObjectID = UUIDFactory.createUUID();
								uuidMap.put(originalVersionID, newObjectID);
							}
							objImpl.mdfInternalSetUUIDWithoutCheck(MDFObjectUtil.composeUUID(
									instance, false, newObjectID));
						}
					}
				} else {
					((MDFObjectImpl) instance.mdfGetRoot()).mdfUpdateUUIDForContainer();
				}
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	public long calcualateMemoryUsage() {
		long memory = MDFSizeCalculationUtil.addPadding(super.calcualateMemoryUsage());
		// add the object pointer size for field: instances
		memory += MDFSizeCalculationUtil.OBJECT_POINTER_SIZE;
		
		// add the sizes of branch and revision
		if(this.branch != null)
			memory += MDFSizeCalculationUtil.calculateSizeOfString(branch);
		
		if(this._revision != null)
			memory += MDFSizeCalculationUtil.calculateSizeOfString(_revision);
		
		// One byte is counted for the boolean headRevision field.
		memory++;	// boolean headrevision;
		
		if(instances != null) {
			// The size calculation assumes instances is a plain HashSet.
			memory += MDFSizeCalculationUtil.calculateSizeOfHashSet((HashSet<MContainerInstance<T_RootType>>) instances);
		}		
		return memory;
	}
	
	public boolean notifyForIntermediateEvents() {
		return true;
	}
	
	@SuppressWarnings("unchecked")
	public IShadowableObject createShadow() {
		MContainerTypeImpl<T_RootType> shadow = (MContainerTypeImpl<T_RootType>)super.createShadow();
		if (shadow.instances!=null) {
			// When this object is itself a shadow, its instances are already a
			// ModificationLoggingSet. The new shadow copies the wrapped set but keeps the same
			// original, so every level of shadow compares against the one live collection.
			if (isShadowObject()) {
				// create a clone of the changed collection with the original as
				// reference
				Set<MContainerInstance<T_RootType>> nonShadowedInstances = (Set<MContainerInstance<T_RootType>>) ((ModificationLoggingSet<MContainerInstance<T_RootType>>) instances)
						.getWrappedCollection();		
				shadow.instances = new ModificationLoggingSet<MContainerInstance<T_RootType>>((Set<MContainerInstance<T_RootType>>)((HashSet<MContainerInstance<T_RootType>>) nonShadowedInstances).clone(),
						(Set<MContainerInstance<T_RootType>>) ((ModificationLoggingSet<MContainerInstance<T_RootType>>) instances)
						.getOriginal());				
												
			}
			else {
				// Outside a shadow, the shadow's set starts as a copy of the live set and records
				// the live set as its original, so commit can tell whether the live set has been
				// replaced in the meantime.
				shadow.instances = new ModificationLoggingSet<MContainerInstance<T_RootType>>((Set<MContainerInstance<T_RootType>>)((HashSet<MContainerInstance<T_RootType>>) instances).clone(),
							(Set<MContainerInstance<T_RootType>>) instances);				
			}
		}
		return shadow;
	}

}
