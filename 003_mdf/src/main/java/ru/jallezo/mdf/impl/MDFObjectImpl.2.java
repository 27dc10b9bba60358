/*
 * Assigns a model object's UUID and, when requested and reusable containers are supported, moves
 * the object to match the composed UUID. The composed UUID holds a context (container instance), a
 * version ID, an object UUID, a revision, a branch and a local reuse sequence. The method first
 * branches on whether the current container is a container instance or a container type. It then
 * moves the object between instances, creates or reuses instances and types through the outermost
 * package's registries, and drops types left with no instances. The resulting, possibly rewritten
 * UUID is then stored through mdfInternalSetUUIDWithoutCheck.
 */
package ru.jallezo.mdf.impl;
import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerImpl;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerInstanceImpl;
import vellavex.core.mm.container.MContainerType;
import vellavex.core.mm.container.MContainerTypeImpl;
import vellavex.log.Log;
import vellavex.mdf.util.UUIDFactory;
import vellavex.utilities.ObjectUtils;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import java.util.Objects;

import org.eclipse.core.runtime.IAdaptable;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFObject;

/**
 * Model object base holding the object's UUID, XMI id and current container; mdfInternalSetUUID
 * rewrites the container field whenever a composed UUID places the object elsewhere.
 */
public abstract class MDFObjectImpl
    extends MDFFeaturedImpl
    implements Cloneable, IAdaptable, IShadowableObject, MDFObject
{
  /**
   * The container-type refresh near the end of mdfInternalSetUUID runs only while this field is
   * non-null, so a first assignment from null skips that refresh.
   */
  protected String _uuid                                                = null;

  /**
   * Included in the error message logged when a composed UUID arrives without an object UUID, to
   * identify the faulty element.
   */
  public          String          _xmiId;

  /**
   * Either a container instance or, in the other branch of mdfInternalSetUUID, cast to a container
   * type; it may be null, and it is briefly set to null while an object is being moved.
   */
  protected       MContainer<?>   _mdfContainer;


  /**
   * Sets the UUID of this object. If requested and reusable containers are supported, the object is first
   * moved into the container instance and container type that the composed UUID denotes.
   */
  protected void mdfInternalSetUUID (String uuid_p, boolean handleContainer_p, MDFObjectImpl currentRootObject_p, String feature_p)
    {
      // Every throwable from the whole update is caught below and handed to rethrow$, whose result
      // is thrown.
      try
        {
          // Working copy of the UUID that the steps below may replace with a normalised,
          // recomposed or revision-adjusted form; whatever it holds at the end is what gets
          // stored.
          String value = uuid_p;
          // Dynamic loading and scoping are both disabled for the whole relocation; the
          // try-with-resources closes both handles in reverse order on every exit, including
          // exceptions.
          try (MDFOutermostPackageImpl.MDFAutoCloseable nestedLR = repository.execWithDynamicLoadDisabled();
               MDFOutermostPackageImpl.MDFAutoCloseable nestedS = repository.getMdfScopeHandler().execWithDisabledScope())
            {
              // Container handling needs all three conditions; a null UUID, a false flag or a
              // package without reusable-container support skips straight to storing the value
              // unchanged.
              if (handleContainer_p && mdfGetOutermostPackage().hasReusableContainerSupport() && value != null)
                {
                  // Parsing splits the string into context, version, object UUID, revision, branch
                  // and reuse sequence, which the rest of the method reads separately.
                  ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(value);
                  // A composed UUID without an object part is treated as a model error: it is
                  // logged with the interface type, the given UUID and the XMI id, and then given
                  // a freshly created object UUID.
                  if (composedUUID.getObjectUUID() == null)
                    {
                      final String type = mdfGetInterfaceClass().getCanonicalName();
                      Log.errorMessage("Error in model. {0}:{1}/{2} has no object-UUID set. A new object-UUID is created.", new Object[] { type, uuid_p,
                          _xmiId });
                      // The replacement object UUID only reaches the stored value because the next
                      // step re-serialises the composed UUID.
                      composedUUID.setObjectUUID(UUIDFactory.createUUID());
                    }
                  // Normalises the value to the parsed form, so a generated object UUID from the
                  // step above becomes part of what is stored.
                  value = composedUUID.toString();
                  // Instance branch: the object already sits in a container instance. Otherwise
                  // the current container, possibly null, is handled as a container type further
                  // below.
                  if (_mdfContainer instanceof MContainerInstance)
                    {
                      // The starting container is kept so related objects can later be updated
                      // from it, and so the code can tell whether the container changed before
                      // rebuilding the container hierarchy.
                      MContainer<?> oldMDFContainer = _mdfContainer;
                      // Without a context in the UUID the object stays where it is, and its UUID
                      // is rebuilt from the current container instead.
                      if (composedUUID.getContextUUID() == null)
                        {
                          // no context given: the UUID is composed from the current container
                          final boolean isContainerRoot = _mdfContainer.mdfGetRoot() == currentRootObject_p;
                          // Whether the current root object is the container's root decides how
                          // composeUUID builds the value; only the object UUID part of the
                          // incoming value is kept.
                          value = MDFObjectUtil.composeUUID(_mdfContainer, isContainerRoot, ComposedUUIDParser.extractObjectUUID(value));
                          // The duplicate check runs on the recomposed value, the one that will
                          // actually be stored.
                          checkDuplicateUUID(value);
                          // For a container root, the container type's UUID is refreshed when it
                          // is missing or differs from the version ID of the UUID as it was passed
                          // in, not the recomposed one.
                          if (isContainerRoot && _mdfContainer.mdfGetContainerType() != null
                              && (_mdfContainer.mdfGetContainerType().getUUID() == null || !(_mdfContainer.mdfGetContainerType().getUUID())
                                  .equals(composedUUID.getVersionID())))
                            {
                              // The type UUID is derived from the recomposed value with the
                              // context removed and the reuse sequence set to -1, so every
                              // instance of the type can share it.
                              ComposedUUID typeUUID = ComposedUUIDParser.parseComposedUUID(value);
                              typeUUID.setContextUUID(null);
                              // version uuid is given at the container type without context and without local reuse (only of root)
                              typeUUID.setLocalReuseSequence(-1);
                              _mdfContainer.mdfGetContainerType().setUUID(typeUUID.toString());
                            }
                        }
                      else
                        {
                          // now we have to handle the locating of this object and check whether it really
                          // belongs there!
                          checkDuplicateUUID(value);
                          // The context names a different container instance than the current one,
                          // so the object has to be relocated; Objects.equals also covers a
                          // current container with no UUID.
                          if (!Objects.equals(_mdfContainer.getUUID(), composedUUID.getContextUUID()))
                            {
                              // A non-root object in a crowded instance moves out on its own; for
                              // example, in an instance holding 3 elements it leaves the other 2
                              // behind. A container root, or a sole element (size 1), instead
                              // takes the whole instance along in the else branch.
                              if ( !mdfIsMDFContainerRoot() && _mdfContainer.mdfGetContained().size() > 1 )
                                {
                                  // move from old container to other
                                  _mdfContainer.mdfRemoveContainedElement(currentRootObject_p);
                                  // The container reference is cleared between leaving the old
                                  // instance and attaching to the target.
                                  _mdfContainer = null;
                                  // Target instances are looked up in the package registry by the
                                  // context UUID; a miss means the target does not exist yet.
                                  MContainerInstance otherMDFContainer = mdfGetOutermostPackage().getReusedContainerByUUID(
                                      composedUUID.getContextUUID());
                                  // The missing target is created for MDFObject elements and
                                  // registered under the context UUID so later lookups for the
                                  // same context find it.
                                  if( otherMDFContainer == null )
                                    {
                                      // container was not created yet
                                      otherMDFContainer = new MContainerInstanceImpl<MDFObject>(MDFObject.class, mdfGetOutermostPackage());
                                      otherMDFContainer.setUUID(composedUUID.getContextUUID());
                                      mdfGetOutermostPackage().addReusedContainer(otherMDFContainer);
                                    }
                                  _mdfContainer = otherMDFContainer;
                                  otherMDFContainer.mdfAddContainedElement(currentRootObject_p);
                                  // Only when the UUID marks a root and this object may act as a
                                  // container root does the target instance get a root, root type,
                                  // reuse sequence and container type.
                                  if (composedUUID.isRoot() && mdfIsPossibleMDFContainerRoot())
                                    {
                                      // we are a root and should change the type of the new container 'otherContainer'
                                      // find the right container-type or create one
                                      Class<? extends MDFObject> rootType = (Class<? extends MDFObject>)currentRootObject_p.mdfGetInterfaceClass().asSubclass(MDFObject.class);
                                      ((MContainerImpl)otherMDFContainer).mdfSetRootType( rootType );
                                      otherMDFContainer.mdfSetRoot(currentRootObject_p);
                                      otherMDFContainer.mdfSetLocalReuseSequence(composedUUID.getLocalReuseSequence());
                                      // The container type is looked up by the version ID;
                                      // instances sharing a version share one type.
                                      MContainerType otherContainerType = mdfGetOutermostPackage().getReusableContainerByUUID(composedUUID.getVersionID());
                                      if (otherContainerType == null)
                                      {
                                        // createContainerType may return null, in which case the
                                        // target instance is left without a container type and
                                        // nothing is registered.
                                        MContainerType containerType = createContainerType();
                                        if( containerType != null )
                                        {
                                          // The new type takes this instance and copies version,
                                          // branch and revision from the composed UUID before
                                          // being registered under that version.
                                          containerType.mdfAddInstance(otherMDFContainer);
                                          containerType.setUUID(composedUUID.getVersionID());
                                          containerType.mdfSetBranch(composedUUID.getBranchUUID());
                                          containerType.mdfSetRevision(composedUUID.getRevision());
                                          mdfGetOutermostPackage().addReusableContainer(containerType);
                                        }
                                      }
                                      else
                                      {
                                        otherContainerType.mdfAddInstance(otherMDFContainer);
                                      }
                                    }
                                }
                              else
                                { // move from old container to other
                                  // The whole current instance is moving, so it is taken out of
                                  // the reused-container registry first; only the rename branch
                                  // further down registers it again.
                                  mdfGetOutermostPackage().removeReusedContainer(((MContainerInstance)_mdfContainer));
                                  MContainerInstance otherMDFContainer =
                                      mdfGetOutermostPackage().getReusedContainerByUUID(composedUUID.getContextUUID());
                                  // The old instance's type is captured before any reassignment;
                                  // later steps may replace it with the target's type or a newly
                                  // created one.
                                  MContainerType containerType = _mdfContainer.mdfGetContainerType();
                                  // Three cases follow: the target instance already exists (move
                                  // into it); no target, no type and a root UUID (create a
                                  // container); otherwise the current instance is renamed to the
                                  // context.
                                  if (otherMDFContainer != null)
                                    {
                                      // we are just moving
                                      if (!composedUUID.isRoot())
                                        {
                                          // the old container-instance leaves its container-type
                                          if (containerType != null)
                                            {
                                              ((MContainerTypeImpl)containerType).mdfRemoveInstance(((MContainerInstance)_mdfContainer));
                                              if (containerType.mdfGetInstances().size() == 0)
                                                {
                                                  repository.removeReusableContainer(containerType);
                                                }
                                            }
                                          // From here the target instance's type is used for the
                                          // rest of the move.
                                          containerType = otherMDFContainer.mdfGetContainerType();
                                        }
                                      // A root UUID arriving at a target that already has a
                                      // container type is only logged; the move continues anyway.
                                      if (composedUUID.isRoot() && otherMDFContainer.mdfGetContainerType() != null)
                                        {
                                          // we are suddenly a root-element
                                          Log.errorMessage("Unexpected container-type in container-instance {0}",
                                              new Object[] { otherMDFContainer });
                                        }
                                      // Whether this object is a container root is recorded before
                                      // it leaves the old container; related objects are updated
                                      // afterwards only in that case.
                                      boolean oldRootContainerReuse = mdfIsMDFContainerRoot();
                                      // The object leaves the old instance before joining the
                                      // target, so it is never contained in both at once.
                                      _mdfContainer.mdfRemoveContainedElement(currentRootObject_p);
                                      // An old instance emptied by the move detaches from its
                                      // type, and the type is dropped when it has no instances
                                      // left.
                                      if (_mdfContainer.mdfGetContainedSize() == 0 && containerType != null)
                                        {
                                          ((MContainerTypeImpl)(containerType)).mdfRemoveInstance(((MContainerInstance)_mdfContainer));
                                          if (containerType.mdfGetInstances().size() == 0)
                                            {
                                              repository.removeReusableContainer(containerType);
                                            }
                                        }
                                      _mdfContainer = otherMDFContainer;
                                      // With no type available at all, a new one is created, takes
                                      // the target instance, receives version ID, branch and
                                      // revision, and is registered with the package.
                                      if (containerType == null)
                                        {
                                          containerType = createContainerType();
                                          if( containerType != null )
                                          {
                                            containerType.mdfAddInstance((MContainerInstance)_mdfContainer);
                                            containerType.setUUID(composedUUID.getVersionID());
                                            containerType.mdfSetBranch(composedUUID.getBranchUUID());
                                            containerType.mdfSetRevision(composedUUID.getRevision());
                                            mdfGetOutermostPackage().addReusableContainer(containerType);
                                          }
                                        }
                                      // A root takes over the target instance: root type from the
                                      // chosen container type, root object and reuse sequence from
                                      // the UUID.
                                      if (composedUUID.isRoot())
                                        {
                                          ((MContainerImpl)_mdfContainer).mdfSetRootType(containerType.mdfGetRootType());
                                          ((MContainerImpl)_mdfContainer).mdfSetRoot(currentRootObject_p);
                                          ((MContainerInstanceImpl)_mdfContainer)
                                              .mdfSetLocalReuseSequence(composedUUID.getLocalReuseSequence());
                                        }
                                      // The object is added only after the target has been
                                      // configured as root, if it is one.
                                      _mdfContainer.mdfAddContainedElement(currentRootObject_p);
                                      // This adds the instance to the chosen type unless it
                                      // already belongs to it, so the instance is not registered
                                      // with the same type twice.
                                      if (containerType != null && containerType != _mdfContainer.mdfGetContainerType())
                                        {
                                          containerType.mdfAddInstance(((MContainerInstance)_mdfContainer));
                                        }
                                      // Related objects are re-pointed from the old container only
                                      // when this object was its root.
                                      if (oldRootContainerReuse)
                                        {
                                          updateMDFContainerOfRelatedObjects(oldMDFContainer);
                                        }
                                    }
                                  else if (containerType == null && composedUUID.isRoot())
                                    {
                                      // there is no other container yet: create one
                                      handleMDFContainerCreation(repository, containerType, true, composedUUID.getContextUUID());
                                      ((MContainerInstanceImpl)_mdfContainer)
                                          .mdfSetLocalReuseSequence(composedUUID.getLocalReuseSequence());
                                      containerType = _mdfContainer.mdfGetContainerType();
                                    }
                                  else
                                    {
                                      // there is no other container yet: the current container takes over the context
                                      ((MContainerInstance)_mdfContainer).setUUID(composedUUID.getContextUUID());
                                      if (composedUUID.isRoot())
                                        {
                                          ((MContainerInstanceImpl)_mdfContainer)
                                              .mdfSetLocalReuseSequence(composedUUID.getLocalReuseSequence());
                                          _mdfContainer.mdfSetRoot(currentRootObject_p);
                                        }
                                      mdfGetOutermostPackage().addReusedContainer(((MContainerInstance)_mdfContainer));
                                    }
                                  // The type registered under the version ID decides whether the
                                  // instance must switch types.
                                  MContainerType reusableContainerByUUID = mdfGetOutermostPackage().getReusableContainerByUUID(composedUUID.getVersionID());
                                  // A root whose chosen type already is the registered one needs
                                  // no change; every other case falls through to the type
                                  // adjustments.
                                  if( !(composedUUID.isRoot() && reusableContainerByUUID == containerType) ) {
                                    // When a type is registered for the version, the instance
                                    // moves there and its previous type is dropped once it has no
                                    // instances.
                                    if (reusableContainerByUUID != null)
                                    {
                                      // switch to the matching (reusable) container-type
                                      if (containerType != null)
                                      {
                                        ((MContainerTypeImpl)containerType).mdfRemoveInstance(((MContainerInstance)_mdfContainer));
                                      }
                                      reusableContainerByUUID.mdfAddInstance((MContainerInstance)_mdfContainer);
                                      if( containerType != null && containerType.mdfGetInstances().isEmpty() )
                                      {
                                        mdfGetOutermostPackage().removeReusableContainer(containerType);
                                      }
                                    }
                                    else
                                    if (composedUUID.isRoot())
                                      {
                                        // more than one instance: we need an own container-type to be a root-instance
                                        if (containerType.mdfGetInstances().size() > 1)
                                          {
                                            ((MContainerTypeImpl)containerType).mdfRemoveInstance(((MContainerInstance)_mdfContainer));
                                            containerType = createContainerType();
                                            containerType.mdfAddInstance(((MContainerInstance)_mdfContainer));
                                          }
                                        // The root's type takes revision and branch from the UUID
                                        // and a UUID built from the object UUID with no context
                                        // and reuse sequence -1.
                                        containerType.mdfSetRevision(composedUUID.getRevision());
                                        containerType.mdfSetBranch(composedUUID.getBranchUUID());
                                        containerType.setUUID(ComposedUUIDParser.composeUUID(null, true, composedUUID.getObjectUUID(),
                                                                                             composedUUID.getRevision(),
                                                                                             composedUUID.getBranchUUID(),
                                                                                             -1));
                                      }
                                    else
                                      {
                                        // A non-root is the only element (size 1) of an instance
                                        // whose type already has a UUID; the type's UUID is
                                        // rebuilt from its own object UUID plus the new revision
                                        // and branch.
                                        if (containerType != null && containerType.getUUID() != null
                                            && ((_mdfContainer.mdfGetContained().size() == 1)))
                                          {
                                            // When the type is shared, e.g. by 2 instances, it is
                                            // cloned first so the other instance keeps the
                                            // original type unchanged.
                                            if (containerType.mdfGetInstances().size() > 1)
                                              {
                                                // yes, more than one instance and we have to morph it for us!
                                                ((MContainerTypeImpl)containerType).mdfRemoveInstance(((MContainerInstance)_mdfContainer));
                                                containerType = containerType.clone();
                                                containerType.mdfAddInstance(((MContainerInstance)_mdfContainer));

                                              }
                                            containerType.setUUID(ComposedUUIDParser.composeUUID(null, true,
                                                                                                 containerType.mdfGetObjectUUID(),
                                                                                                 composedUUID.getRevision(),
                                                                                                 composedUUID.getBranchUUID(),
                                                                                                 -1));
                                          }
                                      }
                                  }
                                  // A container root whose instance has no parent yet takes as
                                  // parent the container instance of its immediate composite, then
                                  // the hierarchy is checked.
                                  if( _mdfContainer.mdfGetParentContainer() == null && mdfIsMDFContainerRoot()
                                      && refImmediateComposite() != null &&
                                      refImmediateComposite().mdfGetMDFContainer() instanceof MContainerInstance )
                                  {
                                    // no parent container was set yet
                                    _mdfContainer.mdfSetParentContainer(refImmediateComposite().mdfGetMDFContainer());
                                    ensureContainerHierarchy(currentRootObject_p);
                                  }
                                  else
                                  if( _mdfContainer != oldMDFContainer)
                                  {
                                    // Otherwise the hierarchy is checked only when the object
                                    // actually ended up in a different instance than it started
                                    // in.
                                    ensureContainerHierarchy(currentRootObject_p);
                                  }
                                }
                            }
                          else if (_mdfContainer.mdfGetLocalReuseSequence() != composedUUID.getLocalReuseSequence() &&
                              composedUUID.isRoot())
                            {
                              // it is already the correct container! it might be, that only its local sequence number has changed
                              _mdfContainer.mdfSetLocalReuseSequence(composedUUID.getLocalReuseSequence());
                            }
                        }
                      // With an earlier UUID present, the current container type is aligned with
                      // this object's version, branch and container-root id.
                      if (_uuid != null)
                        {
                          // update the container-type with the current version, branch and container-root-id
                          MContainerType actualValidContainerType = _mdfContainer.mdfGetContainerType();
                          if (actualValidContainerType != null && mdfIsMDFContainerRoot())
                            {
                              // The object UUID part of the type's UUID must match this object's;
                              // on a mismatch the instance moves to the type registered under the
                              // version ID, or the current type's UUID is switched when none is
                              // registered.
                              if (!Objects.equals(ComposedUUIDParser.extractObjectUUID(actualValidContainerType.getUUID()), composedUUID.getObjectUUID()))
                                {
                                  MContainerType correctCT = repository.getReusableContainerByUUID(composedUUID.getVersionID());
                                  if (correctCT == null)
                                    {
                                      correctCT = mdfInternalSwitchUUIDOfContainerType(composedUUID, actualValidContainerType,
                                                                                       composedUUID.getVersionID());
                                    }
                                  ((MContainerTypeImpl)actualValidContainerType).mdfRemoveInstance(((MContainerInstance)_mdfContainer));
                                  correctCT.mdfAddInstance(((MContainerInstance)_mdfContainer));
                                  // The abandoned type is removed from the repository once no
                                  // instance uses it.
                                  if( actualValidContainerType.mdfGetInstances().isEmpty() )
                                    {
                                      repository.removeReusableContainer(actualValidContainerType);
                                    }
                                }
                              else if ( !Objects.equals(actualValidContainerType.mdfGetRevision(), composedUUID.getRevision())
                                  || !Objects.equals(actualValidContainerType.mdfGetBranch(), composedUUID.getBranchUUID()))
                                {
                                  _mdfContainer.mdfMorphToRevisionBranch(composedUUID.getRevision(),
                                      composedUUID.getBranchUUID(), false);
                                }
                            }
                          // Related objects are updated from the starting container whenever the
                          // container type step ran.
                          updateMDFContainerOfRelatedObjects(oldMDFContainer);
                        }
                    }
                  else
                    {
                      // Type branch: the current container is read as a container type, or is null
                      // when the object has no container.
                      checkDuplicateUUID(value);
                      MContainerType actualContainerType = (MContainerType)_mdfContainer;
                      if ( actualContainerType != null )
                        {
                          // A non-root with a context leaves the container type; the other cases
                          // within this condition leave the type untouched.
                          if (!composedUUID.isRoot() && (composedUUID.getContextUUID() != null || !mdfIsMDFContainerRoot()))
                            {
                              if (composedUUID.getContextUUID() != null)
                                {
                                  // the object moves into a reused container-instance and leaves the container-type
                                  actualContainerType.mdfSetRoot(null);
                                  // The object is detached from the type, whose root is cleared
                                  // first, and the type is dropped if its instance list is null or
                                  // empty.
                                  actualContainerType.mdfRemoveContainedElement(currentRootObject_p);
                                  if( actualContainerType.mdfGetInstances() == null || actualContainerType.mdfGetInstances().isEmpty() ) {
                                    repository.removeReusableContainer(actualContainerType);
                                  }
                                  // Both references are cleared so the context handling below
                                  // treats the object as having no type.
                                  _mdfContainer = null;
                                  actualContainerType = null;
                                }
                            }
                          else
                            {
                              // we are the root of the container-type: let compose the container-type-uuid
                              actualContainerType = mdfInternalSwitchUUIDOfContainerType(composedUUID, actualContainerType,
                                  ComposedUUIDParser.composeUUID(null, true, composedUUID.getObjectUUID(),
                                                                 composedUUID.getRevision(), composedUUID.getBranchUUID(),
                                                                 -1));
                            }
                        }
                      // With a context, the object must end up in the reused container instance
                      // named by that context.
                      if (composedUUID.getContextUUID() != null)
                        { // we are part of an container-root-element, using a reusable container
                          // A root that is currently the root of the type is detached from it
                          // first.
                          if (actualContainerType != null && composedUUID.isRoot() && actualContainerType.mdfGetRoot() == currentRootObject_p)
                            {
                              actualContainerType.mdfSetRoot(null);
                              actualContainerType.mdfRemoveContainedElement(currentRootObject_p);
                            }
                          boolean updateRelatedObjects = false;
                          // The reused instance for the context is looked up first; each branch
                          // below either configures it or provides one.
                          MContainerInstance otherMDFContainer = mdfGetOutermostPackage().getReusedContainerByUUID(composedUUID.getContextUUID());
                          if( otherMDFContainer != null )
                            {
                              // A root becomes the root of the found instance; if the root's own
                              // container type has a different UUID than the instance's type, the
                              // instance switches over and an emptied old type is removed.
                              if (composedUUID.isRoot())
                                {
                                  // connect the root-element with the reused container instance
                                  otherMDFContainer.mdfSetRoot(currentRootObject_p);
                                  if( currentRootObject_p.getContainerType() != null && otherMDFContainer.mdfGetContainerType() != null
                                      && otherMDFContainer.mdfGetContainerType().getUUID() != null
                                      && !otherMDFContainer.mdfGetContainerType().getUUID().equals(currentRootObject_p.getContainerType().getUUID()) )
                                  {
                                    MContainerType oldMDFContainerType = otherMDFContainer.mdfGetContainerType();
                                    ((MContainerTypeImpl)oldMDFContainerType).mdfRemoveInstance(otherMDFContainer);
                                    if (oldMDFContainerType.mdfGetInstances().isEmpty())
                                    {
                                      repository.removeReusableContainer(oldMDFContainerType);
                                    }
                                    currentRootObject_p.getContainerType().mdfAddInstance(otherMDFContainer);
                                  }
                                  Class<? extends MDFObject> rootType = (Class<? extends MDFObject>)currentRootObject_p.mdfGetInterfaceClass().asSubclass(MDFObject.class);
                                  ((MContainerImpl)otherMDFContainer).mdfSetRootType( rootType );
                                  otherMDFContainer.mdfSetLocalReuseSequence(composedUUID.getLocalReuseSequence());
                                }
                              else if (repository.isFixingRevisionBranch4NonVersionObjects()
                                  && otherMDFContainer.mdfGetContainerType() != null)
                                {
                                  // take revision and branch from the container-type of the reused container
                                  ComposedUUID tmpCUUID = composedUUID.clone();
                                  tmpCUUID.setRevision(otherMDFContainer.mdfGetContainerType().mdfGetRevision());
                                  tmpCUUID.setBranchUUID(otherMDFContainer.mdfGetContainerType().mdfGetBranch());
                                  value = tmpCUUID.toString();
                                }
                              // An untyped reused instance joins the object's type; in
                              // revision-fixing mode every contained object's UUID is rewritten
                              // with the type's revision and branch, without the usual checks.
                              if (actualContainerType != null
                                  && (otherMDFContainer.mdfGetContainerType() == null))
                                {
                                  actualContainerType.mdfAddInstance(otherMDFContainer);
                                  if (repository.isFixingRevisionBranch4NonVersionObjects())
                                    {
                                      for (Object cur : otherMDFContainer.mdfGetContained())
                                      {
                                        ComposedUUID tmpCUUID = ComposedUUIDParser.parseComposedUUID(((MDFObject)cur).getUUID());
                                        tmpCUUID.setRevision(actualContainerType.mdfGetRevision());
                                        tmpCUUID.setBranchUUID(actualContainerType.mdfGetBranch());
                                        ((MDFObjectImpl)cur).mdfInternalSetUUIDWithoutCheck(tmpCUUID.toString());
                                      }
                                    }
                                }
                              else
                              if (composedUUID.isRoot() && actualContainerType == null
                                  && otherMDFContainer.mdfGetContainerType() == null)
                                {
                                  String tmpVersionId = getVersionId(composedUUID);
                                  MContainerType existingContainerType =
                                      mdfGetOutermostPackage().getReusableContainerByUUID(tmpVersionId);
                                  if( existingContainerType == null )
                                  {
                                    MContainerType newContainerType = createContainerType();
                                    if( newContainerType != null )
                                    {
                                      newContainerType.mdfAddInstance(otherMDFContainer);
                                      newContainerType.setUUID(tmpVersionId);
                                      newContainerType.mdfSetBranch(composedUUID.getBranchUUID());
                                      newContainerType.mdfSetRevision(composedUUID.getRevision());
                                      mdfGetOutermostPackage().addReusableContainer(newContainerType);
                                    }
                                  }
                                  else
                                  {
                                    existingContainerType.mdfAddInstance(otherMDFContainer);
                                  }
                                }
                              else if (otherMDFContainer.mdfGetContainerType() != null && actualContainerType != null
                                  && otherMDFContainer.mdfGetContainerType() != actualContainerType)
                                {
                                  // Instance and type disagree: this is only logged, and no
                                  // further change is made here.
                                  Log.errorMessage("Inconsistencies between container-instance {0} and container-type {1}. Normally they should belong together, but instance belongs to {2}", new Object[]{otherMDFContainer, actualContainerType, otherMDFContainer.mdfGetContainerType()});
                                }
                              else if (composedUUID.isRoot()
                                  && repository.getUndoManager() != null
                                  && (repository.getUndoManager().isUndoing() || repository.getUndoManager().isRedoing()))
                                {
                                  // we have to adopt the revision and branch again!
                                  MContainerType cT = otherMDFContainer.mdfGetContainerType();
                                  if (cT != null)
                                    {
                                    if (!ObjectUtils.equalsSafely(cT.mdfGetRevision(), composedUUID.getRevision())
                                        || !ObjectUtils.equalsSafely(cT.mdfGetBranch(), composedUUID.getBranchUUID()))
                                      {
                                        cT.mdfSetBranch(composedUUID.getBranchUUID());
                                        cT.mdfSetRevision(composedUUID.getRevision());
                                        cT.setUUID(composedUUID.getVersionID());
                                      }
                                    }
                                }
                            }
                          else if (actualContainerType != null && mdfIsPossibleMDFContainerRoot()
                              && actualContainerType.mdfGetContainedSize() == 0)
                            { // create new local container-instance of the container-type
                              otherMDFContainer = actualContainerType.mdfNewInstance();
                              otherMDFContainer.mdfSetRoot(currentRootObject_p);
                              ((MContainerInstanceImpl)otherMDFContainer).mdfSetLocalReuseSequence(composedUUID.getLocalReuseSequence());
                              otherMDFContainer.setUUID(composedUUID.getContextUUID());
                              mdfGetOutermostPackage().addReusedContainer(otherMDFContainer);
                            }
                          else
                            {
                              // Version ID derived from the composed UUID, used for both the
                              // lookup and the renaming of the type below.
                              String tmpVersionId = getVersionId(composedUUID);
                              if (composedUUID.isRoot() && mdfIsPossibleMDFContainerRoot())
                              {
                                MContainerType existingContainerType = mdfGetOutermostPackage().getReusableContainerByUUID(tmpVersionId);
                                if (existingContainerType == null)
                                {
                                  // Without a matching type, handleMDFContainerCreation builds the
                                  // container for the context UUID.
                                  handleMDFContainerCreation((MDFOutermostPackageImpl)mdfGetOutermostPackage(), existingContainerType, true, composedUUID.getContextUUID());
                                }
                                else
                                {
                                  // With a matching type, a new instance of it takes the context
                                  // UUID and this root, is registered as reused, becomes the
                                  // object's container, and the type's root type is checked.
                                  MContainerInstance newInstance = existingContainerType.mdfNewInstance();
                                  newInstance.setUUID(composedUUID.getContextUUID());
                                  newInstance.mdfSetRoot(currentRootObject_p);
                                  newInstance.mdfAddContainedElement(currentRootObject_p);
                                  repository.addReusedContainer(newInstance);
                                  _mdfContainer = newInstance;
                                  repository.assureCorrectRootType(existingContainerType);
                                }
                                // give the container-type of the new container the version of this object
                                otherMDFContainer = mdfGetOutermostPackage().getReusedContainerByUUID(composedUUID.getContextUUID());
                                // The type is unregistered before its UUID changes and registered
                                // again afterwards, so registry lookups by UUID find it under the
                                // new version ID.
                                MContainerType containerTypeOfContainer = otherMDFContainer.mdfGetContainerType();
                                mdfGetOutermostPackage().removeReusableContainer(containerTypeOfContainer);
                                containerTypeOfContainer.setUUID(tmpVersionId);
                                mdfGetOutermostPackage().addReusableContainer(containerTypeOfContainer);
                                containerTypeOfContainer.mdfSetBranch(composedUUID.getBranchUUID());
                                containerTypeOfContainer.mdfSetRevision(composedUUID.getRevision());
                                ((MContainerInstanceImpl)otherMDFContainer).mdfSetLocalReuseSequence(composedUUID.getLocalReuseSequence());
                                // Related objects are updated only for this newly created root
                                // container, once the object has been added below.
                                updateRelatedObjects = true;
                              }
                              else
                              {
                                // A non-root, or an object that cannot be a container root, gets a
                                // plain new instance, typed only if a type is registered for the
                                // version ID.
                                MContainerType existingContainerType = mdfGetOutermostPackage().getReusableContainerByUUID(tmpVersionId);
                                otherMDFContainer = new MContainerInstanceImpl<MDFObject>(MDFObject.class, mdfGetOutermostPackage());
                                if( existingContainerType != null )
                                  {
                                    existingContainerType.mdfAddInstance(otherMDFContainer);
                                  }
                                otherMDFContainer.setUUID(composedUUID.getContextUUID());
                                // Only a root UUID makes this object the new instance's root; the
                                // instance is registered as reused either way.
                                if (composedUUID.isRoot())
                                  {
                                    otherMDFContainer.mdfSetRoot(currentRootObject_p);
                                  }
                                mdfGetOutermostPackage().addReusedContainer(otherMDFContainer);
                              }
                            }
                          // All context paths end by making the chosen instance the object's
                          // container and adding the object to it.
                          _mdfContainer = otherMDFContainer;
                          otherMDFContainer.mdfAddContainedElement(currentRootObject_p);
                          if (updateRelatedObjects)
                            {
                              updateMDFContainerOfRelatedObjects(null);
                            }
                        }
                    }
                }
              // Always runs after container handling, or in its place when it was skipped, storing
              // the possibly rewritten value.
              mdfInternalSetUUIDWithoutCheck(value);
            }
        }
      catch (Throwable undeclared$)
        {
          // Checked and unchecked throwables alike leave the method through rethrow$.
          throw rethrow$(undeclared$);
        }
    }
}
