/*
 * Ties a root object and its contained objects to a shared container type, and keeps that link
 * consistent under time slices, revision/branch morphing and local reuse sequence (LRS) numbering.
 * While a time slice is active, each accessor on a non-shadow object first checks the time-slice
 * transaction and then delegates to a shadow held by the outermost package. Reads use a shadow
 * only if one already exists, while writes obtain or create one. commit later copies the shadow's
 * type, detached flag and LRS back. Attaching to a parent goes through mdfSetParentContainer,
 * which lets an optional LRS knowledge base decide the sequence before falling back to LRSUtil.
 * Morphing swaps the container type, re-registers the instance and refreshes the UUIDs of the root
 * and contained objects.
 */
package vellavex.core.mm.container;

import vellavex.core.mm.container.lrs.ILRSKnowledgeBase;
import vellavex.core.mm.container.lrs.InvalidLrsKnowledgeBaseEntry;
import vellavex.core.mm.container.lrs.LRSUtil;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;

import java.util.Objects;
import java.util.Optional;

import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFSizeCalculationUtil;

import vi.mdf.nodsl.base.ReferencedByCodeGenerator;
import vi.mdf.nodsl.modeling.internal.InternalMDFObject;

@Deprecated
public class MContainerInstanceImpl<T_RootType extends MDFObject> extends MContainerImpl<T_RootType> implements MContainerInstance<T_RootType>
{

	/***********************************************************************************************************************************/
	/* fuer TimeSlices */

	@Override
	public MContainerType<T_RootType> mdfGetContainerType()
	{
		// Read path: the read lock is taken before looking for a shadow, and the lookup passes
		// false so no shadow is created. If a shadow exists, the lock is released here and the
		// shadow answers the call; otherwise the finally block below releases it.
		if (_outermostPackage.isTimeSliceActive() && !isShadowObject())
		{
			_outermostPackage.checkTimeSliceTransaction(false);
			aquireTimeSliceReadLock();
			@SuppressWarnings("unchecked")
			MContainerInstanceImpl<T_RootType> shadow = _outermostPackage.<MContainerInstanceImpl<T_RootType>> getShadowArtifact(this, false);
			if (shadow != null)
			{
				releaseTimeSliceReadLock();
				return shadow.mdfGetContainerType();
			}
		}
		try
		{
			return _containerType;
		}
		finally
		{
			// This repeats the condition above, so the lock is released only when it was acquired
			// and no shadow answered.
			if (_outermostPackage.isTimeSliceActive() && !isShadowObject())
			{
				releaseTimeSliceReadLock();
			}
		}
	}

	public void mdfSetContainerType(MContainerType<T_RootType> containerType)
	{
		// Write path: passing true creates the shadow if needed, so the change lands in the time
		// slice and not on this object.
		if (_outermostPackage.isTimeSliceActive() && !isShadowObject())
		{
			_outermostPackage.checkTimeSliceTransaction(false);
			@SuppressWarnings("unchecked")
			MContainerInstanceImpl<T_RootType> shadow = _outermostPackage.<MContainerInstanceImpl<T_RootType>> getShadowArtifact(this, true);
			shadow.mdfSetContainerType(containerType);
			return;
		}

		// The new-to-old mapping is recorded before the field is overwritten, because the old type
		// is only available now. A null new type is not recorded but is still set.
		if (containerType != null)
		{
			_outermostPackage.getWriteState().recordNewToOldContainerMapping(containerType, _containerType);
		}
		_containerType = containerType;
	}

	/**
	 * <p>
	 * Same as not-internal setter of container type except that this method does NOT check anything and is NOT time slice safe, much faster and without transaction check.
	 * </p>
	 * 
	 * @param containerType
	 *            - new type to set
	 */
	public void internalSetContainerTypeWithoutCheck(MContainerTypeImpl<T_RootType> containerType)
	{
		_containerType = containerType;
	}

	/***********************************************************************************************************************************/
	/* uebergeordnete Cast-Methode */

