package ru.jallezo.mdf.impl;
import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerImpl;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.core.mm.container.MContainerTypeImpl;
import vellavex.core.mm.container.MDFAttributeChange;
import vellavex.core.mm.container.MDFCreateChange;
import vellavex.core.mm.container.MDFDeleteChange;
import vellavex.core.mm.container.MDFRelationChange;
import vellavex.core.mm.container.ModelChangeBuilder;
import vellavex.mdf.modification.ModifiableState;
import vellavex.uuid.ComposedUUIDParser;
import vellavex.uuid.UUIDFactory;
import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IAdaptable;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFAutoCloseable;
import ru.jallezo.mdf.ext.MDFObject;

import vi.mdf.nodsl.base.ReferencedByCodeGenerator;
import vi.mdf.nodsl.modeling.internal.authority.IInternalAccessRestricted;
import vi.mdf.nodsl.modeling.internal.autolock.IAutoLockable;

@Deprecated
@ReferencedByCodeGenerator(since = "?")
public abstract class MDFObjectImpl extends MDFObjectDefaultImpl implements IAdaptable, IShadowableObject, Cloneable, IAutoLockable, IInternalAccessRestricted
{
    @ReferencedByCodeGenerator(since = "?")
    protected MContainer<?> _mdfContainer;

    private void setCheckoutStateOfContainerRoot()
    {
      // The container root's checkout state is not copied while undo, redo or a merge is running.
      if(!isUndoingOrRedoing_2() && !repository.isMerging())
      {
        // Flag 32 is added only for the duration of the update; finally restores the previous
        // flags even if the update throws.
        final int oldFlags = repository.getObjectStatusFlagConsideredForUndo();
        try
        {
          repository.addObjectStatusFlagConsideredForUndo(32);
          MContainer<?> mdfContainer = mdfGetMDFContainer();
          if(mdfContainer != null)
          {
            MDFObject containerRoot = mdfContainer.mdfGetRoot();
            if(containerRoot != null)
            {
              getReferenceObjectForTimeSlice(this).setCheckoutStatus(((GMDObject)containerRoot).isCheckedout());
            }
          }
        }
        finally
        {
          repository.setObjectStatusFlagConsideredForUndo(oldFlags);
        }
      }
    }
    
    /**
     * @param mdfObject The Object to start with
     * 
     * Sets the containerParents for all MDFContainerRoots that
     * are part of the Containerelements defined by mdfObject.
     */
    private void ensureContainerHierarchy(MDFObject mdfObject)
    {
      // Recursion stops at each container root, so only the nearest nested container roots get
      // this object's container as their parent.
      for(MDFReference mdfReference : mdfObject.mdfReferences(MDFReferenceIteratorKind.COMPOSITE_CHILDREN_ENUM_SET, false))
      {
        for(MDFObject child : mdfReference)
        {
          if(child.mdfIsMDFContainerRoot())
          {
            child.mdfGetMDFContainer().mdfSetParentContainer(this._mdfContainer);
          }
          else
          {
            ensureContainerHierarchy(child);
          }
        }
      }
    }
    
