/*
 * Copies model objects and their trees into a destination model. mdfCloneInternal is the entry
 * point: it applies the artifact clone callback and the reuse and lock rules, opens repository
 * scopes, and then internalMdfClone copies the tree through the subclass hooks internalClone,
 * cloneChildren and internalCloneRelations. The CloneEnvironment holds the state shared by every
 * step: the original-to-clone and clone-to-original maps, the touched containers and the option
 * flags. Container synchronization is switched off while relations are copied and unsynced clones
 * are pruned, then switched back on. When a clone is finished, each IMDFModifyCloneService found
 * in the OSGi bundle context is notified.
 */
package ru.jallezo.mdf.impl;
import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerImpl;
import vellavex.core.mm.container.MContainerType;
import vellavex.core.mm.container.MContainerTypeImpl;
import vellavex.mdf.ArtifactCloneKindEnum;
import vellavex.mdf.ICloneEnvironment;
import vellavex.mdf.MDFActivator;
import vellavex.mdf.mmregistry.IMDFMetamodelMetadata;
import vellavex.mdf.modification.ModifiableObjectWrapper;
import vellavex.mdf.modification.ModifiableState;
import vellavex.mdf.modification.ModifiableUtils;
import vellavex.utilities.collections.HashSet;
import com.elredor.generalStore.model.GIllegalModelAccessException;
import com.elredor.generalStore.model.GIllegalReuseException;
import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.model.UnsupportedReuseException;
import com.elredor.generalStore.utilities.mofmodel.MDFAccessUtility;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IAdaptable;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import ru.jallezo.mdf.ext.IMDFModifyCloneService;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;

public abstract class MDFObjectImpl extends MDFFeaturedImpl implements Cloneable, IAdaptable, IShadowableObject, MDFObject {
  
  /**
   * Returns null without copying anything when the callback answers NONE. Otherwise the
   * environment must be a CloneEnvironment, because it is cast below. Reuse inside the same
   * outermost package is allowed only for container roots, or when a sync triggered the clone. An
   * object that is checked out, not tree-locked and not new makes the clone fail unless the
   * repository ignores check-in and lock results; in that case the object is recorded as
   * TREE_LOCKED instead.
   */
  public MDFObject mdfCloneInternal(ICloneEnvironment pEnvironment) {
    
    if(pEnvironment.getArtifactCloneCallback() != null) {
      if(pEnvironment.getArtifactCloneCallback().cloneArtifact(this) == ArtifactCloneKindEnum.NONE) {
        return null;
      }
    }
    
    CloneEnvironment environment = (CloneEnvironment) pEnvironment;
    
    if ((!environment.isforeignDestinationOutermostPackage()) && environment.isReuse(this)) {
      if ((!mdfIsMDFContainerRoot()) && (!environment.isTriggeredBySync())) {
        throw new GIllegalReuseException(Messages.getString("MDFObjectImpl.error.ReuseNVO", this), this);
      }
      if (repository.isCheckAccess() && (repository.isCheckLockState())) {
        if (isCheckedout() && (!ModifiableUtils.isTreeLocked(this)) && !refIsNewObject()) {
          if (!isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()) {
            throw new GIllegalModelAccessException(Messages.getString(
              "MDFObjectImpl.cloneNotLockedButCheckedOutException", this), this);
          }
          repository._ignoreCheckInStatedAndLocksResult.putMissingArtefactState(MDFObjectWrapper.wrap(this), ModifiableState.TREE_LOCKED);
        }
      }
    }
    checkReuseRightsInRightsmanagement(environment);
    MDFObject result;
    // try-with-resources closes the three or four scopes in reverse order, even when cloning
    // throws, so the repository switches are always restored.
    try (MDFAutoCloseable allowedReadOnlyScope = repository.execWithAllowedReadOnlyChange()){
      try (MDFAutoCloseable disabledDefaultValueServicesScope = repository.execWithDisabledDefaultValueServices()){
        try (MDFAutoCloseable authorityManagementDisabledScope = repository.execWithAuthorityManagementDisabled()) {
          if(pEnvironment.isPreserveAutoValues()){
            // Keeping auto values also turns off change documentation, on the destination package
            // rather than on this object's repository; the cast requires that package to be an
            // MDFOutermostPackageImpl.
            try (final MDFAutoCloseable changeDocumentationDisabledScope = ((MDFOutermostPackageImpl) pEnvironment.getDestinationOutermostPackage()).execWithChangeDocumentationDisabled()){
              result = internalMdfClone(environment);
            }
          }
          else {
            result = internalMdfClone(environment);
          }
        }
      }
    }
    
    ((CloneEnvironment) pEnvironment).addRootOfCloneToClone(this, result);
    // Services and the file post-processing run only after every scope has closed, so they see the
    // repository in its normal state.
    notifyModifyCloneService(environment, result);
    postProcessFilesAfterClone(environment);
    return result;
  }
  