	@SuppressWarnings("unchecked")
	@Override
	public <T_DestinationRootType extends MDFObject> MContainerInstance<T_DestinationRootType> castTo(Class<T_DestinationRootType> elementType)
	{
		return (MContainerInstance<T_DestinationRootType>) super.castTo(elementType);
	}

	/***********************************************************************************************************************************/
	/* spezifisch fuer ContainerInstance */

	@Override
	public MContainerType<T_RootType> mdfCreateContainerType()
	{
		// A new type is created only for an instance that has a root and no type yet. Otherwise
		// the current type is returned, which is null for an instance with neither root nor type.
		if (mdfGetRoot() != null && mdfGetContainerType() == null)
		{
			MContainerType<T_RootType> result = new MContainerTypeImpl<T_RootType>(_outermostPackage);
			// The new type registers this instance, and the result is returned directly rather
			// than read back from the field.
			result.mdfAddInstance(this);
			return result;
		}
		return mdfGetContainerType();
	}

	/***********************************************************************************************************************************/
	/* Clone Methode */
	@Override
	public MContainerInstance<T_RootType> clone()
	{
		@SuppressWarnings("unchecked")
		MContainerInstanceImpl<T_RootType> clone = (MContainerInstanceImpl<T_RootType>) super.clone();
		// The copy does not share the original's type reference. It starts with none and can get
		// one through mdfCreateContainerType.
		clone._containerType = null;
		return clone;
	}

	@Override
	@SuppressWarnings("unchecked")
	public boolean mdfMorphToRevisionBranch(final String revision, final String branch, final boolean allInstances)
	{
		// Morphing is a write, so while a time slice is active it runs on a created shadow.
		if (_outermostPackage.isTimeSliceActive() && !isShadowObject())
		{
			_outermostPackage.checkTimeSliceTransaction(false);
			MContainerInstanceImpl<T_RootType> shadow = _outermostPackage.<MContainerInstanceImpl<T_RootType>> getShadowArtifact(this, true);

			return shadow.mdfMorphToRevisionBranch(revision, branch, allInstances);
		}

		// Nothing is done when both revision and branch already match: a type at ("r1", "main")
		// morphed to ("r1", "main") returns false. Any difference, including null versus non-null,
		// goes on. This step needs a non-null container type.
		if (Objects.equals(_containerType.mdfGetRevision(), revision) && Objects.equals(_containerType.mdfGetBranch(), branch))
		{
			return false;
		}

		// The target UUID is this type's UUID with revision, branch and root flag replaced. An
		// existing container with that UUID is reused instead of a new one being made.
		ComposedUUID parsedUUID = ComposedUUIDParser.parseComposedUUID(_containerType.getUUID());
		parsedUUID.setRevision(revision);
		parsedUUID.setBranchUUID(branch);
		parsedUUID.setRoot(true);
		String newUUID = parsedUUID.toString();
		MContainerType<?> reusableContainer = _outermostPackage.getReusableContainerByUUID(newUUID);

		// With allInstances, this instance switches to the reusable type if one exists. Otherwise
		// the current type itself is morphed, passing true, and this instance keeps that type.
		if (allInstances)
		{
			if (reusableContainer != null)
			{
				MContainerTypeImpl<T_RootType> oldContainerType = (MContainerTypeImpl<T_RootType>) _containerType;
				_containerType = castContainerTypeUnsafe(reusableContainer);
				moveInstanceToNewType(oldContainerType);
			}
			else
			{
				_containerType.mdfMorphToRevisionBranch(revision, branch, true);
			}
		}
		else
		{
			// Only this instance moves. It joins the reusable type, or a fresh type created from
			// the root and stamped with the new UUID, revision and branch.
			MContainerTypeImpl<T_RootType> oldContainerType = (MContainerTypeImpl<T_RootType>) _containerType;
			if (reusableContainer != null)
			{
				_containerType = castContainerTypeUnsafe(reusableContainer);
				_outermostPackage.assureCorrectRootType(_containerType);
			}
			else
			{
				// mdfGetRoot() must be non-null here, since createContainerType is called on it.
				_containerType = (MContainerType<T_RootType>) ((MDFObjectImpl) mdfGetRoot()).createContainerType();
				_containerType.setUUID(newUUID);
				_containerType.mdfSetRevision(revision);
				_containerType.mdfSetBranch(branch);
			}
			moveInstanceToNewType(oldContainerType);
		}

		return true;
	}