    /**
     * Only one typeof role may link this object to instances under newParent; with two or more the
     * method throws before anything is cloned. With exactly one, the clone keeps this object's
     * identity and is reattached to the last parent, and this object gets a new identity. With
     * none, and hasReusesAndWasRoot set, only this object is rebranded. With none and the flag
     * clear, nothing happens.
     */
    private void handleTypeOfInstances(MDFObject newParent, LastParentInfo lastObjectParent, boolean hasReusesAndWasRoot)
    {
      Map<String, Set<MDFObject>> roleNamesWithInstancesOfTypeObjects = MDFObjectUtil.getRoleNamesWithInstancesOfTypeObjects(this, newParent);
      if(roleNamesWithInstancesOfTypeObjects.size() > 1)
      {
        throw new IllegalStateException("Different typeof relations to the same instance are not " + "supported! Role names: " + roleNamesWithInstancesOfTypeObjects.entrySet().toString());
      }
      if(roleNamesWithInstancesOfTypeObjects.size() > 0)
      {
        for(Map.Entry<String, Set<MDFObject>> entry: roleNamesWithInstancesOfTypeObjects.entrySet())
        {
          String typeOfRoleNameToHandle = entry.getKey();
          CloneEnvironment cloneEnvironment = new CloneEnvironment();
          cloneEnvironment._withAttributes = true;
          cloneEnvironment._copyContextAttributes = true;
          cloneEnvironment._withChildren = true;
          cloneEnvironment._withSameContainer = false;
          cloneEnvironment._copyExternalRelations = true;
          cloneEnvironment._preserveElementUUIDs = false;
          cloneEnvironment._copyExternalRelationsIfTargetNeedsNoLock = true;
          cloneEnvironment._revisionIncrementor = null;
          cloneEnvironment._containerToLinkWith = null;
          cloneEnvironment._foreignDestinationOutermostPackage = false;
          cloneEnvironment._destinationOutermostPackage = repository;
          cloneEnvironment._fillOpenAssociationsSet = true;
          MDFObject clone = mdfClone(cloneEnvironment).getClone();
          // The identity swap runs before the clone is added to the last parent, so the clone is
          // already under the original UUID and XMI id when it is attached.
          switchXMIIDAndUUIDWithClone(this, clone, newParent);
          MDFObjectUtil.addToParent(clone, lastObjectParent.getLatParent(), lastObjectParent.getRoleName());
          Class<?> featureType = clone.mdfGetFeatureType(typeOfRoleNameToHandle);
          // A collection-valued role is extended without duplicates; a single-valued role is
          // overwritten once per instance, so only the last instance in the set is kept.
          if(Collection.class.isAssignableFrom(featureType))
          {
            Collection<MDFObject> collection = (Collection<MDFObject>) clone.mdfGetValue(typeOfRoleNameToHandle);
            for(MDFObject instanceToConnectToClone: entry.getValue())
            {
              if(!collection.contains(instanceToConnectToClone))
              {
                collection.add(instanceToConnectToClone);
              }
            }
          }
          else
          {
            for(MDFObject instanceToConnectToClone: entry.getValue())
            {
              clone.mdfSetValue(typeOfRoleNameToHandle, instanceToConnectToClone);
            }
          }
          // Children are handled from the map the clone just filled, so this call must come after
          // mdfClone; children without an entry in that map would reach the swap with a null
          // clone.
          handleTypeOfRelationsForCloneChilds(this, cloneEnvironment._originalToClone, newParent);
        }
      }
      else if(hasReusesAndWasRoot)
      {
        setCheckoutStatus(false);
        // The new UUID is built from newParent's reusage UUID, revision and branch plus a fresh
        // UUID, with the same arguments the swap uses for a rebranded original.
        mdfInternalSetUUID(ComposedUUIDParser.composeUUID(newParent.mdfGetReusageUUID(), false, UUIDFactory.createUUID(), newParent.mdfGetRevision(), newParent.mdfGetBranch(), -1));
        mdfInternalSetXmiId(repository.generateXmiId());
      }
    }

    /**
     * Walks the element contents of type recursively and skips container roots together with
     * everything below them. Each visited child swaps identity with its clone and passes its
     * typeof links on to that clone.
     */
    private void handleTypeOfRelationsForCloneChilds(MDFObject type, Map<MDFObject, MDFObject> originalToClone, MDFObject newParent)
    {
      Set<MDFObject> mdfGetElementContents = type.mdfGetElementContents();
      for(MDFObject child: mdfGetElementContents)
      {
        if(child.mdfIsMDFContainerRoot())
        {
          // no containers shall be handled here
          continue;
        }
        MDFObject childClone = originalToClone.get(child);
        switchXMIIDAndUUIDWithClone(child, childClone, newParent);
        Map<String, Set<MDFObject>> childRoleNamesWithInstancesOfTypeObjects = MDFObjectUtil.getRoleNamesWithInstancesOfTypeObjects(child, newParent);
        for(Map.Entry<String, Set<MDFObject>> entry: childRoleNamesWithInstancesOfTypeObjects.entrySet())
        {
          // The feature type is read from the original child but the value is written to its
          // clone; both are expected to share the same feature.
          Class<?> featureType = child.mdfGetFeatureType(entry.getKey());
          if(Collection.class.isAssignableFrom(featureType))
          {
            Collection<MDFObject> collection = (Collection<MDFObject>) childClone.mdfGetValue(entry.getKey());
            for(MDFObject instanceToConnectToClone: entry.getValue())
            {
              if(!collection.contains(instanceToConnectToClone))
              {
                collection.add(instanceToConnectToClone);
              }
            }
          }
          else
          {
            for(MDFObject instanceToConnectToClone: entry.getValue())
            {
              childClone.mdfSetValue(entry.getKey(), instanceToConnectToClone);
            }
          }
        }
        handleTypeOfRelationsForCloneChilds(child, originalToClone, newParent);
      }
    }
    
