package ru.jallezo.mdf.impl;
import vellavex.core.mm.container.MContainer;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.IMDFModelAccess;
import vellavex.mdf.IsChangeableEvaluator;
import vellavex.mdf.MDFNoReadAccessProxy;
import vellavex.mdf.MDFObjectProxy;
import vellavex.mdf.exception.InvisibleReuseException;
import vellavex.mdf.modification.ModifiableState;
import com.elredor.generalStore.model.GIllegalModelAccessException;
import com.elredor.generalStore.model.MDFArtifactNotChangeableException;
import com.elredor.generalStore.utilities.mofmodel.MDFAccessUtility;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import java.util.Collection;
import java.util.Iterator;
import javax.jmi.model.AttributeKindEnum;

import org.eclipse.core.runtime.IAdaptable;
import ru.jallezo.mdf.ext.IIgnoreCheckInStatesAndLocksResult;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFAutoCloseable;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.event.RefuseReason;
import ru.jallezo.mdf.impl.locks.NormalLockRefIsAboutToBeLockedHandler;
import ru.jallezo.mdf.impl.locks.SharedLockRefIsAboutToBeLockedHandler;

import vi.mdf.nodsl.base.ReferencedByCodeGenerator;
import vi.mdf.nodsl.modeling.internal.authority.IInternalAccessRestricted;
import vi.mdf.nodsl.modeling.internal.autolock.IAutoLockable;