	/**
	 * Order matters: the instance leaves the old type first, so the emptiness check sees the old
	 * type without it. The old type is dropped from the reusable registry only when it has no
	 * child containers, instances or contained objects left.
	 */
	private void moveInstanceToNewType(MContainerTypeImpl<T_RootType> oldContainerType)
	{
		oldContainerType.mdfRemoveInstance(getReferenceObjectForTimeSlice(this));

		if (oldContainerType.mdfGetChildContainer().isEmpty() && oldContainerType.mdfGetInstances().isEmpty() && oldContainerType.mdfGetContained().isEmpty())
		{
			_outermostPackage.removeReusableContainer(oldContainerType);
		}

		((MContainerTypeImpl<T_RootType>) _containerType).mdfInternalAddInstance(getReferenceObjectForTimeSlice(this));
		// This records new-to-old after the move, because the caller has already switched
		// _containerType to the new type.
		_outermostPackage.getWriteState().recordNewToOldContainerMapping(_containerType, oldContainerType);

		T_RootType mdfGetRoot = mdfGetRoot();
		if (mdfGetRoot != null)
		{
			// The LRS is brought up to date before mdfUpdateUUIDForContainer runs on the root and
			// contained objects, so they see the new sequence.
			if (!isLrsRecalculationForbidden())
			{
				recalculateLocalReuseSequence();
			}

			((InternalMDFObject) mdfGetRoot).mdfUpdateUUIDForContainer();
		}

		// Contained objects are refreshed even when there is no root.
		for (MDFObject contained : mdfGetContained())
		{
			((InternalMDFObject) contained).mdfUpdateUUIDForContainer();
		}
	}

	private void recalculateLocalReuseSequence()
	{
		updateLocalReuseSequence(mdfGetParentContainer());
	}

	private boolean isLrsRecalculationForbidden()
	{
		// Recalculation is off when the package disables it, or during undo/redo or a merge. In
		// those cases updateLocalReuseSequence reads the sequence back from the root's UUID
		// instead.
		return (!_outermostPackage.isRecalculateLocalReuseSequences()) || _outermostPackage.isUndoingOrRedoing() || _outermostPackage.isMerging();
	}