    // the clone takes over UUID and XMI id of the original, the original gets new ones
    private void switchXMIIDAndUUIDWithClone(MDFObject original, MDFObject clone, MDFObject newParent)
    {
      ((MDFObjectImpl)original).setLockStatus(false);
      String originalUUID = original.getUUID();
      String originalXMIID = original.getXMIID();
      ((MDFObjectImpl)clone).setCheckoutStatus(((MDFObjectImpl)original).isCheckedout());
      ((MDFObjectImpl)clone).setDBCheckoutStatus(((MDFObjectImpl)original).isCheckedoutInDatabase());
      ((MDFObjectImpl)original).setCheckoutStatus(true);
      ((MDFObjectImpl)original).mdfInternalSetUUID(ComposedUUIDParser.composeUUID(newParent.mdfGetReusageUUID(), false, UUIDFactory.createUUID(), newParent.mdfGetRevision(), newParent.mdfGetBranch(), -1));
      ((MDFObjectImpl)clone).mdfInternalSetUUID(originalUUID);
      ((MDFObjectImpl)original).mdfInternalSetXmiId(repository.generateXmiId());
      ((MDFObjectImpl)clone).mdfInternalSetXmiId(originalXMIID);
      // register the clone's container as reused container if not yet known
      if(repository.getReusedContainerByUUID(clone.mdfGetMDFContainer().getUUID()) == null)
      {
        repository.addReusedContainer((MContainerInstance)clone.mdfGetMDFContainer());
      }
      // Clones are registered as tree-locked only when the repository ignores check-in states and
      // locks and is writeable.
      if (isRepositoryIgnoreCheckinStateAndLockResultAndWriteable())
      {
        repository.getIgnoreCheckInStatesAndLocksResult().putMissingArtefactState(clone.wrap(), ModifiableState.TREE_LOCKED);
      }  
    }

    /**
     * True only when this object's container and that container's type both exist and neither has
     * synchronization disabled.
     */
    @ReferencedByCodeGenerator(since = "?")
    public final boolean needContainerSync()
    {
      return syncContainer(mdfGetMDFContainer());
    }

    /**
     * A null other counts as needing sync, so the result then depends only on this object's
     * container.
     */
    @ReferencedByCodeGenerator(since = "?")
    protected final boolean needContainerSync(MDFObject other)
    {
      boolean syncThis = syncContainer(mdfGetMDFContainer());
      boolean syncOther = true;
      if(other != null)
      {
        syncOther = syncContainer(other.mdfGetMDFContainer());
      }
      if(syncThis && syncOther)
      {
        return true;
      }
      return false;
    }
    
    private static boolean syncContainer(MContainer<?> container)
    {
      if(container != null && !((MContainerImpl)container).synchronizationDisabled())
      {
        MContainerType<?> containerType = container.mdfGetContainerType();
        if(containerType != null && !((MContainerImpl)containerType).synchronizationDisabled())
        {
          return true;
        }
      }
      return false;
    }

