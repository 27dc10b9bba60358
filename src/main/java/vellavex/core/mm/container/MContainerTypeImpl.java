package vellavex.core.mm.container;

import vellavex.core.mm.container.lrs.LRSUtil;
import vellavex.core.mm.container.sync.MDFReuseSyncHint;
import vellavex.log.Log;
import vellavex.mdf.IMDFSyncValidator;
import vellavex.mdf.MDFActivator;
import vellavex.mdf.scope.IMDFScopeHandler;
import vellavex.utilities.Pair;
import vellavex.utilities.concurrent.CallableAdapter;
import vellavex.utilities.concurrent.ICallable;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;
import vellavex.uuid.ComposedUUIDUtil;
import vellavex.uuid.UUIDFactory;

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
import java.util.function.UnaryOperator;

import javax.jmi.model.AttributeKind;
import javax.jmi.model.AttributeKindEnum;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

import ru.jallezo.mdf.ext.IMContainerStructuredSync;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;
import ru.jallezo.mdf.ext.MDFFile;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFReuseUnit;
import ru.jallezo.mdf.ext.TimeSliceMode;
import ru.jallezo.mdf.ext.event.MDFRefusedObjectChangeAction;
import ru.jallezo.mdf.impl.CloneEnvironment;
import ru.jallezo.mdf.impl.IAuthorityRepositoryService;
import ru.jallezo.mdf.impl.IgnoreCheckInStatesAndLocksResult;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFReference;
import ru.jallezo.mdf.impl.MDFReferenceIteratorKind;
import ru.jallezo.mdf.impl.MDFRelationInfo;
import ru.jallezo.mdf.impl.MDFSizeCalculationUtil;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.IModificationLoggingCollection;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.ModificationLoggingSet;

import vi.mdf.nodsl.base.ReferencedByCodeGenerator;
import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.internal.InternalMDFObject;
import vi.mdf.nodsl.modeling.util.container.MContainerUtil;
import vi.mdf.nodsl.modeling.util.container.MDFContainerUtil;
import vi.mdf.nodsl.modeling.util.event.AbstractMDFRefusedActionListener;

@Deprecated
@ReferencedByCodeGenerator(since="?")
public class MContainerTypeImpl<T_RootType extends MDFObject> extends MContainerImpl<T_RootType> implements MContainerType<T_RootType>, IModelChangeVisitor<MContainer<?>> {

	/**
	 * Closeable whose close does nothing, returned by disableFileRenaming so a single
	 * try-with-resources block serves file and non-file destinations alike.
	 */
	private static final MDFAutoCloseable NO_OP = () -> {
	};
	private String _branch;
	/**
	 * Instances of this type. The field is null when there are none, and the add and remove
	 * helpers keep a single element as a Collections.singleton. Larger sets are a HashSet, and in
	 * a time-slice shadow the set is the logging set built by createShadowSet.
	 * internalAddInstanceWithoutCheck starts a HashSet even for one element.
	 */
	private Set<MContainerInstance<T_RootType>> _instances;
	private String _revision;

	private boolean _headRevision;

	/**
	 * Toggled by deactivateSynchronization and activateSynchronization and read by
	 * synchronizationDisabled, next to the inherited _synchronizationDisabledCount and the
	 * package-wide isSyncContainers switch. Unlike the counter it does not nest: one activate
	 * undoes any number of deactivates.
	 */
	private boolean _synchronizationEnabled = true;
	
	/**
	 * True only on the time-slice shadow copy; shadows skip the forward-to-shadow branch in every
	 * accessor, which stops that forwarding from recursing into itself.
	 */
	private boolean _shadowObject = false;

	/**
	 * Static map from model interface class to the IMDFSyncValidator services registered for it,
	 * shared by all container types; it is null until initSyncValidators first runs.
	 */
	private static Map<Class<?>, Set<IMDFSyncValidator>> _class2syncValidators;
	
    @SuppressWarnings("unchecked")
	@Deprecated
    public MContainerTypeImpl(final Class<T_RootType> rootType, final MDFOutermostPackage outermostPackage) {
    	super(outermostPackage);
    }

    @ReferencedByCodeGenerator(since="?")
    public MContainerTypeImpl(final MDFOutermostPackage outermostPackage) {
    	super(outermostPackage);
    }

    /**
     * Assigns _uuid directly instead of calling setUUID, so this constructor neither registers the
     * type as a reusable container with the package nor applies the LRS check of
     * checkValidContainerTypeUUID.
     */
    @SuppressWarnings("unchecked")
	public MContainerTypeImpl(final MDFOutermostPackage outermostPackage, String uuid, String branch, String revision) {
    	super(outermostPackage);
    	_uuid = uuid;
		_branch = branch;
    	_revision = revision;
    }

    @Override
	@SuppressWarnings("unchecked")
	public <T_DestinationRootType extends MDFObject> MContainerType<T_DestinationRootType> castTo(
			Class<T_DestinationRootType> elementType) {
		return (MContainerType<T_DestinationRootType>) super.castTo(elementType);
	}
    
	/**
	 * Read pattern shared by the getters. Inside an active time slice, the non-shadow object
	 * checks the transaction in read mode, takes the time-slice read lock and looks up an existing
	 * shadow without creating one. If a shadow exists, the lock is released before delegating to
	 * it; otherwise the local field is returned and the lock is released in finally.
	 */
	@Override
	public String mdfGetBranch() {
		if (_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
			_outermostPackage.checkTimeSliceTransaction(false);
			aquireTimeSliceReadLock();
			// Passing false only looks up a shadow; a null result sends the read to this object's
			// own field.
			MContainerTypeImpl<T_RootType> shadow = _outermostPackage.getShadowArtifact(this, false);
			if (shadow != null) {
				releaseTimeSliceReadLock();
    			return shadow.mdfGetBranch();
    		}
    	}
    	try {
    		return _branch;
    	} finally {
    		releaseTimeSliceReadLock();
    	}
	}

	/**
	 * Returns a read-only view rather than the internal set, and an empty set when _instances is
	 * null, so callers get no null. The view wraps the set object present at call time; when the
	 * add or remove helpers later swap _instances for a new set, an older view does not see that
	 * change.
	 */
	@Override
	public synchronized Collection<MContainerInstance<T_RootType>> mdfGetInstances() {
		if (_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
			_outermostPackage.checkTimeSliceTransaction(false);
			aquireTimeSliceReadLock();
			MContainerTypeImpl<T_RootType> shadow = _outermostPackage.getShadowArtifact(this, false);
			if (shadow != null) {
				releaseTimeSliceReadLock();
    			return shadow.mdfGetInstances();
    		}
    	}
    	try {
    		if (_instances == null) {
    			return Collections.emptySet();
    		} else  {
    			return Collections.unmodifiableCollection(_instances);
    		}
    	} finally {
    		releaseTimeSliceReadLock();
    	}
	}

	/**
	 * Uses the same shadow forwarding as mdfGetInstances but counts a null set as zero without
	 * building a view; handleOpenAssociation uses it to test whether a type has more than one
	 * instance.
	 */
	@Override
	public int mdfGetInstancesSize() {
		if (_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
			_outermostPackage.checkTimeSliceTransaction(false);
			aquireTimeSliceReadLock();
			MContainerTypeImpl<T_RootType> shadow = _outermostPackage.getShadowArtifact(this, false);
			if (shadow != null) {
				releaseTimeSliceReadLock();
    			return shadow.mdfGetInstancesSize();
    		}
    	}
    	try {
    		if (_instances == null) {
    			return 0;
    		} else  {
    			return _instances.size();
    		}
    	} finally {
    		releaseTimeSliceReadLock();
    	}
	}

	/**
	 * Adds with syncInstance true, so a newly added instance also takes over this type's name.
	 */
	@Override
	public synchronized boolean mdfAddInstance(MContainerInstance<?> instance) {
		return mdfAddInstance(instance, true);
	}
	
	/**
	 * Write pattern shared by the setters: inside an active time slice, the non-shadow object
	 * checks the transaction in write mode and forwards to a shadow created on demand, where the
	 * change waits for commit. Otherwise the instance is added and pointed back to this type's
	 * time-slice reference object. Only when it was new is its root registered for a reuse
	 * checkout-state check, its name synced if requested, and the root passed to
	 * lockAfterNewReuse.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public synchronized boolean mdfAddInstance(MContainerInstance<?> instance, boolean syncInstance) {
		if (_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
			_outermostPackage.checkTimeSliceTransaction(true);
			MContainerTypeImpl<T_RootType> shadow = _outermostPackage.getShadowArtifact(this, true);
			return shadow.mdfAddInstance(instance, syncInstance);
		}
		boolean wasAdded = internalAddToInstances((MContainerInstance<T_RootType>) instance);
		((MContainerInstanceImpl) instance).mdfSetContainerType(getReferenceObjectForTimeSlice(this));
		if (wasAdded) {
			MDFObject instanceRoot = instance.mdfGetRoot();
			// size() > 1 after the add means another instance already existed. Example: with one
			// existing instance, the new one makes the size 2 and its reuse root is registered;
			// the very first instance is never registered here.
			if (instanceRoot instanceof MDFReuseUnit && _instances.size() > 1) {
				_outermostPackage.registerForReuseUnitCheckoutStateCheck((MDFReuseUnit) instanceRoot);
			}
			if (syncInstance) {
				instance.mdfSetName(mdfGetName());
			}
			if (instanceRoot != null) {
				lockAfterNewReuse(instanceRoot);
			}
		}
		return wasAdded;
	}

	/**
	 * Skips the time-slice forwarding and the name, checkout-state and lock bookkeeping of
	 * mdfAddInstance. When no set exists yet it starts a HashSet rather than a singleton, and it
	 * sets the instance's type through the unchecked setter.
	 */
	public void internalAddInstanceWithoutCheck(MContainerInstance<?> instance) {
		if (_instances == null) {
			_instances = new HashSet<>();
		}
		_instances.add((MContainerInstance<T_RootType>) instance);
		((MContainerInstanceImpl) instance).internalSetContainerTypeWithoutCheck(this);
	}

	/**
	 * Requests locks for the new reuse in all contexts only while the package both holds an
	 * IgnoreCheckInStatesAndLocksResult and has access checking switched on; otherwise nothing is
	 * requested.
	 */
	private void lockAfterNewReuse(MDFObject instanceRoot) {
		IgnoreCheckInStatesAndLocksResult ignoreCheckInStatesAndLocksResult = _outermostPackage.getIgnoreCheckInStatesAndLocksResult();
		if (ignoreCheckInStatesAndLocksResult == null || !_outermostPackage.isCheckAccess()) {
			return;
		}
		ignoreCheckInStatesAndLocksResult.addAllContextsLockRequestForReuse(this, instanceRoot);
	}

	/**
	 * Adds to the set with time-slice forwarding only; unlike mdfAddInstance it sets no
	 * back-reference or name and registers no checkout-state check or lock.
	 */
	public synchronized boolean mdfInternalAddInstance(MContainerInstance<T_RootType> instance) {
		if (_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
			_outermostPackage.checkTimeSliceTransaction(true);
			MContainerTypeImpl<T_RootType> shadow = _outermostPackage.getShadowArtifact(this, true);
			return shadow.mdfInternalAddInstance(instance);
		}
		return internalAddToInstances(instance);
	}

	/**
	 * Adds while keeping the compact form and returns whether the set changed. From null, a shadow
	 * that has an original gets a logging shadow set, whose recorded additions commit can replay;
	 * anything else gets a singleton. From a singleton, a duplicate returns false, otherwise both
	 * elements are copied into a new HashSet. A larger set returns the result of its own add.
	 */
	private boolean internalAddToInstances(MContainerInstance<T_RootType> instance) {
		if (_instances == null) {
			if (isShadowObject() && _outermostPackage.getOriginalForShadow(this) != null) {
				_instances = createShadowSet(new HashSet<>(), null, null);
				_instances.add(instance);
			} else {
				_instances = Collections.singleton(instance);
			}
		} else if (isSingleton(_instances)) {
			if (_instances.contains(instance)) {
				return false;
			}
			Set<MContainerInstance<T_RootType>> instances = new HashSet<>();
			instances.addAll(_instances);
			instances.add(instance);
			_instances = instances;
		} else {
			return _instances.add(instance);
		}
		return true;
	}

	/**
	 * Expects _instances to be non-null, which mdfRemoveInstance checks first. Removing the
	 * element of a singleton resets the field to null. Example: a HashSet of two loses one, its
	 * size becomes 1, and switchToSingletonSetIfNecessary swaps it for a singleton of the
	 * remaining instance.
	 */
	private boolean internalRemoveFromInstances(MContainerInstance<T_RootType> instance) {
		if (isSingleton(_instances)) {
			if (!_instances.contains(instance)) {
				return false;
			}
			_instances = null;
		} else {
			boolean remove = _instances.remove(instance);
			switchToSingletonSetIfNecessary();
			return remove;
		}
		return true;
	}

	/**
	 * Logging collections are left as they are, because commit recognises them by type and adopts
	 * or replays their recorded operations; a plain singleton in their place would carry no such
	 * record.
	 */
	private void switchToSingletonSetIfNecessary() {
		if (_instances.size() == 1 && !(_instances instanceof IModificationLoggingCollection)) {
			_instances = Collections.singleton(_instances.iterator().next());
		}
	}

	/**
	 * Copies a shadow's state back. If the shadow's set is a logging collection whose original is
	 * still this object's current set, the shadow's wrapped set is adopted and compacted. If this
	 * object's set is a different object, the logged modifications are replayed onto it instead. A
	 * shadow without a logging set leaves _instances unchanged, while branch, revision and head
	 * flag are always taken over.
	 */
	@Override
	public void commit(IShadowableObject shadowArtifact) {
		super.commit(shadowArtifact);
		MContainerTypeImpl<T_RootType> shadow = (MContainerTypeImpl<T_RootType>) shadowArtifact;
		if (shadow._instances instanceof IModificationLoggingCollection) {
			IModificationLoggingCollection<Set<MContainerInstance<T_RootType>>, MContainerInstance<T_RootType>> modificationLoggingSet = (IModificationLoggingCollection<Set<MContainerInstance<T_RootType>>, MContainerInstance<T_RootType>>) shadow._instances;
			if (_instances == modificationLoggingSet.getOriginal()) {
				_instances = modificationLoggingSet.getWrappedCollection();
				switchToSingletonSetIfNecessary();
			} else {
				modificationLoggingSet.replayModifications(_instances);
			}
		}
		_branch = shadow._branch;
		_revision = shadow._revision;
		_headRevision = shadow._headRevision;
	}

