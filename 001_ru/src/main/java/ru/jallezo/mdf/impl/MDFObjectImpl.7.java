package ru.jallezo.mdf.impl;
import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerType;
import vellavex.mdf.ArtifactCloneKindEnum;
import vellavex.mdf.ICloneEnvironment;
import vellavex.mdf.modification.ModifiableState;
import com.elredor.generalStore.model.GIllegalModelAccessException;
import com.elredor.generalStore.model.GIllegalReuseException;
import com.elredor.generalStore.model.MDFIllegalOutOfScopeCloneException;
import com.elredor.generalStore.model.UnsupportedReuseException;
import com.elredor.generalStore.model.authority.IAuthorityProvider;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import javax.jmi.reflect.RefEnum;

import org.eclipse.core.runtime.IAdaptable;

import ru.jallezo.mdf.ext.ICloneResult;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFAutoCloseable;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.event.RefuseReason;
import ru.jallezo.mdf.impl.mdfobject.RightsManagementCacheInvalidator;

import vi.mdf.nodsl.base.ReferencedByCodeGenerator;
import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.internal.authority.IInternalAccessRestricted;
import vi.mdf.nodsl.modeling.internal.autolock.IAutoLockable;
import vi.mdf.nodsl.modeling.util.clone.MDFFileCloneUtil;
import vi.mdf.nodsl.modeling.util.modification.ModifiableUtils;

/**
 * Implementation of the {@link MDFObject} interface based on
 * {@link MDFObjectDefaultImpl}.
 */
