package ru.jallezo.mdf.impl;

import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerImpl;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerInstanceImpl;
import vellavex.core.mm.container.MContainerType;
import vellavex.core.mm.container.MContainerTypeImpl;
import vellavex.log.Log;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;
import vellavex.uuid.UUIDFactory;
import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import java.util.ArrayList;
import java.util.Objects;

import org.eclipse.core.runtime.IAdaptable;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFAutoCloseable;
import ru.jallezo.mdf.ext.MDFObject;

import vi.mdf.nodsl.base.ReferencedByCodeGenerator;
import vi.mdf.nodsl.modeling.internal.authority.IInternalAccessRestricted;
import vi.mdf.nodsl.modeling.internal.autolock.IAutoLockable;

@Deprecated
@ReferencedByCodeGenerator(since = "?")
public abstract class MDFObjectImpl extends MDFObjectDefaultImpl implements IAdaptable, IShadowableObject, Cloneable, IAutoLockable, IInternalAccessRestricted {

	/**
     * The UUID of the MDFObject in the model.
     */
    protected String _uuid = null;
    
    /**
     * The XMI id of the MDFObject in the model.
     */
    protected String _xmiId;

	@ReferencedByCodeGenerator(since = "?")
	protected MContainer<?> _mdfContainer;
	
	/**
	 * Re-derives this object's UUID and moves it between reusable container-instances and
	 * container-types so that the container bookkeeping matches the composed UUID. referencedObj
	 * is the object whose membership is moved, and its container is the one changed here. The
	 * stored UUID is written only at the end, so _uuid still holds the previous value throughout.
	 */
	protected void mdfInternalSetUUID(String elementUuid, boolean autoExtractContainerInformation, MDFObjectImpl referencedObj, String uuid) {
		try {
			String theUUID = uuid;
			// Changing a UUID is refused in read-only mode, except while the repository is
			// unloading.
			if (repository.isReadOnly() && !repository.isInUnload()) {
				throw new MDFRuntimeException(
						"Repository is in read-only-mode. Unable to change uuid.");
			}

			// Dynamic loading and the scope check stay off for the whole re-linking, so lookups by
			// UUID see only what is already loaded. Both are restored when the try block ends,
			// even on an exception.
			try (MDFAutoCloseable dynamicLoadDisabled = repository.execWithDynamicLoadDisabled();
					MDFAutoCloseable scopeDisabled = repository.getMdfScopeHandler().execWithDisabledScope()) {
				// Container handling applies only when the outermost package supports reusable
				// containers and a UUID was given. Otherwise the UUID is stored unchanged.
				if (autoExtractContainerInformation && mdfGetOutermostPackage().hasReusableContainerSupport() && theUUID != null) {
					// set container instance
					ComposedUUID parsedUUID = ComposedUUIDParser.parseComposedUUID(theUUID);
					// A composed UUID without an object part cannot identify the object. A fresh
					// object UUID is generated and logged instead of rejecting the model.
					if (parsedUUID.getObjectUUID() == null) {
						String className = this.mdfGetInterfaceClass().getCanonicalName();

						Log.errorMessage("Error in model. {0}:{1}/{2} has no object-UUID set. A new object-UUID is created.",
								new Object[]{className, elementUuid, _xmiId});
						parsedUUID.setObjectUUID(UUIDFactory.createUUID());
					}
					// The normalized string replaces the input, so any generated object UUID ends
					// up in the stored value.
					theUUID = parsedUUID.toString();
					// The current container is an instance. The else branch below treats any other
					// non-null container as a container-type, and the cast there fails for
					// anything else.
					if (_mdfContainer instanceof MContainerInstance) {
						// Kept so that related objects and the container hierarchy can be updated
						// after the container has been swapped.
						MContainer<?> oldContainer = _mdfContainer;

						if (parsedUUID.getContextUUID() == null) {
							// container-instance is transient
							boolean rootOfContainerInstance = _mdfContainer.mdfGetRoot() == referencedObj;

							// With no context part the instance is transient, and the UUID is
							// rebuilt from the current container and the object part. The
							// duplicate check runs on this rebuilt value.
							theUUID = MDFObjectUtil.composeUUID(_mdfContainer, rootOfContainerInstance,
									ComposedUUIDParser.extractObjectUUID(theUUID));
							checkDuplicateUUID(theUUID);
							// check if container-type and uuid match and rematch if root
							if (rootOfContainerInstance && _mdfContainer.mdfGetContainerType() != null
									&& !Objects.equals(_mdfContainer.mdfGetContainerType().getUUID(), parsedUUID.getVersionID())) {
								// check if versionID exists
								String versionID = ComposedUUIDParser.extractVersionID(theUUID);
								// When the version part differs from the root's type, an existing
								// type with that version is reused. Only if none exists is the
								// current type's UUID rewritten in place.
								MContainerType<?> reusableContainerByUUID = mdfGetOutermostPackage().getReusableContainerByUUID(versionID);
								if (reusableContainerByUUID != null) {
									changeContainerTypeForInstance(_mdfContainer.mdfGetContainerType(), reusableContainerByUUID);
								} else {
									// alter uuid
									_mdfContainer.mdfGetContainerType().setUUID(versionID);
								}
							}
						} else {
							// container-instance is not transient
							checkDuplicateUUID(theUUID);
							// The context part names a different container-instance, so membership
							// has to move.
							if (!Objects.equals(_mdfContainer.getUUID(), parsedUUID.getContextUUID())) {
								// A non-root object in a shared instance leaves alone, and the old
								// instance keeps its other members.
								if (!mdfIsMDFContainerRoot() && _mdfContainer.mdfGetContained().size() > 1) {
									// move only this object to the container-instance of the context-UUID
									_mdfContainer.mdfRemoveContainedElement(referencedObj);
									// Cleared before the lookup so that nothing reads the old
									// instance while the object is between containers.
									_mdfContainer = null;
									MContainerInstance<?> containerInstance = mdfGetOutermostPackage().getReusedContainerByUUID(parsedUUID.getContextUUID());
									if (containerInstance == null) {
										// An instance that is not registered yet is created and
										// registered under the context UUID.
										containerInstance = new MContainerInstanceImpl<>(mdfGetOutermostPackage(), parsedUUID.getContextUUID(), -1);
										mdfGetOutermostPackage().addReusedContainer(containerInstance);
									}
									_mdfContainer = containerInstance;
									containerInstance.mdfAddContainedElement(referencedObj);
									// Only a possible root that the UUID marks as root becomes
									// root of the target instance, gets its reuse sequence and is
									// bound to a container-type.
									if (parsedUUID.isRoot() && mdfIsPossibleMDFContainerRoot()) {
										containerInstance.mdfSetRoot(referencedObj);
										containerInstance.mdfSetLocalReuseSequence(parsedUUID.getLocalReuseSequence());
										MContainerType<?> containerType = mdfGetOutermostPackage().getReusableContainerByUUID(parsedUUID.getVersionID());
										if (containerType == null) {
											containerType = createContainerType(parsedUUID.getVersionID(), parsedUUID.getBranchUUID(), parsedUUID.getRevision());
											if (containerType != null) {
												containerType.mdfAddInstance(containerInstance);
												mdfGetOutermostPackage().addReusableContainer(containerType);
											}
										} else {
											containerType.mdfAddInstance(containerInstance);
										}
									}
								} else {
									// The whole instance is re-keyed. It is unregistered first so
									// that the old context UUID no longer resolves to it.
									mdfGetOutermostPackage().removeReusedContainer((MContainerInstance<?>) _mdfContainer);
									MContainerInstance<?> containerInstance = mdfGetOutermostPackage().getReusedContainerByUUID(parsedUUID.getContextUUID());
									MContainerType<?> containerType = _mdfContainer.mdfGetContainerType();
									
									// An instance with the target context UUID already exists, so
									// this object joins it and the old instance is dismantled.
									if (containerInstance != null) {
										// A non-root leaves its old type, which is dropped from
										// the repository once it has no instances. It then adopts
										// the target instance's type.
										if (!parsedUUID.isRoot()) {
											if (containerType != null) {
												((MContainerTypeImpl) containerType).mdfRemoveInstance((MContainerInstance<?>) _mdfContainer);
												if (containerType.mdfGetInstances().isEmpty()) {
													repository.removeReusableContainer(containerType);
												}
											}
											containerType = containerInstance.mdfGetContainerType();
										}
										
										if (parsedUUID.isRoot() && containerInstance.mdfGetContainerType() != null) {
											Log.errorMessage("Unexpected container-type in container-instance {0}", new Object[]{containerInstance});
										}
										// Captured before removal, because mdfIsMDFContainerRoot()
										// may answer differently afterwards.
										boolean updateRelatedObjects = mdfIsMDFContainerRoot();
										_mdfContainer.mdfRemoveContainedElement(referencedObj);
										// A departing root takes the instance's links to the
										// parent and child containers with it.
										if (mdfIsMDFContainerRoot()) {
											_mdfContainer.mdfSetParentContainer(null);
											// The list is copied because the child list is
											// modified while the loop runs.
											for (MContainer<?> childContainer : new ArrayList<>(_mdfContainer.mdfGetChildContainer())) {
												_mdfContainer.mdfRemoveChildContainer(childContainer);
											}
										}
										// The old instance is now empty and is detached from its
										// type. The type is removed once it has no instances left.
										if (_mdfContainer.mdfGetContainedSize() == 0 && containerType != null) {
											((MContainerTypeImpl) containerType).mdfRemoveInstance((MContainerInstance<?>) _mdfContainer);
											if (containerType.mdfGetInstances().isEmpty()) {
												repository.removeReusableContainer(containerType);
											}
										}
										_mdfContainer = containerInstance;
										if (containerType == null) {
											// create new one
											containerType = createContainerType(parsedUUID.getVersionID(), parsedUUID.getBranchUUID(), parsedUUID.getRevision());
											if (containerType != null) {
												containerType.mdfAddInstance((MContainerInstance<?>) _mdfContainer);
												mdfGetOutermostPackage().addReusableContainer(containerType);
											}
										}
										// Name, root and reuse sequence of the root are carried
										// over to the instance it joins. This dereferences
										// containerType, which is null if createContainerType
										// returned null.
										if (parsedUUID.isRoot()) {
											// copy values to new container-instance
											((MContainerImpl<?>) _mdfContainer).mdfSetName(containerType.mdfGetName());
											((MContainerImpl<?>) _mdfContainer).mdfSetRoot(referencedObj);
											((MContainerInstanceImpl<?>) _mdfContainer).mdfSetLocalReuseSequence(parsedUUID.getLocalReuseSequence());
										}
										_mdfContainer.mdfAddContainedElement(referencedObj);					
										// Attaches the type only if the instance is not already
										// bound to it.
										if (containerType != null && containerType != _mdfContainer.mdfGetContainerType()) {
											containerType.mdfAddInstance((MContainerInstance<?>) _mdfContainer);
										}
										if (updateRelatedObjects) {
											updateMDFContainerOfRelatedObjects(oldContainer);
										}
									} else if (containerType == null && parsedUUID.isRoot()) {
										// create container-type and set uuid
										handleMDFContainerCreation(repository, null, true, parsedUUID.getContextUUID());
										((MContainerInstanceImpl<?>) _mdfContainer).mdfSetLocalReuseSequence(parsedUUID.getLocalReuseSequence()); 
										containerType = _mdfContainer.mdfGetContainerType();
									} else {
										// switch the UUID of the current container-instance and register it again
										((MContainerInstance<?>) _mdfContainer).setUUID(parsedUUID.getContextUUID());
										if (parsedUUID.isRoot()) {
											((MContainerInstanceImpl<?>) _mdfContainer).mdfSetLocalReuseSequence(parsedUUID.getLocalReuseSequence());
											_mdfContainer.mdfSetRoot(referencedObj);
										}
										mdfGetOutermostPackage().addReusedContainer((MContainerInstance<?>) _mdfContainer);
									}
									// align the container-type with the version-UUID
									MContainerType<?> reusableContainerByUUID = mdfGetOutermostPackage().getReusableContainerByUUID(parsedUUID.getVersionID());
									// Non-roots always go through this check. Roots go through it
									// only when the type registered for the version differs from
									// the current one.
									if (!parsedUUID.isRoot() || reusableContainerByUUID != containerType) {
										if (reusableContainerByUUID != null) {
											changeContainerTypeForInstance(containerType, reusableContainerByUUID);
										} else {
											// check if we should alter container-type or create new one
											if (parsedUUID.isRoot()) {
												// A type shared by several instances is split off
												// rather than rewritten, so that the other instances
												// keep their version. A type with a single instance
												// is updated in place.
												if (containerType.mdfGetInstancesSize() > 1) {
													((MContainerTypeImpl) containerType).mdfRemoveInstance((MContainerInstance<?>) _mdfContainer);
													containerType = createContainerType(parsedUUID.getVersionID(), parsedUUID.getBranchUUID(), parsedUUID.getRevision());
													containerType.mdfAddInstance((MContainerInstance<?>) _mdfContainer, false);
												} else {
													containerType.mdfSetRevision(parsedUUID.getRevision());
													containerType.mdfSetBranch(parsedUUID.getBranchUUID());
													containerType.setUUID(parsedUUID.getVersionID());
												}
											} else if (containerType != null && containerType.getUUID() != null && _mdfContainer.mdfGetContained().size() == 1) { 
												if (containerType.mdfGetInstancesSize() > 1) {
													((MContainerTypeImpl) containerType).mdfRemoveInstance((MContainerInstance<?>) _mdfContainer);
													containerType = containerType.clone();
													containerType.mdfAddInstance((MContainerInstance<?>) _mdfContainer, false);
												}
												containerType.setUUID(ComposedUUIDParser.composeUUID(null, true, containerType.mdfGetObjectUUID(), parsedUUID.getRevision(), parsedUUID.getBranchUUID(), -1));
											}
										}
									}
									// checking and setting parent-container if still necessary
									if (_mdfContainer.mdfGetParentContainer() == null && mdfIsMDFContainerRoot() && refImmediateComposite() != null && refImmediateComposite().mdfGetMDFContainer() instanceof MContainerInstance<?>) {
										_mdfContainer.mdfSetParentContainer(refImmediateComposite().mdfGetMDFContainer());
										ensureContainerHierarchy(referencedObj);
									} else if (_mdfContainer != oldContainer) {
										ensureContainerHierarchy(referencedObj);
									}
								}
							} else if (_mdfContainer.mdfGetLocalReuseSequence() != parsedUUID.getLocalReuseSequence() && parsedUUID.isRoot()) {
								_mdfContainer.mdfSetLocalReuseSequence(parsedUUID.getLocalReuseSequence());
							}
						}
						// check if uuid was present
						if (_uuid != null) {
							MContainerType<?> containerType = _mdfContainer.mdfGetContainerType();
							// check the container-type only for the root of the container
							if (containerType != null && mdfIsMDFContainerRoot()) {
								// The root's object part differs from its type's, so the instance
								// switches to the type registered for the version, creating or
								// renaming one when needed.
								if (!Objects.equals(ComposedUUIDParser.extractObjectUUID(containerType.getUUID()), parsedUUID.getObjectUUID())) {
									MContainerType<?> reusableContainerByUUID = repository.getReusableContainerByUUID(parsedUUID.getVersionID());
									if (reusableContainerByUUID == null) {
										reusableContainerByUUID = mdfInternalSwitchUUIDOfContainerType(
												parsedUUID, containerType, parsedUUID.getVersionID());
									}
									changeContainerTypeForInstance(containerType, reusableContainerByUUID);
								} else if (!Objects.equals(containerType.mdfGetRevision(), parsedUUID.getRevision())
										|| !Objects.equals(containerType.mdfGetBranch(), parsedUUID.getBranchUUID())) {
									// Same object part but a different revision or branch: the
									// container morphs instead of switching type.
									_mdfContainer.mdfMorphToRevisionBranch(parsedUUID.getRevision(), parsedUUID.getBranchUUID(), false);
								}
							}
							// fix 4 children
							updateMDFContainerOfRelatedObjects(oldContainer);
							
							// May rewrite theUUID again.
							theUUID = executeIsRootMorph(theUUID, parsedUUID);
						}
					} else {
						// The current container is a container-type, or there is none.
						checkDuplicateUUID(theUUID);
						MContainerType<?> containerType = (MContainerType<?>) _mdfContainer;
						if (containerType != null) {
							// A non-root leaves the type. When there is a context part it is also
							// detached as root and as member, and the type is removed once it has
							// no instances.
							if (!parsedUUID.isRoot() && (parsedUUID.getContextUUID() != null || !mdfIsMDFContainerRoot())) {
								if (parsedUUID.getContextUUID() != null) {
									containerType.mdfSetRoot(null);
									containerType.mdfRemoveContainedElement(referencedObj);
									if (containerType.mdfGetInstances() == null || containerType.mdfGetInstances().isEmpty()) {
										repository.removeReusableContainer(containerType);
									}
									_mdfContainer = null;
									containerType = null;
								}
							} else {
								// Root case: the type's UUID is switched to a version UUID built
								// with no context part and a -1 trailing field.
								String versionID = ComposedUUIDParser.composeUUID(null, true, parsedUUID.getObjectUUID(), parsedUUID.getRevision(), parsedUUID.getBranchUUID(), -1);
								containerType = mdfInternalSwitchUUIDOfContainerType(parsedUUID, containerType, versionID);
							}
						}
						// No context part: only an unattached possible root gets a type. An
						// existing type for the version is used, otherwise a new one is created
						// and registered.
						if (parsedUUID.getContextUUID() == null) {
							if (referencedObj.mdfIsPossibleMDFContainerRoot() && referencedObj.mdfGetMDFContainer() == null) {
								MContainerType<?> reusableContainerByUUID = mdfGetOutermostPackage().getReusableContainerByUUID(parsedUUID.getVersionID());
								if (reusableContainerByUUID != null) {
									_mdfContainer = reusableContainerByUUID;
								} else {
									referencedObj.handleMDFContainerCreation((MDFOutermostPackageImpl) mdfGetOutermostPackage(), null, true, null);
									MContainerType<?> newContainerType = referencedObj.mdfGetMDFContainer().mdfGetContainerType();
									newContainerType.setUUID(parsedUUID.getVersionID());
									mdfGetOutermostPackage().addReusableContainer(newContainerType);
									newContainerType.mdfSetBranch(parsedUUID.getBranchUUID());
									newContainerType.mdfSetRevision(parsedUUID.getRevision());
								}
							}
						} else {
							// Moving to an instance: a root is first taken off the type it headed.
							if (containerType != null && parsedUUID.isRoot()) {
								// remove from old root
								 if (containerType.mdfGetRoot() == referencedObj) {
									 containerType.mdfSetRoot(null);
									 containerType.mdfRemoveContainedElement(referencedObj);
								 }
							}
							boolean updateRelatedObjects = false;
							MContainerInstance<?> containerInstance = mdfGetOutermostPackage().getReusedContainerByUUID(parsedUUID.getContextUUID());
							if (containerInstance != null) {
								if (parsedUUID.isRoot()) {
									// The instance is rebound to the referenced object's type when
									// the instance's type has a different UUID. The old type is
									// dropped once it is empty.
									containerInstance.mdfSetRoot(referencedObj);
									if (referencedObj.getContainerType() != null && containerInstance.mdfGetContainerType() != null) {
										if (containerInstance.mdfGetContainerType().getUUID() != null && !containerInstance.mdfGetContainerType().getUUID().equals(referencedObj.getContainerType().getUUID())) {
											//remove old container-type
											MContainerType<?> obsoleteContainerType = containerInstance.mdfGetContainerType();
											((MContainerTypeImpl) obsoleteContainerType).mdfRemoveInstance(containerInstance);
											if (obsoleteContainerType.mdfGetInstances().isEmpty()) {
												repository.removeReusableContainer(obsoleteContainerType);
											}
											referencedObj.getContainerType().mdfAddInstance(containerInstance, false);
										}
									}
									containerInstance.mdfSetLocalReuseSequence(parsedUUID.getLocalReuseSequence());
								} else if (repository.isFixingRevisionBranch4NonVersionObjects() && containerInstance.mdfGetContainerType() != null) {
									ComposedUUID nonVersionObjectUUID = parsedUUID.clone();
									nonVersionObjectUUID.setRevision(containerInstance.mdfGetContainerType().mdfGetRevision());
									nonVersionObjectUUID.setBranchUUID(containerInstance.mdfGetContainerType().mdfGetBranch());
									theUUID = nonVersionObjectUUID.toString();
								}
								// An instance without a type adopts the current type. When fixing
								// is on, the UUIDs of its members are realigned without the
								// duplicate check.
								if (containerType != null && containerInstance.mdfGetContainerType() == null) {
									containerType.mdfAddInstance(containerInstance);
									if (repository.isFixingRevisionBranch4NonVersionObjects()) {
										// fix objects too
										for (MDFObject nonVersionObject : containerInstance.mdfGetContained()) {
											ComposedUUID parsedNonVersionObjectUUID = ComposedUUIDParser.parseComposedUUID(nonVersionObject.getUUID());
											parsedNonVersionObjectUUID.setRevision(containerType.mdfGetRevision());
											parsedNonVersionObjectUUID.setBranchUUID(containerType.mdfGetBranch());
											((MDFObjectImpl) nonVersionObject).mdfInternalSetUUIDWithoutCheck(parsedNonVersionObjectUUID.toString());
										}
									}
								} else if (parsedUUID.isRoot() && containerType == null && containerInstance.mdfGetContainerType() == null) {
									String versionID = getVersionId(parsedUUID);
									containerType = mdfGetOutermostPackage().getReusableContainerByUUID(versionID);
									if (containerType == null) {
										containerType = createContainerType(versionID, parsedUUID.getBranchUUID(), parsedUUID.getRevision());
										if (containerType != null) {
											containerType.mdfAddInstance(containerInstance);
											mdfGetOutermostPackage().addReusableContainer(containerType);
										}
									} else {
										containerType.mdfAddInstance(containerInstance);
									}
								} else if (containerInstance.mdfGetContainerType() != null && containerType != null && containerInstance.mdfGetContainerType() != containerType) {
									Log.errorMessage("Inconsistencies between container-instance {0} and container-type {1}. Normally they should belong together, but instance belongs to {2}", new Object[]{containerInstance, containerType, containerInstance.mdfGetContainerType()});
								} else if (parsedUUID.isRoot() && repository.isUndoingOrRedoing()) {
									MContainerType<?> ct = containerInstance.mdfGetContainerType();
									if (ct!=null
										&& (!Objects.equals(ct.mdfGetRevision(), parsedUUID.getRevision())
											|| !Objects.equals(ct.mdfGetBranch(), parsedUUID.getBranchUUID()))) {
											ct.mdfSetBranch(parsedUUID.getBranchUUID());
											ct.mdfSetRevision(parsedUUID.getRevision());
											ct.setUUID(parsedUUID.getVersionID());
									}
								}
							} else if (containerType != null && mdfIsPossibleMDFContainerRoot()&& containerType.mdfGetContainedSize() == 0) {
								containerInstance = containerType.mdfNewInstance(referencedObj);
								((MContainerInstanceImpl<?>) containerInstance).mdfSetLocalReuseSequence(parsedUUID.getLocalReuseSequence());
								containerInstance.setUUID(parsedUUID.getContextUUID());
								mdfGetOutermostPackage().addReusedContainer(containerInstance);
								updateRelatedObjects = true;
							} else {
								String versionID = getVersionId(parsedUUID);
								if (parsedUUID.isRoot() && mdfIsPossibleMDFContainerRoot()) {
									containerType = mdfGetOutermostPackage().getReusableContainerByUUID(versionID);
									if (containerType == null) {
										handleMDFContainerCreation((MDFOutermostPackageImpl) mdfGetOutermostPackage(), null, true, parsedUUID.getContextUUID());
									} else {
										MContainerInstance<?> mofContainerInstance = containerType.mdfNewInstance(referencedObj);
										mofContainerInstance.setUUID(parsedUUID.getContextUUID());
										mofContainerInstance.mdfSetRoot(referencedObj);
										mofContainerInstance.mdfAddContainedElement(referencedObj);
										repository.addReusedContainer(mofContainerInstance);
										_mdfContainer = mofContainerInstance;
										repository.assureCorrectRootType(containerType);
									}
									// The instance is looked up again because either branch above
									// may have created it. This assumes that lookup finds it. Its
									// type is re-keyed to versionID, which is unregistered first
									// so that the registry key follows the new UUID.
									containerInstance = mdfGetOutermostPackage().getReusedContainerByUUID(parsedUUID.getContextUUID());
									containerType = containerInstance.mdfGetContainerType();
									mdfGetOutermostPackage().removeReusableContainer(containerType);
									containerType.setUUID(versionID);
									mdfGetOutermostPackage().addReusableContainer(containerType);
									containerType.mdfSetBranch(parsedUUID.getBranchUUID());
									containerType.mdfSetRevision(parsedUUID.getRevision());
									((MContainerInstanceImpl<?>) containerInstance).mdfSetLocalReuseSequence(parsedUUID.getLocalReuseSequence());
									updateRelatedObjects = true;
								} else {
									containerType = mdfGetOutermostPackage().getReusableContainerByUUID(versionID);
									// A non-root, or an object that cannot be root, gets a fresh
									// instance, which is typed only when the version is known.
									containerInstance = new MContainerInstanceImpl(mdfGetOutermostPackage());
									if (containerType != null) {
										containerType.mdfAddInstance(containerInstance);
										
									}
									containerInstance.setUUID(parsedUUID.getContextUUID());
									if (parsedUUID.isRoot()) {
										containerInstance.mdfSetRoot(referencedObj);
									}
									mdfGetOutermostPackage().addReusedContainer(containerInstance);
								}
							}
							// The final membership is set on every path through this branch.
							_mdfContainer = containerInstance;
							containerInstance.mdfAddContainedElement(referencedObj);
							if (updateRelatedObjects) {
								updateMDFContainerOfRelatedObjects(null);
							}
						}
					}
				}
		
				// fix originChangeMarker if necessary
				propagateOriginChangeMarkerIfNecessary(theUUID, _uuid);
		
				mdfInternalSetUUIDWithoutCheck(theUUID);
			}
		} catch (Throwable undeclared$) {
			// Rethrows checked exceptions without wrapping them.
			throw rethrow$(undeclared$);
		}
	}
}
