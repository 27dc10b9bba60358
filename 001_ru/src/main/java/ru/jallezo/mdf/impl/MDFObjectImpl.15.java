package ru.jallezo.mdf.impl;
import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.core.mm.container.MContainerTypeImpl;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.ForeignOutermostProxy;
import vellavex.mdf.IMDFModelAccess;
import vellavex.mdf.MDFNoReadAccessProxy;
import vellavex.mdf.MDFObjectProxy;
import vellavex.mdf.MDFObjectProxyKind;
import vellavex.mdf.dblayer.StrategyHint;
import vellavex.mdf.mmregistry.IMDFMetamodelMetadata;
import vellavex.mdf.modification.ModifiableState;
import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.Objects;

import org.eclipse.core.runtime.IAdaptable;
import ru.jallezo.mdf.ext.IMDFMarkerPropagation;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFAutoCloseable;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MarkerAttributeTag;
import ru.jallezo.mdf.ext.event.RefuseReason;

import vi.mdf.nodsl.base.ReferencedByCodeGenerator;
import vi.mdf.nodsl.modeling.internal.authority.IInternalAccessRestricted;
import vi.mdf.nodsl.modeling.internal.autolock.IAutoLockable;

@ReferencedByCodeGenerator(since="?")
@Deprecated
public abstract class MDFObjectImpl extends MDFObjectDefaultImpl implements
IAdaptable, IShadowableObject, Cloneable, IAutoLockable, IInternalAccessRestricted {

	private static final Constructor<MDFObject> _proxyConstructor;
	
	protected String _uuid = null;
	
	@ReferencedByCodeGenerator(since="?")
	protected Object _mdfElementOwner = null;
	
	protected MDFRelationInfo _mdfElementOwnerRelationInfo = null;
	
	protected String _xmiId;

	@ReferencedByCodeGenerator(since="?")
	protected MContainer<?> _mdfContainer;
	
	@ReferencedByCodeGenerator(since="?")
	protected MContainerType<?> internalHandleRevisionBranchWhileCloning(MContainerType<?> currentContainerType_p,
			CloneEnvironment cloneEnvironment_p, String newUUID_p)
	{
		// The input is returned unchanged when it is null, or when the environment has neither a
		// revision incrementor nor a branch creator; only its UUID is updated then.
		MContainerType<?>resultContainer=currentContainerType_p;
		if (currentContainerType_p!=null)
		{
			currentContainerType_p.setUUID(newUUID_p);
			if (cloneEnvironment_p._revisionIncrementor!=null)
			{
				// The old container is taken out of the reusable set before a new revision or
				// branch is derived, so it is not reused for the clone.
				currentContainerType_p.mdfGetOutermostPackage().removeReusableContainer(currentContainerType_p);
				String revision=cloneEnvironment_p._revisionIncrementor.incrementRevision(currentContainerType_p.mdfGetRevision());
				// Without a branch creator the current branch is kept and only the revision is
				// incremented.
				String branch=cloneEnvironment_p._branchCreator==null?currentContainerType_p.mdfGetBranch():cloneEnvironment_p._branchCreator.createBranch(newUUID_p, currentContainerType_p.mdfGetBranch(), cloneEnvironment_p.isReuse(this));
				resultContainer=currentContainerType_p.mdfCreateNewRevisionBranch(revision, branch);
			}
			else if (cloneEnvironment_p._branchCreator!=null)
			{
				String branch=cloneEnvironment_p._branchCreator.createBranch(newUUID_p, currentContainerType_p.mdfGetBranch(),cloneEnvironment_p.isReuse(this));
				// A new revision branch is created only when the branch creator returns a
				// different branch; the same branch leaves the container as it is.
				if (!Objects.equals(branch,currentContainerType_p.mdfGetBranch()))
				{
					currentContainerType_p.mdfGetOutermostPackage().removeReusableContainer(currentContainerType_p);
					// Reuse keeps the current revision on the new branch; otherwise the branch
					// starts again at revision "0".
					String revision=cloneEnvironment_p.isReuse(this)?currentContainerType_p.mdfGetRevision():"0";
					resultContainer=currentContainerType_p.mdfCreateNewRevisionBranch(revision, branch);					
				}
			}
		}
		return resultContainer;
	}
	
	public Object businesshookMDFGetAdditionalData()
	{
		return null;
	}
	
	public void businesshookMDFSetAdditionalData(Object additionalData_p)
	{
		// no additional data by default
	}
	
	@Override
	protected void notifyFlagSet(int objectStatusFlag_p, boolean oldStatus_p, boolean newStatus_p)
	{
		// The change log records only real transitions; the superclass is told about every call,
		// even one that changes nothing.
		if (oldStatus_p!=newStatus_p)
		{
			mdfChangeLogObjectFlagChange(this, objectStatusFlag_p, oldStatus_p, newStatus_p);
		}
		super.notifyFlagSet(objectStatusFlag_p, oldStatus_p, newStatus_p);
	}
	
	public IMDFMetamodelMetadata.DomainMetaClassType getDomainMetaClassType()
	{
		return repository.getDomainMetaClassType(mdfGetQualifiedType());
	}
	
	private boolean relevantForCopyExternalRelations(IMDFMetamodelMetadata.DomainMetaClassType sourceType_p,
			IMDFMetamodelMetadata.DomainMetaClassType targetType_p)
	{
		if (sourceType_p==IMDFMetamodelMetadata.DomainMetaClassType.FUNCTIONAL
				&& targetType_p==IMDFMetamodelMetadata.DomainMetaClassType.FUNCTIONAL)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Check if user is allowed to execute changes in the current document
	 */
	private boolean mdfCheckCheckoutStateForAttributeChange()
	{
		// Objects scheduled for removal may always be changed.
		if (isScheduledForRemove())
		{
			return true;
		}
		// Without delayed checkout the checkout state alone decides. With it, an unchecked-out
		// object may still be changed when the repository ignores checkin states and locks and is
		// writeable; the object is then recorded as a missing checkout candidate, unless illegal
		// changes are ignored in storage.
		if (!mdfGetOutermostPackage().isDelayedCheckout())
		{
			return mdfIsCheckedOut();
		}
		if (!mdfIsCheckedOut())
		{
			if (isRepositoryIgnoreCheckinStateAndLockResultAndWriteable())
			{
				if (!repository.isIgnoreCheckinStatesInStorageForIllegalChanges())
				{
					repository.getIgnoreCheckInStatesAndLocksResult().putMissingArtefactStateCandidate(
						wrap(), ModifiableState.CHECKED_OUT);
				}
				return true;
			}
			return false;
		}
		return true;
	}
	
	
	public MDFObject getVersionedArtifact()
	{
		return mdfGetMDFContainer().mdfGetRoot();
	}

	public boolean mdfIsNewestRevision()
	{
		IMDFModelAccess<?, ?> db = repository.getDB();
		if (db!=null)
		{
			// With a database attached, a removed object is never the newest revision.
			if (mdfIsRemoved())
			{
				return false;
			}
			return db.isLatestRevision(this);
		}
		return isNewestRevision();
	}
	
	@ReferencedByCodeGenerator(since="?")
	protected void mdfLinkedValueChanged(String classname_p, String attribute_p, Object oldValue_p, Object newValue_p)
	{
		// The old value is unregistered before the new one is registered; null on either side
		// skips that step.
		if (oldValue_p!=null)
		{
			repository.unregisterLinkedValue(classname_p, attribute_p, oldValue_p);
		}
		if (newValue_p!=null)
		{
			repository.registerLinkedValue(classname_p, attribute_p, newValue_p, this);
		}
	}
	
	/**
	 * Return <code>true</code> if the given object can be added to this object
	 */
	protected final boolean isObjectAccessible(Object o, MDFRelationInfo metaInfo_p) 
	{
		if (o instanceof AbstractMDFObjectProxy)
		{
			// An unloaded proxy is refused as out of scope; a no-read-access proxy is refused for
			// rights.
			if (o instanceof MDFObjectProxy)
			{
				// object is not loaded
				repository.fireRefuseActionObjectAccess((MDFObjectProxy)o, this);
				fireRefusedRelationAccess(metaInfo_p, o, RefuseReason.OUT_OF_SCOPE);
				return false;
			}
			else if (isNotVisibleProxy(o))
			{
				fireRefusedRelationAccess(metaInfo_p, o, RefuseReason.INSUFFICIENT_RIGHTS);
				return false;                 
			}
			else if (o instanceof ForeignOutermostProxy)
			{
				// Foreign outermost proxies are checked on the foreign object itself, using that
				// object's own scope and rights.
				MDFObject foreignObject =  ((ForeignOutermostProxy) o).getForeignObject(); 
				return ((MDFObjectImpl)foreignObject).isObjectAccessible(foreignObject,metaInfo_p); 
			}
		}
		// object is in memory 
		if (!isInScopeOrBoundary(o))
		{
			if (o instanceof MDFObject)
			{
				repository.fireRefuseActionObjectAccess((MDFObject)o);
			}
			fireRefusedRelationAccess(metaInfo_p, o, RefuseReason.OUT_OF_SCOPE);
			return false;
		}
		// object is in memory and in the scope defined by the partitioning rule engine
		if (!repository.isRightsManagementActive())
		{
			return true;
		}        
		// Under rights management only MDFObjectImpl instances can pass; any other object counts
		// as lacking read access.
		boolean hasReadAccess = (o instanceof MDFObjectImpl) ? ((MDFObjectImpl)o).internalHasReadAccess() : false;
		if (!hasReadAccess)
		{
			fireRefusedRelationAccess(metaInfo_p, o, RefuseReason.INSUFFICIENT_RIGHTS);
			return false;
		}
		// the entire operation is allowed by MDF
		return true;
	}

	protected boolean isObjectVisible(Object o)
	{
		if (isNotVisibleProxy(o))
		{
			return false;
		}
		if (!isInScopeOrBoundary(o))
		{
			return false;
		}
		// object is in memory and in the scope defined by the partitioning rule engine
		if (!repository.isRightsManagementActive())
		{
			return isProxyLoadable(o);
		}        
		// Unlike isObjectAccessible, objects that are not MDF objects count as readable here.
		boolean hasReadAccess = (o instanceof MDFObject) ? ((MDFObject)o).hasReadAccess() : true;
		if (!hasReadAccess)
		{
			return false;
		}
		return isProxyLoadable(o);
	}

	private boolean isProxyLoadable(Object o)
	{
		// A proxy counts as not loadable only when the scope is active, dynamic loading is enabled
		// and the whole scope is forced to load.
		return !((o instanceof MDFObjectProxy) && repository.getMdfScopeHandler().isScopeActive()
		        && repository.isDynamicLoadEnabled() && StrategyHint.isForceLoadEntireScope());
	}

	private boolean isNotVisibleProxy(Object o)
	{
		if (o instanceof MDFNoReadAccessProxy)
		{
			if (repository.isRightsManagementActive())
			{
				fireRefuseActionObjectAccess((AbstractMDFObjectProxy)o);
			}
			return true;
		}
		return false;
	}

	// Memory Calculation

	/**
	 * Calculates the size of the MDF part this object uses.
	 * 
	 * @return the estimated size in number of bytes.
	 */
	@ReferencedByCodeGenerator(since="?")
	public long calculateMemoryUsageOfObject(MDFSizeCalculationStatistic modelStatistic)
	{
		// Estimate is a 16-byte base plus six pointers, plus the two strings when set, padded. The
		// container is counted only at its root, so a shared container is not counted for every
		// member.
		long size=16L;
		// After the basic object size we have six object pointers
		size+=6*MDFSizeCalculationUtil.OBJECT_POINTER_SIZE;
		// _uuid		
		if (_uuid!=null)
		{
			long stringSize = MDFSizeCalculationUtil.calculateSizeOfString(_uuid);
			size+=stringSize;			
		}
		// xmiID
		if (_xmiId!=null)
		{
			long stringSize = MDFSizeCalculationUtil.calculateSizeOfString(_xmiId);
			size+=stringSize;			
		}
		// Only the container root accounts for the size of the associated container
		if (mdfIsMDFContainerRoot())
		{
			if (_mdfContainer!=null)
			{
				size += _mdfContainer.calcualateMemoryUsage();
			}	
		}
		
		return MDFSizeCalculationUtil.addPadding(size);
	}

	public long getEstimatedMemoryUsage() {
		return 0L;
	}

	@ReferencedByCodeGenerator(since="?")
	protected void mdfInternalSetMarkerAttributeForTag(String attributeName_p, MarkerAttributeTag markerAttributeTag_p) {
		// Marker attributes are never set during undo or redo, or for the IsSubModelForeign
		// marker.
		if (isUndoingOrRedoing() || ("IsSubModelForeign".equals(markerAttributeTag_p.getMarker())))
		{
			return;
		}
		if (repository.isMarkerAttributeSettingEnabled(markerAttributeTag_p.getMarker()))
		{
			if (!isScheduledForRemove())
			{
				// The value is set with change documentation, authority management and dynamic
				// load turned off, and in marker setting mode; the resources close in reverse
				// order.
				try (MDFAutoCloseable changeDocumentation=repository.execWithChangeDocumentationDisabled();
						MDFAutoCloseable authManagement=repository.execWithAuthorityManagementDisabled();
						MDFAutoCloseable disableReload=repository.execWithDynamicLoadDisabled();
						MDFAutoCloseable markerAttributeSetting=repository.execWithAutoOrMarkerAttributeSetting())
				{
					// The stored value is the inverse of the tag's initial value, which marks the
					// attribute as changed.
					mdfSetMarkerAttributeValue(markerAttributeTag_p.getMarker(), attributeName_p, !markerAttributeTag_p.getInitialValue());
				}
				catch (Throwable thrown)
				{
					throw rethrow$(thrown);
				}
			}
		}
	}
	
	@ReferencedByCodeGenerator(since="10.5.0")
	protected void mdfInternalSetMarkerAttributeForTagWithPropagation(String attributeName_p, MarkerAttributeTag markerAttributeTag_p)
	{
		if (isUndoingOrRedoing())
		{
			return;
		}
		if (isScheduledForRemove())
		{
			return;
		}
		if (repository.isMarkerAttributeSettingEnabled(markerAttributeTag_p.getMarker()))
		{
			try (MDFAutoCloseable changeDocumentation = repository.execWithChangeDocumentationDisabled();
			     MDFAutoCloseable authManagement = repository.execWithAuthorityManagementDisabled();
			     MDFAutoCloseable disableReload = repository.execWithDynamicLoadDisabled())
			{
				// This inner block closes the marker setting mode before propagation runs, while
				// the other three modes stay in force.
				try (MDFAutoCloseable markerAttributeSetting = repository.execWithAutoOrMarkerAttributeSetting())
				{
					mdfSetMarkerAttributeValue(markerAttributeTag_p.getMarker(), attributeName_p, !markerAttributeTag_p.getInitialValue());
				}
				// propagation runs after the marker attribute setting mode has been closed
				IMDFMarkerPropagation propagation = repository.getMarkerPropagation();
				if (propagation!=null)
				{
					propagation.propagate(getReferenceObjectForTimeSlice(this), attributeName_p, markerAttributeTag_p);
				}
			}
			catch (Throwable thrown)
			{
				throw rethrow$(thrown);
			}
		}
	}

	private boolean isUndoingOrRedoing() {
		return repository.isUndoingOrRedoing();
	}

	/**
	 * Returns whether hidden children of this object have changed.
	 */
	@ReferencedByCodeGenerator(since="?")
	public boolean mdfIsMarkedAsChanged(String marker_p)
	{
		return hasHiddenChildrenChanged();
	}
	
	/**
	 * Set the marker attribute value for the given attribute Name.
	 */
	public void mdfSetMarkerAttributeValue(String markerAttributeName_p, String attributeName_p, boolean newValue_p)
	{
		// Default implementation: do nothing. If no marker attributes exist, there is nothing to do.
	}
	
	/**
	 * Retrieve the marker attribute value for the given attribute Name.
	 */
	@Override
	public boolean mdfGetMarkerAttributeValue(String markerAttributeName_p, String attributeName_p)
	{
		throw new UnsupportedOperationException("Marker attributes not supported for this meta model");
	}
	
	/**
	 * If the given object is a proxy, a proxied MDFObject is created. The object is wrapped by an invocation handler
	 * that offers the MDF interfaces.
	 * This method is used by the code generator. 
	 */
	@ReferencedByCodeGenerator(since="?")
	protected static MDFObject getMDFObjectOrCreateProxyMDFObject(Object object) 
	{
		if (object == null) 
		{
			return null;
		}
		if (object instanceof MDFObject) 
		{
			return (MDFObject)object;
		}
		if (object instanceof AbstractMDFObjectProxy) 
		{
			try {
				// Proxies are wrapped in a generated MDFObject through an invocation handler;
				// reflection failures are rethrown unchecked.
				return _proxyConstructor.newInstance(new MDFObjectProxyInvocationHandler((AbstractMDFObjectProxy)object));
			} catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
				throw new MDFRuntimeException(e);
			}
		}
		// Objects that are neither MDF objects nor proxies are rejected.
		throw new com.elredor.generalStore.model.MDFRuntimeException("Unknown object type: "+ object.getClass().getCanonicalName());
	}

	/**
	 * Returns the kind of proxy associated with this object.
	 */
	public MDFObjectProxyKind mdfGetMDFObjectProxyKind() 
	{
		return MDFObjectProxyKind.NONE;
	}

	public MContainerType<?> createContainerType()
	{
		// Check if time slice is active and we need to call this method on shadow element
		if (repository.isTimeSliceActive() && !isShadowArtifact()) 
		{
			checkTimeSliceTransaction(true);
			MDFObjectImpl shadow = getShadowArtifact(this, true);
			return shadow.createContainerType();
		}
		
		// Storing container for later restoration because the container will be changed when construction of new container succeeds
		MContainer<?> old = _mdfContainer;
		
		// Check requirements of the isPossibleMDFContainerRoot method
		if(!mdfIsMDFContainerRoot() && !mdfIsPossibleMDFContainerRoot())  
		{
			return null;
		}
		
		try {
			// Create container (handle revision, branche, etc.) and add current object to it
			handleMDFContainerCreation(   repository,//Repository 
										  null,      // No container type
										  true,      // Create the container
										  null // No context UUID
									  );			
			
			// Container is now a container type
			//====================================================
			//Clean up the container type that we have just created. 
			_mdfContainer.mdfSetRoot( null );
			
			//we need to remove us from our container as we are not really part of the containre (but part of the instance)
			_mdfContainer.mdfRemoveContainedElement(this);
			
			MContainerType<?> containerType;
			// For a model root the container created is an instance, so its type is taken and
			// unlinked from that instance and from the reused-container registry before it is
			// returned.
			if (mdfIsModelRoot())
			{
				repository.removeReusedContainer((MContainerInstance<?>)_mdfContainer);
				MContainerTypeImpl<?> containerTypeImpl = (MContainerTypeImpl<?>) _mdfContainer.mdfGetContainerType();
				containerTypeImpl.mdfRemoveInstance((MContainerInstance)_mdfContainer);	
				containerType = containerTypeImpl;
			}
			else
			{
				containerType = (MContainerType<?>)_mdfContainer;		
			}	
			
			// return generated container type
			return containerType;
		} finally {
			// restore container of current object
			_mdfContainer = old;	
		}
	}

	private MContainerType<?> createContainerType(String versionID, String branch, String revision)
	{
		// Check if time slice is active and we need to call this method on shadow element
		if (repository.isTimeSliceActive() && !isShadowArtifact())
		{
			checkTimeSliceTransaction(true);
			
			MDFObjectImpl shadow = getShadowArtifact(this, true);
			return shadow.createContainerType(versionID, branch, revision);
		}
		// Storing container for later restoration because the container will be changed when construction of new container succeeds
		MContainer<?> old = _mdfContainer;
		
		// Check requirements of the isPossibleMDFContainerRoot method
		if(!mdfIsMDFContainerRoot() && !mdfIsPossibleMDFContainerRoot()) 
		{
			return null;
		}
		
		try {
			// Create container (handle revision, branche, etc.) and add current object to it
			handleMDFContainerCreation(   repository,//Repository 
										  null,      // No container type
										  true,      // Create the container
										  null // No context UUID
									  );			
			
			// Container is now a container type
			//====================================================
			//Clean up the container type that we have just created. 
			_mdfContainer.mdfSetRoot( null );
			
			//we need to remove us from our container as we are not really part of the containre (but part of the instance)
			_mdfContainer.mdfRemoveContainedElement(this);
			
			MContainerType<?> containerType;
			if (mdfIsModelRoot())
			{
				repository.removeReusedContainer((MContainerInstance<?>)_mdfContainer);
				containerType = _mdfContainer.mdfGetContainerType();
				((MContainerType)containerType).mdfRemoveInstance((MContainerInstance)_mdfContainer);	
			}
			else
			{
				containerType = (MContainerType<?>)_mdfContainer;		
			}	
			// Identity fields are set only after the type is detached, so the caller's UUID,
			// branch and revision replace any the creation step assigned.
			containerType.setUUID(versionID);
			containerType.mdfSetBranch(branch);
			containerType.mdfSetRevision(revision);
			// return generated container type
			return containerType;
		} finally {
			// restore container of current object
			_mdfContainer = old;	
		}
	}

	@Override
	@ReferencedByCodeGenerator(since="?")
	public void mdfResetAllMarkerAttributes(String marker_p)
	{
		if (mdfGetClass().isPropagateChangeToParent()) {
			MarkerAttributeTag markerTag = repository.getMarkerTag(marker_p);
			// When this class and the tag both propagate, the owner's hidden-children flag is
			// cleared first.
			if (markerTag.isPropagateToParent() && _mdfElementOwner instanceof MDFObject)
			{
				((GMDObject) _mdfElementOwner).setHiddenChildrenChanged(false);
			}
		}
		
		if (hasHiddenChildrenChanged())
		{
			// check for all composite children and reset their marker attributes
			Iterator<MDFReference> rI = mdfCreateReferenceIterator(MDFReferenceIteratorKind.COMPOSITE_CHILDREN);
			while(rI.hasNext()) {
				MDFReference rt = rI.next();
				for (MDFObject m : rt)
				{
					if (m.mdfGetClass().isPropagateChangeToParent())
					{
						setHiddenChildrenChanged(false);
						m.mdfResetAllMarkerAttributes(marker_p);
					}
					else
					{
						// Iteration over a reference stops at the first child whose class does not
						// propagate; later children in that reference are not reset.
						break;
					}
				}
			}
		}
	}
	
	@ReferencedByCodeGenerator(since="10.5.0")
	protected final boolean isCurrentParentRole(MDFRelationInfo relationInfo)
	{
		// Compared by identity, so only the exact relation info instance used for the owner
		// matches.
		if (_mdfElementOwnerRelationInfo == relationInfo)
		{
			return true;
		}
		return false;
	}
	
	@ReferencedByCodeGenerator(since="?")
	protected void mdfInternalPropagateMarkerAttributeChangeToParent(MarkerAttributeTag markerAttributeTag, boolean value)
	{
		// Propagation needs all three: the tag propagates to parents, the owner is an MDF object
		// rather than a foreign reference, and this class propagates changes.
		if (markerAttributeTag.isPropagateToParent() && _mdfElementOwner instanceof MDFObject && mdfGetClass().isPropagateChangeToParent())
		{
			MDFObject child = this;
			if (value)
			{
				MDFObject parent = (MDFObject) _mdfElementOwner;
				// Walks up the composite chain and stops at the first ancestor already marked,
				// since everything above it was marked by an earlier pass; it also stops at the
				// first child type that does not propagate.
				while (parent != null && child.mdfGetClass().isPropagateChangeToParent() && !((GMDObject) parent).hasHiddenChildrenChanged())
				{
					((GMDObject) parent).setHiddenChildrenChanged(true);
					child = parent;
					parent = parent.refImmediateComposite();
				}
			}
			else
			{
				if (((GMDObject) _mdfElementOwner).hasHiddenChildrenChanged())
				{
					((GMDObject) _mdfElementOwner).setHiddenChildrenChanged(MDFObjectUtil.hasChangedHiddenChildren((MDFObject) _mdfElementOwner, markerAttributeTag.getMarker()));
				}
			}
		}
	}
}