@ReferencedByCodeGenerator(since="?")
@Deprecated
public abstract class MDFObjectImpl extends MDFObjectDefaultImpl implements
		IAdaptable, IShadowableObject, Cloneable, IAutoLockable, IInternalAccessRestricted {


	@ReferencedByCodeGenerator(since="?")
	protected MContainer<?> _mdfContainer;


	private boolean internalHasWriteAccess(String relationName,
			boolean relationHasWriteAccess,
			boolean relationHasWriteAccessIfNothingLocked) {

		// Refuses only when the relation is writable neither with nor without a lock and the
		// object was not just created in this operation with creation-time write access.
		if (!relationHasWriteAccess && !relationHasWriteAccessIfNothingLocked && !hasWriteAccessDuringCreationCached(relationName)) {
			((MDFOutermostPackageImpl) mdfGetOutermostPackage())
					.fireRefuseActionAttributeChange(
							getReferenceObjectForTimeSlice(this), relationName,
							RefuseReason.NOT_WRITABLE);
			return false;
		}
		Set<String> typeOfRelationNamesAndOppositeRole = mdfGetOppositeTypeOfAndRoleRelationNames();
		// Relations in this set bypass the lock and write cache entirely; only read access
		// decides.
		if (typeOfRelationNamesAndOppositeRole.contains(relationName)) {
			// no locking for typeOf relations, only read access rights
			return internalHasReadAccess(relationName);
		}

		// The per-object cache is built lazily on first access and reused until invalidated.
		if (!isRightsManagementInitialized()) {
			initCache();
		}
		if (!hasWriteAccessCached(relationName)) {
			((MDFOutermostPackageImpl) mdfGetOutermostPackage())
					.fireRefuseActionAttributeChange(
							getReferenceObjectForTimeSlice(this), relationName,
							RefuseReason.NOT_WRITABLE_WITHOUTLOCK);
			return false;
		} else if (hasExplicitWriteAccessCached(relationName)) {
			// ok there is a defined policy for this relation
			return true;
		} else {
			// no defined access rule for this relation
			return true;
		}
	}

	@Override
	protected boolean hasWriteAccessDuringCreationCached(String attribute) {
		if (isNewlyCreatedInOperation() && repository.hasWriteAccessDuringCreationCached(mdfGetClass(), attribute)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Whether the access on the target object has to be checked: not if the relation is
	 * writable without lock and readable, nor if there is an explicit write policy for it.
	 */
	private boolean shouldCheckObjectAccess(String relationName, boolean neitherRestrictedNorAdditionalLock) {
		// A relation writable without a lock and readable needs no check on the target object.
		if (neitherRestrictedNorAdditionalLock && mdfGetMDFInternalClass().internalHasReadAccess(relationName)) {
			return false;
		} else {
			return !hasExplicitWriteAccessCached(relationName);
		}
	}

	/**
	 * Fast check for write access on an object via object attribute/ registered reference in the metamodel. If the
	 * target object is not stated, only the write permissions of the relation are checked.
	 * @param relationName the name of the relation to check, not null.
	 * @param target the object on the other side of this relation, or null
	 * for checks which relate to no specific object
	 * @return whether write access is granted
	 */
	@Override
	@ReferencedByCodeGenerator(since="?")
	public boolean hasWriteAccess(String relationName, Object target) {
		// With rights management inactive every write is allowed, without firing refuse events.
		if (!repository.isRightsManagementActive()) {
			return true;
		}
		boolean relationHasWriteAccess = mdfGetClass().hasWriteAccess(relationName);
		boolean relationHasWriteAccessIfNothingLocked = mdfGetClass().hasWriteAccessIfNothingLocked(relationName);

		// The relation's own rights are checked first; target rules only narrow the result
		// further.
		if (!internalHasWriteAccess(relationName, relationHasWriteAccess, relationHasWriteAccessIfNothingLocked )) {
			return false;
		} else if (target == null || !shouldCheckObjectAccess(relationName, relationHasWriteAccessIfNothingLocked )) {
			// the following checks need a target and a relation whose object access is to be checked
			return true;
		} else {		
			MDFRelationInfo relationInfo = mdfGetClass().mdfGetRelationInfo(relationName);
			// For a typeOf relation the target's type must also be writable before the object
			// rules apply.
			if (relationInfo.isToTargetIsTypeOf() && !((MDFObject)target).hasTypeWriteAccess()) { // relationName is a typeof relation name
				return false;
			} else {
				return hasObjectAccessForRelationChange(target, relationInfo);
			}
		}
	}

	private boolean hasObjectAccessForRelationChange(Object target,
			MDFRelationInfo relationInfo) {
		// If this object becomes the parent, the target needs write access or an explicit write
		// policy on its opposite role.
		if (relationInfo.isToTargetIsComposite()) {
			// this becomes parent of target
			// has write access or (target has lock)
			if (!((MDFObjectImpl) target).hasWriteAccess(true) && !((MDFObjectImpl) target).hasExplicitWriteAccessCached(relationInfo.getOppositeRoleName())) {
				return false;
			} else {
				return true;
			}
		} else {
			// If this object becomes the child, its own object write access decides, skipping the
			// meta class check.
			if (relationInfo.isToSourceIsComposite()) {
				// this becomes a child
				// has write access or lock
				return hasWriteAccess(true);
			} else {
				// association connection without parent-child relation
				boolean anySideWritable = internalHasObjectWriteAccess() || ((MDFObjectImpl) target).internalHasObjectWriteAccess();
				if (!anySideWritable) {
					repository.fireRefuseActionObjectChange(getReferenceObjectForTimeSlice(this));
				}
				return anySideWritable;
			}
		}
	}


	/**
	 * Check write access to an attribute ignoring a pending lock.
	 * 
	 * @param attribute
	 *            Name of the relation to be checked,
	 * @return whether write access is allowed if nothing is locked
	 */
	public boolean hasWriteAccessIfNoLocking(String attribute) {
		if (!repository.isRightsManagementActive()) {
			return true;
		}
		boolean writeAccess = mdfGetClass().hasWriteAccessIfNothingLocked(attribute);
		if (!writeAccess) {
			((MDFOutermostPackageImpl) mdfGetOutermostPackage())
			.fireRefuseActionAttributeChange(getReferenceObjectForTimeSlice(this), attribute, RefuseReason.NOT_WRITABLE_WITHOUTLOCK);
		}
		return writeAccess;
	}


	/**
	 * Fast check for write access on an object
	 * 
	 * @return whether write access is granted
	 */
	public boolean hasWriteAccess() {
		return hasWriteAccess(false);
	}

	/**
	 * Fast check for write access on an object, possibly bypassing the meta
	 * class check.
	 * 
	 * @param isOutputInformation
	 *            skips the write access check of the meta class.
	 * @return whether write access is granted
	 */
	public boolean hasWriteAccess(boolean isOutputInformation) {
		if (!repository.isRightsManagementActive()) {
			return true;
		}
		// The meta class check comes first; with isOutputInformation true only object rights
		// count.
		if (!isOutputInformation && !mdfGetClass().hasWriteAccess()) {
			((MDFOutermostPackageImpl) mdfGetOutermostPackage())
					.fireRefuseActionMetaClassChange(getReferenceObjectForTimeSlice(this));
			return false;
		} else {
			if (!internalHasObjectWriteAccess()) {
				((MDFOutermostPackageImpl) mdfGetOutermostPackage())
						.fireRefuseActionObjectChange(getReferenceObjectForTimeSlice(this));
			}
			// The value is read from the cache filled by the first call, so both calls give the
			// same result.
			return internalHasObjectWriteAccess();
		}
	}


	private boolean internalHasObjectWriteAccess() {

		if (!isRightsManagementInitialized()) {
			initCache();
		}
		return hasWriteAccessCached();
	}
	

	@Override
	public final void invalidateRightsManagementCache() {
		// Invalidation covers the hierarchy, since rights computed for one object may depend on
		// others.
		RightsManagementCacheInvalidator.invalidateHierarchical(this, repository);
	}



	/**
	 * Initializes the cache from the policies of the authority provider.
	 */
	private void initCache() {
		// if any rights management is not used or active "write access" is enabled by default.
		boolean hasReadAccess = true;
		// Without an authority provider, read and write both default to granted.
		boolean writeAccess = true;
		
		IAuthorityProvider<?, ?, ?> authorityProvider = mdfGetOutermostPackage().getAuthorityProvider();
		if (authorityProvider != null) {
			Map<String, RefEnum> attributeAuthority = new HashMap<String, RefEnum>();
			// Attribute entries are cleared before the provider refills them, so stale attribute
			// rights do not survive re-initialization.
			repository.clearAttributesCache(this);
			
			Object objectAuthority = authorityProvider
					.getObjectAuthority(this, attributeAuthority);
			writeAccess = authorityProvider.getWriteAccessEnumSet().contains(
					objectAuthority);
			hasReadAccess = authorityProvider.getReadAccessEnumSet().contains(
					objectAuthority);

			Set<Map.Entry<String, RefEnum>> entrySet = attributeAuthority.entrySet();
			for (Iterator<Map.Entry<String, RefEnum>> iterator = entrySet.iterator(); iterator
					.hasNext();) {
				Map.Entry<String, RefEnum> entry = iterator.next();
				RefEnum attribAuth = entry.getValue();
				// Attributes mapped to null are skipped and keep no explicit policy.
				if (attribAuth != null) {
					String attributeName = entry.getKey();
					// The explicit flag and the write flag get the same value, so an explicit
					// entry always matches the cached write right.
					setExplicitWriteAccessCached(authorityProvider
							.getWriteAccessEnumSet().contains(attribAuth),
							attributeName);
					setWriteAccessCached(authorityProvider
							.getWriteAccessEnumSet().contains(attribAuth),
							attributeName);
					
					setReadAccessCached(authorityProvider
							.getReadAccessEnumSet().contains(attribAuth),
							attributeName);
				}
			}
		}
		setReadAccessCache(hasReadAccess);
		setWriteAccessCached(writeAccess);

		// Set last, so a failure above leaves the cache marked uninitialized and the next check
		// retries.
		setRightsManagementInitialized(true);
	}

	@Override
	public boolean hasTypeWriteAccess() {
		if (!repository.isRightsManagementActive()) {
			return true;
		}
		IAuthorityProvider<?, ?, ?> authorityProvider = mdfGetOutermostPackage().getAuthorityProvider();
		if (authorityProvider != null) {
				RefEnum typeAuthority = authorityProvider
						.getTypeAuthorityForInstance(getReferenceObjectForTimeSlice(this));
				// No type authority for this instance means the type is writable.
				if (typeAuthority != null) {
					boolean writeAccess = authorityProvider.getWriteAccessEnumSet().contains(
							typeAuthority);
					if (!writeAccess) {
						repository.fireRefuseActionObjectChange(getReferenceObjectForTimeSlice(this));
					}
					return writeAccess;
				}
			}
		return true;
	}


	public boolean hasTypeReadAccess() {
		if (!repository.isRightsManagementActive()) {
			return true;
		}
		IAuthorityProvider<?, ?, ?> authorityProvider = mdfGetOutermostPackage().getAuthorityProvider();
		if (authorityProvider != null) {
			RefEnum typeAuthority = authorityProvider
					.getTypeAuthorityForInstance(getReferenceObjectForTimeSlice(this));
			// No type authority for this instance means the type is readable.
			if (typeAuthority != null) {
				boolean readAccess = authorityProvider.getReadAccessEnumSet().contains(
						typeAuthority);
				if (!readAccess) {
					repository.fireRefuseActionObjectChange(getReferenceObjectForTimeSlice(this));
				}
				return readAccess;
			}
		}
		return true;
	}
	

	@Override
	@ReferencedByCodeGenerator(since="?")
	public MContainer<?> mdfGetMDFContainer() {
		// A live shadow in the active time slice overrides this field; the read lock is released
		// early on that path because the delegate call takes its own, and the finally below
		// releases it otherwise.
		if (repository.isTimeSliceActive() && !isShadowArtifact()) {
			checkTimeSliceTransaction(false);
			aquireTimeSliceReadLock();
			MDFObject shadow = getShadowArtifact(this, false);
			if (shadow != null) {
				releaseTimeSliceReadLock();
				return shadow.mdfGetMDFContainer();
			}
		}
		try {
			return _mdfContainer;
		} finally {
			releaseTimeSliceReadLock();
		}
	}

	@Override
	public void mdfSetMDFContainer(MContainer<?> container) {
		// Under a time slice writes always go to a shadow, created on demand, so the original's
		// field stays untouched until the slice is applied.
		if (repository.isTimeSliceActive() && !isShadowArtifact()) {
			checkTimeSliceTransaction(true);
			MDFObjectImpl shadow = getShadowArtifact(this, true);
			shadow.mdfSetMDFContainer(container);
		} else {
			_mdfContainer = container;
		}
	}

	public boolean mdfIsPossibleMDFContainerRoot() {
		return false;
	}

	@Override
	@ReferencedByCodeGenerator(since="?")
	public boolean mdfIsMDFContainerRoot() {
		// Same shadow redirection as for the container getter: the read lock is dropped before
		// delegating so the shadow handles its own locking.
		if (repository.isTimeSliceActive() && !isShadowArtifact()) {
			checkTimeSliceTransaction(false);
			aquireTimeSliceReadLock();
			MDFObjectImpl shadow = getShadowArtifact(this, false);
			if (shadow != null) {
				releaseTimeSliceReadLock();
				return shadow.mdfIsMDFContainerRoot();
			}
		}
		try {
			if (!mdfGetOutermostPackage().hasReusableContainerSupport()) {
				return false;
			} else {
				if (_mdfContainer != null) {
					if (repository.isTimeSliceActive()) {
						Object root = _mdfContainer.mdfGetRoot();
						// Under a time slice the container root may still point at the original,
						// so a shadow counts as root when the root is the object it shadows.
						return root == this || (root != null && isShadowArtifact() && root == repository.getOriginalForShadow(this));
					} else {
						return _mdfContainer.mdfGetRoot() == this;
					}
				}
				return false;
			}
		}finally {
			releaseTimeSliceReadLock();
		}
	}

	public void updateMDFContainerOfRelatedObjects(MContainer<?> containerToBeReplaced) {
	}

	public void mdfUpdateMDFContainerFor(int roleId, MDFObject mdfObject,
			MContainer<?> containerToBeReplaced) {
	}

	
	@ReferencedByCodeGenerator(since="?")
	@Override
	public ICloneResult<? extends MDFObject> mdfClone(ICloneEnvironment environment) {
		   throw new UnsupportedOperationException("Must be Overriden");
	}
	
    /**
     * Clones this artifact within an operation of the destination outermost package, with read only
     * changes allowed and default value services, authority management and hierarchy check disabled.
     */
	@ReferencedByCodeGenerator(since="?")
	@SuppressWarnings("deprecation")
    public MDFObject mdfCloneInternal(ICloneEnvironment cloneEnvironment) {
        try {
            // Objects outside the active scope are never cloned.
            if (!mdfIsInScope()) {
                throw new MDFIllegalOutOfScopeCloneException(
                        "Cloning this artifact is prohibited as the to be cloned artifact is not part of the active scope."
                                + " This exception indicates that the scope is defined improperly.");
            }
            // A different destination package is allowed only when the environment is set up for
            // foreign destinations or foreign proxies.
            if (cloneEnvironment.getDestinationOutermostPackage() != repository
                    && !cloneEnvironment.isForeignDestinationOutermostPackage() && !cloneEnvironment.isUseForeignDestinationOutermostProxies()) {
                throw new IllegalArgumentException(
                        "CloneEnvironment is not configured to clone to a foreign destination outermost package but actual outermost packages differ.");
            }
            if (cloneEnvironment.getArtifactCloneCallback() != null) {
                final ArtifactCloneKindEnum cloneCallbackResult = cloneEnvironment.getArtifactCloneCallback().cloneArtifact(this);
                //currently no special processing for any other ArtifactCloneKindEnum result values
                if (cloneCallbackResult == ArtifactCloneKindEnum.NONE) {
                    return null;
                }
            }
            // Reuse checks run before any scope is opened, so a rejected reuse leaves the
            // destination unchanged.
            lockForLocalReuse(cloneEnvironment);
            checkReuseRightsInRightsmanagement((CloneEnvironment) cloneEnvironment);
            MDFObject result;
            final MDFOutermostPackageImpl destinationOutermost = (MDFOutermostPackageImpl)cloneEnvironment.getDestinationOutermostPackage();
            // Nesting order matters: the destination operation opens first and closes last, after
            // read-only, default-value, authority and hierarchy relaxations have been restored.
            try (MDFAutoCloseable transaction = destinationOutermost.operation()) {
                try (MDFAutoCloseable readOnlyChangeScope = repository.execWithAllowedReadOnlyChange()) {
                    try (MDFAutoCloseable disableDefaultValueServices = repository.execWithDisabledDefaultValueServices()) {
                        try (MDFAutoCloseable disableAuthorityManagement = repository.execWithAuthorityManagementDisabled()) {
                           try (MDFAutoCloseable closeable = repository.execWithDisabledHierarchyCheck()) {
                               // Keeping auto values also switches off change documentation, so
                               // the clone does not record new values over the preserved ones.
                               if (cloneEnvironment.isPreserveAutoValues()) {
                                   try (MDFAutoCloseable t2 = destinationOutermost.execWithChangeDocumentationDisabled()) {
                                       result = internalMdfClone((CloneEnvironment) cloneEnvironment);
                                   }
                               } else {
                                   result = internalMdfClone((CloneEnvironment) cloneEnvironment);
                               }
                           }
                        }
                    }
                }
            }
            ((CloneEnvironment)cloneEnvironment).addRootOfCloneToClone(this, result);
            MDFFileCloneUtil.postProcessFilesAfterClone((CloneEnvironment)cloneEnvironment);
            return result;
        } catch (Throwable thrown) {
            // checked exceptions, e.g. from closing the scopes, are rethrown undeclared
            throw rethrow$(thrown);
        }
    }
	
    /**
     * Checks that an artifact reused in the same outermost package is a container root and,
     * if it is checked out, tree locked.
     */
    private void lockForLocalReuse(ICloneEnvironment cloneEnvironment) {
        if (!cloneEnvironment.isForeignDestinationOutermostPackage() && cloneEnvironment.isReuse((MDFObject)this)) {
            // Local reuse needs a container root unless triggered by synchronization.
            if (!mdfIsMDFContainerRoot() && !cloneEnvironment.isTriggeredBySync()) {
                throw new GIllegalReuseException(Messages.getString("MDFObjectImpl.error.ReuseNVO", this), (MDFObject)this);
            }
            // A checked-out artifact must be tree locked for reuse unless it is new; in ignore
            // mode the missing lock is recorded instead of thrown.
            if (repository.isCheckAccess() && isCheckedout() && !ModifiableUtils.isTreeLocked(this) && !refIsNewObject()) {
                if (this.isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()) {
                    repository.getIgnoreCheckInStatesAndLocksResult().putMissingArtefactState(wrap(), ModifiableState.TREE_LOCKED);
                } else {
                    throw new GIllegalModelAccessException(Messages.getString(
                            "MDFObjectImpl.cloneNotLockedButCheckedOutException", this),
                            this);
                }
            }
        }
    }

    private MDFObject internalMdfClone(CloneEnvironment cloneEnvironment) {
        MDFObject clone = internalCloneCompositeTree(cloneEnvironment);
        cloneEnvironment.addRootOfCloneToClone(this, clone);
        // Relations are cloned only after the whole composite tree exists, so their targets can be
        // resolved to clones.
        if (cloneEnvironment._cloneRelations) {
            cloneRelations(cloneEnvironment);
        }
        return clone;
    }

	/**
	 * Iterates all clones made for this operation and delete those that are not
	 * syncing artifacts.
	 * 
	 * @param cloneEnvironment
	 *            The cloned set of artifacts.
	 * @param objectToClone
	 *            The cloned object deciding about reuse, or null.
	 */
	@SuppressWarnings("deprecation")
    protected static void removeNotSyncedArtifacts(CloneEnvironment cloneEnvironment, MDFObject objectToClone) {
		// Container synchronization stays off during removal and is switched back on in finally
		// even if a deletion fails.
		mdfDeactivateContainerSynchronization(cloneEnvironment);
		try {
			// Without an object to decide, reuse follows whether element UUIDs are preserved.
			boolean isReuse = cloneEnvironment._preserveElementUUIDs;
			if (objectToClone != null) {
				isReuse = cloneEnvironment.isReuse(objectToClone);
			}
			if (cloneEnvironment._evaluateSyncValidators && !cloneEnvironment._foreignDestinationOutermostPackage && isReuse) {
				Map<MDFObject, MDFObject> originalToClone = cloneEnvironment._originalToClone;
				for (Iterator<Map.Entry<MDFObject, MDFObject>> iterator = originalToClone.entrySet().iterator(); iterator.hasNext();) {
					Map.Entry<MDFObject, MDFObject> entry = iterator.next();
					MDFObject clone = entry.getValue();
					// Clones already removed are dropped from both maps so the two maps stay
					// consistent.
					if (clone.mdfIsRemoved()) {
						iterator.remove();
						cloneEnvironment._clonesToOriginal.remove(clone);
					} else {
						MContainer<?> mdfContainer = clone.mdfGetMDFContainer();
						if (mdfContainer != null) {
							MContainerType<?> containerType = mdfContainer.mdfGetContainerType();
							// Clones without a container or container type are kept.
							if (containerType != null) {
								boolean isSyncedArtifact = containerType.isSyncedArtifact(clone, cloneEnvironment);
								if (!isSyncedArtifact) {
									iterator.remove();
									cloneEnvironment._clonesToOriginal.remove(clone);
									clone.mdfDeleteInContext();
								}
							}
						}
					}
				}
			}
		} finally {
			mdfActivateContainerSynchronization(cloneEnvironment);
		}
	}

	@ReferencedByCodeGenerator(since = "?")
	public MDFObject internalCloneCompositeTree(CloneEnvironment cloneEnvironment) {
		try {
			MDFObject clone;
			try (MDFAutoCloseable t = ((IInternalMDFOutermostPackage) cloneEnvironment._destinationOutermostPackage)
					.execWithDisabledSyncContainers()) {
				// The traversal hint is given only when children or relations will actually be
				// walked.
				if (cloneEnvironment._withChildren || cloneEnvironment._copyExternalRelations || cloneEnvironment._cloneRelations) {
					repository.getDB().hintModelTraverse(this, cloneEnvironment._withChildren, cloneEnvironment._copyExternalRelations
							|| cloneEnvironment._cloneRelations);
				}

				try {
					clone = internalClone(cloneEnvironment);
					((MDFOutermostPackageImpl) cloneEnvironment._destinationOutermostPackage).addRoot(clone);
				} catch (UnsupportedOperationException e) {
					throw new UnsupportedReuseException(this, e);
				}
				if (cloneEnvironment._withChildren) {
					cloneChildren(cloneEnvironment, clone);
				}
			}
			return clone;
		} catch (Throwable thrown) {
			// checked exceptions, e.g. from closing the scope, are rethrown undeclared
			throw rethrow$(thrown);
		}
	}

}