  /**
   * Copies the tree, records this object as root of the copy, copies relations when the flag is
   * set, and reactivates container synchronization at the end.
   */
  private MDFObject internalMdfClone(CloneEnvironment environment) {
    MDFObject result = internalCloneCompositeTree(environment);
    environment.addRootOfCloneToClone(this, result);
    if (environment._cloneRelations){
      cloneRelations(environment);
    }
    mdfActivateContainerSynchronization(environment);
    return result;
  }
  
  /**
   * Deletes clones whose container type reports them as not synced. Synchronization is switched
   * off at the start and switched back on in the finally block, including on the early return.
   * checkAccess is saved before the early return, so restoring it there leaves it unchanged.
   */
  protected static void removeNotSyncedArtifacts(CloneEnvironment environment, final MDFObject root) {
    
    // deactivate synchronization
    MDFObjectImpl.mdfDeactivateContainerSynchronization(environment);
    
    MDFOutermostPackage destOutermostPackage = environment._destinationOutermostPackage;

    // save checkAccess
    boolean currentCheckAccess = destOutermostPackage.isCheckAccess();
    
    try {
      // With a null root, as the deprecated overload passes, reuse falls back to the preserve-UUID
      // flag; otherwise the root decides.
      boolean isReuse = environment._preserveElementUUIDs;
      if(root != null){
        isReuse = environment.isReuse(root);
      }
      
      if (!environment._evaluateSyncValidators || environment._foreignDestinationOutermostPackage || !isReuse) {
        return;
      }    
      
      // set checkAccess to false for destOutermostPackage
      destOutermostPackage.setCheckAccess(false);
    
      // The iterator allows entries to be removed while the map is traversed; each removal is
      // mirrored in _clonesToOriginal so that both maps stay inverse to each other.
      Iterator<Map.Entry<MDFObjectImpl, MDFObjectImpl>> iterator = environment._originalToClone.entrySet().iterator();
      
      while(iterator.hasNext()) {
        Map.Entry<MDFObjectImpl, MDFObjectImpl> entry = iterator.next();
        MDFObjectImpl attachedObject = entry.getValue();
        
        // A clone that is already removed is only dropped from the maps, not deleted again.
        if (attachedObject.mdfIsRemoved()) {
          iterator.remove();
          environment._clonesToOriginal.remove(attachedObject);
        } else {
          MContainer mdfcontainer = attachedObject.mdfGetMDFContainer();
          if(mdfcontainer != null) {
            MContainerType mdfcontainertype = mdfcontainer.mdfGetContainerType();
            // A clone with no container or no container type is kept.
            if(mdfcontainertype != null && !mdfcontainertype.isSyncedArtifact(attachedObject, environment)) {
              iterator.remove();
              environment._clonesToOriginal.remove(attachedObject);
              attachedObject.mdfDeleteInContext();
            }
          }
        }
      }
    } finally {
      // restore checkAccess of destOutermostPackage
      destOutermostPackage.setCheckAccess(currentCheckAccess);
      
      // activate synchronization
      MDFObjectImpl.mdfActivateContainerSynchronization(environment);
    }
  }
  