	/**
	 * Forwards to the shadow inside a time slice and returns false for a type that has no
	 * instances; the removed instance's back-reference to this type is not cleared here.
	 */
	@Override
	public synchronized boolean mdfRemoveInstance(MContainerInstance<?> instance) {
		if (_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
			_outermostPackage.checkTimeSliceTransaction(true);
			MContainerTypeImpl<T_RootType> shadow = _outermostPackage.getShadowArtifact(this, true);
			return shadow.mdfRemoveInstance(instance);
		}
		if (_instances == null) {
			return false;
		} else {
			return internalRemoveFromInstances((MContainerInstance<T_RootType>) instance);
		}
	}

	/**
	 * Same read forwarding as mdfGetBranch, except that the finally block releases the read lock
	 * only under the same time-slice condition under which it was taken.
	 */
	@Override
	public String mdfGetRevision() {
		if (_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
			_outermostPackage.checkTimeSliceTransaction(false);
			aquireTimeSliceReadLock();
			MContainerTypeImpl<T_RootType> shadow = _outermostPackage.getShadowArtifact(this, false);
			if (shadow != null) {
				releaseTimeSliceReadLock();
    			return shadow.mdfGetRevision();
    		}
    	}
		try {
			return _revision;
		} finally {
			if(_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
				releaseTimeSliceReadLock();
			}
		}
	}

	/**
	 * Inside a time slice the value goes to a shadow created on demand, and this object's field
	 * stays as it was until commit copies the shadow's branch back.
	 */
	@Override
	public void mdfSetBranch(String branch) {
		if (_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
			_outermostPackage.checkTimeSliceTransaction(true);
			MContainerTypeImpl<T_RootType> shadow = _outermostPackage.getShadowArtifact(this, true);
			shadow.mdfSetBranch(branch);
		} else {
			_branch = branch;
		}
	}

	/**
	 * Same shadow write forwarding as mdfSetBranch; commit later copies the revision over.
	 */
	@Override
	public void mdfSetRevision(String revision) {
		if(_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
			_outermostPackage.checkTimeSliceTransaction(true);
			MContainerTypeImpl<T_RootType> shadow = _outermostPackage.getShadowArtifact(this, true);
			shadow.mdfSetRevision(revision);
		} else {
			_revision = revision;
		}
	}

	/**
	 * Creates an instance without a root by delegating with null.
	 */
	@Deprecated
	public MContainerInstance<T_RootType> mdfNewInstance() {
		return mdfNewInstance(null);
	}

	/**
	 * Builds a new instance in this package and links it to this type. When a root is given, root
	 * and instance are linked in both directions before the add. The name is set here and, because
	 * mdfAddInstance defaults syncInstance to true, set again when the add succeeds.
	 */
	@Override
	public MContainerInstance<T_RootType> mdfNewInstance(MDFObject root) {
		if(_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
			_outermostPackage.checkTimeSliceTransaction(true);
			MContainerTypeImpl<T_RootType> shadow = _outermostPackage.getShadowArtifact(this, true);
			return shadow.mdfNewInstance(root);
		}
		MContainerInstanceImpl<T_RootType> instance = new MContainerInstanceImpl<>(mdfGetOutermostPackage());
		instance.mdfSetContainerType(getReferenceObjectForTimeSlice(this));
		if (root != null) {
			instance.mdfSetRoot(root);
			root.mdfSetMDFContainer(instance);
		}
		instance.mdfSetName(mdfGetName());
		mdfAddInstance(instance);
		return instance;
	}

	/**
	 * Creation events are not propagated by this type; the callback does nothing.
	 */
	@Override
	public void handleCreate(MContainer<?> triggeringContainer,
			MDFCreateChange<MContainer<?>> mdfCreateChange) {
	}