    /**
     * valueToRemove must not be null, because its UUID is read directly.
     */
    @ReferencedByCodeGenerator(since = "10.0.0")
    public final void syncRelationRemove(MDFRelationInfo relationInfo, MDFObject valueToRemove, int position)
    {
      MDFRelationChange<MContainer<?>> relationChange = ModelChangeBuilder.createWithSourceUuid(this, relationInfo);
      relationChange._oldOpposite = valueToRemove;
      relationChange._oldOppositeUUID = valueToRemove.getUUID();
      relationChange._newOpposite = null;
      relationChange._newOppositeUUID = null;
      relationChange._position = position;
      syncRelationChange(this, relationChange);
    }

    /**
     * When the source has no container, the change is applied on the opposites' side instead, and
     * the source's own container is not touched. All failures, checked ones included, are rethrown
     * unchanged.
     */
    private static void syncRelationChange(MDFObject source, final MDFRelationChange<MContainer<?>> relationChange)
    {
      try
      {
        if(!needToSwitchToNonNullContainerSource(relationChange))
        {
          final MDFOutermostPackageImpl mdfGetOutermostPackage = (MDFOutermostPackageImpl)source.mdfGetOutermostPackage();
          // Authority management and relation checks for out-of-scope artifacts are turned off
          // only while the change is applied; try-with-resources restores both afterwards.
          try(MDFAutoCloseable ignore = mdfGetOutermostPackage.execWithAuthorityManagementDisabled();
              MDFAutoCloseable ignore2 = mdfGetOutermostPackage.getMdfScopeHandler()
                  .execWithIgnoreRelationCheckForOutOfScopeArtifactsEnabled())
          {
            relationChange.accept(source.mdfGetMDFContainer(), (MContainerTypeImpl)source.mdfGetMDFContainer().mdfGetContainerType());
          }
        }
      }
      catch(Throwable thrown)
      {
        throw rethrow$(thrown);
      }
    }

    @ReferencedByCodeGenerator(since = "10.0.0")
    protected final void syncRelationInsertAt(MDFRelationInfo relationInfo, MDFObject newValue, int position)
    {
      MDFRelationChange<MContainer<?>> relationChange = ModelChangeBuilder.createWithSourceUuid(this, relationInfo);
      relationChange._oldOpposite = null;
      relationChange._oldOppositeUUID = null;
      relationChange._newOpposite = getReferenceObjectForTimeSlice(newValue);
      relationChange._newOppositeUUID = newValue.getUUID();
      relationChange._position = position;
      syncRelationChange(this, relationChange);
    }

    /**
     * oldValue and newValue must both be non-null here, unlike syncRelationSet, which accepts
     * nulls.
     */
    @ReferencedByCodeGenerator(since = "10.0.0")
    protected final void syncRelationSetAt(MDFRelationInfo relationInfo, MDFObject oldValue, MDFObject newValue, int position)
    {
      MDFRelationChange<MContainer<?>> relationChange = ModelChangeBuilder.createWithSourceUuid(this, relationInfo);
      relationChange._oldOpposite = getReferenceObjectForTimeSlice(oldValue);
      relationChange._oldOppositeUUID = oldValue.getUUID();
      relationChange._newOpposite = getReferenceObjectForTimeSlice(newValue);
      relationChange._newOppositeUUID = newValue.getUUID();
      relationChange._position = position;
      syncRelationChange(this, relationChange);
    }

    @ReferencedByCodeGenerator(since = "10.0.0")
    protected final void syncRelationAdd(MDFRelationInfo relationInfo, MDFObject newValue)
    {
      MDFRelationChange<MContainer<?>> relationChange = ModelChangeBuilder.createWithSourceUuid(this, relationInfo);
      relationChange._oldOpposite = null;
      relationChange._oldOppositeUUID = null;
      relationChange._newOpposite = getReferenceObjectForTimeSlice(newValue);
      relationChange._newOppositeUUID = newValue.getUUID();
      // Position -1 marks a change that has no index in the relation.
      relationChange._position = -1;
      syncRelationChange(this, relationChange);
    }