  /**
   * Use {@link #removeNotSyncedArtifacts(CloneEnvironment, MDFObject)} instead.
   */
  @Deprecated
  protected static void removeNotSyncedArtifacts(CloneEnvironment environment) {
    // Passing null makes the reuse decision depend on _preserveElementUUIDs alone.
    removeNotSyncedArtifacts(environment, null);
  }
  
  /**
   * Static, so it is shared by all instances; notifyModifyCloneService rebuilds it on every call.
   */
  private static Set<IMDFModifyCloneService>        _modifyCloneServices;

  private void notifyModifyCloneService(CloneEnvironment environment,
      MDFObject clonedObject) {
    
    // Clearing the set forces a fresh lookup for each clone, so services registered since the last
    // clone are included.
    _modifyCloneServices = null;
    
    ensureModifyCloneService();
    for(IMDFModifyCloneService service : _modifyCloneServices) {
      service.artifactHasBeenCloned(this, clonedObject, environment);
    }
  }
  
  /**
   * Collects the modify clone services registered in the bundle context.
   */
  private void ensureModifyCloneService() {
    // With no activator the set stays empty and no service is notified. A null filter selects
    // every service of the type; a filter syntax error becomes an MDFRuntimeException.
    if(_modifyCloneServices == null) {
      _modifyCloneServices = new HashSet<IMDFModifyCloneService>();
      
      try {
        if(MDFActivator.getDefault() != null) {
          BundleContext bundleContext = MDFActivator.getDefault().getBundle().getBundleContext();
          Collection<ServiceReference<IMDFModifyCloneService>> services = bundleContext.getServiceReferences(IMDFModifyCloneService.class,null);
          if(services != null) {
            for(ServiceReference<IMDFModifyCloneService> ref : services) {
              IMDFModifyCloneService service = (IMDFModifyCloneService) bundleContext.getService(ref);
              _modifyCloneServices.add(service);
            }
          }
        }
      }
      catch (InvalidSyntaxException ex) {
        throw new MDFRuntimeException("Could not initialize modify clone service", ex);
      }
    }
  }
  
  /**
   * A traversal hint goes to the database only when children or relations will be visited. Its
   * last argument is true when either relation flag is set. An UnsupportedOperationException from
   * internalClone, which the base class always throws, is reported as an UnsupportedReuseException
   * for this object.
   */
  public MDFObject internalCloneCompositeTree(CloneEnvironment environment){
    if ((environment._withChildren) || (environment._copyExternalRelations) || (environment._cloneRelations)){
      repository.getDB().hintModelTraverse(this, environment._withChildren, (environment._copyExternalRelations) || (environment._cloneRelations));
    }
    MDFObject newObject;
    try{
      newObject = internalClone(environment);
    }catch (UnsupportedOperationException err){
      throw new UnsupportedReuseException(this);
    }
    
    if (environment._withChildren){
      cloneChildren(environment, newObject);
    }
    
    return newObject;
  }
  
  /**
   * Only when this object is reused does every clone take the checkout and newest-revision flags
   * of its original; otherwise the clones keep their own.
   */
  public void mdfCloneCheckOutFlags(CloneEnvironment environment) {
    if (environment.isReuse(this)){
      for (Map.Entry<MDFObjectImpl, MDFObjectImpl> pair: environment._originalToClone.entrySet()){
        final MDFObjectImpl original = pair.getKey();
        final MDFObjectImpl cloneObject = pair.getValue();
        cloneObject.setCheckoutStatus(original.isCheckedout());
        cloneObject.setNewestRevisionStatus(original.isNewestRevision());
      }
    }
  }
  