	@SuppressWarnings("unchecked")
	private MContainerType<T_RootType> castContainerTypeUnsafe(MContainerType<?> reusableContainer)
	{
		// Unchecked cast: callers must pass a type whose root type matches T_RootType, since a
		// mismatch only shows later as a ClassCastException where the type is used.
		return (MContainerType<T_RootType>) reusableContainer;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void mdfInternalRemoveContainer()
	{
		if (_outermostPackage.isTimeSliceActive() && !isShadowObject())
		{
			// During a time slice, removal is delegated to a created shadow.
			_outermostPackage.checkTimeSliceTransaction(true);
			MContainerInstanceImpl<T_RootType> shadow = _outermostPackage.<MContainerInstanceImpl<T_RootType>> getShadowArtifact(this, true);
			shadow.mdfInternalRemoveContainer();
			return;
		}

		// The instance detaches from its type first, then from its parent. The null check lets an
		// instance that never got a type be removed.
		if (_containerType != null) {
			((MContainerTypeImpl<T_RootType>) _containerType).mdfRemoveInstance(getReferenceObjectForTimeSlice(this));
		}
		mdfSetParentContainer(null);
		// A copy of the child list is iterated, so removing children cannot disturb the iteration.
		for (MContainer<?> childContainer : mdfGetChildContainer().toArray(new MContainer[0]))
		{
			mdfRemoveChildContainer(childContainer);
		}

		_outermostPackage.removeReusedContainer(getReferenceObjectForTimeSlice(this));
	}

	@Override
	@SuppressWarnings({
		"unchecked", "rawtypes" })
	public void mdfSetParentContainer(MContainer<?> parentContainer)
	{
		if (_outermostPackage.isTimeSliceActive() && !isShadowObject())
		{
			_outermostPackage.checkTimeSliceTransaction(true);
			MContainerInstanceImpl<T_RootType> shadow = _outermostPackage.<MContainerInstanceImpl<T_RootType>> getShadowArtifact(this, true);
			shadow.mdfSetParentContainer(parentContainer);
			return;
		}

		// On attach, the knowledge base may set the LRS. Otherwise it is computed only if it was
		// never set (still -1) or the instance had been detached. Example: a fresh instance with
		// -1 attached to P gets a computed LRS; after mdfSetParentContainer(null) and then
		// mdfSetParentContainer(Q) it is computed again.
		if (parentContainer != null)
		{
			boolean wasSet = handleKnowledgeBase(parentContainer);

			if ((mdfGetLocalReuseSequence() < 0 || _removedFromContainerHierarchy) && !wasSet)
			{
				updateLocalReuseSequence(parentContainer);
			}
			_removedFromContainerHierarchy = false;
		}
		else
		{
			// Detaching only sets the flag; the LRS is kept until the next attach.
			_removedFromContainerHierarchy = true;
		}
		// The superclass link is set last, so the LRS logic above sees the parent before
		// super.mdfSetParentContainer changes the link.
		super.mdfSetParentContainer((MContainer) parentContainer);
	}

	/**
	 * 
	 * @param parentContainer
	 * @return true if the caller does not need to calculate a LRS anymore, since the lrs was calculated or forced to be reset.
	 */
	private boolean handleKnowledgeBase(MContainer<?> parentContainer)
	{
		if (parentContainer == null)
		{
			return false;
		}

		// This applies only if the package has a knowledge base that lists this object's UUID.
		// That base then chooses between a new independent sequence and one derived from the
		// changed context.
		Optional<ILRSKnowledgeBase> lrsKnowledgeBase = _outermostPackage.getLrsKnowledgeBase();
		boolean isInKnowledge = lrsKnowledgeBase.isPresent() && lrsKnowledgeBase.get().isInKnowledgeBase(getUUID());

		if (isInKnowledge)
		{
			if (lrsKnowledgeBase.get().doesRequireNewIndependendLRS(getUUID()))
			{
				return calculateLRSForNewComposition(parentContainer, lrsKnowledgeBase.get());
			}
			else
			{
				return calculateLRSForChangedContextWithKnowledgeBase(parentContainer, lrsKnowledgeBase.get());
			}
		}

		return false;
	}

	/**
	 * 
	 * @param parentContainer
	 * @return true if the lrs was calculated, false if the caller needs to do it.
	 */
	private boolean calculateLRSForChangedContextWithKnowledgeBase(MContainer<?> parentContainer, ILRSKnowledgeBase lrsKnowledgeBase)
	{
		if (parentContainer == null)
		{
			return false;
		}

		// If this is not yet a child of the parent, the knowledge base's suggested LRS is applied
		// when present. If none is suggested, false makes the caller compute one.
		if (!parentContainer.mdfGetChildContainer().contains(this))
		{
			Optional<Integer> lrsToUse = lrsKnowledgeBase.getLRSForObject(getUUID(), this, parentContainer, _containerType);

			if (lrsToUse.isPresent())
			{
				internalSetLocalReuseSequence(lrsToUse.get());
				return true;
			}
		}
		else
		{
			// When this is already a child, the knowledge base is consulted but its result is not
			// stored, and true tells the caller to skip its own calculation.
			lrsKnowledgeBase.getLRSForObject(getUUID(), this, parentContainer, _containerType);
			return true;
		}

		return false;
	}

	/**
	 * 
	 * @param parentContainer
	 * @return true if the lrs was calculated, false if the caller needs to do it.
	 */
	private boolean calculateLRSForNewComposition(MContainer<?> parentContainer, ILRSKnowledgeBase lrsKnowledgeBase)
	{

		MContainerInstanceImpl<T_RootType> referenceObject = getReferenceObjectForTimeSlice(this);

		// This applies only when some contained object is a container root; otherwise false leaves
		// the calculation to the caller.
		if (mdfGetContained().stream().anyMatch(obj -> obj.mdfIsMDFContainerRoot()))
		{
			// The entry is rejected when another instance of the same type, also marked for a new
			// independent LRS, already has this parent. This instance, through its time-slice
			// reference object, is excluded from the check.
			if (mdfGetContainerType().mdfGetInstances() //
					.stream() //
					.filter(i -> i != referenceObject) //
					.filter(i -> lrsKnowledgeBase.doesRequireNewIndependendLRS(i.getUUID())) //
					.anyMatch(i -> i.mdfGetParentContainer() == parentContainer))
			{
				throw new InvalidLrsKnowledgeBaseEntry(
						"Invalid lrs knowledgebase entry for container with context id: " + getUUID() + ". The new Container is marked for new LRS calculation, but is reused in it's parent and therefore the parent should be marked for lrs group based calculation instead.");
			}
			// This call is forced, so it bypasses the recalculation-forbidden check in
			// updateLocalReuseSequence.
			forceUpdateLocalReuseSequence(parentContainer);
			return true;
		}
		else
		{
			return false;
		}
	}

	private void updateLocalReuseSequence(MContainer<?> parentContainer)
	{
		// When recalculation is forbidden, the LRS is read from the root's UUID: a root UUID that
		// carries sequence 3 sets the LRS to 3. Without a root, nothing changes.
		if (isLrsRecalculationForbidden())
		{
			if (mdfGetRoot() != null)
			{
				String uuid = mdfGetRoot().getUUID();
				int localReuseSequence = ComposedUUIDParser.extractLocalReuseSequence(uuid);
				// Setting only on a difference avoids an unneeded shadow write during a time
				// slice.
				if (mdfGetLocalReuseSequence() != localReuseSequence)
				{
					mdfSetLocalReuseSequence(localReuseSequence);
				}
			}
		}
		else
		{
			forceUpdateLocalReuseSequence(parentContainer);
		}
	}

	private void forceUpdateLocalReuseSequence(MContainer<?> parentContainer)
	{
		// LRSUtil computes the number from the parent, the type and this instance.
		int localReuseSequence = LRSUtil.calculateNewLocalReuseSequence(parentContainer, _containerType, this);
		internalSetLocalReuseSequence(localReuseSequence);
	}

	private void internalSetLocalReuseSequence(int localReuseSequence)
	{
		// The root is notified only when the value actually changes, so a repeated calculation
		// with the same result has no side effects.
		if (mdfGetLocalReuseSequence() != localReuseSequence)
		{
			mdfSetLocalReuseSequence(localReuseSequence);
			if (mdfGetRoot() != null)
			{
				((InternalMDFObject) mdfGetRoot()).mdfChangeLocalReuseSequence(localReuseSequence);
			}
		}
	}

	public static boolean isReuseInOtherParentContainerWithSameType(MContainer<?> parentContainer, MContainer<?> mdfContainer)
	{
		// True only when mdfContainer sits under a different parent whose container type is the
		// same object as parentContainer's type. Example: for parents A and B both of type T, with
		// mdfContainer under B, a call with A gives true. parentContainer must be non-null
		// whenever mdfContainer has a parent.
		if (mdfContainer != null && mdfContainer.mdfGetParentContainer() != null && mdfContainer.mdfGetParentContainer() != parentContainer && mdfContainer.mdfGetParentContainer().mdfGetContainerType() == parentContainer.mdfGetContainerType())
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	@Override
	public long calcualateMemoryUsage()
	{
		// The padded superclass size is added, then one pointer for the type reference plus the
		// type's own size, then one boolean for the detached flag.
		long size = MDFSizeCalculationUtil.addPadding(super.calcualateMemoryUsage());
		size += MDFSizeCalculationUtil.OBJECT_POINTER_SIZE; // containerType
		if (_containerType != null)
		{
			size += _containerType.calcualateMemoryUsage();
		}
		size += MDFSizeCalculationUtil.BOOLEAN_SIZE; // removedFromContainerHierarchy
		return size;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void commit(IShadowableObject shadowArtifact)
	{
		// The shadow's state is copied back after the superclass commit, and the shadow must be an
		// MContainerInstanceImpl.
		super.commit(shadowArtifact);
		MContainerInstanceImpl<T_RootType> shadow = (MContainerInstanceImpl<T_RootType>) shadowArtifact;
		_containerType = shadow._containerType;
		_removedFromContainerHierarchy = shadow._removedFromContainerHierarchy;
		_localReuseSequence = shadow._localReuseSequence;
	}

	/***********************************************************************************************************************************/
	/* Konstruktor */
	public MContainerInstanceImpl(MDFOutermostPackage outermostPackage)
	{
		super(outermostPackage);
	}

	/**
	 * This is an internal constructor to instantiate a MContainerInstance from UUID and local reuse sequence.
	 * 
	 * @param outermostPackage
	 * @param uuid
	 * @param localReuseSequence
	 */
	public MContainerInstanceImpl(MDFOutermostPackage outermostPackage, String uuid, int localReuseSequence)
	{
		super(outermostPackage);
		// The fields are set directly, bypassing time-slice delegation, so the instance starts
		// with a known LRS instead of -1.
		_uuid = uuid;
		_localReuseSequence = localReuseSequence;
	}

	/***********************************************************************************************************************************/
	/* geschuetzte Daten */

	/** Typ dieses Containers */
	private MContainerType<T_RootType> _containerType;
	/** Das Objekt wurde aus der Containerhierakie gerissen */
	private boolean _removedFromContainerHierarchy = false;
	/**
	 * Eine fortlaufende Nummer des ReuseContainers. Ein ReuseContainer ist der Container, der innerhalb eines Objekts mehrfach referenziert werden kann. Hierfuer wird eine
	 * eindeutige fortlaufende ID vergeben. Dies muss vor der Berechnung einer deterministischen Id erfolgen, damit diese korrekt vergeben wird.
	 */

	private int _localReuseSequence = -1;

	/**
	 * This is a local on/off switch; synchronizationDisabled also consults a counter and a
	 * package-wide setting.
	 */
	private boolean _synchronizationEnabled = true;
	/**
	 * Shadows skip the delegation branch in every accessor, so they hold the time-slice state
	 * themselves.
	 */
	private boolean _shadowObject = false;

	@Override
	public int mdfGetLocalReuseSequence() {
		if (_outermostPackage.isTimeSliceActive() && !isShadowObject())
		{
			_outermostPackage.checkTimeSliceTransaction(false);
			@SuppressWarnings("unchecked")
			MContainerInstanceImpl<T_RootType> shadow = _outermostPackage.<MContainerInstanceImpl<T_RootType>> getShadowArtifact(this, false);
			if (shadow != null)
			{
				return shadow.mdfGetLocalReuseSequence();
			}
		}
		return _localReuseSequence;
	}

	@Override
	public void mdfSetLocalReuseSequence(int localReuseSequence) {
		// Writes go to the created shadow. Unlike internalSetLocalReuseSequence, this does not
		// notify the root.
		if (_outermostPackage.isTimeSliceActive() && !isShadowObject())
		{
			_outermostPackage.checkTimeSliceTransaction(true);
			@SuppressWarnings("unchecked")
			MContainerInstanceImpl<T_RootType> shadow = _outermostPackage.<MContainerInstanceImpl<T_RootType>> getShadowArtifact(this, true);
			shadow.mdfSetLocalReuseSequence(localReuseSequence);
			return;
		}
		_localReuseSequence = localReuseSequence;
	}

	@Override
	@ReferencedByCodeGenerator(since = "?")
	public void deactivateSynchronization()
	{
		_synchronizationEnabled = false;
	}

	@Override
	public void activateSynchronization()
	{
		_synchronizationEnabled = true;
	}

	@Override
	public boolean synchronizationDisabled()
	{
		// Synchronization counts as disabled if any source says so: a positive counter, the local
		// switch, or container synchronization being off in the package.
		return (_synchronizationDisabledCount > 0) || !_synchronizationEnabled || !_outermostPackage.isSyncContainers();
	}

	@Override
	public boolean isShadowObject()
	{
		return _shadowObject;
	}

	@Override
	public void setShadowObject(boolean shadow)
	{
		_shadowObject = shadow;
	}
}