@SuppressWarnings({ "restriction" })
@Deprecated
@ReferencedByCodeGenerator(since = "?")
public abstract class MDFObjectImpl extends MDFObjectDefaultImpl implements IAdaptable, IShadowableObject, Cloneable,
        IAutoLockable, IInternalAccessRestricted
{
    /**
     * The current owner in parent-child relationships.
     */
    @ReferencedByCodeGenerator(since = "?")
    protected Object _mdfElementOwner = null;

    /**
     * Some infos about the current owner relation, such as the name of the relation.
     */
    protected MDFRelationInfo _mdfElementOwnerRelationInfo = null;

    /**
     * The MContainer that contains this element.
     */
    @ReferencedByCodeGenerator(since = "?")
    protected MContainer<?> _mdfContainer;
    
    /**
     * The MDFClass instance that represents the meta class of this object.
     */
    @ReferencedByCodeGenerator(since = "")
    protected MDFClass<? extends MDFObject> _metaClass = null;

	@ReferencedByCodeGenerator(since = "?")
    protected final boolean operationStarted4Attribute(MDFAttributeInfo attributeInfo, Object oldValue, Object newValue)
    {
        // access checks only when the value really changes
        if( !((oldValue == null && newValue == null) || (oldValue != null && oldValue.equals(newValue))))
        {
		// check right access
		switch(attributeInfo.getAttributeKind()){

			case FILE_VERSION_ATTRIBUTE:
				if (!mdfCheckCheckoutStateForAttributeChange()) {
					return false;
				}				
				// The reuse check runs only after the checkout check passes, and it throws rather
				// than returning false, so the caller gets an exception instead of a quiet
				// refusal.
				if (!((MDFOutermostPackageImpl) mdfGetOutermostPackage()).isInvisibleReuseArtifactCheckDisabled() && MDFObjectUtil.hasInvisibleReuse(this)) {
					throw new InvisibleReuseException(this);
				}
				break;

			case MASTER_CONFIGURATION_ATTRIBUTE:
				if (repository.isCheckAccess() && !attributeInfo.isMarkerAttribute() && !isScheduledForRemove()) {
					IgnoreCheckInStatesAndLocksResult ignoreCheckInStatesAndLocksResult = repository.getIgnoreCheckInStatesAndLocksResult();

					// When refusals are being collected rather than fired, a missing checkout is
					// recorded as a candidate and the change goes on. Without a collector the
					// change is refused and an event is fired.
					if (mdfIsContextFreezingPointAttribute(attributeInfo.getName()) && !mdfIsCheckedOut()) {
						if (ignoreCheckInStatesAndLocksResult == null) {
							((MDFOutermostPackageImpl) mdfGetOutermostPackage()).fireRefuseActionAttributeChange(this, attributeInfo.getName(), RefuseReason.NOT_CHECKEDOUT);
							return false;
						}
						ignoreCheckInStatesAndLocksResult.putMissingArtefactStateCandidate(wrap(), ModifiableState.CHECKED_OUT);
					}
					
					// The context freezing point parent must also be checked out. The same rule
					// applies: refuse when nothing is collecting, otherwise record the parent as a
					// candidate.
					MDFObject contextFreezingPointParent = MDFObjectUtil.getContextFreezingPointParent(this);
					if (contextFreezingPointParent != null && !contextFreezingPointParent.mdfIsCheckedOut()) {
						if (ignoreCheckInStatesAndLocksResult == null) {
							((MDFOutermostPackageImpl) mdfGetOutermostPackage()).fireRefuseActionAttributeChange(this, attributeInfo.getName(), RefuseReason.NOT_CHECKEDOUT);
							return false;
						}
						ignoreCheckInStatesAndLocksResult.putMissingArtefactStateCandidate(contextFreezingPointParent.wrap(), ModifiableState.CHECKED_OUT);
					}
				}
				break;

			default:
				break;
		}

		// This can throw GIllegalModelAccessException or MDFArtifactNotChangeableException even
		// after the kind-specific checks above have passed.
		mdfCheckAccess4Attribute(attributeInfo, oldValue, newValue);
        }
		// The undo manager is checked on every path, including no-op changes, before the operation
		// is marked as started.
		repository.checkValidUndoManager();

		super.operationStarted();
        return true;
    }

    // some encapsulation for access rights
    private void mdfCheckAccess4Attribute(MDFAttributeInfo attributeInfo, Object oldValue, Object newValue)
    {
		mdfCheckIsChangeable4Attribute(attributeInfo);
		if( ! mdfIsAllowedToChangeAttribute(attributeInfo) )
			throw new GIllegalModelAccessException("Attribute is not allowed to change (" + attributeInfo.getName() + ").", this);

		// we should log only attribute changes on existing instances
		// not during initial set up of new instances (e.g. by code generator)
		if(!refIsNewObject())
        {
			// Attribute changes go into the ignored-modifications log only for objects that
			// already exist and only when the repository is not unloading. Initial set up of new
			// instances is never logged.
			if(isRepositoryIgnoreCheckinStateAndLockResultAndWriteable() && !repository.isInUnload())
            {
				//put the attribute modification in the "ignored" modifications
				repository.getIgnoreCheckInStatesAndLocksResult().changedAttributes().putChange(
						getReferenceObjectForTimeSlice(this), attributeInfo.getName(), oldValue, newValue);
            }
        }
    }

	private void mdfCheckIsChangeable4Attribute( MDFAttributeInfo attributeInfo) {
		// include evaluation of userlock
		if (repository.isCheckAccess() && repository.isEvaluatingIsChangeable()) {
			// marker attributes stay editable during auto or marker attribute setting
			if (!attributeInfo.isMarkerAttribute()	|| !(repository.isAutoOrMarkerAttributeSetting())) {
				if (!isScheduledForRemove()) {
					// allow modification of non-finalizable attributes in any case
	                AttributeKindEnum attributeKindKind = attributeInfo.getAttributeKind();
	                // Non-finalizable configuration and version attributes skip the user lock
	                // evaluation entirely.
	                if(AttributeKindEnum.NON_FINALIZABLE_CONFIGURATION_ATTRIBUTE.equals(attributeKindKind)
	                        || AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE.equals(attributeKindKind) ) {
	                    return;
	                }
					IsChangeableEvaluator userLockEvaluator = repository.getIsChangeableEvaluator();
					if (!userLockEvaluator.isAttributeChangeAllowed(this, attributeInfo)) {
						// A user lock refusal throws unless the ignore result is writeable. In
						// that case the object is recorded as a CHANGEABLE candidate and the
						// change is allowed.
						if (!isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()) {
							throw new MDFArtifactNotChangeableException("Attribute " + attributeInfo.getName()
									+ " is not allowed to change because there is a user lock on the artifact", this);
						} else {
							repository.getIgnoreCheckInStatesAndLocksResult().putMissingArtefactStateCandidate(wrap(), ModifiableState.CHANGEABLE);	
						}
					}
				}
			}
		}
	}

	@ReferencedByCodeGenerator(since = "10.0")
	protected final void logProxyTouched(MDFRelationInfo relationInfo, AbstractMDFObjectProxy touchedProxy) {
		// Proxy touches are logged only in regular mode, that is, not while merging, undoing,
		// redoing, unloading or reloading. Regular mode also requires an undo manager to be
		// present.
		if(isRepositoryIgnoreCheckinStateAndLockResultAndWriteable() && isRepositoryInRegularMode()) {	
			// A relation-related proxy needs a non-null relation info. A no-read-access proxy is
			// recorded as a missing state of this object instead, and any other proxy is ignored.
			if (touchedProxy instanceof MDFObjectProxy && relationInfo!=null) {
				repository.getIgnoreCheckInStatesAndLocksResult().putMDFObjectRelatedProxyTouched(this.wrap(), (MDFObjectProxy)touchedProxy, relationInfo);
				return;
			}
			if (touchedProxy instanceof MDFNoReadAccessProxy) {
				repository.getIgnoreCheckInStatesAndLocksResult().putMissingArtefactState(this.wrap(), ModifiableState.RELATED_NOREADACCES_PROXY_CHANGED);
				return;
			}
		}
	}
		
	private boolean isRepositoryInRegularMode() {
		return !repository.isMerging() &&
				(repository.getUndoManager()!= null && !repository.getUndoManager().isUndoing() && !repository.getUndoManager().isRedoing() && !repository.isInUnload()) &&
				!repository.isInReload(); 
	}

	private boolean isRepositoryIgnoreCheckinStateAndLockResultAndWriteable() {
		return repository.isRepositoryIgnoreCheckinStateAndLockResultAndWriteable();
	}
	
    // some encapsulation for access rights
    private boolean mdfIsAllowedToChangeAttribute(MDFAttributeInfo attributeInfo)
    {
        if(repository.isReadOnly()) {
            ((MDFOutermostPackageImpl) mdfGetOutermostPackage()).fireRefuseActionReadOnly(this);
            return false;
        }
		return mdfIsAllowedToChangeAttributeIgnoringRepositoryReadOnly(attributeInfo);
    }

	private boolean mdfIsAllowedToChangeAttributeIgnoringRepositoryReadOnly(MDFAttributeInfo attributeInfo) 
	{
		// Attributes that can be modified without a lock, and auto-value attributes, pass whenever
		// an auto or marker setting is in progress, even before any lock check.
		if( ((attributeInfo.canBeModifiedWithoutLock() || attributeInfo.isAutoValueAttribute())
                && (repository.isAutoOrMarkerAttributeSetting() || 
            	    repository.isLockfreeAutoOrMarkerAttributeSetting()))) {
            return true;
        }
		// check for user level access
		if( repository.isCheckAccess() && !refIsNewObject() ) {
			if(!refIsLockedByCurrentUser())
			{
                // Without a lock held by the current user, a change is still allowed when the
                // class grants write access for this attribute while nothing is locked. Otherwise,
                // if the ignore result is writeable, a LOCKED candidate is recorded and the change
                // goes through.
                if (mdfGetClass().hasWriteAccessIfNothingLocked(attributeInfo.getName())) {
                    return true;
                }
                if(isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()) {
                    repository.getIgnoreCheckInStatesAndLocksResult().putMissingArtefactStateCandidate(this.wrap(), ModifiableState.LOCKED);
                    return true; 
                }
                ((MDFOutermostPackageImpl) mdfGetOutermostPackage()).fireRefuseActionNotLocked(this);
                return false;
			}
		}
		
	    return true;
	}

    // some encapsulation for access rights
    @ReferencedByCodeGenerator(since = "?")
    protected final void operationStarted4Relation(String roleName, int index, Object oldValue, Object newValue)
    {
    	mdfCheckAccess4Relation(roleName, index, oldValue, newValue);
    	repository.checkValidUndoManager();
        super.operationStarted();
    }

    @Deprecated
    // some encapsulation for access rights
    @ReferencedByCodeGenerator(since = "?", deprecatedSince = "10.5")
    protected void mdfCheckAccess4Relation(String roleName, int index, Object oldValue, Object newValue)
    {
        MDFRelationInfo relationInfo = mdfGetClass().mdfGetRelationInfo(roleName);
        repository.getRelationAccessChecker().mdfCheckAccess4Relation(this, relationInfo, index, oldValue, newValue);
    }
    
	@ReferencedByCodeGenerator(since = "10.5")
    // some encapsulation for access rights
    protected void mdfCheckAccess4Relation(MDFRelationInfo relationInfo, int index, Object oldValue, Object newValue)
	{
		repository.getRelationAccessChecker().mdfCheckAccess4Relation(this, relationInfo, index, oldValue, newValue);
	}



    // special access methods
    
     /**
     * Allowed to change means, that they are allowed to change the attributes and references which are not config
     */
    public boolean refIsAllowedToChange()
    {
        if(repository.isReadOnly()) {
            ((MDFOutermostPackageImpl) mdfGetOutermostPackage()).fireRefuseActionReadOnly(this);
            return false;
        }
		return refIsAllowedToChangeIgnoringRepositoryReadOnly();
    }
    
    /**
     * Allowed to change means, that they are allowed to change the attributes and references which are not config.
     * A shared lock of the current user is sufficient.
     */
    public boolean refIsAllowedToChangeConsiderSharedLock()
    {
       if(repository.isReadOnly()) {
            ((MDFOutermostPackageImpl) mdfGetOutermostPackage()).fireRefuseActionReadOnly(this);
            return false;
        }
		return refIsSharedLockedOrNewIgnoringRepositoryReadOnly();
    }

    private boolean refIsAllowedToChangeIgnoringRepositoryReadOnly()
    {
        if( repository.isCheckAccess() )
        {
            // check for user level access
            if(refIsLockedByCurrentUser())
            {
                // Holding the lock is not enough: the object must also be checked out.
                return isCheckedout();
            }
            if(!refIsNewObject()) {
                ((MDFOutermostPackageImpl) mdfGetOutermostPackage()).fireRefuseActionNotLocked(this);
                return false;
            }
        }
        return true;
    }
    
    /**
     * Allowed to change means, that they are allowed to change the attributes and references which are not config<br>
     * Runs even if we are in RepositoryReadOnly modus
     */
    public boolean refIsLockedOrNewIgnoringRepositoryReadOnly()
    {
        if( repository.isCheckAccess() ) {
            // check for user level access
            if(!refIsLockedByCurrentUser()) {
                // New objects need no lock. Existing ones without the current user's lock are
                // refused, and a not-locked event is fired.
                if(refIsNewObject())
                    return true;
                ((MDFOutermostPackageImpl) mdfGetOutermostPackage()).fireRefuseActionNotLocked(this);
                return false;
            }
        }
        return true;
    }
    
    /**
     * Allowed to change means, that they are allowed to change the attributes and references which are not config<br>
     * Runs even if we are in RepositoryReadOnly modus
     */
    public boolean refIsSharedLockedOrNewIgnoringRepositoryReadOnly()
    {
    	if( repository.isCheckAccess() ) {
            // check for a shared lock of the current user
            if(!refIsSharedLockedByCurrentUser()) {
                if(refIsNewObject())
                    return true;
                // Unlike the exclusive-lock variant, this refusal fires no event.
                return false;
            }
        }
        return true;
    }
    
    
    //WARNING this might not work on objects created after the locking transaction...
    public boolean refIsAboutToBeCheckedOutByCurrentUser() {
    	// Removal is checked on the time-slice reference object, not on this instance. With no
    	// ignore result present, nothing is ever about to be checked out.
    	MDFObjectImpl referenceObjectForTimeSlice = MDFObjectImpl.getReferenceObjectForTimeSlice(this);
       if (referenceObjectForTimeSlice.mdfIsRemoved())
			return false;

        IIgnoreCheckInStatesAndLocksResult missingLocks = repository.getIgnoreCheckInStatesAndLocksResult();
        if(missingLocks == null) {
        	return false;
        }
        // The missing-state candidate coverage must be enabled while the ignore result is queried,
        // and the try-with-resources closes it again even if the query throws.
        try(MDFAutoCloseable closeable = repository.execWithEnabledMissingStateCandidateCoverage()) {
        	return missingLocks.isAboutToBeCheckedOutByCurrentUser(referenceObjectForTimeSlice);
        }
    }

    /**
    * Check if current such object is locked by current user. Also looks at new and modified objects in current transaction
    */
   @Override
   public boolean refIsLockedByCurrentUser() {
	   // A lock planned in the current transaction counts as held, so the database is consulted
	   // only for locks that already exist.
	   if (internalIsAboutToBeLockedByCurrentUser()) {
		   return true;
	   }
	   if( refIsLockedByAnyUser() ) {
           IMDFModelAccess<?, ?> db = repository.getDB();
           if(db != null) {
               // A removed object is never reported as locked, even when the database still has a
               // lock on its id.
               if (mdfIsRemoved())
					return false;
               return db.isLockedByCurrentUser(getXMIID());
           }
       }
       return false;
   }

    /**
     * Return if Object is locked by the current user in another workspace
     */
    public boolean refIsLockedByCurrentUserOtherWorkspace(){
        if( refIsLockedByAnyUser() ) {
            IMDFModelAccess<?, ?> db = repository.getDB();
            if(db != null) {
                if (mdfIsRemoved())
					return false;
                return db.isLockedByCurrentUserOtherWorkspace(getXMIID());
            }
        }
        return false;
    }
   
   /**
    * Check if current such object is about to be locked by current user in the current transaction
    */
   public boolean refIsAboutToBeLockedByCurrentUser() {
	   try(MDFAutoCloseable autoCloseable = repository.execWithEnabledMissingStateCandidateCoverage()) {
		   return internalIsAboutToBeLockedByCurrentUser();
	   }
   }

    private boolean internalIsAboutToBeLockedByCurrentUser() {
    	NormalLockRefIsAboutToBeLockedHandler lockHandler = new NormalLockRefIsAboutToBeLockedHandler();
    	return lockHandler.isAboutToBeLockedByCurrentUser(repository, mdfGetXMIID(), getReferenceObjectForTimeSlice(this));
    }
   
   /**
    * Check if current such object is shared locked by current user. Also looks at new and modified objects in current transaction
    */
   @Override
   public boolean refIsSharedLockedByCurrentUser() {
           if (internalIsAboutToBeSharedLockedByCurrentUser()) {
                   return true;
           }
           if( refIsSharedLockedByAnyUser() ) {
           IMDFModelAccess<?, ?> db = repository.getDB();
           if(db != null) {
               if(mdfIsRemoved())
					return false;
               return db.isSharedLockedByCurrentUser(getXMIID());
           }
       }
       return false;
      }
   
   /**
   * Return if Object is shared locked by the current user in another workspace
   */
  public boolean refIsSharedLockedByCurrentUserOtherWorkspace(){
      if( refIsSharedLockedByAnyUser() ) {
          IMDFModelAccess<?, ?> db = repository.getDB();
          if(db != null) {
              if (mdfIsRemoved())
				return false;
              return db.isSharedLockedByCurrentUserOtherWorkspace(getXMIID());
          }
      }
      return false;
  }
  
  private boolean internalIsAboutToBeSharedLockedByCurrentUser(){
	  SharedLockRefIsAboutToBeLockedHandler lockHandler = new SharedLockRefIsAboutToBeLockedHandler();
	  return lockHandler.isAboutToBeLockedByCurrentUser(repository, mdfGetXMIID(), getReferenceObjectForTimeSlice(this));
  }
  
  /**
   * Check if current such object is shared locked by another user.
   */
  public boolean refIsSharedLockedByOtherUser() {
      if (refIsSharedLockedByAnyUser()) {
          IMDFModelAccess<?, ?> db = repository.getDB();
          if(db != null) {
              if(mdfIsRemoved())
					return false;
              return db.isSharedLockedByOtherUser(getXMIID());
          }
     }
     return false;
  }
  
  /**
   * Check if current such object is shared locked by a user.
   */
  public boolean refIsSharedLockedByAnyUser() {
	  return isSharedLocked();
  }

	public boolean refIsAllowedToChange(String attribute) {
		if (repository.isReadOnly()) {
			((MDFOutermostPackageImpl) mdfGetOutermostPackage()).fireRefuseActionReadOnly(this);
			return false;
		}
		return refIsAllowedToChangeIgnoringRepositoryReadOnly(mdfGetClass().mdfGetFeatureInfo(attribute));
	}

	private boolean refIsAllowedToChangeIgnoringRepositoryReadOnly(MDFFeatureInfo feature) {
		// Any one of these allows the change: an exclusive lock, a shared lock that suffices for
		// this relation, or the object being new.
		if ( repository.isCheckAccess() && 
			!refIsLockedByCurrentUser() && 
			!isSharedLockedAndAllowedToChange(feature) && 
			!refIsNewObject()) {
			// A null feature, for example an unknown attribute name, cannot use the
			// write-access-if-nothing-locked exception and is refused.
			if(feature != null && mdfGetClass().hasWriteAccessIfNothingLocked(feature.getName())) {
				return true;
			}
			((MDFOutermostPackageImpl) mdfGetOutermostPackage()).fireRefuseActionNotLocked(this);
			return false;
		}
		return true;
	}
	
	private boolean isSharedLockedAndAllowedToChange(MDFFeatureInfo featureInfo) {
		// A shared lock can allow a change only for relations. Plain attributes always need the
		// exclusive lock.
		if (featureInfo instanceof MDFRelationInfo) {
			MDFRelationInfo relation = (MDFRelationInfo) featureInfo;
			if (MDFAccessUtility.isAllowedToChangeWithSharedLock(this, relation) && refIsSharedLockedByCurrentUser()) {
				return true;
			} 
		}
		return false;
	}

    @Override
    public boolean refIsNewObject()
    {
        boolean newObject = false;
        // An object without an XMI id counts as new unless it has been removed. Without a
        // database, every id counts as new.
        if (mdfGetXMIID() == null) // we assume we once were owned
        {
            newObject = !refIsRemoved();
        }
        else
        {
            newObject = isNewObject(repository, getXMIID());
        }
        return newObject;
    }
    
    public static boolean isNewObject(MDFOutermostPackageImpl outermostPackage,String xmiid) {
        IMDFModelAccess<?, ?> db = outermostPackage.getDB();
        // Only a database that positively reports the id as not new makes this return false.
        if (db != null && !db.isNewObject(xmiid)) {
      		return false;
      	}
       return true;
    }

    public boolean refIsLockedByAnyUser(){
        return isLocked();
    }
    
    public boolean refIsCheckedoutLocally() {
        return isCheckedout() && !isCheckedoutInDatabase();
    }
    
    
    /**
     * Returns <code>true</code> if neither this object nor any object in its content tree
     * is locked by any user.
     */
    public boolean refIsPossible2Lock(){
    	if (refIsLockedByAnyUser()){
    		return false;
    	}
    	return isPossible2Lock(); 
    }
    
    private boolean isPossible2Lock() {
    	// This is a depth-first walk of the whole content tree. It stops at the first locked
    	// descendant, and every element is assumed to be an MDFObjectImpl.
    	for (Iterator iter = mdfGetElementContents().iterator(); iter.hasNext();) {
    		MDFObject element = (MDFObject)iter.next();
    		MDFObjectImpl elementImpl = (MDFObjectImpl)element;
    		if (elementImpl.refIsLockedByAnyUser()) {
    			return false;
    		}
    		if (!elementImpl.isPossible2Lock()) {
    			return false;
    		}
    	}
    	return true;
    }

    /** 
     * Removes this object from its composite and resets the name uniqueness suffix
     * and the derivative flag.
     */
    @ReferencedByCodeGenerator(since = "?")
    protected void cleanup() {
        MDFObjectImpl o = (MDFObjectImpl)refImmediateComposite();
        if (o != null) {
        	String featureName = mdfGetImmediateCompositeAttribute();
			Class<?> featureType = o.mdfGetFeatureType(featureName);
        	// A collection-valued composite feature drops this object from the collection. A
        	// single-valued one is set to null.
        	if(Collection.class.isAssignableFrom(featureType)) {
        		Collection<?> col = (Collection<?>) o.mdfGetValue(featureName);
        		col.remove(this);
        	} 
        	else {
        		o.mdfSetValue(featureName, null);
        	}
        }
        if (mdfGetNameUniquenessSuffix() != null) {
            mdfSetNameUniquenessSuffix(null);
        }
        if(isDerivative()) {
            setDerivative(false);
        }
    }

	@ReferencedByCodeGenerator(since = "?")
    protected void cleanupLazyAndVolatileAttributes() {
    //	do nothing -> implementation specific
    }
    
    @Override
	public void mdfDetach() {
        this.cleanup();
    }
    
    /**
     * For releasing model references.
     */
    @ReferencedByCodeGenerator(since = "?")
    public void detachModelReferences(){
        internalDetachModelReferences();
    }
    
    /**
     * For releasing model references.
     */
	@ReferencedByCodeGenerator(since = "?")
    public void clearModelReferences(){
        internalDetachModelReferences();
    }

	/**
	 * While a time slice is active, the references of the shadow artifact are released instead.
	 */
	private void internalDetachModelReferences() {
		// While a time slice is active, a non-shadow object hands the release to its shadow
		// artifact and keeps its own references. The shadow itself falls through to the flag
		// update and clearing below.
		if (repository.isTimeSliceActive() && (!isShadowArtifact())) {
			checkTimeSliceTransaction(true);
			MDFObjectImpl shadow = getShadowArtifact(this, true);
			shadow.detachModelReferences();
			return;
		}
		// Integer.MIN_VALUE is the single high bit, so this sets exactly one flag before the
		// owner, container and meta class are cleared.
		handleFlagSet(Integer.MIN_VALUE, true);

		_mdfElementOwner = null;
		_mdfElementOwnerRelationInfo = null;
		_mdfContainer = null;
		_metaClass = null;
	}
        
}