  /**
   * Decides whether an external relation is copied as one whose target needs no lock. It returns
   * true only after the relation has been recorded with addRelationSetBytargetNeedsNoLock.
   */
  public boolean mdfIsCloneExternalRelationIfTargetNeedsNoLock(MDFRelationInfo properties, 
                                                               CloneEnvironment env, 
                                                               String propertyName, 
                                                               IMDFMetamodelMetadata.DomainMetaClassType sourceType, 
                                                               IMDFMetamodelMetadata.DomainMetaClassType targetType) {

    if (env == null || !env._copyExternalRelationsIfTargetNeedsNoLock) {
      return false;
    }
    // Under reuse, relations that only exist in the sync context are never copied.
    if (env.isReuse(this) && mdfGetSyncContextOnlyRelations().contains(propertyName))
      {return false;}
    
    boolean relevant = relevantForCopyExternalRelations(sourceType, targetType);
    EnumSet<MDFAccessUtility.Lock> locks = MDFAccessUtility.a(this, null, properties);
    boolean hasTargetLock = locks.contains(MDFAccessUtility.Lock.TARGET) 
                         || locks.contains(MDFAccessUtility.Lock.TARGET_SHARED);
    // The condition amounts to relevant || hasTargetLock. Example: relevant false and a
    // TARGET_SHARED lock: the relation is registered as external, and the method returns false
    // just below.
    if (relevant ||
       !relevant && hasTargetLock){
      env.addExternalRelations(this, propertyName);
    }
    if (relevant || hasTargetLock) {
      return false;
    }    

    // The target value decides the rest. A single object must hold every WRITE_WITHOUT_CHANGEABLE
    // state. A list must have all its elements hold them, so an empty list passes. Any other
    // value, null included, skips this check.
    Object lockObj = mdfGetValue(propertyName);    

    if (lockObj instanceof MDFObject) {
      if (!ModifiableUtils.getModifiableState(new ModifiableObjectWrapper((MDFObject) lockObj)).containsAll(ModifiableState.WRITE_WITHOUT_CHANGEABLE)) {
        return false;
      }
    }
    else if (lockObj instanceof MDFFeatureListWrapper) {
      MDFFeatureListWrapper list = (MDFFeatureListWrapper) lockObj;
      boolean canBeCopied = true;
      Iterator iter = list.iterator();
      while (iter.hasNext()) {
        Object obj = iter.next();
        // Each list element is cast, so a list must hold only MDFObject values.
        if (!ModifiableUtils.getModifiableState(new ModifiableObjectWrapper((MDFObject) obj)).containsAll(ModifiableState.WRITE_WITHOUT_CHANGEABLE)) {
          canBeCopied = false;
          break;
        }
      }
      if (!canBeCopied)
        {return false;}
    }

    // Even a copyable target is refused when structured sync denies the property.
    if (repository.deniedByStrucuturedSync(this, properties, propertyName))
      {return false;}
     
    env.addRelationSetBytargetNeedsNoLock(this, propertyName);

    return true;
  }