    @ReferencedByCodeGenerator(since = "10.0.0")
    protected final void syncRelationSet(MDFRelationInfo relationInfo, MDFObject oldValue, MDFObject newValue)
    {
      MDFRelationChange<MContainer<?>> relationChange = ModelChangeBuilder.createWithSourceUuid(this, relationInfo);
      relationChange._oldOpposite = getReferenceObjectForTimeSlice(oldValue);
      relationChange._oldOppositeUUID = oldValue != null ? oldValue.getUUID() : null;
      relationChange._newOpposite = getReferenceObjectForTimeSlice(newValue);
      relationChange._newOppositeUUID = newValue != null ? newValue.getUUID() : null;
      relationChange._position = -1;
      syncRelationChange(this, relationChange);
    }

    // if the source has no container, the change is applied from the side of the opposites instead
    private static boolean needToSwitchToNonNullContainerSource(MDFRelationChange<MContainer<?>> relationChange)
    {
      if(relationChange._source.mdfGetMDFContainer() == null)
      {
        MDFObject source = relationChange._source;
        String sourceUUID = relationChange._uuid;
        MDFObject oldOpposite = relationChange._oldOpposite;
        String oldOppositeUUID = relationChange._oldOppositeUUID;
        MDFObject newOpposite = relationChange._newOpposite;
        String newOppositeUUID = relationChange._newOppositeUUID;
        if(relationChange._oldOpposite != null && relationChange._oldOpposite.mdfGetMDFContainer() != null)
        {
          MDFRelationChange<MContainer<?>> relationChangeForOldOpposite = new MDFRelationChange(
              oldOpposite, relationChange._relationInfo.getOppositeRelationInfo());
          relationChangeForOldOpposite._uuid = oldOppositeUUID;
          relationChangeForOldOpposite._oldOpposite = source;
          relationChangeForOldOpposite._oldOppositeUUID = sourceUUID;
          relationChangeForOldOpposite._position = -1;
          relationChangeForOldOpposite.accept(
              oldOpposite.mdfGetMDFContainer(),
              (MContainerTypeImpl) oldOpposite.mdfGetMDFContainer().mdfGetContainerType());
        }
        if(relationChange._newOpposite != null && relationChange._newOpposite.mdfGetMDFContainer() != null)
        {
          MDFRelationChange<MContainer<?>> relationChangeForNewOpposite = new MDFRelationChange(
              newOpposite, relationChange._relationInfo.getOppositeRelationInfo());
          relationChangeForNewOpposite._uuid = newOppositeUUID;
          relationChangeForNewOpposite._newOpposite = source;
          relationChangeForNewOpposite._newOppositeUUID = sourceUUID;
          relationChangeForNewOpposite._position = -1;
          relationChangeForNewOpposite.accept(
              newOpposite.mdfGetMDFContainer(),
              (MContainerTypeImpl) newOpposite.mdfGetMDFContainer().mdfGetContainerType());
        }
        return true;
      }
      return false;
    }

    /**
     * This object must have a container, since the container and its type are dereferenced without
     * a check. Authority management is off only while the change is applied.
     */
    @ReferencedByCodeGenerator(since = "9.0.3")
    protected final void syncAttributeChange(MDFAttributeInfo attribute, Object oldValue, Object newValue)
    {
      MDFAttributeChange<MContainer<?>> attributeChange = new MDFAttributeChange<>(attribute);
      attributeChange._source = getReferenceObjectForTimeSlice(this);
      attributeChange._uuid = this.getUUID();
      attributeChange._oldValue = oldValue;
      attributeChange._newValue = newValue;
      repository.runAuthorityManagementDisabled((Runnable) () -> {
        attributeChange.accept(mdfGetMDFContainer(), (MContainerTypeImpl) mdfGetMDFContainer().mdfGetContainerType());
      });
    }

    /**
     * Create and delete entries go to the registered delta models and not to the container sync.
     */
    private static void mdfChangeLogCreateChange(MDFObject source, String uuid, String xmiid)
    {
      MDFCreateChange<Object> create = new MDFCreateChange<>();
      create._source = getReferenceObjectForTimeSlice(source);
      create._uuid = uuid;
      create._xmiid = xmiid;
      mdfChangeLogToRegisteredDeltaModels(create);
    }