	/**
	 * Propagates an attribute change from triggeringContainer to every other holder of the same
	 * element; both kinds of configuration attribute are skipped entirely. The type itself is
	 * updated when the trigger is not the type and the type has contained elements. Each other
	 * instance is updated when the kind is NON_FINALIZABLE_VERSION_ATTRIBUTE or
	 * MDFContainerUtil.isCheckOutOrSameReusedParentIsCheckedOut accepts the pair.
	 */
	@Override
	public synchronized void handleAttributeChange(MContainer<?> triggeringContainer,
			MDFAttributeChange<MContainer<?>> mdfAttributeChange) {
		AttributeKind attributeKind = mdfAttributeChange.getAttributeKind();

		if (attributeKind != AttributeKindEnum.CONFIGURATION_ATTRIBUTE && attributeKind != AttributeKindEnum.NON_FINALIZABLE_CONFIGURATION_ATTRIBUTE) {
			Collection<MContainerInstance<T_RootType>> instances = mdfGetInstances();
			if (instances != null) {
				MDFOutermostPackageImpl outermostPackage = (MDFOutermostPackageImpl) mdfGetOutermostPackage();
				Collection<MDFObject> containedMDFObjects = mdfGetContained();
				if (triggeringContainer != this && containedMDFObjects != null && !containedMDFObjects.isEmpty()) {
					handleAttributeChangeForSingleContainer(outermostPackage, this, mdfAttributeChange);
				}

				// Load all required reuses while the invisible reuse artifact check is disabled.
				try (MDFAutoCloseable ac = outermostPackage.execWithInvisibleReuseArtifactCheckDisabled()) {
					// All reuses of the changed object's version are loaded so their containers
					// exist before counterparts are looked up by composed UUID.
					outermostPackage.assureAllReusesLoaded(mdfAttributeChange._source.mdfGetVersionID());

					boolean isNonFinalizableVersionAttribute = attributeKind == AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE;

					for (MContainerInstance<T_RootType> instance : instances) {
						if (instance != triggeringContainer) {
							if (isNonFinalizableVersionAttribute ||
									MDFContainerUtil.isCheckOutOrSameReusedParentIsCheckedOut(triggeringContainer, instance)) {
								handleAttributeChangeForSingleContainer(outermostPackage, instance, mdfAttributeChange);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Applies one attribute change to the counterpart in container. The object UUID comes from the
	 * change's composed UUID when the source was removed, otherwise from the source's type UUID,
	 * and null aborts silently. The write runs with scope disabled, dynamic loading off, file
	 * renaming off for files, the container's synchronization suspended and authority temporarily
	 * enabled, so it is not itself synchronized again.
	 */
	private static void handleAttributeChangeForSingleContainer(MDFOutermostPackageImpl outermostPackage,
			MContainer<?> container, MDFAttributeChange<?> mdfAttributeChange) {
		String elementUUID;
		if (mdfAttributeChange._source.refIsRemoved()) {
			elementUUID = ComposedUUIDParser.extractObjectUUID(mdfAttributeChange._uuid);
		} else {
			elementUUID = mdfAttributeChange._source.mdfGetTypeUUID();
		}
	
		if (elementUUID == null) {
			return;
		}
	
		// root is true when the changed object is the root of its own container; composeUUID needs
		// it to build the counterpart's UUID in the same root or non-root form.
		boolean root = mdfAttributeChange._source == mdfAttributeChange._source.mdfGetMDFContainer().mdfGetRoot();
	
		@SuppressWarnings({ "unchecked", "rawtypes" })
		MContainerImpl<MDFObject> containerImpl = (MContainerImpl<MDFObject>) container;
	
		// The listener notes any refused change during the write. It is removed in finally, and a
		// refusal then becomes GIllegalModelAccessAuthorityException naming the destination
		// object.
		RefusedActionListener refusedActionListener = new RefusedActionListener();
		outermostPackage.addMDFRefusedActionListener(refusedActionListener);
		outermostPackage.getMdfScopeHandler().runWithScopeStates(
				EnumSet.of(IMDFScopeHandler.MDFScopeState.DISABLED, IMDFScopeHandler.MDFScopeState.DISABLED_ADD_NEW_ARTIFACTS_TO_SCOPE), () -> {
					InternalMDFObject destinationObject;
					try {
						destinationObject = (InternalMDFObject) outermostPackage
								.getElementByUUID(MDFObjectUtil.composeUUID(container, root, elementUUID));
	
						try (MDFAutoCloseable autoCloseable = outermostPackage.execWithDynamicLoadDisabled()) {
							try (MDFAutoCloseable ac = disableFileRenaming(outermostPackage, destinationObject)) {
								containerImpl
										.runWithoutSynchronization(() -> ((IAuthorityRepositoryService) outermostPackage)
												.runWithTemporaryEnabledAuthority(() -> {
													// A counterpart that the UUID lookup does not find
													// is skipped rather than created.
													if (destinationObject != null) {
														destinationObject.mdfSetValueObject(mdfAttributeChange._attribute,
																mdfAttributeChange._newValue);
													}
													return null;
												}));
							}
						}
	
					} finally {
						outermostPackage.removeMDFRefusedActionListener(refusedActionListener);
					}
	
					if (refusedActionListener.hasActionRefused()) {
						throw new GIllegalModelAccessAuthorityException(Messages.getString("MContainerTypeImpl.illegalModelAccessAuthority", //$NON-NLS-1
								destinationObject.refGetElementName(), destinationObject.getUUID()),
								destinationObject);
					}
	
					return null;
				});
	}

	/**
	 * Only MDFFile destinations switch off local file renaming during the write; any other object
	 * gets the shared no-op closeable.
	 */
	private static MDFAutoCloseable disableFileRenaming(MDFOutermostPackageImpl outermostPackage,
			MDFObject destinationObject) {	
		if (destinationObject instanceof MDFFile) {
			return outermostPackage.execWithDisabledLocalFileRenaming();
		} else {
			return NO_OP;
		}
	}

	/**
	 * Remembers only whether at least one object change was refused. Callers register it around a
	 * write, remove it in finally and then ask hasActionRefused; it has no reset, and each of its
	 * uses in this class creates a new listener.
	 */
	static class RefusedActionListener extends AbstractMDFRefusedActionListener {
		private boolean _refused = false;

		@Override
		public void refusedObjectChange(MDFRefusedObjectChangeAction action) {
			_refused = true;
		}

		public boolean hasActionRefused() {
			return _refused;
		}
	}

	/**
	 * Probably should synchronize on _instances.
	 */
	@Override
	public void handleDelete(MContainer<?> triggeringContainer, MDFDeleteChange<MContainer<?>> mdfDeleteChange) {
		// Propagates a deletion. The type's own copy is deleted when the trigger is an instance
		// and the type has a contained collection, and every other instance deletes its
		// counterpart. The loop runs over createInstancesClone, so changes to _instances made by a
		// delete do not disturb the iteration.
		if (_instances != null) {
			boolean root = mdfDeleteChange._source == mdfDeleteChange._source.mdfGetMDFContainer().mdfGetRoot();
			if (triggeringContainer != this && mdfGetContained() != null) {
				handleDeleteForSingleContainer(this, mdfDeleteChange._uuid, root);
			}
			for (MContainerInstance<T_RootType> instance : createInstancesClone()) {
				if (instance != triggeringContainer) {
					handleDeleteForSingleContainer(instance, mdfDeleteChange._uuid, root);
				}
			}
		}
	}

	/**
	 * Probably should synchronize on _instances.
	 */
	@Override
	public void handleRootDelete(MContainer<?> triggeringContainer, MDFRootDeleteChange<MContainer<?>> rootDeleteChange) {
		// Same procedure as handleDelete, applied to a root-delete change; both derive the deleted
		// element's object UUID from the change's composed UUID.
		if (_instances != null) {
			boolean root = rootDeleteChange._source == rootDeleteChange._source.mdfGetMDFContainer().mdfGetRoot();
			if (triggeringContainer != this && mdfGetContained() != null) {
				handleDeleteForSingleContainer(this, rootDeleteChange._uuid, root);
			}
			for (MContainerInstance<T_RootType> instance : createInstancesClone()) {
				if (instance != triggeringContainer) {
					handleDeleteForSingleContainer(instance, rootDeleteChange._uuid, root);
				}
			}
		}
	}

	/**
	 * Expects _instances to be a singleton or a HashSet: an immutable singleton is returned as it
	 * is, and a HashSet is shallow-cloned.
	 */
	private Collection<MContainerInstance<T_RootType>> createInstancesClone() {
		return isSingleton(_instances) ? _instances : (Collection<MContainerInstance<T_RootType>>) ((HashSet<MContainerInstance<T_RootType>>) _instances).clone();
	}

	/**
	 * Composes the deleted object's UUID with container to find the counterpart, then deletes it
	 * in its context while its owning container's synchronization is suspended, so the delete is
	 * not propagated again; a missing counterpart is ignored.
	 */
	private void handleDeleteForSingleContainer(MContainer<?> container, String uuid, boolean root) {

		String removedElementUUID = ComposedUUIDParser.extractObjectUUID(uuid);

		MDFObject mdfObject = mdfGetOutermostPackage()
				.getElementByUUID(MDFObjectUtil.composeUUID(container, root, removedElementUUID));

		if (mdfObject != null) {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			MContainerImpl<MDFObject> owningContainerImpl = (MContainerImpl<MDFObject>) mdfObject.mdfGetMDFContainer();
			owningContainerImpl.runWithoutSynchronization(mdfObject::mdfDeleteInContext);
		}
	}

	/**
	 * Propagates a relation change from its source, with scope and dynamic loading disabled. The
	 * relation info is taken from the source class under the opposite role name, and
	 * server-managed relations stop here. For the old and the new opposite, the nearest common
	 * parent container with the source is sought. If neither side has one, type-of flags pick the
	 * source side or the opposite side, and override the choice the composite flags made.
	 */
	@Override
	public void handleRelationChange(MContainer<?> triggeringContainer,
			MDFRelationChange<MContainer<?>> relationChange) {

		IInternalMDFOutermostPackage outermostPackage = (IInternalMDFOutermostPackage) mdfGetOutermostPackage();
		try (MDFAutoCloseable scopeDisabled = outermostPackage.getMdfScopeHandler().execWithDisabledScope()) {
			try (MDFAutoCloseable dynamicLoadDisabled = outermostPackage.execWithDynamicLoadDisabled()) {
				MDFRelationInfo sourceRelationInfo = relationChange._source.mdfGetClass().mdfGetRelationInfo(relationChange._oppositeRoleName);

				if (sourceRelationInfo.isNonFinalizableServerManaged()) {
					// Server-managed relations are never synchronized.
					return;
				}

				MContainer<?> newNearestCommonParentContainer = null;
				MContainer<?> oldNearestCommonParentContainer = null;
				// An add needs a new opposite and a remove an old one; with neither there is
				// nothing to carry over, so the change is logged and dropped.
				if (relationChange._newOpposite == null && relationChange._oldOpposite == null) {
					Log.errorMessage("No old nor new opposite in relation change. Skip synchronization.");
					return;
				}
				if (relationChange._newOpposite != null) {
					newNearestCommonParentContainer = MContainerUtil.findNearestCommonParentContainer(relationChange._source.mdfGetMDFContainer(),
							relationChange._newOpposite.mdfGetMDFContainer());
				}
				if (relationChange._oldOpposite != null) {
					oldNearestCommonParentContainer = MContainerUtil.findNearestCommonParentContainer(relationChange._source.mdfGetMDFContainer(),
							relationChange._oldOpposite.mdfGetMDFContainer());
				}
				// Example: source and new opposite in unrelated containers with a
				// to-target-composite relation make the new opposite's container the sync root. If
				// the relation is also to-target-type-of, the following check switches it to the
				// source's container.
				if (newNearestCommonParentContainer == null && oldNearestCommonParentContainer == null) {
					if (relationChange._newOpposite != null) {
						if (sourceRelationInfo.isToSourceIsComposite()) {
							newNearestCommonParentContainer = relationChange._source.mdfGetMDFContainer();
						} else if (sourceRelationInfo.isToTargetIsComposite()) {
							newNearestCommonParentContainer = relationChange._newOpposite.mdfGetMDFContainer();
						}
						if (sourceRelationInfo.isToTargetIsTypeOf()) {
							newNearestCommonParentContainer = relationChange._source.mdfGetMDFContainer();
						} else if (sourceRelationInfo.isToSourceIsTypeOf()) {
							newNearestCommonParentContainer = relationChange._newOpposite.mdfGetMDFContainer();
						}
					}
					if (relationChange._oldOpposite != null) {
						if (sourceRelationInfo.isToSourceIsComposite()) {
							oldNearestCommonParentContainer = relationChange._source.mdfGetMDFContainer();
						} else if (sourceRelationInfo.isToTargetIsComposite()) {
							oldNearestCommonParentContainer = relationChange._oldOpposite.mdfGetMDFContainer();
						}

						if (sourceRelationInfo.isToTargetIsTypeOf()) {
							oldNearestCommonParentContainer = relationChange._source.mdfGetMDFContainer();
						} else if (sourceRelationInfo.isToSourceIsTypeOf()) {
							oldNearestCommonParentContainer = relationChange._oldOpposite.mdfGetMDFContainer();
						}
					}
				}

				if (oldNearestCommonParentContainer != null) {
					handleRelationChangeForSingleContainer(sourceRelationInfo, oldNearestCommonParentContainer,
							relationChange, false, null);
				}
				if (newNearestCommonParentContainer != null) {
					handleRelationChangeForSingleContainer(sourceRelationInfo, newNearestCommonParentContainer,
							relationChange, true, null);
				}
			}
		}
	}

	/**
	 * Replays one side of a relation change, add or remove, across all instances of the nearest
	 * common parent's type. Paths from the source's and the reference artifact's containers up to
	 * that parent are recorded, and findContainer walks each instance down the same paths to find
	 * the matching pair of containers. The type itself follows if it has contained elements, and
	 * for type-of relations so do the instances of the type-side container's type. Both callers in
	 * this class pass null for containerToIgnore.
	 */
	private static void handleRelationChangeForSingleContainer(MDFRelationInfo relationInfo,
			MContainer<?> nearestCommonParentContainer, MDFRelationChange<?> relationChange, boolean isAddCase,
			Set<MContainerInstance<?>> containerToIgnore) {
		MContainerType<?> containerType = nearestCommonParentContainer.mdfGetContainerType();
		if (containerType == null) {
			Log.errorMessage("Container-Type for nearest-common-container of relation-change {0} is null. Skip synchronization.", relationChange);
			return;
		}
		// These sets collect containers already handled, so the type-of pass at the end can skip
		// instances that the main loop synced.
		Set<MContainer<?>> syncedSourceContainers = new HashSet<>();
		Set<MContainer<?>> syncedTargetContainers = new HashSet<>();

		// The reference artifact is the new opposite for an add and the old opposite for a remove.
		MDFObject referenceArtifact = getReferenceArtifact(relationChange, isAddCase);

		List<Integer> sourceLrsPath = LRSUtil.createLRSPath(relationChange._source.mdfGetMDFContainer(),
				nearestCommonParentContainer);
		List<Integer> targetLrsPath = null;
		// An opposite without a container gets the marker path [-1], and the loops below then
		// reuse the source container as the target container.
		if (referenceArtifact.mdfGetMDFContainer() == null) {
			targetLrsPath = Collections.singletonList(-1);
		} else {
			targetLrsPath = LRSUtil.createLRSPath(referenceArtifact.mdfGetMDFContainer(),
					nearestCommonParentContainer);
		}

		MDFOutermostPackageImpl outermostPackage = (MDFOutermostPackageImpl) nearestCommonParentContainer
				.mdfGetOutermostPackage();
		MDFObject triggerRoot = nearestCommonParentContainer.mdfGetRoot();

		// Synchronize with the invisible reuse artifact check disabled.
		try (MDFAutoCloseable closable = outermostPackage.execWithInvisibleReuseArtifactCheckDisabled()) {

			// Ensure that all reuses of source and reference artifact are loaded.
			outermostPackage.assureAllReusesLoaded(relationChange._source.mdfGetVersionID());
			outermostPackage.assureAllReusesLoaded(referenceArtifact.mdfGetVersionID());

			// null means no restriction. A non-null set, even an empty one, limits the loop to the
			// instances it contains; see getContainerIntancesToSyncForSyncContextOnly.
			Set<MContainerInstance<?>> relationSyncNeeded = getContainerIntancesToSyncForSyncContextOnly(
					relationChange, nearestCommonParentContainer);

			// Sync the relation change to all other instances of the container type.
			for (MContainerInstance<?> instance : new ArrayList<>(containerType.mdfGetInstances())) {
				if (containerToIgnore != null && containerToIgnore.contains(instance)) {
					// ignore particular container instances (given in parameter containerToIgnore)
					continue;
				}
				if (instance == nearestCommonParentContainer) {
					// Skip sync of triggering instance container.
					continue;
				}

				if(relationSyncNeeded != null && !relationSyncNeeded.contains(instance)) {
					// for sync context only relations we do not only consider the contents of the reuse 
					// but also the level where the reuse is located
					continue;
				}
				// Do not try to sync containers if they are neither in a CO or same CO as reuse
				if(nearestCommonParentContainer instanceof MContainerInstance<?>
						&& !MDFContainerUtil.isCheckOutOrSameReusedParentIsCheckedOut(nearestCommonParentContainer, instance) 
						&& !haveSameSTOType(triggerRoot, instance.mdfGetRoot())) {
					continue;
				}
				// Follows sourceLrsPath from depth 0 to find, inside this instance, the container
				// at the same position as the source's own container.
				MContainer<?> sourceContainerToSync = findContainer(instance, relationChange._source.mdfGetMDFContainer().mdfGetContainerType(),
					sourceLrsPath, relationChange._source.mdfGetMDFContainer(), 0);
				if(sourceContainerToSync == null && relationInfo.isToSourceIsTypeOf() ) {
					// there is no source container type. Components containing one are not part of the sync 
					// but only relevant as a contextForMove
					continue;
				}

				MContainer<?> targetContainerToSync = null;
				if (referenceArtifact.mdfGetMDFContainer() == null) {
					targetContainerToSync = sourceContainerToSync;
				} else {
					targetContainerToSync = findContainer(instance,
							referenceArtifact.mdfGetMDFContainer().mdfGetContainerType(), targetLrsPath,
							referenceArtifact.mdfGetMDFContainer(), 0);
					if (targetContainerToSync == null  && relationInfo.isToTargetIsTypeOf() ) {
						// there is no target container type. Components containing one are not part of the sync 
						// but only relevant as a contextForMove
						continue;
					}
				}
				// Null containers may be recorded; the per-pair helpers treat a null container as
				// a missing artifact.
				syncedSourceContainers.add(sourceContainerToSync);
				syncedTargetContainers.add(targetContainerToSync);

				if (isAddCase) {
					handleAddRelationChangeForSingleContainer(instance, relationChange, sourceContainerToSync,
							targetContainerToSync, relationInfo, true);
				} else {
					handleRemoveRelationChangeForSingleContainer(relationChange, sourceContainerToSync,
							targetContainerToSync, relationInfo, true);
				}
			}

			// Apply sync to NearestCommonParent only if NearestCommonParent has contained elements
			if (nearestCommonParentContainer != containerType && containerType.mdfGetContained() != null && !containerType.mdfGetContained().isEmpty()) {
				
				MContainer<?> sourceContainerToSync = findContainer(containerType,
						relationChange._source.mdfGetMDFContainer().mdfGetContainerType(), sourceLrsPath,
						relationChange._source.mdfGetMDFContainer(), 0);
				MContainer<?> targetContainerToSync = null;
				if (referenceArtifact.mdfGetMDFContainer() == null) {
					targetContainerToSync = sourceContainerToSync;
				} else {
					targetContainerToSync = findContainer(containerType,
							referenceArtifact.mdfGetMDFContainer().mdfGetContainerType(), targetLrsPath,
							referenceArtifact.mdfGetMDFContainer(), 0);
				}
	
				if (isAddCase) {
					handleAddRelationChangeForSingleContainer(containerType, relationChange, sourceContainerToSync,
							targetContainerToSync, relationInfo, false);
				} else {
					handleRemoveRelationChangeForSingleContainer(relationChange, sourceContainerToSync,
							targetContainerToSync, relationInfo, false);
				}
			}

			// sync types where the target of relation change is type
			if (relationInfo.isToTargetIsTypeOf()) {
				MContainerType<?> sourceContainerType = relationChange._source.mdfGetMDFContainer().mdfGetContainerType();
				for (MContainerInstance<?> containerInstance : sourceContainerType.mdfGetInstances()) {
					if (containerToIgnore != null && containerToIgnore.contains(containerInstance)) {
						// ignore particular container instances (given in parameter containerToIgnore)
						continue;
					}
					if (!syncedSourceContainers.add(containerInstance)) {
						// Instance was synced already.
						continue;
					}
					
					if (containerInstance == relationChange._source.mdfGetMDFContainer()) {
						// Skip sync of triggering instance container.
						continue;
					}
					if(!MDFContainerUtil.isCheckOutOrSameReusedParentIsCheckedOut(relationChange._source.mdfGetMDFContainer(), containerInstance)) {
						// Do not try to sync containers if they are neither in a CO or same CO as reuse
						continue;
					}

					MContainer<?> sourceContainerToSync = findContainer(containerInstance,
							relationChange._source.mdfGetMDFContainer().mdfGetContainerType(), sourceLrsPath,
							relationChange._source.mdfGetMDFContainer(), 0);
					MContainer<?> targetContainerToSync = referenceArtifact.mdfGetMDFContainer();

					if (isAddCase) {
						handleAddRelationChangeForSingleContainer(containerInstance, relationChange,
								sourceContainerToSync, targetContainerToSync, relationInfo, false);
					} else {
						handleRemoveRelationChangeForSingleContainer(relationChange, sourceContainerToSync,
								targetContainerToSync, relationInfo, false);
					}
				}
				// sync types where the source of relation change is type
			} else if (relationInfo.isToSourceIsTypeOf()) {
				MContainerType<?> targetContainerType = referenceArtifact.mdfGetMDFContainer().mdfGetContainerType();
				for (MContainerInstance<?> containerInstance : targetContainerType.mdfGetInstances()) {
					if (containerToIgnore != null && containerToIgnore.contains(containerInstance)) {
						// ignore particular container instances (given in parameter containerToIgnore)
						continue;
					}
					if (!syncedTargetContainers.add(containerInstance)) {
						// Instance was synced already.
						continue;
					}
					
					if (containerInstance == referenceArtifact.mdfGetMDFContainer()) {
						// Skip sync of triggering instance container.
						continue;
					}
					if(!MDFContainerUtil.isCheckOutOrSameReusedParentIsCheckedOut(referenceArtifact.mdfGetMDFContainer(), containerInstance)) {
						// Do not try to sync containers if they are neither in a CO or same CO as reuse
						continue;
					}
					
					MContainer<?> sourceContainerToSync = relationChange._source.mdfGetMDFContainer();
					MContainer<?> targetContainerToSync = findContainer(containerInstance,
							referenceArtifact.mdfGetMDFContainer().mdfGetContainerType(), targetLrsPath,
							referenceArtifact.mdfGetMDFContainer(), 0);

					if (isAddCase) {
						handleAddRelationChangeForSingleContainer(containerInstance, relationChange,
								sourceContainerToSync, targetContainerToSync, relationInfo, false);
					} else {
						handleRemoveRelationChangeForSingleContainer(relationChange, sourceContainerToSync,
								targetContainerToSync, relationInfo, false);
					}
				}
			}
		}
	}

	/**
	 * Decides whether a sync-context-only reference limits the sync. Only a change with a new
	 * opposite over a composite relation, whose new opposite has such a reference, qualifies;
	 * otherwise the result is null, meaning no limit. When the nearest common parent of source and
	 * reference is missing or not reused, an empty set blocks every other instance. Otherwise
	 * another instance is kept if its sequences match the path; with path [2, 0], its own must be
	 * 2 and its parent's 0.
	 */
	private static Set<MContainerInstance<?>> getContainerIntancesToSyncForSyncContextOnly(MDFRelationChange<?> relationChange, MContainer<?> nearestCommonParentContainer) {
		MDFRelationInfo sourceRelationInfo = MDFObjectUtil.getMDFRelationInfo(relationChange._source, relationChange._oppositeRoleName);
		if(relationChange._newOpposite != null && (sourceRelationInfo.isToTargetIsComposite() || sourceRelationInfo.isToSourceIsComposite())) {
			MDFObject syncContextOnlyReferencedObject = getSyncContextOnlyReferencedObject(relationChange._newOpposite);
			if(syncContextOnlyReferencedObject != null) {
				MDFObject newNearestCommonParent = MDFObjectUtil.findNearestCommonParent(relationChange._source, syncContextOnlyReferencedObject);
	
				if (newNearestCommonParent != null && MDFObjectUtil.isReUsed(newNearestCommonParent)) {
					Set<MContainerInstance<?>> instances = new HashSet<>();
					List<Integer> syncContextOnlyLrsPath = LRSUtil.createLRSPath(relationChange._source.mdfGetMDFContainer(), newNearestCommonParent.mdfGetMDFContainer());
					for (MContainerInstance<?> instance : new ArrayList<>(nearestCommonParentContainer.mdfGetContainerType().mdfGetInstances())) {
						if (instance != nearestCommonParentContainer ) {
							MContainer<?> container = instance;
							// the instance only matches if its LRS path up to the common parent type is the same
							boolean matchingPath = true;
							for(Integer lrs: syncContextOnlyLrsPath) {
								if(container.mdfGetContainerType() == newNearestCommonParent.mdfGetMDFContainer().mdfGetContainerType()) {
									break;
								}
								if(lrs.intValue() != container.mdfGetLocalReuseSequence()) {
									matchingPath = false;
									break;
								}
								container = container.mdfGetParentContainer();
							}
							if(matchingPath) {
								instances.add(instance);
							}
						}
					}
					return instances;
				}
				else
				{
					return Collections.emptySet();
				}			
			}
		}
		return null;
	}
	
	/**
	 * Returns the first single-valued target among the object's sync-context-only relations, in
	 * the set's iteration order. Collection-valued relations are logged and skipped, and a null
	 * object or no single target gives null.
	 */
	private static MDFObject getSyncContextOnlyReferencedObject(MDFObject mdfObject) {
		if(mdfObject != null) {
			Set<String> mdfGetSyncContextOnlyRelations = mdfObject.mdfGetSyncContextOnlyRelations();
			for(String relationName : mdfGetSyncContextOnlyRelations) {
				Object mdfGetValue = mdfObject.mdfGetValue(relationName);
				if(mdfGetValue instanceof MDFObject) {
					return (MDFObject) mdfGetValue;
				} 
				else if(mdfGetValue instanceof Collection<?>) {
					// We don't support multiple relations
					Log.errorMessage("The SyncContextOnly relation is not supported as multiple!");
				}
			}
			return null;
		}
		return null;
	}

	private static MDFObject getReferenceArtifact(MDFRelationChange<?> relationChange, boolean isAdd) {
		MDFObject referenceArtifact;
		if (isAdd) {
			referenceArtifact = relationChange._newOpposite;
		} else {
			referenceArtifact = relationChange._oldOpposite;
		}
		return referenceArtifact;
	}

	/**
	 * Re-creates an added relation between the counterparts of source and new opposite, looked up
	 * by type UUID; if both are missing nothing happens. For non-inner relations, the reuse sync
	 * hint decides when one is set. Otherwise a single-valued type-of end that already holds a
	 * reuse of the wanted type is left alone, unless it is a structure-sync relation the services
	 * agree to sync. Missing sides are cloned for composite relations, and the link is set while
	 * sync is suspended.
	 */
	@SuppressWarnings("unchecked")
	private static void handleAddRelationChangeForSingleContainer(MContainer<?> containerToSync,
			MDFRelationChange<?> relationChange, MContainer<?> sourceContainerToSync,
			MContainer<?> targetContainerToSync, MDFRelationInfo relationInfo, boolean isInnerReuseRelation) {
		MDFObject sourceArtifactToSync = sourceContainerToSync == null ? null
				: sourceContainerToSync.mdfGetElementByTypeUUID(relationChange._source.mdfGetTypeUUID());
		CloneEnvironment sourceArtifactCloneEnvironment = null;
		MDFObject targetArtifactToSync = targetContainerToSync == null ? null : targetContainerToSync
				.mdfGetElementByTypeUUID(relationChange._newOpposite.mdfGetTypeUUID());

		if (sourceArtifactToSync == null && targetArtifactToSync == null) {
			return;
		}

		// Relations that are not inner reuse relations are checked against the reuse sync hint.
		if (!isInnerReuseRelation) {
			MDFOutermostPackageImpl outermost = (MDFOutermostPackageImpl) relationChange._source
					.mdfGetOutermostPackage();
			MDFReuseSyncHint reuseSyncHint = outermost.getReuseSyncHint();
			if (reuseSyncHint != null) {
				if (!reuseSyncHint.syncAddRelation(relationChange, relationInfo, sourceArtifactToSync,
						targetArtifactToSync)) {
					return;
				}

			} else {
				if (sourceArtifactToSync != null && targetArtifactToSync != null) {
					boolean structureSyncRelation = relationInfo.isStructureSyncRelation();
					// Example: the source counterpart's type-of end already holds X and
					// X.isReuseOf(the target counterpart) is true; for a relation that is not
					// structure-sync, the link counts as present and the method returns.
					if (relationInfo.isToTargetIsTypeOf() && !relationInfo.isToTargetMultiple()) {
						MDFObject currentType = (MDFObject) sourceArtifactToSync
								.mdfGetValue(relationInfo.getName());
						if (currentType != null && currentType.isReuseOf(targetArtifactToSync)) {
							if(!structureSyncRelation) {
								return;
							}
							else if(!shouldSync(relationInfo, relationChange._source, sourceArtifactToSync, targetArtifactToSync, currentType)) {
								return;
							}
						}
					} else if (relationInfo.isToSourceIsTypeOf() && !relationInfo.isToSourceMultiple()) {
						MDFObject currentType = (MDFObject) targetArtifactToSync
								.mdfGetValue(relationInfo.getOppositeRoleName());
						if (currentType != null && currentType.isReuseOf(sourceArtifactToSync)) {
							if(!structureSyncRelation) {
								return;
							}
							else if(!shouldSync(relationInfo, relationChange._newOpposite, targetArtifactToSync, sourceArtifactToSync, currentType)) {
								return;
							}
						}
					}
				}
			}
		}
		CloneEnvironment targetArtifactCloneEnvironment = null;
		// Cloning needs a composite relation; for any other relation a missing counterpart ends
		// the sync. The other side's counterpart becomes the clone environment's
		// _futureParentForClone, and a clone that comes back removed aborts the sync.
		if (sourceArtifactToSync == null) {
			if (relationInfo.isToSourceIsComposite() || relationInfo.isToTargetIsComposite()) {
				MContainerType<?> containerType = containerToSync.mdfGetContainerType();
				if (containerType.createContextCopyWhileCloning(relationChange._source, sourceContainerToSync, targetContainerToSync)) {
					return;
				}
				CloneEnvironment cloneEnvironment = createCloneEnvironmentForCloneTriggeredBySync(
						containerToSync instanceof MContainerInstance<?>, sourceContainerToSync,
						relationChange._source.mdfGetOutermostPackage(), relationChange);
				Pair<MDFObject, CloneEnvironment> cloneData = cloneArtifact(cloneEnvironment, relationChange._source,
						targetArtifactToSync);
				sourceArtifactToSync = cloneData.getValue1();
				sourceArtifactCloneEnvironment = cloneData.getValue2();

				if (sourceArtifactToSync.refIsRemoved()) {
					return;
				}
			} else {
				return;
			}
		}

		// Mirror of the previous block for the opposite side; this environment also sets
		// _ignoreSyncContextCloneTag. When the source side was cloned just above, that clone
		// serves as the future parent.
		if (targetArtifactToSync == null) {
			if (relationInfo.isToSourceIsComposite() || relationInfo.isToTargetIsComposite()) {
				MContainerType<?> containerType = containerToSync.mdfGetContainerType();
				if (containerType.createContextCopyWhileCloning(relationChange._newOpposite, sourceContainerToSync, targetContainerToSync)) {
					return;
				}
				CloneEnvironment cloneEnvironment = createCloneEnvironmentForCloneTriggeredBySync(
						containerToSync instanceof MContainerInstance<?>, targetContainerToSync,
						relationChange._newOpposite.mdfGetOutermostPackage(), relationChange);
				cloneEnvironment._ignoreSyncContextCloneTag = true;
				Pair<MDFObject, CloneEnvironment> cloneData = cloneArtifact(cloneEnvironment,
						relationChange._newOpposite, sourceArtifactToSync);
				targetArtifactToSync = cloneData.getValue1();
				targetArtifactCloneEnvironment = cloneData.getValue2();

				if (targetArtifactToSync.refIsRemoved()) {
					return;
				}
			} else {
				return;
			}
		}
		// Incrementing _synchronizationDisabledCount on both containers and decrementing it in
		// finally makes synchronizationDisabled report true while the link is set; the counter
		// nests, so outer suspensions stay in force.
		MContainerImpl<?> sourceMDFContainer = (MContainerImpl<?>) sourceArtifactToSync.mdfGetMDFContainer();
		MContainerImpl<?> targetMDFContainer = (MContainerImpl<?>) targetArtifactToSync.mdfGetMDFContainer();
		if (sourceMDFContainer != null) {
			sourceMDFContainer._synchronizationDisabledCount++;
		}
		if (targetMDFContainer != null) {
			targetMDFContainer._synchronizationDisabledCount++;
		}
		try {
			boolean setRelationByStructureSyncService = false;
			// For structure-sync type-of relations every structured-sync service is called and the
			// results are ORed. If any one service sets the relation, the direct set and the
			// resolution of open ends are skipped.
			if ((relationInfo.isToTargetIsTypeOf() || relationInfo.isToSourceIsTypeOf()) && (relationInfo.isStructureSyncRelation())) {
				// we iterate through all services if one of them has set the relation
				Collection<IMContainerStructuredSync> containerStructuredSyncServices = 
						((MDFOutermostPackageImpl) relationChange._source.mdfGetOutermostPackage()).getContainerStructuredSyncServices();
				for(IMContainerStructuredSync containerStructuredSync: containerStructuredSyncServices) {
					if(relationInfo.isToTargetIsTypeOf()) {
						setRelationByStructureSyncService |= containerStructuredSync.syncTypeOf(relationChange._source, relationChange._newOpposite, relationChange._oppositeRoleName, sourceArtifactToSync);
					}
					else if(relationInfo.isToSourceIsTypeOf()) {
						setRelationByStructureSyncService |= containerStructuredSync.syncTypeOf(relationChange._newOpposite, relationChange._source, relationChange._sourceRoleName, targetArtifactToSync);
					}
				}
			}
			if(!setRelationByStructureSyncService) {
				setValueForAssociationEnd(sourceArtifactToSync, relationChange._oppositeRoleName, relationChange._position,
						targetArtifactToSync, relationInfo);
				// Resolve the remaining open association ends of both clone environments.
				if(sourceArtifactCloneEnvironment != null) {
					handleOpenAssociationEnds(sourceArtifactCloneEnvironment);
				}
				if(targetArtifactCloneEnvironment != null) {
					handleOpenAssociationEnds(targetArtifactCloneEnvironment);
				}
			}
		} finally {
			if (sourceMDFContainer != null) {
				sourceMDFContainer._synchronizationDisabledCount--;
			}
			if (targetMDFContainer != null) {
				targetMDFContainer._synchronizationDisabledCount--;
			}
		}
		// Move in context uses the target's clone environment when one was created, else the
		// source's; with neither, doHandleMoveInContext builds its own when needed.
		CloneEnvironment cloneEnvironment = targetArtifactCloneEnvironment != null ? targetArtifactCloneEnvironment : sourceArtifactCloneEnvironment;
		handleMoveInContext(containerToSync, relationChange, cloneEnvironment);
	}

	/**
	 * With container sync disabled, collects every object in the new opposite's subtree that has
	 * sync-context-only relations on the other side. Each current target of those relations,
	 * single or collection-valued, goes to doHandleMoveInContext.
	 */
	private static void handleMoveInContext(MContainer<?> containerToSync, MDFRelationChange<?> relationChange, CloneEnvironment cloneEnvironment) {
		((MDFOutermostPackageImpl) relationChange._newOpposite.mdfGetOutermostPackage()).runDisabledSyncContainers(
				new ICallable<Void, RuntimeException>() {
			// Here we go from the artifact we connected to the artifact we want to clone and check if we need to trigger
			// an move in context and if true we save the necessary data for executing this move.
					@Override
					public Void call() {
						Map<MDFObject, Set<String>> artifact2SyncContextOnlyRelationsOtherSide = new HashMap<>();
						collectSyncContextOnlyRelationsOtherSide(relationChange._newOpposite, artifact2SyncContextOnlyRelationsOtherSide);
						for (Map.Entry<MDFObject, Set<String>> entry : artifact2SyncContextOnlyRelationsOtherSide.entrySet()) {
							MDFObject source = entry.getKey();
							for (String relationName : entry.getValue()) {								
								Object value = source.mdfGetValue(relationName);
								if (value instanceof MDFObject) {
									MDFObject target = (MDFObject) value;
									doHandleMoveInContext(containerToSync, relationChange, target, cloneEnvironment);
								}
								else if (value instanceof Collection<?>) {
									Collection<MDFObject> collection = (Collection<MDFObject>) value;
									for (MDFObject target : collection) {
										doHandleMoveInContext(containerToSync, relationChange, target, cloneEnvironment);
									}
								}
							}
						}
	
						return null;
					}
	
				});
	}

	/**
	 * Depth-first over mdfGetElementContents. Objects with an empty relation set get no map entry,
	 * but their children are still visited.
	 */
	private static void collectSyncContextOnlyRelationsOtherSide(MDFObject mdfObject, Map<MDFObject, Set<String>> artifact2SyncContextOnlyRelationsOtherSide) {
		Set<String> syncContextOnlyRelationsOtherSide = mdfObject.mdfGetSyncContextOnlyRelationsOtherSide();
		
		if(!syncContextOnlyRelationsOtherSide.isEmpty()) {
			artifact2SyncContextOnlyRelationsOtherSide.put(mdfObject, syncContextOnlyRelationsOtherSide);
		}
		
		for (MDFObject child : mdfObject.mdfGetElementContents()){
			collectSyncContextOnlyRelationsOtherSide(child, artifact2SyncContextOnlyRelationsOtherSide);
		}
	}

	/**
	 * Decides whether target needs a move in context; nothing is cloned here. Target must share a
	 * reused nearest common parent with the new opposite. containerToSync is then walked up to the
	 * ancestor with that parent's container type. If that ancestor exists and holds no reuse of
	 * target, a MoveInContextSync is registered to be evaluated when the operation finishes.
	 */
	private static void doHandleMoveInContext(MContainer<?> containerToSync, MDFRelationChange<?> relationChange, MDFObject target,
			CloneEnvironment cloneEnvironment) {
		MDFObject nearestCommonParent = MDFObjectUtil.findNearestCommonParent(relationChange._newOpposite, target);
		if (nearestCommonParent != null && MDFObjectUtil.isReUsed(nearestCommonParent)) {
			// reuse was removed in sync but we still need to clone it in order to create the synchronization  
			// If the target object of the objects connected to the newly created container is in an reuse which is not in the city container we need to create a new reuse in city
			MContainer<?> commonParentToSync = containerToSync;
			// Example: if containerToSync's grandparent has the wanted container type, the loop
			// stops after two steps; reaching the top without a match leaves null and nothing is
			// registered.
			while (commonParentToSync.mdfGetContainerType() != nearestCommonParent.mdfGetMDFContainer()
					.mdfGetContainerType()) {
				commonParentToSync = commonParentToSync.mdfGetParentContainer();
				if (commonParentToSync == null) {
					break;
				}
			}
			
			if(commonParentToSync != null) {
				MDFObject reuseInContainer = MDFObjectUtil.findReuseInContainer(commonParentToSync, target);
				if (reuseInContainer == null) {
						CloneEnvironment localCloneEnvironment = cloneEnvironment != null ? cloneEnvironment : 
							createCloneEnvironmentForCloneTriggeredBySync(true, null, target.mdfGetOutermostPackage(), relationChange);
						
						MoveInContextSync moveInContextSync = new MoveInContextSync(nearestCommonParent.mdfGetMDFContainer(), commonParentToSync, target, localCloneEnvironment);
						((MDFOutermostPackageImpl) target.mdfGetOutermostPackage()).registerMoveInContextEvaluationForOperationFinished(moveInContextSync);
				}
			}
		}
	}

	/**
	 * Acts on a registered move in context. The reuse lookup is repeated so that a reuse created
	 * after registration is not cloned a second time; cloning happens only if it is still missing.
	 */
	public static void evaluateAndExcecuteMoveInContext(MoveInContextSync moveInContextSync) {
		MDFObject reuseInContainer = MDFObjectUtil.findReuseInContainer(moveInContextSync.getCommonParentContainerOfReuse(), moveInContextSync.getArtifactToClone());
		
		if (reuseInContainer == null) {
			cloneArtifactsAndConnectToModel(
					moveInContextSync.getCommonParentContainerOfOriginal(),
					moveInContextSync.getCommonParentContainerOfReuse(),
					moveInContextSync.getArtifactToClone(),
					moveInContextSync.getCloneEnvironment());
		}
	}

	/**
	 * Walks up from artifactToClone until a parent has a reuse in commonParentContainerOfReuse,
	 * clones the object just below that parent, and attaches the clone to the reuse when it has no
	 * parent yet. Open ends whose original target has no reuse there are handled recursively, then
	 * all open ends are resolved. Example: A inside B inside C with only C reused clones B into
	 * C's reuse; a parentless object stops without cloning.
	 */
	private static void cloneArtifactsAndConnectToModel(MContainer<?> commonParentContainerOfOriginal,
			MContainer<?> commonParentContainerOfReuse, MDFObject artifactToClone, CloneEnvironment cloneEnvironment) {
		
		// from the artifact connected to the environment we want to clone the environment and remember the object we saw 
		MDFObject objectToClone = artifactToClone;
		MDFObject parentOfArtifactToClone = artifactToClone.refImmediateComposite();
		if(parentOfArtifactToClone == null) {
			// there is no parent object we are not within a reuse.
			return;
		}
		MDFObject reuseParent = MDFObjectUtil.findReuseInContainer(commonParentContainerOfReuse, parentOfArtifactToClone);
		// we now search for a parent, where a reuse that is within the either the same container of a different citycontainer can be found for this parent
		while (reuseParent == null) { 
			objectToClone = parentOfArtifactToClone;
			parentOfArtifactToClone = parentOfArtifactToClone.refImmediateComposite();
			if(parentOfArtifactToClone == null) {
				return;
			}
			reuseParent = MDFObjectUtil.findReuseInContainer(commonParentContainerOfReuse, parentOfArtifactToClone);
		}
		
		// Cloning with the shared environment adds the clone's open ends to the same maps
		// processed below.
		MDFObject clone = ((InternalMDFObject) objectToClone).mdfClone(cloneEnvironment).getClone();
		
		((MDFOutermostPackageImpl) objectToClone.mdfGetOutermostPackage()).registerArtifactCreatedBecauseOfMoveInContext(new Pair<MDFObject, MDFObject>(objectToClone, clone));
		
		// A clone that the environment already placed under a parent is not added a second time.
		if (clone.refImmediateComposite()==null) {
			String immediateCompositeAttribute = objectToClone.mdfGetImmediateCompositeAttribute();
			MDFObjectUtil.addToParent(clone, reuseParent, immediateCompositeAttribute);
		}

		// The entries are copied first, because the recursive calls clone with the same
		// environment and would otherwise change the map being iterated.
		for (Map.Entry<MDFObject, Set<String>> entry : new HashSet<>(
				cloneEnvironment._openAssociationMap.entrySet())) {
				
			MDFObject original = entry.getKey();
			Set<String> openAssociations = entry.getValue();

			for (String openEnd : openAssociations) {
				Object originalValue = original.mdfGetValue(openEnd);
				if (originalValue instanceof MDFObject) {
					if (MDFObjectUtil.findReuseInContainer(commonParentContainerOfReuse,(MDFObject) originalValue) == null) {
						// we check if we have to execute a movein context for the original value we found of the newly cloned one
						// this may trigger even more move in contextes
						cloneArtifactsAndConnectToModel(commonParentContainerOfOriginal, commonParentContainerOfReuse, (MDFObject) originalValue, cloneEnvironment);
					}
				} else if (originalValue instanceof Collection<?>) {
					@SuppressWarnings("unchecked")
					Collection<MDFObject> collection = (Collection<MDFObject>) originalValue;
					for (MDFObject originalReferencedArtifact : collection) {
						if (MDFObjectUtil.findReuseInContainer(commonParentContainerOfReuse,originalReferencedArtifact) == null) {
							// we check if we have to execute a movein context for the original value we found of the newly cloned one
							// this may trigger even more move in contextes
							cloneArtifactsAndConnectToModel(commonParentContainerOfOriginal, commonParentContainerOfReuse, originalReferencedArtifact, cloneEnvironment);
						}
					}
				}

			}
		}
		handleOpenAssociationEnds(cloneEnvironment);

	}

	/**
	 * Removes the counterpart link of a removed relation, and needs both counterparts. A set reuse
	 * sync hint must also agree for non-inner relations; without a hint the removal is synced,
	 * unlike the add case. Parents of counterparts with sync-context-only relations are registered
	 * first. A counterpart that lost its composite parent through the removal is then deleted.
	 */
	private static void handleRemoveRelationChangeForSingleContainer(MDFRelationChange<?> relationChange,
			MContainer<?> sourceContainerToSync, MContainer<?> targetContainerToSync, MDFRelationInfo relationInfo, boolean innerRelation) {
		MDFObject sourceArtifactToSync = sourceContainerToSync == null ? null
				: sourceContainerToSync.mdfGetElementByTypeUUID(relationChange._source.mdfGetTypeUUID());
		MDFObject targetArtifactToSync = targetContainerToSync == null ? null : targetContainerToSync
				.mdfGetElementByTypeUUID(relationChange._oldOpposite.mdfGetTypeUUID());

		if (sourceArtifactToSync == null || targetArtifactToSync == null) {
			return;
		}

		// Relations that are not inner relations are checked against the reuse sync hint.
		if (!innerRelation) {
			MDFOutermostPackageImpl outermost = (MDFOutermostPackageImpl) relationChange._source
					.mdfGetOutermostPackage();
			MDFReuseSyncHint reuseSyncHint = outermost.getReuseSyncHint();
			if (reuseSyncHint != null) {
				if (!reuseSyncHint.syncRemovalOfRelation(relationChange, relationInfo, sourceArtifactToSync,
						targetArtifactToSync)) {
					return;
				}
			}
		}

		MContainerImpl<?> sourceMDFContainer = (MContainerImpl<?>) sourceArtifactToSync.mdfGetMDFContainer();
		MContainerImpl<?> targetMDFContainer = (MContainerImpl<?>) targetArtifactToSync.mdfGetMDFContainer();
		// suppress synchronization of the changes caused by removing the relation
		if (sourceMDFContainer != null) {
			sourceMDFContainer._synchronizationDisabledCount++;
		}
		if (targetMDFContainer != null) {
			targetMDFContainer._synchronizationDisabledCount++;
		}
		try {
			boolean sourceHasCompositeParent = sourceArtifactToSync.refImmediateComposite() != null;
			boolean targetHasCompositeParent = targetArtifactToSync.refImmediateComposite() != null;
			// register the composite parents of artifacts with sync context only relations in the MDFOutermostPackage
			if (sourceHasCompositeParent && !sourceArtifactToSync.mdfGetSyncContextOnlyRelations().isEmpty()) {
				((MDFOutermostPackageImpl) sourceArtifactToSync.mdfGetOutermostPackage())
						.registerSyncContextOnlyArtifact(sourceArtifactToSync.refImmediateComposite());
			}
			if (targetHasCompositeParent && !targetArtifactToSync.mdfGetSyncContextOnlyRelations().isEmpty()) {
				((MDFOutermostPackageImpl) targetArtifactToSync.mdfGetOutermostPackage())
						.registerSyncContextOnlyArtifact(targetArtifactToSync.refImmediateComposite());
			}

			removeValueFromAssociationEnd(sourceArtifactToSync, relationInfo, targetArtifactToSync);
			// Example: removing a composite link detaches the child, so refImmediateComposite
			// turns null although it was set before, and that child is deleted instead of being
			// left without a parent.
			if (sourceHasCompositeParent && sourceArtifactToSync.refImmediateComposite() == null) {
				deleteArtifact(relationChange._source, sourceContainerToSync, sourceArtifactToSync,
						targetArtifactToSync);
			}
			if (targetHasCompositeParent && targetArtifactToSync.refImmediateComposite() == null) {
				deleteArtifact(relationChange._oldOpposite, targetContainerToSync, targetArtifactToSync,
						sourceArtifactToSync);
			}
		} finally {
			if (sourceMDFContainer != null) {
				sourceMDFContainer._synchronizationDisabledCount--;
			}
			if (targetMDFContainer != null) {
				targetMDFContainer._synchronizationDisabledCount--;
			}
		}
	}

	/**
	 * Deletes a counterpart with authority temporarily enabled and a refusal listener installed.
	 * When a container is given, type-of links of the artifact and its children are first merged
	 * into the matching elements of targetArtifactForMergeExternalRelations. A refusal raises
	 * GIllegalModelAccessException after the listener is removed.
	 */
	private static void deleteArtifact(final MDFObject targetArtifactForMergeExternalRelations,
			final MContainer<?> containerToSync, final MDFObject artifactToDelete, final MDFObject otherArtifact) {
		RefusedActionListener refusedActionListener = new RefusedActionListener();
		MDFOutermostPackage outermost = artifactToDelete.mdfGetOutermostPackage();
		outermost.addMDFRefusedActionListener(refusedActionListener);
		((MDFOutermostPackageImpl) outermost).runWithTemporaryEnabledAuthority(new ICallable<Void, RuntimeException>() {

			@Override
			public Void call() {
				try {
					if (containerToSync != null) {
						mergeExternalRelationsWithReuses(artifactToDelete, targetArtifactForMergeExternalRelations);
					}
					deleteWithLostRelationCollection(artifactToDelete, targetArtifactForMergeExternalRelations, otherArtifact);
				} finally {
					outermost.removeMDFRefusedActionListener(refusedActionListener);
				}

				if (refusedActionListener.hasActionRefused()) {
					throw new GIllegalModelAccessException("Error performing container sync. ", artifactToDelete);
				}
				return null;
			}
		});
	}

	/**
	 * Sets the future parent on the environment before cloning and returns the clone together with
	 * that same environment, so the caller can resolve its open ends later.
	 */
	private static Pair<MDFObject, CloneEnvironment> cloneArtifact(CloneEnvironment cloneEnvironment,
			MDFObject artifactToClone, MDFObject artifactToSync) {
		cloneEnvironment._futureParentForClone = artifactToSync;

		MDFObject result = artifactToClone.mdfClone(cloneEnvironment).getClone();
		return new Pair<MDFObject, CloneEnvironment>(result, cloneEnvironment);
	}

	/**
	 * Sets up a clone that copies attributes, children and context attributes, keeps element UUIDs
	 * and the same container, and links to containerToSync. External and type-of relations are not
	 * copied; they are collected as open association ends (_fillOpenAssociationsSet) for
	 * handleOpenAssociationEnds.
	 */
	private static CloneEnvironment createCloneEnvironmentForCloneTriggeredBySync(boolean createInstances,
			MContainer<?> containerToSync, MDFOutermostPackage outermostPackage,
			MDFRelationChange<?> triggeringRelationChange) {
		CloneEnvironment cloneEnvironment = new CloneEnvironment();
		cloneEnvironment._withAttributes = true;
		cloneEnvironment._withChildren = true;
		cloneEnvironment._withSameContainer = true;
		cloneEnvironment._copyExternalRelations = false;
		cloneEnvironment._containerToLinkWith = containerToSync;
		cloneEnvironment._createInstances = createInstances;
		cloneEnvironment._preserveElementUUIDs = true;
		cloneEnvironment.setforeignDestinationOutermostPackage(false);
		cloneEnvironment._copyIsTypeOfRelations = false;
		cloneEnvironment.setDestinationOutermostPackage(outermostPackage);
		cloneEnvironment._fillOpenAssociationsSet = true;
		cloneEnvironment._copyContextAttributes = true;
		cloneEnvironment._considerForceCopyContext = false;
		cloneEnvironment.setTriggeredBySync(true);
		cloneEnvironment._syncTriggeringRelationChange = triggeringRelationChange;
		return cloneEnvironment;
	}

	/**
	 * Resolves both maps the clone environment filled: the open association ends and the
	 * _relationsSetByTargetNeedNoLock map.
	 */
	private static void handleOpenAssociationEnds(CloneEnvironment cloneEnvironment) {
		internalHandleOpenAssociationEnds(cloneEnvironment, cloneEnvironment._openAssociationMap);
		internalHandleOpenAssociationEnds(cloneEnvironment, cloneEnvironment._relationsSetByTargetNeedNoLock);
	}

	/**
	 * For each original with recorded open ends, the clone's end points to the counterpart that
	 * handleOpenAssociation finds for the original's target. When none exists and the end is
	 * type-of, the original target itself is attached, directly or, for structure-sync relations,
	 * later in subtree order. Clones with open sync-context-only ends are registered with the
	 * package. Nothing happens unless _fillOpenAssociationsSet is set.
	 */
	private static void internalHandleOpenAssociationEnds(CloneEnvironment cloneEnvironment, Map<MDFObject, Set<String>> openAssociationsMap) {
		if (cloneEnvironment._fillOpenAssociationsSet && openAssociationsMap != null) {
			Map<MDFObject, STOReuse> stoReuses = new HashMap<>();
			for (MDFObject original : cloneEnvironment.getOriginalToClone().keySet()) {
				Set<String> openExternalAssociationEnds = openAssociationsMap.get(original);
				if (openExternalAssociationEnds != null) {
					MDFObject clone = cloneEnvironment.getOriginalToClone().get(original);
					Set<String> syncContextOnlyRelationNames = clone.mdfGetSyncContextOnlyRelations();
					for (String openAssociationName : openExternalAssociationEnds) {
						if (syncContextOnlyRelationNames.contains(openAssociationName)) {
							((MDFOutermostPackageImpl) clone.mdfGetOutermostPackage()).registerSyncContextOnlyArtifact(clone);
						}
						boolean typeOfAssociation = clone.mdfGetTypeOfRelationNames().contains(openAssociationName);
						Object value = original.mdfGetValue(openAssociationName);
						if (value instanceof MDFObject) {
							MDFObject referencedArtefactForClone = handleOpenAssociation(original, clone, (MDFObject) value);
							if (referencedArtefactForClone != null) {
								((MContainerImpl<?>) referencedArtefactForClone.mdfGetMDFContainer())
										.deactivateSynchronization();
								clone.mdfSetValue(openAssociationName, referencedArtefactForClone);
								((MContainerImpl<?>) referencedArtefactForClone.mdfGetMDFContainer())
										.activateSynchronization();
							} else if (typeOfAssociation) {
								MDFObject typeOfEndToPreserve = (MDFObject) value;
								// structure sync relations are attached after all open ends have been handled
								MDFRelationInfo relationInfo = clone.mdfGetClass().mdfGetRelationInfo(openAssociationName);
								if( relationInfo.isStructureSyncRelation()) {
									stoReuses.put(clone, new STOReuse(original, clone, openAssociationName, typeOfEndToPreserve));
								}
								else {
									attachTypeEndToPreserve(original, clone, openAssociationName, typeOfEndToPreserve);
								}
							}
						} else if (value instanceof Collection<?>) {
							Collection<?> referencedElements = ((Collection<?>) value);
							Collection<MDFObject> referencedArtefacts = (Collection<MDFObject>) clone.mdfGetValue(openAssociationName);
							// Iterates a snapshot array of the original's targets, so adding to
							// the clone's collection cannot disturb the loop.
							for (Object object : referencedElements.toArray()) {
								MDFObject referencedArtefactForClone = handleOpenAssociation(original, clone, (MDFObject) object);
								if (referencedArtefactForClone != null 
										&& !referencedArtefacts.contains(referencedArtefactForClone)) {
									((MContainerImpl<?>) referencedArtefactForClone.mdfGetMDFContainer()).deactivateSynchronization();
									referencedArtefacts.add(referencedArtefactForClone);
									((MContainerImpl<?>) referencedArtefactForClone.mdfGetMDFContainer()).activateSynchronization();
								} else if (typeOfAssociation) {
									Collection<MDFObject> types = (Collection<MDFObject>) value;
									attachTypeEndsToPreserve(clone, referencedArtefacts, types);
								}
							}
						}
					}
				}
			}
			attachTypeEndsForStructuredSyncRelations(cloneEnvironment, stoReuses);
		}
	}

	/**
	 * Deferred attachment: walks each root clone's subtree and attaches the type end stored in
	 * stoReuses for any clone found, so the services are called in subtree order.
	 */
	private static void attachTypeEndsForStructuredSyncRelations(CloneEnvironment cloneEnvironment, Map<MDFObject, STOReuse> stoReuses) {
		for (MDFObject rootClone : cloneEnvironment._rootOfCloneToClone.values()) {
			rootClone.subtree().forEach(clone->{
				STOReuse stoReuse = stoReuses.get(clone);
				if(stoReuse != null) {
					attachTypeEndToPreserve(stoReuse.getInstance(), stoReuse.getClone(), stoReuse.getOpenAssociationName(), stoReuse.getTypeToPreserve());
				}
			});
		}
	}

	/**
	 * Adds each type missing from the clone's collection with lost-type checking disabled, and
	 * with synchronization of that type's container switched off around the add.
	 */
	private static void attachTypeEndsToPreserve(MDFObject clone, Collection<MDFObject> referencedArtefacts,
			Collection<MDFObject> types) {
		IInternalMDFOutermostPackage outermost = (IInternalMDFOutermostPackage) clone.mdfGetOutermostPackage();
		for (MDFObject typeOfEndToPreserve : types) {
			if (!referencedArtefacts.contains(typeOfEndToPreserve)) {
				((MContainerImpl<?>) typeOfEndToPreserve.mdfGetMDFContainer())
						.deactivateSynchronization();
				try (MDFAutoCloseable execWithLostTypeCheckingDisabled = outermost.execWithLostTypeCheckingDisabled()) {
					referencedArtefacts.add(typeOfEndToPreserve);
				}
				((MContainerImpl<?>) typeOfEndToPreserve.mdfGetMDFContainer())
						.activateSynchronization();
			}
		}
	}

	/**
	 * Sets one type-of end on the clone with lost-type checking disabled and the type's container
	 * unsynchronized. For structure-sync relations the services are asked first, and the value is
	 * set directly only when relationSetByService is false after that loop.
	 */
	private static void attachTypeEndToPreserve(MDFObject original, MDFObject clone, String openAssociationName, MDFObject typeOfEndToPreserve) {
		MContainerImpl<?> containerToSync = (MContainerImpl<?>) typeOfEndToPreserve.mdfGetMDFContainer();
		if (containerToSync != null) {
			containerToSync.deactivateSynchronization();
		}
		IInternalMDFOutermostPackage outermost = (IInternalMDFOutermostPackage) clone.mdfGetOutermostPackage();
		try (MDFAutoCloseable execWithLostTypeCheckingDisabled = outermost.execWithLostTypeCheckingDisabled()) {
			MDFRelationInfo relationInfo = clone.mdfGetClass().mdfGetRelationInfo(openAssociationName);
			boolean relationSetByService = false;
			if (relationInfo.isStructureSyncRelation()) {
				Collection<IMContainerStructuredSync> containerStructuredSyncServices = ((MDFOutermostPackageImpl) clone
						.mdfGetOutermostPackage()).getContainerStructuredSyncServices();
				for (IMContainerStructuredSync containerStructuredSync : containerStructuredSyncServices) {
					relationSetByService = containerStructuredSync.syncTypeOf(original, typeOfEndToPreserve, openAssociationName, clone);
				}
			}
			// set the relation directly if no service has set it
			if (!relationSetByService) {
				clone.mdfSetValue(openAssociationName, typeOfEndToPreserve);
			}
		}
		if (containerToSync != null) {
			containerToSync.activateSynchronization();
		}
	}

	/**
	 * Returns null when no common parent exists, when its type has at most one instance, or when
	 * the clone has no ancestor of that type. Each candidate's containers are compared upward, in
	 * step with the target's, by mdfGetLocalReuseSequence and container-type object UUID. The
	 * first candidate to reach the clone's ancestor wins, so HashSet order picks among several
	 * matches.
	 */
	@SuppressWarnings("unchecked")
	private static MDFObject handleOpenAssociation(MDFObject original,
			MDFObject clone,
			MDFObject referencedArtefactOfOriginal) {

		// for the open end specified we find the common parent container which is the nearest common parent of the original and its reference artefact.
		// In the container hierarchy of the clone we find the container which stands on the position of the common parent of the original.
		// A reused object is a possible referred object if its container path is identical to the path
		// from the parent container of the original to the parent container of the referred artifact of the original.
	
		MContainer<?> commonParentContainerOfOriginal = MContainerUtil.findNearestCommonParentContainer(original.mdfGetMDFContainer(), referencedArtefactOfOriginal.mdfGetMDFContainer());
	
		if (commonParentContainerOfOriginal != null && commonParentContainerOfOriginal.mdfGetContainerType().mdfGetInstancesSize() > 1) {
			MContainer<?> containerOfClone = clone.mdfGetMDFContainer();
	
			while (containerOfClone != null && !commonParentContainerOfOriginal.mdfGetContainerType().equals(containerOfClone.mdfGetContainerType()))
			{
				containerOfClone = containerOfClone.mdfGetParentContainer();
			}
			if( containerOfClone == null) {
				return null;
			}
			Set<MDFObject> possibleReferencedArtefactsOfClone = new HashSet<>();
			MContainerUtil.collectElementByTypeUUID(containerOfClone, referencedArtefactOfOriginal.mdfGetTypeUUID(), possibleReferencedArtefactsOfClone);
	
			for (MDFObject possibleClone : possibleReferencedArtefactsOfClone) {
				MContainer<?> currentContainerToCheck = possibleClone.mdfGetMDFContainer();
				MContainer<?> referencedArtefactOfOriginalParentPathContainer = referencedArtefactOfOriginal.mdfGetMDFContainer();
				while (true) {
					if (currentContainerToCheck == containerOfClone)
					{
						// we reached the container of clone therefore this is a valid clone
						return possibleClone;
					}
					else if(currentContainerToCheck.mdfGetLocalReuseSequence() ==  referencedArtefactOfOriginalParentPathContainer.mdfGetLocalReuseSequence()
							&& currentContainerToCheck.mdfGetContainerType().mdfGetObjectUUID().equals(referencedArtefactOfOriginalParentPathContainer.mdfGetContainerType().mdfGetObjectUUID()))
					{
						// we can check the next LRS and container type comparison
						currentContainerToCheck = currentContainerToCheck.mdfGetParentContainer();
						referencedArtefactOfOriginalParentPathContainer = referencedArtefactOfOriginalParentPathContainer.mdfGetParentContainer();
	
					}
					else
					{
						// this reuse was not an reuse of the reuse we search for
						break;
					}
				}
			}
			// we did not find a reused object with this tree
			return null;
	
		}
	
		// we found no reused object for the referenced artefact, so no value is set for this association end
		return null;
	
	}

	/**
	 * Finds the container in hierarchie that has the same ContainerType as the given one
	 * 
	 * @param container
	 * @param containerTypeToFind
	 * @param lrsPath
	 * @param referenceInstance
	 * @param recursionDepth
	 */
	private static MContainer<?> findContainer(MContainer<?> container, MContainerType<?> containerTypeToFind,
			List<Integer> lrsPath, MContainer<?> referenceInstance, int recursionDepth) {

		// The recursion depth indexes lrsPath. A container of the wanted type is returned at once,
		// whatever its LRS, and a descent past the path's length fails. Example: for path [3], a
		// child of the wanted type is returned only if its own LRS is 3 and its parent's type
		// matches the reference parent's type.
		if (container.mdfGetContainerType() == containerTypeToFind) {
			return container;
		}
		if (recursionDepth < lrsPath.size()) {
			int currentLRS = lrsPath.get(recursionDepth);
			MContainer<?> referenceParentContainer = referenceInstance.mdfGetParentContainer();
			// A reference container without a parent allows only a one-level comparison: a direct
			// child with the wanted type and the current LRS is returned.
			if (referenceParentContainer == null) {
				// if the triggering container is an MContainerType (e.g. triggered by sync) and does have an container-Instance as child we map containerType to child
				for (MContainer<?> child : container.mdfGetChildContainer()) {
					if (child.mdfGetContainerType() == containerTypeToFind && 
							child.mdfGetLocalReuseSequence() == currentLRS) {
						return child;
					}
				}
				return null;
			}
			// Otherwise each child is searched one level deeper. A hit counts only when that
			// child's own LRS equals the current path entry and the found container has a parent
			// of the same type as the reference's parent.
			for (MContainer<?> child : container.mdfGetChildContainer()) {
				MContainer<?> correspondingChildContainer = findContainer(child, containerTypeToFind, lrsPath,
						referenceInstance, recursionDepth + 1);
				if (correspondingChildContainer != null && child.mdfGetLocalReuseSequence() == currentLRS) {
					MContainer<?> foundContainerParent = correspondingChildContainer.mdfGetParentContainer();
					if (foundContainerParent == null) {
						Log.warning(
								"A container to sync was found which is not part of model hierarchy {0}", correspondingChildContainer.getUUID()); //$NON-NLS-1$
						continue;
					}
					// ignore found containers whose parent container type differs from the reference parent container type
					if (referenceParentContainer.mdfGetContainerType().equals(foundContainerParent.mdfGetContainerType())) {
						return correspondingChildContainer;
					}
				}
			}
		} else {
			return null;
		}
		return null;
	}

	/**
	 * Any validator registered for the object's interface class can veto by returning false; null
	 * objects and classes without validators count as synced. Validators are loaded on first use.
	 */
	@Override
	public boolean isSyncedArtifact(MDFObject objectToValidate,
			CloneEnvironment cloneEnvironment) {
		if(_class2syncValidators == null) {
			initSyncValidators();
		}
		if(objectToValidate == null) {
			return true;
		}

		Class<?> interfaceClass = objectToValidate.mdfGetInterfaceClass();
		if(_class2syncValidators != null && _class2syncValidators.containsKey(interfaceClass)) {
			Set<IMDFSyncValidator> syncValidators = _class2syncValidators.get(interfaceClass);
			for(IMDFSyncValidator syncValidator : syncValidators) {
				if(!syncValidator.syncArtifact(objectToValidate, cloneEnvironment)) {
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Removes the link between destinationObject and value. For to-source-type-of relations the
	 * type end lives on value, so it is cleared there: a single end is set to null, a collection
	 * goes through removeValueOrReuseFromCollection. Otherwise type-of collections also accept a
	 * same-type element, other collections remove the exact value, and a single end is set to
	 * null.
	 */
	private static void removeValueFromAssociationEnd(MDFObject destinationObject, MDFRelationInfo relationInfo,
			MDFObject value) {
		if (relationInfo.isToSourceIsTypeOf()) {
			if (!relationInfo.isToSourceMultiple()) {
				removeFromSingleRelationWithDisabledSync(value, relationInfo.getOppositeRelationInfo(), destinationObject);
			} else {
				Collection<MDFObject> oppositeCollection = (Collection<MDFObject>) value
						.mdfGetValue(relationInfo.getOppositeRoleName());
				removeValueOrReuseFromCollection(oppositeCollection, destinationObject);
			}
		} else {
			Object associationObject = destinationObject.mdfGetValue(relationInfo.getName());
			if (relationInfo.isToTargetIsTypeOf() && relationInfo.isToTargetMultiple()) {
				Collection<MDFObject> collection = (Collection<MDFObject>) associationObject;
				removeValueOrReuseFromCollection(collection, value);
			} else if (associationObject instanceof Collection) {
				Collection<?> collection = (Collection<?>) associationObject;
				collection.remove(value);
			} else {
				removeFromSingleRelationWithDisabledSync(destinationObject, relationInfo, associationObject);
			}
		}
	}

	/**
	 * If the exact object is not present, removes the first element whose container has the same
	 * container type as the value's container; at most one element is removed.
	 */
	private static void removeValueOrReuseFromCollection(Collection<MDFObject> collection,
			MDFObject valueToRemove) {
		if (!collection.remove(valueToRemove)) {
			for (Iterator<MDFObject> iterator = collection.iterator(); iterator.hasNext();) {
				MDFObject object = iterator.next();
				if (object.mdfGetMDFContainer().mdfGetContainerType() == valueToRemove.mdfGetMDFContainer()
						.mdfGetContainerType()) {
					iterator.remove();
					break;
				}
			}
		}
	}

	/**
	 * Sets the named end of source to null. target only selects which container has its suspension
	 * counter raised during the write; it is not compared with the current value.
	 */
	private static void removeFromSingleRelationWithDisabledSync(MDFObject source, MDFRelationInfo relationInfo,
			Object target) {
		MContainerImpl<?> oldAssocationObjectMDFContainer = null;
		if (target instanceof MDFObject) {
			oldAssocationObjectMDFContainer = (MContainerImpl<?>) ((MDFObject) target).mdfGetMDFContainer();
		}
		if (oldAssocationObjectMDFContainer != null) {
			oldAssocationObjectMDFContainer._synchronizationDisabledCount++;
		}
		try {
			source.mdfSetValue(relationInfo.getName(), null);
		} finally {
			if (oldAssocationObjectMDFContainer != null) {
				oldAssocationObjectMDFContainer._synchronizationDisabledCount--;
			}
		}
	}
	
	
	/**
	 * Writes value into roleName with authority temporarily enabled. Multi-valued ends ignore a
	 * value already present and insert at index when it is non-negative and not past the end;
	 * otherwise the value is appended. Example: size 2 with index 2 inserts at the end, and index
	 * 3 appends. A single end is overwritten while the old value's container is suspended, and a
	 * refusal raises GIllegalModelAccessException.
	 */
	private static void setValueForAssociationEnd(final MDFObject destinationObject, final String roleName, final int index, final MDFObject value,
			final MDFRelationInfo relationInfo) {
		final RefusedActionListener refusedActionListener = new RefusedActionListener();
		destinationObject.mdfGetOutermostPackage().addMDFRefusedActionListener(refusedActionListener);

		((MDFOutermostPackageImpl) destinationObject.mdfGetOutermostPackage()).runWithTemporaryEnabledAuthority(new ICallable<Void, RuntimeException>() {

			@Override
			public Void call() {
				try {
					Object associationObject = destinationObject.mdfGetValue(roleName);
					if (relationInfo.isToTargetMultiple()) {
						if (!((Collection<?>) associationObject).contains(value)) {
							if(index >= 0 && ((Collection<?>) associationObject).size() >=  index) {
								((List<MDFObject>) associationObject).add(index, value);
							}
							else {
								((Collection<MDFObject>) associationObject).add(value);	
							}
						}
					} else {
						MContainerImpl<?> oldAssocationObjectMDFContainer = null;
						if (associationObject instanceof MDFObject) {
							oldAssocationObjectMDFContainer = (MContainerImpl<?>) ((MDFObject) associationObject)
									.mdfGetMDFContainer();
						}
						if (oldAssocationObjectMDFContainer != null) {
							oldAssocationObjectMDFContainer._synchronizationDisabledCount++;
						}
						try {
							destinationObject.mdfSetValue(roleName, value);
						} finally {
							if (oldAssocationObjectMDFContainer != null) {
								oldAssocationObjectMDFContainer._synchronizationDisabledCount--;
							}
						}
					}
				} finally {
					destinationObject.mdfGetOutermostPackage().removeMDFRefusedActionListener(refusedActionListener);
				}

				if (refusedActionListener.hasActionRefused()) {
					throw new GIllegalModelAccessException("Error performing container sync. ", destinationObject);
				}

				return null;
			}
		});
	}



	/**
	 * A type is its own container type, so checks such as the type comparison in findContainer
	 * match the type itself.
	 */
	@Override
	public MContainerType<T_RootType> mdfGetContainerType() {
		return this;
	}

	/**
	 * Same read forwarding as mdfGetBranch.
	 */
	public boolean mdfIsHeadRevision() {
		if (_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
			_outermostPackage.checkTimeSliceTransaction(false);
			aquireTimeSliceReadLock();
			MContainerTypeImpl<T_RootType> shadow = _outermostPackage.getShadowArtifact(this, false);
			if (shadow != null) {
				releaseTimeSliceReadLock();
    			return shadow.mdfIsHeadRevision();
    		}
    	}
		try {
			return _headRevision;
		} finally {
			releaseTimeSliceReadLock();
		}
	}

	/**
	 * Same write forwarding as mdfSetBranch; commit copies the flag back.
	 */
	public void mdfSetHeadRevision(boolean headRevision) {
		if (_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
			_outermostPackage.checkTimeSliceTransaction(true);
			MContainerTypeImpl<T_RootType> shadow = _outermostPackage.getShadowArtifact(this, true);
			shadow.mdfSetHeadRevision(headRevision);
		} else {
			_headRevision = headRevision;
		}
	}

	/**
	 * Keeps the package's registry of reusable containers in step with the UUID: the old entry is
	 * removed, the new UUID must carry no LRS, and the container is then registered again. Setting
	 * the same non-null UUID does nothing, and setting null only unregisters.
	 */
	@Override
	public void setUUID(String reusageUUID) {
		if(_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
			_outermostPackage.checkTimeSliceTransaction(true);
			MContainerTypeImpl<T_RootType> shadow = _outermostPackage.getShadowArtifact(this, true);
			shadow.setUUID(reusageUUID);
			return;
		}
		String oldUUID = getUUID();
		if (reusageUUID != null && reusageUUID.equals(oldUUID)) {
			return;
		}

		if (oldUUID != null) {
			mdfGetOutermostPackage().removeReusableContainer(getReferenceObjectForTimeSlice(this));
		}
		checkValidContainerTypeUUID(reusageUUID);
		super.setUUID(reusageUUID);
		if (reusageUUID != null) {
			mdfGetOutermostPackage().addReusableContainer(getReferenceObjectForTimeSlice(this));
		}
	}

	private static void checkValidContainerTypeUUID(String reusageUUID) {
		if (reusageUUID == null) {
			return;
		}
		if (ComposedUUIDUtil.isLRSSet(reusageUUID)) {
			throw new MDFRuntimeException("ContainerType with LRS is invalid."); //$NON-NLS-1$
		}
	}

	/**
	 * Shallow copy via the parent's clone with an empty HashSet of instances and no revision or
	 * branch, so the copy starts without any instance.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public MContainerType<T_RootType> clone() {
		MContainerTypeImpl<T_RootType> clone = (MContainerTypeImpl<T_RootType>) super.clone();
		clone._instances = new HashSet<>();
		clone._revision = null;
		clone._branch = null;
		return clone;
	}

	/**
	 * Creates a separate type in the same package from this type's composed UUID, with revision
	 * and branch replaced and the root flag set. Its version ID becomes the new UUID, which also
	 * registers the type as reusable. The new type has no instances, and this type is not changed.
	 */
	@Override
	public MContainerType<T_RootType> mdfCreateNewRevisionBranch(String revision, String branch) {
		MContainerTypeImpl<T_RootType> newContainerType = new MContainerTypeImpl<T_RootType>(mdfGetOutermostPackage());
		ComposedUUID currentUUID = ComposedUUIDParser.parseComposedUUID(getUUID());
		currentUUID.setRevision(revision);
		currentUUID.setBranchUUID(branch);
		currentUUID.setRoot(true);
		newContainerType.setUUID(currentUUID.getVersionID());
		newContainerType.mdfSetRevision(revision);
		newContainerType.mdfSetBranch(branch);
		return newContainerType;
	}

	/**
	 * Moves this type to another revision and branch in place, and returns false when both already
	 * match. With allInstances false, the current instances pass to a clone, whose revision and
	 * branch clone() clears. The UUID is rebuilt from the composed UUID through toString, and
	 * contained elements of the type and its remaining instances update their UUIDs.
	 */
	@Override
	public boolean mdfMorphToRevisionBranch(String revision, String branch, boolean allInstances) {
		if(_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
			_outermostPackage.checkTimeSliceTransaction(true);
			MContainerTypeImpl<T_RootType> shadow = _outermostPackage.getShadowArtifact(this, true);
			return shadow.mdfMorphToRevisionBranch(revision, branch, allInstances);
		}
		if (Objects.equals(_revision, revision) && Objects.equals(_branch, branch)) {
			return false;
		}
		if (!allInstances) {
			MContainerTypeImpl<T_RootType> clone = (MContainerTypeImpl<T_RootType>) clone();
			clone._instances = _instances;
			for (MContainerInstance<T_RootType> instance : clone.mdfGetInstances()) {
				((MContainerInstanceImpl<T_RootType>) instance).mdfSetContainerType(clone);
			}
			// The clone now owns the former set, so this type continues with no instances and the
			// final loop only reaches elements of the type itself.
			_instances = null;
		}
		_revision = revision;
		_branch = branch;
		ComposedUUID parsedUUID = ComposedUUIDParser.parseComposedUUID(getUUID());
		parsedUUID.setRevision(revision);
		parsedUUID.setBranchUUID(branch);
		parsedUUID.setRoot(true);
		// setUUID also moves the reusable-container registration to the new UUID.
		setUUID(parsedUUID.toString());

		for (MDFObject contained : mdfGetContained()) {
			((InternalMDFObject) contained).mdfUpdateUUIDForContainer();
		}
		for (MContainerInstance<T_RootType> instance : mdfGetInstances()) {
			for (MDFObject contained : instance.mdfGetContained()) {
				((InternalMDFObject) contained).mdfUpdateUUIDForContainer();
			}
		}
		return true;
	}

	/**
	 * Detaches the type from its parent and removes every child container, iterating an array copy
	 * because removal changes the child collection. It then unregisters the type from the
	 * package's reusable containers.
	 */
	@Override
	public void mdfInternalRemoveContainer() {
		if(_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
			_outermostPackage.checkTimeSliceTransaction(true);
			MContainerTypeImpl<T_RootType> shadow = _outermostPackage.getShadowArtifact(this, true);
			shadow.mdfInternalRemoveContainer();
			return;
		}
		mdfSetParentContainer(null);
		for (MContainer<?> childContainer : mdfGetChildContainer().toArray(new MContainer[0])) {
			mdfRemoveChildContainer(childContainer);
		}
		mdfGetOutermostPackage().removeReusableContainer(getReferenceObjectForTimeSlice(this));
	}

	/**
	 * Fills the static map from every IMDFSyncValidator service in the bundle context, entering
	 * each service once per class it names. The map is assigned before the lookup, so without an
	 * activator, or after a lookup error, it stays empty and is not rebuilt.
	 */
	private static void initSyncValidators() {
		_class2syncValidators = new HashMap<>();
		try {
			if(MDFActivator.getDefault() != null) {
				BundleContext bundleContext = MDFActivator.getDefault().getBundle().getBundleContext();
				ServiceReference<?>[] serviceReferences = bundleContext.getServiceReferences(IMDFSyncValidator
						.class.getName(), null);
				if (serviceReferences != null) {
					for (ServiceReference<?> serviceReference : serviceReferences) {
						Object service = bundleContext.getService(serviceReference);
						if (service instanceof IMDFSyncValidator) {
							IMDFSyncValidator syncValidator = (IMDFSyncValidator) service;
							Collection<Class<?>> classesForSyncValidator = syncValidator.getClassesForSyncValidator();
							for (Class<?> clazz : classesForSyncValidator) {
								if (_class2syncValidators.containsKey(clazz)) {
									Set<IMDFSyncValidator> validators = _class2syncValidators.get(clazz);
									validators.add(syncValidator);
								} else {
									Set<IMDFSyncValidator> validators = new HashSet<>();
									validators.add(syncValidator);
									_class2syncValidators.put(clazz, validators);
								}
							}
						}
					}
				}
			}
		} catch (InvalidSyntaxException e) {
			Log.logException(
					"null-filter must not cause and error. Check call to getServiceReferences()!", e); //$NON-NLS-1$
		}
	}

	/**
	 * Parses the full composed UUID on each call and returns only its object part.
	 */
	@Override
	public String mdfGetObjectUUID() {
		return ComposedUUIDParser.parseComposedUUID(getUUID()).getObjectUUID();
	}


	/**
	 * Copies type-of links from mdfObject and its children onto matching elements of targetObject.
	 * Matching uses the composed UUID with its context part cleared: the target subtree is indexed
	 * under that key, then each child of mdfObject looks up its counterpart. Example: two elements
	 * whose UUIDs differ only in context UUID share one key.
	 */
	private static void mergeExternalRelationsWithReuses( final MDFObject mdfObject,
			final MDFObject targetObject) {
		final Map<String, MDFObject> versionID2Artifact = new HashMap<String, MDFObject>();
	
		MDFObjectUtil.executeForEachChild(targetObject, new CallableAdapter<Void, MDFObject, RuntimeException>() {
	
			@Override
			public Void call() {
				String uuid = _input.getUUID();
				ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(uuid);
				composedUUID.setContextUUID(null);
				versionID2Artifact.put(composedUUID.toString(), _input);
				return null;
			}
	
		});
		
		internalMergeTypeOf(mdfObject, targetObject, versionID2Artifact);
	
		MDFObjectUtil.executeForEachChild(mdfObject, new CallableAdapter<Void, MDFObject, RuntimeException>() {
	
			@Override
			public Void call() {
	
				String uuid = _input.getUUID();
				ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(uuid);
				composedUUID.setContextUUID(null);
				MDFObject targetReuse = versionID2Artifact.get(composedUUID.toString());
	
				if (targetReuse != null) {
					internalMergeTypeOf(_input, targetReuse, versionID2Artifact);
				}
	
				return null;
			}
	
		});
	}

	/**
	 * For each collection-valued INSTANCEOF reference, adds to targetObject's same-named
	 * collection each referenced object whose version ID is not a key of versionID2Artifact.
	 * Removed and already present objects are skipped, and the target container's sync is off
	 * during the add. When the relation is single-valued on the source side, the object also
	 * leaves the reference's collection through the iterator.
	 */
	private static void internalMergeTypeOf(MDFObject mdfObject, MDFObject targetObject, Map<String, MDFObject> versionID2Artifact) {
		for (MDFReference reference : mdfObject.mdfReferences(MDFReferenceIteratorKind.INSTANCEOF_ENUM_SET)) {	
			if (reference.getTarget() instanceof Collection){
				Collection<MDFObject> collectionOfReuse = (Collection<MDFObject>)targetObject.mdfGetValue(reference.getRoleName());
				Collection<MDFObject> sourceCollection = (Collection<MDFObject>)reference.getTarget();
				for(Iterator<MDFObject> iter = sourceCollection.iterator(); iter.hasNext();){
					MDFObject objectToAdd = iter.next();
					if(!versionID2Artifact.containsKey(objectToAdd.mdfGetVersionID())){
						if(!reference.getRelationInfo().isToSourceMultiple()){
							iter.remove();
						}
						if(!collectionOfReuse.contains(objectToAdd) && !objectToAdd.refIsRemoved()){
							if(((MContainerImpl<?>) targetObject.mdfGetMDFContainer())!= null){
								((MContainerImpl<?>) targetObject.mdfGetMDFContainer()).deactivateSynchronization();
								collectionOfReuse.add(objectToAdd);
								((MContainerImpl<?>) targetObject.mdfGetMDFContainer()).activateSynchronization();
							}
							else{
								collectionOfReuse.add(objectToAdd);
							}
							
						}
					}
				}
	
			}
		}
	}

	/**
	 * The registration callbacks and the branch, context-mapping, object-flag and container change
	 * callbacks below do nothing for a container type.
	 */
	@Override
	public void registered(MDFOutermostPackage outermostPackage) {
	}

	@Override
	public void deregistered(MDFOutermostPackage outermostPackage) {
	}

	@Override
	public void handleBranch(MContainer<?> triggeringContainer, MDFBranchChange<MContainer<?>> mdfBranchChange) {
	}

	@Override
	public void handeContextMapping(MContainer<?> triggeringContainer,
			MDFContextMappingChange<MContainer<?>> mdfContextMappingChange) {
	}

	@Override
	public void handleObjectFlagChange(MContainer<?> triggeringContainer,
			MDFObjectFlagChange<MContainer<?>> mdfObjectFlagChange) {
	}

	@Override
	public void handleContainerChange(MContainer<?> triggeringContainer,
			MDFContainerChange<MContainer<?>> mdfContainerChange) {
	}

	/**
	 * True when a validator registered for the object's interface class asks for a context copy;
	 * handleAddRelationChangeForSingleContainer then ends the sync instead of cloning. A null
	 * object never needs one.
	 */
	@Override
	public boolean createContextCopyWhileCloning(MDFObject mdfObject, MContainer<?> sourceContainerToSync, MContainer<?> targetContainerToSync) {
		if(mdfObject != null) {
			if(_class2syncValidators == null) {
				initSyncValidators();
			}
			
			Class<?> interfaceClass = mdfObject.mdfGetInterfaceClass();
			if(_class2syncValidators != null && _class2syncValidators.containsKey(interfaceClass)) {
				Set<IMDFSyncValidator> syncValidators = _class2syncValidators.get(interfaceClass);
				for(IMDFSyncValidator syncValidator : syncValidators) {
					if(syncValidator.needContextCopy(mdfObject, sourceContainerToSync, targetContainerToSync)) {
						return true;
					}
				}	
			}
		}
		return false;
	}

	/**
	 * Same validator lookup, keyed by the source's interface class; a null target gives false
	 * without loading or asking validators.
	 */
	@Override
	public boolean isRelationIsHandledLikeTypeOf(MDFObject source, String relationName, MDFObject target) {
		if(target != null) {
			if(_class2syncValidators == null) {
				initSyncValidators();
			}
			
			Class<?> interfaceClass = source.mdfGetInterfaceClass();
			if(_class2syncValidators != null && _class2syncValidators.containsKey(interfaceClass)) {
				Set<IMDFSyncValidator> syncValidators = _class2syncValidators.get(interfaceClass);
				for(IMDFSyncValidator syncValidator : syncValidators) {
					if(syncValidator.isRelationHandledLikeTypeOf(source, relationName, target)) {
						return true;
					}
				}	
			}
		}
		return false;
	}

	/**
	 * The mapper hands out a fresh UUID the first time an old object UUID is seen and repeats it
	 * afterwards, so elements sharing a type UUID in different instances get the same new object
	 * UUID.
	 */
	public void mdfUpdateUUIDForContainerType(String newContainerTypeUUID, boolean recreateObjectUUIDsOfNonVersionObjects, boolean updateType){
		Map<String, String> newUUIDByOldUUID = new HashMap<>();
		UnaryOperator<String> nvoObjectUUIDMapper = (String oldObjectUUID) -> newUUIDByOldUUID.computeIfAbsent(oldObjectUUID, (key) -> UUIDFactory.createUUID());
		
		mdfUpdateUUIDForContainerType(newContainerTypeUUID, recreateObjectUUIDsOfNonVersionObjects, updateType, nvoObjectUUIDMapper);
	}
	
	/**
	 * Assigns _uuid directly, without the reusable-container registration of setUUID, then updates
	 * the elements contained in each instance. Roots, and every element when
	 * recreateObjectUUIDsOfNonVersionObjects is false, derive their UUID from the container. The
	 * others get the mapped object UUID, composed with the instance as a non-root UUID and set
	 * without checks. Elements held by the type itself are not touched.
	 */
	public void mdfUpdateUUIDForContainerType(String newContainerTypeUUID, boolean recreateObjectUUIDsOfNonVersionObjects, boolean updateType, UnaryOperator<String> nvoObjectUUIDMapper) {
		if(_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
			_outermostPackage.checkTimeSliceTransaction(true);
			MContainerTypeImpl<T_RootType> shadow = _outermostPackage.getShadowArtifact(this, true);
			shadow.mdfUpdateUUIDForContainerType(newContainerTypeUUID, recreateObjectUUIDsOfNonVersionObjects, updateType, nvoObjectUUIDMapper);
			return;
		}
		_uuid = newContainerTypeUUID;
		for(MContainerInstance<T_RootType> containerInstance : mdfGetInstances()) {
			Collection<MDFObject> contained = containerInstance.mdfGetContained();
			for(MDFObject mdfObject : contained) {
				MDFObjectImpl mdfObjectImpl = (MDFObjectImpl) mdfObject;
				if(mdfObject.mdfIsMDFContainerRoot() || !recreateObjectUUIDsOfNonVersionObjects) {
					mdfObjectImpl.mdfUpdateUUIDForContainer(updateType); 
				}else {
					String oldObjectUUID = mdfObject.mdfGetTypeUUID();
					String newObjectUUID = nvoObjectUUIDMapper.apply(oldObjectUUID);
					String newUUIDForNVO = MDFObjectUtil.composeUUID(containerInstance, false, newObjectUUID);
					mdfObjectImpl.mdfInternalSetUUIDWithoutCheck(newUUIDForNVO);
				}
			}
		}
	}

	/**
	 * Estimates memory from the padded parent size, plus one pointer for _branch, string sizes for
	 * a non-null branch and revision, and one byte for the flag. The instance set is counted only
	 * when it is neither null nor a singleton.
	 */
	@Override
	public long calcualateMemoryUsage() {
		long size = MDFSizeCalculationUtil.addPadding(super.calcualateMemoryUsage());
		size += MDFSizeCalculationUtil.OBJECT_POINTER_SIZE; // _branch
		if(_branch != null) {
			size += MDFSizeCalculationUtil.calculateSizeOfString(_branch); // _branch
		}
		if(_revision != null) {
			size += MDFSizeCalculationUtil.calculateSizeOfString(_revision);
		}
		size += 1L; // _headRevision
		if(_instances != null && !isSingleton(_instances)){
			size += MDFSizeCalculationUtil.calculateSizeOfHashSet((HashSet<MContainerInstance<T_RootType>>) _instances);
		}
		
		return size;
	}

	@Override
	public boolean notifyForIntermediateEvents() {
		return true;
	}
	
	/**
	 * Gives the shadow its own logging set over a copy and records the set it came from as
	 * original, so commit can choose between adopting and replaying. A shadow of a shadow copies
	 * the wrapped set and keeps the earlier original; a singleton is copied into a HashSet, a
	 * HashSet is shallow-cloned, and null stays null.
	 */
	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public IShadowableObject createShadow(TimeSliceMode timeSliceMode) {
		MContainerTypeImpl<T_RootType> clone = (MContainerTypeImpl<T_RootType>) super.createShadow(timeSliceMode);
		if(clone._instances != null) {
			if(isShadowObject()) {
				Set<MContainerInstance<T_RootType>> wrappedCollection = (Set<MContainerInstance<T_RootType>>) ((ModificationLoggingSet) _instances).getWrappedCollection();
				clone._instances = createShadowSet((Set<MContainerInstance<T_RootType>>) ((HashSet<MContainerInstance<T_RootType>>) wrappedCollection).clone(), (Set<MContainerInstance<T_RootType>>) ((ModificationLoggingSet) _instances).getOriginal(), timeSliceMode);
			} else if (isSingleton(_instances)) {
				clone._instances = createShadowSet(new HashSet<>(_instances), _instances, timeSliceMode);
			} else {
				clone._instances = createShadowSet((Set<MContainerInstance<T_RootType>>) ((HashSet<MContainerInstance<T_RootType>>) _instances).clone(), _instances, timeSliceMode);
			}
		}
		return clone;
	}

	/**
	 * True when at least one structured-sync service reports the same type for both roots; with no
	 * services it is false, leaving the checkout test to decide alone.
	 */
	private static boolean haveSameSTOType(MDFObject instance, MDFObject instanceReuse) {
		Collection<IMContainerStructuredSync> containerStructuredSyncServices = ((MDFOutermostPackageImpl) instance.mdfGetOutermostPackage())
				.getContainerStructuredSyncServices();
		for (IMContainerStructuredSync containerStructuredSync : containerStructuredSyncServices) {
			if (containerStructuredSync.haveSameType(instance, instanceReuse)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A single DO_NOT_SYNC decision vetoes; every other decision, and an empty service list, allow
	 * the sync.
	 */
	private static boolean shouldSync(MDFRelationInfo relationInfo, MDFObject instance, MDFObject reuseOfInstance,
			MDFObject targetTypeToSync, MDFObject currentTypeOfReusedInstance) {
		Collection<IMContainerStructuredSync> containerStructuredSyncServices = ((MDFOutermostPackageImpl) instance
				.mdfGetOutermostPackage()).getContainerStructuredSyncServices();
		for (IMContainerStructuredSync containerStructuredSync : containerStructuredSyncServices) {
			IMContainerStructuredSync.MContainerStructureSyncDecision decision = containerStructuredSync.shouldSync(relationInfo, instance,
					reuseOfInstance, targetTypeToSync, currentTypeOfReusedInstance);
			if(decision == IMContainerStructuredSync.MContainerStructureSyncDecision.DO_NOT_SYNC) {
				return false;
			}
		}
		return true;
	}
	
	@Override
	@ReferencedByCodeGenerator(since="?")
	public void deactivateSynchronization() {
		_synchronizationEnabled = false;
	}

	@Override
	public void activateSynchronization() {
		_synchronizationEnabled = true;
	}

	/**
	 * Example: after one deactivateSynchronization this returns true; activateSynchronization
	 * makes it false again only if the counter is zero and the package syncs containers.
	 */
	@Override
	public boolean synchronizationDisabled() {
		if(_synchronizationDisabledCount > 0 ||
		   !_synchronizationEnabled ||
		   !_outermostPackage.isSyncContainers() ) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isShadowObject() {
		return _shadowObject;
	}

	@Override
	public void setShadowObject(boolean shadow) {
		_shadowObject = shadow;		
	}
	
	/**
	 * When the package collects lost external relations, every association in the subtree is
	 * recorded before mdfDeleteInContext runs, so the record is taken while the links still exist.
	 */
	private static void deleteWithLostRelationCollection(MDFObject objectToDelete, MDFObject artifactToSync, MDFObject otherArtifact) {
		IInternalMDFOutermostPackage outermostPackage = (IInternalMDFOutermostPackage) objectToDelete.mdfGetOutermostPackage();
		if (outermostPackage.isExecWithCollectingLostExternalRelations()) {
			objectToDelete.subtree().forEach(o -> collectLostRelations(o, artifactToSync, otherArtifact));
		}
		objectToDelete.mdfDeleteInContext();
	}

	/**
	 * Records one entry per target of each association, using the deleted object's uncached
	 * wrapper and passing the sync artifact and its partner along.
	 */
	private static void collectLostRelations(MDFObject objectToDelete, MDFObject artifactToSync, MDFObject otherArtifact) {
		Iterable<MDFReference> mdfReferences = objectToDelete.mdfReferences(MDFReferenceIteratorKind.ALL_ASSOCIATIONS, false);
		IInternalMDFOutermostPackage outermostPackage = (IInternalMDFOutermostPackage) objectToDelete.mdfGetOutermostPackage();
		for (MDFReference reference : mdfReferences) {
			for (MDFObject target : reference) {
				outermostPackage.getLostRelationsCollector().addLostRelation(objectToDelete.wrapUncached(), target, reference.getRelationInfo(), artifactToSync, otherArtifact);
			}
		}
	}

}