  /**
   * @deprecated use {@link #mdfIsCloneExternalRelationIfTargetNeedsNoLock(MDFRelationInfo, CloneEnvironment, String, IMDFMetamodelMetadata.DomainMetaClassType, IMDFMetamodelMetadata.DomainMetaClassType)}
   */
  @Deprecated
  protected boolean mdfIsCloneExternalRelationIfTargetNeedsNoLock(MDFRelationInfo properties, 
                                                                  CloneEnvironment env, 
                                                                  String propertyName) {

    // Unlike the newer overload, this has no relevance check and records no external relation when
    // the target is locked. It also requires the WRITEABLE states rather than
    // WRITE_WITHOUT_CHANGEABLE.
    if (env == null || !env._copyExternalRelationsIfTargetNeedsNoLock) {
      return false;
    }
    if (env.isReuse(this) && mdfGetSyncContextOnlyRelations().contains(propertyName)) {return false;}

    EnumSet<MDFAccessUtility.Lock> locks = MDFAccessUtility.a(this, null, properties);
    if (locks.contains(MDFAccessUtility.Lock.TARGET) 
        || locks.contains(MDFAccessUtility.Lock.TARGET_SHARED)) {
      return false;
    }

    Object lockObj = mdfGetValue(propertyName);    

    if (lockObj instanceof MDFObject) {
      if (!ModifiableUtils.getModifiableState(new ModifiableObjectWrapper((MDFObject) lockObj)).containsAll(ModifiableState.WRITEABLE)) {
        return false;
      }
    }
    else if (lockObj instanceof MDFFeatureListWrapper) {
      MDFFeatureListWrapper list = (MDFFeatureListWrapper) lockObj;
      boolean canBeCopied = true;
      Iterator iter = list.iterator();
      while (iter.hasNext()) {
        Object obj = iter.next();
        if (!ModifiableUtils.getModifiableState(new ModifiableObjectWrapper((MDFObject) obj)).containsAll(ModifiableState.WRITEABLE)) {
          canBeCopied = false;
          break;
        }
      }
      if (!canBeCopied) {
        return false;
      }
    }
    if (repository.deniedByStrucuturedSync(this, properties, propertyName)) {
      return false;
    }
     
    env.addRelationSetBytargetNeedsNoLock(this, propertyName);

    return true;
  }
  
  /**
   * Each container gathered in the environment is cast to MContainerImpl, so all of them must be
   * of that class.
   */
  public static final void mdfActivateContainerSynchronization(CloneEnvironment environment) {
    for(MContainer container : environment._mdfContainers) {
      ((MContainerImpl) container).activateSynchronization();
    }
  }

  public static final void mdfDeactivateContainerSynchronization(CloneEnvironment environment) {
    for(MContainer container : environment._mdfContainers) {
      ((MContainerImpl) container).deactivateSynchronization();
    }
  }
  
  /**
   * Subclasses override this to create the shallow copy; internalCloneCompositeTree turns this
   * exception into an UnsupportedReuseException.
   */
  public MDFObject internalClone(CloneEnvironment environment){
    throw new UnsupportedOperationException("not implemented here - sub-class-mission");
  }
  
  /**
   * Copies relations for all originals while container synchronization is off, then prunes
   * unsynced clones, copies the checkout flags, reactivates synchronization and notifies the
   * relation service.
   */
  public void cloneRelations(CloneEnvironment environment){
    
    mdfDeactivateContainerSynchronization(environment);
    
    try (MDFAutoCloseable disabledCheckingReuseUnitConstraintsScope =repository.execWithDisabledCheckingReuseUnitConstraints()) {
      
      if (!environment._foreignDestinationOutermostPackage) {
        // In the same package the originals are visited once, in key-set order.
        for (MDFObjectImpl original : environment._originalToClone.keySet()) {
          original.internalCloneRelations(environment);
        }
      }
      else {
        // while cloning a forign piece of the model like local or other grm-nodes, we have to copy containments emanating from
        // already copied objects; to avoid isRemoved-exceptions, we transfer root-relations which may have been created during
        // cloning-step recently, to our cloning-context.
        // this is only possible to do FOR THE EXPENSIVE PRICE of traversing the cloned part of the grm-node.
        Set traversed = new HashSet(environment._originalToClone.keySet().size());
        // Fixpoint loop. Each pass copies the key set, because internalCloneRelations may add new
        // originals, and processes only originals not in traversed. Example: pass one handles A
        // and B, and A's relations add C; pass two handles only C; pass three finds nothing new,
        // so more stays false and the loop ends.
        boolean more = false;
        do {
          more = false;
          Set tmpSet = new HashSet(environment._originalToClone.keySet());//create copy, to avoid concurrent modifcation-exception
          for (Iterator i = tmpSet.iterator(); i.hasNext();) {
            MDFObjectImpl original = (MDFObjectImpl) i.next();
            if (traversed.add(original)) {
              more = true;
              original.internalCloneRelations(environment);
            }
          }
        }
        while (more);
      }
    }
    
    // Pruning runs only when sync validators are evaluated, with this object as the root for the
    // reuse decision.
    if (environment._evaluateSyncValidators) {
      removeNotSyncedArtifacts(environment, this);
    }
    mdfCloneCheckOutFlags(environment);
    mdfActivateContainerSynchronization(environment);
    notifyCloneRelationService(environment);
  }
  