    private static void mdfChangeLogDeleteChange(MDFObject source, String uuid, String xmiid)
    {
      MDFDeleteChange<Object> delete = new MDFDeleteChange<>();
      delete._source = getReferenceObjectForTimeSlice(source);
      delete._uuid = uuid;
      delete._xmiid = xmiid;
      mdfChangeLogToRegisteredDeltaModels(delete);
    }

    @ReferencedByCodeGenerator(since = "10.0.0")
    protected final void mdfChangeLogRelationRemove(MDFRelationInfo relationInfo, MDFObject valueToRemove, int position, boolean intermediate)
    {
      MDFRelationChange<Object> relationChange =
          ModelChangeBuilder.buildRelationChangeRemoveAt(
              this, relationInfo, valueToRemove, position, intermediate);
      mdfChangeLogToRegisteredDeltaModels(relationChange);
    }

    @ReferencedByCodeGenerator(since = "10.0.0")
    protected final void mdfChangeLogRelationInsertAt(MDFRelationInfo relationInfo, MDFObject newValue, int position, boolean intermediate)
    {
      MDFRelationChange<Object> relationChange =
          ModelChangeBuilder.buildRelationChangeInsertAt(
              this, relationInfo, newValue, position, intermediate);
      mdfChangeLogToRegisteredDeltaModels(relationChange);
    }

    /**
     * oldValue and newValue must be non-null, because their UUIDs are read without a check.
     */
    @ReferencedByCodeGenerator(since = "10.0.0")
    protected final void mdfChangeLogRelationSetAt(MDFRelationInfo relationInfo, MDFObject oldValue, MDFObject newValue, int position, boolean intermediate)
    {
      MDFRelationChange<Object> relationChange = ModelChangeBuilder.createWithSourceUuid(this, relationInfo);
      relationChange._oldOpposite = getReferenceObjectForTimeSlice(oldValue);
      relationChange._oldOppositeUUID = oldValue.getUUID();
      relationChange._newOpposite = getReferenceObjectForTimeSlice(newValue);
      relationChange._newOppositeUUID = newValue.getUUID();
      relationChange._position = position;
      relationChange._intermediate = intermediate;
      mdfChangeLogToRegisteredDeltaModels(relationChange);
    }

    /**
     * The intermediate flag is assigned only when it is true, so a false argument leaves the value
     * the builder set.
     */
    @ReferencedByCodeGenerator(since = "10.0.0")
    protected final void mdfChangeLogRelationAdd(MDFRelationInfo relationInfo, MDFObject newValue, boolean intermediate)
    {
      MDFRelationChange<Object> relationChange = ModelChangeBuilder.createWithSourceUuid(this, relationInfo);
      relationChange._oldOpposite = null;
      relationChange._oldOppositeUUID = null;
      relationChange._newOpposite = getReferenceObjectForTimeSlice(newValue);
      relationChange._newOppositeUUID = newValue.getUUID();
      relationChange._position = -1;
      if(intermediate)
      {
        relationChange._intermediate = intermediate;
      }
      mdfChangeLogToRegisteredDeltaModels(relationChange);
    }

    @ReferencedByCodeGenerator(since = "10.0.0")
    protected final void mdfChangeLogRelationSet(MDFRelationInfo relationInfo, MDFObject oldValue, MDFObject newValue, boolean intermediate)
    {
      MDFRelationChange<Object> relationChange = ModelChangeBuilder.createWithSourceUuid(this, relationInfo);
      relationChange._oldOpposite = getReferenceObjectForTimeSlice(oldValue);
      relationChange._oldOppositeUUID = oldValue != null ? oldValue.getUUID() : null;
      relationChange._newOpposite = getReferenceObjectForTimeSlice(newValue);
      relationChange._newOppositeUUID = newValue != null ? newValue.getUUID() : null;
      relationChange._position = -1;
      if(intermediate)
      {
        relationChange._intermediate = intermediate;
      }
      mdfChangeLogToRegisteredDeltaModels(relationChange);
    }
}