  /**
   * Working directories are copied only when context attributes are requested; a null value is
   * skipped, so the copy keeps its own value.
   */
  protected void cloneAttributes(MDFObject objectCopy, CloneEnvironment environment) {
    if ( environment._copyContextAttributes ){
      String globalWorkingDirectory = getGlobalWorkingDirectory();
      if ( globalWorkingDirectory != null ){
        objectCopy.setGlobalWorkingDirectory(globalWorkingDirectory);
      }
      String personalWorkingDirectory = getPersonalWorkingDirectory();
      if ( personalWorkingDirectory != null ) {
        objectCopy.setPersonalWorkingDirectory(personalWorkingDirectory);
      }
    }
  }
  
  /**
   * Subclasses override this to clone contained children into newObject; it is called only when
   * _withChildren is set.
   */
  public void cloneChildren(CloneEnvironment environment, MDFObject newObject){
    throw new UnsupportedOperationException("not implemented here - sub-class-mission");
  }
  
  /**
   * Subclasses override this to copy the relations of one original; cloneRelations calls it once
   * for each original.
   */
  public void internalCloneRelations(CloneEnvironment environment) {
    throw new UnsupportedOperationException("not implemented here - sub-class-mission");
  }
  
  /**
   * Without reusable container support the value is returned as given. Otherwise synchronization
   * is switched off on this object's container type and on the new value's,
   * mdfPrepareElementBeforeLink runs, and the finally block switches them back on in reverse
   * order.
   */
  public final Object mdfPrepareElementBeforeWithDeactivatedContainerSync(Object newValue, final int oldShadowType,
                                                                          final String oldShadowName, final int newShadowType, final String newShadowName) {
    
    if (!this.mdfGetOutermostPackage().hasReusableContainerSupport()) {
      return newValue;
    }
    
    MContainer containerLeft = this.mdfGetMDFContainer();
    MContainerType leftType = containerLeft != null? containerLeft.mdfGetContainerType() : null;
    MContainer containerRight = newValue instanceof MDFObject ? ((MDFObject) newValue).mdfGetMDFContainer() : null;
    MContainerType rightType = containerRight != null ? containerRight.mdfGetContainerType() : null;
    
    try{
      if (leftType != null) {
        ((MContainerTypeImpl) leftType).deactivateSynchronization();
      }
      
      if (rightType != null) {
        ((MContainerTypeImpl) rightType).deactivateSynchronization();
      }
      
      return mdfPrepareElementBeforeLink(newValue, oldShadowType, oldShadowName, newShadowType, newShadowName);
      
    }finally{
      if (rightType != null) {
        ((MContainerTypeImpl) rightType).activateSynchronization();
      }
      
      if (leftType != null) {
        ((MContainerTypeImpl) leftType).activateSynchronization();
      }
    }
  }
  
  /**
   * Default hook: returns the value unchanged; subclasses may replace or adjust it before linking.
   */
  public Object mdfPrepareElementBeforeLink(Object newValue, final int oldShadowType,
                                            final String oldShadowName, final int newShadowType, final String newShadowName){
    return newValue;
  }
  
	/**
	 * This method is just meant to be overwritten, this implementation always returns null!
	 */
	@Override
	public String mdfGetUnit(String unitName) {
		return null;
	}
	
  /**
   * This method is just meant to be overwritten, this implementation always returns false!
   */
	@Override
	public boolean mdfHasUnit(String unitName) {
		return false;
	}
  
}
