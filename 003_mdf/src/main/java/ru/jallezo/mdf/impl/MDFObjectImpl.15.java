/*
 * Reads and writes the serialized state of model objects: attributes, owner link,
 * reusable-container membership, status flags and relations. It also checks lost types, checkout
 * state and the time-slice parent role. Reading runs in two passes, attributes first and relations
 * second. Relation targets resolve either to objects the serialization environment already knows
 * by an integer ID, or to proxies built from a proxy type, UUID and XMIID. The stream writers emit
 * the layout the stream readers consume: a presence boolean, then a proxy boolean followed by
 * either type, UUID and XMIID or an int ID. Shared state lives in the owner fields, the container
 * field and the repository, which tracks roots, proxies, loaded objects and lost types.
 */
package ru.jallezo.mdf.impl;
import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerImpl;
import vellavex.core.mm.container.MContainerType;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.IMDFModelAccess;
import vellavex.mdf.exception.InvisibleReuseException;
import vellavex.mdf.mmregistry.IMDFMetamodelMetadata;
import vellavex.mdf.modification.ModifiableState;
import vellavex.mdf.modification.ModifiableUtils;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;

/**
 * Abstract base that adds stream serialization, owner and container bookkeeping, and modification
 * checks to featured model objects; concrete subclasses supply the interface class and metadata
 * used here.
 */
@SuppressWarnings({"serial", "rawtypes", "unchecked"})
public abstract class MDFObjectImpl extends MDFFeaturedImpl implements Cloneable, IAdaptable, IShadowableObject, MDFObject {
	
	// Owner of this element, either an object looked up by ID or a proxy built from the stream;
	// readRelations leaves it untouched when the owner's XMIID is already among the loaded
	// objects.
	protected Object _mdfElementOwner = null;
	// Relation info for the role under which the owner holds this element; isCurrentParentRole
	// compares its name with a requested role.
	protected MDFRelationInfo _mdfElementOwnerRelationInfo = null;
	// Reusable container holding this object; readArtifact fills it only when the outermost
	// package supports reusable containers.
	protected MContainer<?> _mdfContainer;

	public void readAttributes(IMDFModelSerializationReader in) throws IOException {
		// The first string attribute is read and discarded only to keep the reader aligned with
		// the fields that follow; the read order here must match the order they were written in.
		in.readStringAttribute();
		// nameUniquenessSuffix
		if (repository.mdfSupportsNameUniquenessSuffix()) {
			String map = in.readStringAttribute();
			// A null result means no suffix was stored, so nothing is put into the volatile map.
			if (map != null) {
				mdfGetOutermostPackage().getVolatileAttributeMap("nameUniquenessSuffixMap").put(this, map);
			}
		}
		if (mdfGetOutermostPackage().hasReusableContainerSupport()) {
			in.readMDFContainer(this);
		}
		if (mdfIsModelRoot()) {
			// Model roots are registered through the reference object for the current time slice,
			// not necessarily this instance.
			repository.addRoot(getReferenceObjectForTimeSlice(this));
		}

		// The current flags are handed to the reader and its result replaces them.
		_objectStatusFlags = in.readObjectStatusFlags(_objectStatusFlags);
	}

	@Deprecated
	protected void readArtifact(MDFOutermostPackageImpl.SerializationEnvironment env, ObjectInputStream oin) throws IOException, ClassNotFoundException {
		// Each optional value in this layout is announced by a boolean; this one is read only to
		// advance the stream.
		if (oin.readBoolean()) {
			oin.readUTF(); // value is ignored
		}
		if (repository.mdfSupportsNameUniquenessSuffix()) {
			if (oin.readBoolean()) {
				// nameUniquenessSuffix is volatile and must not become part of the object state
				// use ext. compatibility map instead
				mdfGetOutermostPackage().getVolatileAttributeMap("nameUniquenessSuffixMap").put(this, oin.readUTF());
			}
		}
		if (mdfGetOutermostPackage().hasReusableContainerSupport()) {
			// Two ints follow: the environment ID of the container, then a value passed on to
			// ensureContainedSetCreated.
			_mdfContainer = env.getContainerForID(oin.readInt());
			((MContainerImpl)_mdfContainer).ensureContainedSetCreated(oin.readInt());
			// When this object is the container root, the root type comes from this object's
			// interface class, and the container type is given the same root type so both agree.
			if (oin.readBoolean()) {
				// mdfContainer.root
				Class<? extends MDFObject> rootType = mdfGetInterfaceClass().asSubclass(MDFObject.class);
				((MContainerImpl)_mdfContainer).mdfSetRootType(rootType);
				_mdfContainer.mdfSetRoot(this);
				((MContainerImpl)_mdfContainer.mdfGetContainerType()).mdfSetRootType(_mdfContainer.mdfGetRootType());
			}
			((MContainerImpl)_mdfContainer).unsynchronizedUnsafeAddContainedElement(this);
			// The parent container is optional and, like the container itself, resolved by
			// environment ID.
			if (oin.readBoolean()) {
				// mdfContainer.parent
				MContainer<?> parentContainer = env.getContainerForID(oin.readInt());
				_mdfContainer.mdfSetParentContainer(parentContainer);
			}
		}
		if (mdfIsModelRoot()) {
			repository.addRoot(getReferenceObjectForTimeSlice(this));
		}
		int mask = env.getObjectFlagsToIgnore();
		// Bits set in the mask keep their current value, and the rest come from the stream.
		// Example: mask 0011, current 0001, stream 1110 gives (0001 & 0011) | (1110 & 1100) =
		// 1101.
		if (mask == 0) {
			setObjectStatusFlags(oin.readInt());
		} else {
			// keep the current values of the ignored flags, take the others from the stream
			int newFlags = oin.readInt();
			setObjectStatusFlags((getObjectStatusFlags() & mask) | (newFlags & ~mask));
		}
		if (env.isMergeModel()) {
			// Only in merge mode is this object registered with the environment, which generates
			// an ID for it.
			env.registerObjectAndGenerateID(this); 
		}
	}

	public void readRelations(IMDFModelSerializationReader in) throws IOException {
		// The stream-reader variant reads only the parent relation here; the reader is given this
		// object to attach the owner to.
		in.readParentRelation(this);
	}
	
	@Deprecated
	protected void readRelations(MDFOutermostPackageImpl.SerializationEnvironment env, ObjectInputStream oin) throws IOException {
		// Outer boolean: is an owner present at all; inner boolean: proxy data follows, otherwise
		// an environment ID. The relation info is read in both cases, keyed by role name.
		if (oin.readBoolean()) {
			if (oin.readBoolean()) {
				// element owner
				short proxyType = oin.readShort();
				String uuid = oin.readUTF();
				String xmiid = oin.readUTF();
				if (repository.getLoadedXMIID2MDFObject().get(xmiid) == null) {
					_mdfElementOwner = MDFOutermostPackageImpl.buildProxy(proxyType, uuid, xmiid, repository);
				}
			} else {
				_mdfElementOwner = env.getObjectForID(oin.readInt());
			}
			_mdfElementOwnerRelationInfo = this.mdfGetClass().mdfGetRelationInfo(oin.readUTF());
			// The relation-created event fires only when the resolved owner is an MDFObject; for
			// any other owner value none is sent.
			if (_mdfElementOwner instanceof MDFObject) {
				env.fireRelationCreated(_mdfElementOwnerRelationInfo._featureName, getXMIID(), ((MDFObject)_mdfElementOwner).getXMIID(), -1);
			}
		}
	}

	@Deprecated
	protected void internalWriteMultiRelation(Collection<?> relationCollection, ObjectOutputStream oos, MDFOutermostPackageImpl.SerializationEnvironment env) throws IOException {
		// A null collection is written as a single false; otherwise true, the element count, then
		// one entry per element. With the visible-objects filter active the collection itself is
		// iterated, otherwise the list inside it, which assumes an MDFListImpl.
		if (relationCollection != null) {
			Object collectionToUse = null;
			if (repository.isVisibleObjectsFilterActive()) {
				collectionToUse = relationCollection;
			} else {
				collectionToUse = ((MDFListImpl<?>)relationCollection).internalGetList();
			}
			oos.writeBoolean(true);
			oos.writeInt(((Collection<?>)collectionToUse).size());
			for (Object obj : ((Collection<?>)collectionToUse)) {
				// Each element is one of three cases: an existing proxy keeps its own identifier,
				// UUID and XMIID; an object unknown to the environment is written as proxy data
				// with a type from the proxy type provider; an object the environment knows is
				// written as false plus its ID.
				if (obj instanceof AbstractMDFObjectProxy) {
					AbstractMDFObjectProxy proxy = (AbstractMDFObjectProxy)obj;
					oos.writeBoolean(true);
					oos.writeShort(proxy.getSerializationIdentifier());
					oos.writeUTF(proxy.getUuid());
					oos.writeUTF(proxy.getXmiid());
				} else if (env.containsObjectID(obj) == false) {
					MDFObject mdfObject = (MDFObject)obj;
					oos.writeBoolean(true);
					oos.writeShort(env.getProxyTypeProvider().getProxyType(mdfObject));
					oos.writeUTF(mdfObject.getUUID());
					oos.writeUTF(mdfObject.getXMIID());
				} else {
					oos.writeBoolean(false);
					oos.writeInt(env.getObjectID(obj));
				}
			}
		} else {
			oos.writeBoolean(false);
		}
	}

	@Deprecated
	protected void internalWriteSingleRelation(Object relationObject, ObjectOutputStream oos, MDFOutermostPackageImpl.SerializationEnvironment env) throws IOException {
		Object obj = null;
		// With the visible-objects filter on, an invisible target is written as absent (false),
		// the same as a null target.
		if (repository.isVisibleObjectsFilterActive()) {
			if (relationObject != null) {
				if (isObjectVisible(relationObject)) {
					obj = relationObject;
				}
			}
		} else {
			obj = relationObject;
		}
		if (obj != null) {
			oos.writeBoolean(true);
			if (obj instanceof AbstractMDFObjectProxy) {
				AbstractMDFObjectProxy proxy = (AbstractMDFObjectProxy)obj;
				oos.writeBoolean(true);
				oos.writeShort(proxy.getSerializationIdentifier());
				oos.writeUTF(proxy.getUuid());
				oos.writeUTF(proxy.getXmiid());
			} else if (env.containsObjectID(obj) == false) {
				MDFObject mdfObject = (MDFObject)obj;
				oos.writeBoolean(true);
				oos.writeShort(env.getProxyTypeProvider().getProxyType(mdfObject));
				oos.writeUTF(mdfObject.getUUID());
				oos.writeUTF(mdfObject.getXMIID());
			} else {
				oos.writeBoolean(false);
				oos.writeInt(env.getObjectID(obj));
			}
		} else {
			oos.writeBoolean(false);
		}
	}

	protected MDFRestrictedFeatureListWrapper internalReadMultiRelation(
			boolean isMultiValuedSideOrdered, int toSourceMultiplicityLower, String roleName,
			int oppositeRelationSetterMode, String oppositeRoleName, boolean toSourceProxyResolvingOn, boolean toTargetProxyResolvingOn,
			ObjectInputStream oin, MDFOutermostPackageImpl.SerializationEnvironment env) throws IOException {
		// Returns null when no list was written or its size is zero; in merge mode the entries are
		// merged into the existing list instead of building a new one.
		if (oin.readBoolean()) {
			int size = oin.readInt();
			if (size > 0) {
				if (env.isMergeModel()) {
					return mergeMultipleRelations(oin, this.mdfGetClass().mdfGetRelationInfo(roleName), env, size);
				}
		        IModificationCountProvidable unmanagedList = null;
				// Lists below MDFListImpl.SWITCH_THRESHOLD use a plain unmanaged array list;
				// larger ones wrap it in a cached list, both presized to the count read.
				if (size < MDFListImpl.SWITCH_THRESHOLD) {
		        	unmanagedList = new MDFUnmanagedArrayList<Object>(size);
		        } else {
		        	unmanagedList = new MDFUnmanagedCachedArrayList<Object>(new MDFUnmanagedArrayList<Object>(size));
		        }
				MDFRestrictedFeatureListWrapper newList = 
					new MDFRestrictedFeatureListWrapper(this, isMultiValuedSideOrdered, toSourceMultiplicityLower, roleName,
							oppositeRelationSetterMode, oppositeRoleName, toSourceProxyResolvingOn, toTargetProxyResolvingOn, unmanagedList);
				for (int i = 0; i < size; i++) {
					Object targetObj = null;
					if (oin.readBoolean()) {
						// target obj
						short proxyType = oin.readShort();
						String uuid = oin.readUTF();
						String xmiid = oin.readUTF();
						// Every proxy entry here builds a new proxy; the loaded-object and proxy
						// lookups of the merge path are not used.
						targetObj = MDFOutermostPackageImpl.buildProxy(proxyType, uuid, xmiid, repository);
					} else {
						targetObj = env.getObjectForID(oin.readInt());
					}
					// Targets go straight into the unmanaged backing list while the wrapper only
					// updates its proxy flags per element.
					unmanagedList.add(targetObj);
					newList.updateProxyFlags(targetObj);
				}
				return newList;
			}
		}
		return null;
	}

	/** merges the read relation targets into the existing feature list of the given relation */
	protected MDFRestrictedFeatureListWrapper mergeMultipleRelations(ObjectInputStream oin, MDFRelationInfo relationInfo, MDFOutermostPackageImpl.SerializationEnvironment env, int size) throws IOException {
		// The cast assumes the feature value for this relation is an
		// MDFRestrictedFeatureListWrapper.
		MDFRestrictedFeatureListWrapper featureListWrapper = (MDFRestrictedFeatureListWrapper)this.mdfGetValue(relationInfo.getName());
		featureListWrapper.setDetached(false); // a reading relation is attached again
		// When the wrapper has no MDFObject, its delegate, if any, is cleared before merging.
		if (featureListWrapper.hasMDFObject() == false) {
			if (featureListWrapper.getDelegate() != null) {
				featureListWrapper.getDelegate().clear();
			}
		}
		// Captured once before the loop, so entries added during the merge do not change which
		// branch later entries take.
		boolean isEmptyList = featureListWrapper.internalGetList().isEmpty();
		for (int i = 0; i < size; i++) {
			boolean isProxy = false;
			Object targetObj = null;
			String xmiid = null;
			if (oin.readBoolean()) {
				// target obj
				short proxyType = oin.readShort();
				String uuid = oin.readUTF();
				xmiid = oin.readUTF();
				// isProxy becomes true when the XMIID is found among loaded objects; otherwise an
				// existing repository proxy is reused or a new one built, and the wrapper is
				// marked as holding proxies.
				targetObj = repository.getLoadedXMIID2MDFObject().get(xmiid);
				if (targetObj != null) {
					isProxy = true;
				} else {
					targetObj = repository.getProxy(xmiid);
					if (targetObj == null) {
						targetObj = MDFOutermostPackageImpl.buildProxy(proxyType, uuid, xmiid, repository);
					}
					featureListWrapper.setHasProxies(true);
				}
			} else {
				targetObj = env.getObjectForID(oin.readInt());
				xmiid = ((MDFObject)targetObj).getXMIID();
			}
			// A loaded target is skipped if already present. For to-target-multiple relations a
			// proxy resolving task for the opposite role is queued and the target inserted at
			// position i of the unmanaged list; otherwise it is added through the wrapper.
			if (isProxy) {
				if (featureListWrapper.contains(targetObj) == false) {
					featureListWrapper.updateProxyFlags(targetObj);
					if (relationInfo.isToTargetMultiple()) {
						env.getProxyResolvingTaskCollector().addProxyResolvingTask((MDFObject)targetObj, relationInfo.getOppositeRoleName());
						featureListWrapper.internalAddToUnmanagedList(targetObj, i);
						env.fireRelationCreated(relationInfo.getName(), this.getXMIID(), xmiid, i);
					} else {
						featureListWrapper.add(targetObj);
						env.fireRelationCreated(relationInfo.getName(), this.getXMIID(), xmiid, i);
					}
				}
			} else {
				// If the list was empty before merging, the target is inserted at stream position
				// i; if it already had entries, a target not yet in the list only updates proxy
				// flags and fires the event here.
				if (isEmptyList) {
					// already ensured not to contain targetObj
					featureListWrapper.updateProxyFlags(targetObj);
					featureListWrapper.internalAddToUnmanagedList(targetObj, i);
					env.fireRelationCreated(relationInfo.getName(), this.getXMIID(), xmiid, i);
				} else {
					if (featureListWrapper.internalGetList().contains(targetObj) == false) {
						featureListWrapper.updateProxyFlags(targetObj);
						env.fireRelationCreated(relationInfo.getName(), this.getXMIID(), xmiid, i);
					}
				}
			}
		}
		// Proxy replacement runs only after merging into a list that had entries beforehand.
		if (isEmptyList == false) {
			featureListWrapper.replaceAllProxies();
		}
		return featureListWrapper;
	}

	@Deprecated
	protected Object internalReadSingleRelation(ObjectInputStream oin, MDFOutermostPackageImpl.SerializationEnvironment env) throws IOException {
		Object targetObj = null;
		// Mirrors internalWriteSingleRelation: presence boolean, then proxy data or an environment
		// ID; returns null when absent.
		if (oin.readBoolean()) {
			if (oin.readBoolean()) {
				// target obj
				short proxyType = oin.readShort();
				String uuid = oin.readUTF();
				String xmiid = oin.readUTF();
				targetObj = MDFOutermostPackageImpl.buildProxy(proxyType, uuid, xmiid, repository);
			} else {
				targetObj = env.getObjectForID(oin.readInt());
			}
		}
		return targetObj;
	}

	@Deprecated
	protected Object internalReadSingleRelation(ObjectInputStream oin, String relationName, String oppositeRelationName, MDFOutermostPackageImpl.SerializationEnvironment env) throws IOException {
		Object targetObj = null;
		if (oin.readBoolean()) {
			if (oin.readBoolean()) {
				// target obj
				short proxyType = oin.readShort();
				String uuid = oin.readUTF();
				String xmiid = oin.readUTF();
				// A target already loaded under this XMIID is reused; otherwise a repository proxy
				// is reused, and only a newly built proxy fires an event here.
				targetObj = repository.getLoadedXMIID2MDFObject().get(xmiid);
				if (targetObj == null) {
					targetObj = repository.getProxy(xmiid);
					if (targetObj == null) {
						targetObj = MDFOutermostPackageImpl.buildProxy(proxyType, uuid, xmiid, repository);
						env.fireRelationCreated(relationName, xmiid, getXMIID(), -1);
					}
				} else {
					// other side already read
					Object otherSide = ((MDFObject)targetObj).mdfGetValue(oppositeRelationName);
					// The target was read earlier, so this object is linked on its opposite side:
					// added to an opposite feature list when not yet contained, or set as the
					// single opposite value.
					if (otherSide instanceof MDFFeatureListImpl<?>) {
						if (((MDFFeatureListImpl)otherSide).contains(this) == false) {
							((MDFFeatureListImpl<Object>)otherSide).add(this);
							env.fireRelationCreated(oppositeRelationName, xmiid, getXMIID(), -1);
						}
					} else {
						((MDFObject)targetObj).mdfSetValue(oppositeRelationName, this);
						env.fireRelationCreated(oppositeRelationName, xmiid, getXMIID(), -1);
					}
				}
			} else {
				targetObj = env.getObjectForID(oin.readInt());
				String xmiid = null;
				// An ID may resolve to a proxy or a real object, so the XMIID is taken from
				// whichever it is.
				if (targetObj instanceof AbstractMDFObjectProxy) {
					xmiid = ((AbstractMDFObjectProxy)targetObj).getXmiid();
				} else {
					xmiid = ((MDFObject) targetObj).getXMIID();
				}
				env.fireRelationCreated(relationName, this.getXMIID(), xmiid, -1);
			}
		}
		return targetObj;
	}
	
	/** writes a string as UTF or object (if longer than 20000 chars) to stream */
	@Deprecated
	protected static void internalWriteString(String val, ObjectOutputStream oos) throws IOException {
		// The 20000-character cut keeps writeUTF within its 65535-byte limit: each char encodes to
		// at most 3 bytes, so 20000 chars need at most 60000 bytes. Longer strings go through
		// writeObject.
		if (val.length() > 20000) {
			oos.writeBoolean(true);
			oos.writeObject(val);
		} else {
			oos.writeBoolean(false);
			oos.writeUTF(val);
		}
	}

	/** reads a string from stream */
	@Deprecated
	protected static String internalReadString(ObjectInputStream oin) throws IOException, ClassNotFoundException {
		String val = null;
		if (oin.readBoolean()) {
			// object
			val = (String) oin.readObject();
		} else {
			val = oin.readUTF();
		}
		// Interning makes equal strings read from the stream share one instance.
		return val.intern();
	}

	/** writes a rich text object to stream */
	@Deprecated
	protected static void internalWriteMDFRichText(MDFRichText val, ObjectOutputStream oos) throws IOException {
		oos.writeUTF(val._uuid);
		// Optional fields are written as a short flag, 0 for absent or 1 followed by the value;
		// the plain-text bytes are written as a length and then the raw bytes.
		if (val._checkSum == null) {
			oos.writeShort(0);
		} else {
			oos.writeShort(1);
			oos.writeUTF(val._checkSum);
		}
		if (val._fileId == null) {
			oos.writeShort(0);
		} else {
			oos.writeShort(1);
			oos.writeUTF(val._fileId);
		}
		oos.writeBoolean(val._plainTextCompressed);
		oos.writeInt(val._plainTextUncompressedLength);
		if (val._plainTextBytes == null) {
			oos.writeShort(0);
		} else {
			oos.writeShort(1);
			oos.writeInt(val._plainTextBytes.length);
			oos.write(val._plainTextBytes);
		}
	}

	/** reads a rich text from stream */
	protected static MDFRichText internalReadMDFRichText(ObjectInputStream oin) throws IOException {
		MDFRichText mdfRichText = new MDFRichText();
		mdfRichText._uuid = oin.readUTF().intern();
		// Any flag other than 1 is treated as absent, so the read order must match
		// internalWriteMDFRichText exactly.
		if (oin.readShort() == 1) {
			mdfRichText._checkSum = oin.readUTF().intern();
		}
		if (oin.readShort() == 1) {
			mdfRichText._fileId = oin.readUTF().intern();
		}
		mdfRichText._plainTextCompressed = oin.readBoolean();
		mdfRichText._plainTextUncompressedLength = oin.readInt();
		if (oin.readShort() == 1) {
			int size = oin.readInt();
			byte[] buffer = new byte[size];
			// readFully fills the whole buffer or throws EOFException, so a short stream never
			// yields a partly filled array.
			oin.readFully(buffer, 0, size);
			mdfRichText._plainTextBytes = buffer;
		}
		return mdfRichText;
	}

	protected void evaluateChangeOfType(MDFObject containedBy, Object value) {
		// Nothing is checked during trusted model changes, when lost-type checking is off, or
		// without reusable container support.
		if (repository.isInTrustedModelChange())
			return;
		if (repository.isLostTypeCheckingEnabled() == false)
			return;
		if (repository.hasReusableContainerSupport()) {
			// does not apply if this objects is scheduled for remove
			if (isScheduledForRemove())
				return;
			// A checked-out object never records a lost type, but invisible reuse on it is
			// rejected with an exception.
			if (this.mdfIsCheckedOut()) {
				if (MDFObjectUtil.hasInvisibleReuse(this)) {
					throw new InvisibleReuseException(this);
				}
				// current object is checked-out: no lost type to register
				return;
			}
			// A reuse relation between the container object and the new value, or with any
			// instance remembered for this object when the value is not an object, clears the
			// registered lost type instead of registering one.
			if (containedBy != null) {
				if (value instanceof MDFObject) {
					if (MDFObjectUtil.isReuse(containedBy, (MDFObject)value)) {
						// unregister a registered lost type
						repository.unregisterLostTypeForInstance(this, ((MDFObject)value));
						return;
					}
				} else {
					// current value is not an object -> check the instances remembered with lost types
					List instancesOfObjectInLostTypes = repository._instancesWithLostTypesDuringOperation.get(MDFObjectWrapper.wrap(this));
					if (instancesOfObjectInLostTypes != null) {
						for (Iterator it = instancesOfObjectInLostTypes.iterator(); it.hasNext();) {
							MDFObjectWrapper possibleReuse = (MDFObjectWrapper) it.next();
							if ((possibleReuse != null) && 
								(MDFObjectUtil.isReuse(containedBy, possibleReuse.getArtifact()))) {
								// unregister a registered lost type
								repository.unregisterLostTypeForInstance(this, possibleReuse.getArtifact());
								return;
							}
						}
					}
				}
			}
			// Reached when no reuse was found; the value is recorded as a lost type for this
			// object.
			repository.registerLostTypeForInstance(this, (MDFObject)value);
		}
	}
	
	protected MContainerType<?> internalHandleRevisionBranchWhileCloning(MContainerType<?> originalType, CloneEnvironment cloneEnvironment, String newUUID) {
		// A null type is returned unchanged. Otherwise the new UUID is set first, and a new
		// revision branch replaces the type in two cases: when a revision incrementor exists, or
		// when the branch creator returns a branch different from the current one.
		MContainerType<?> type = originalType;
		if (type != null) {
			type.setUUID(newUUID);
	    	if (cloneEnvironment._revisionIncrementor != null) {
				type.mdfGetOutermostPackage().removeReusableContainer(type);
				type = type.mdfCreateNewRevisionBranch(
					cloneEnvironment._revisionIncrementor.incrementRevision(type.mdfGetRevision()), 
					cloneEnvironment._branchCreator == null ? type.mdfGetBranch() 
						: cloneEnvironment._branchCreator.createBranch(newUUID, type.mdfGetBranch(), cloneEnvironment.isReuse(this)));
	    	} else if (cloneEnvironment._branchCreator != null) {
				String newBranch = cloneEnvironment._branchCreator.createBranch(newUUID, type.mdfGetBranch(), cloneEnvironment.isReuse(this));
				// Null-safe comparison. Example: current branch "main" and a returned "main" keeps
				// the type; a returned "b2" removes the container and creates a branch with
				// revision "0", or with the current revision when this object is a reuse.
				if (newBranch != null ? !newBranch.equals(type.mdfGetBranch()) : type.mdfGetBranch() != null) {
					type.mdfGetOutermostPackage().removeReusableContainer(type);
					String revision = cloneEnvironment.isReuse(this) ? type.mdfGetRevision() : "0";
					type = type.mdfCreateNewRevisionBranch(revision, newBranch);
				}
	    	}
        }
		return type;
	}
	
	// Hooks for business data: this default stores nothing and returns null, and subclasses may
	// override both.
	public Object businesshookMDFGetAdditionalData() {
		return null;
	}
	public void businesshookMDFSetAdditionalData(Object additionalData) {
	}


	// STATES

	@Override
	protected void notifyFlagSet(int flag, boolean before, boolean after) {
		// The change log gets an entry only when the flag actually changes; the superclass is
		// notified either way.
		if (before != after) {
			mdfChangeLogObjectFlagChange(this, flag, before, after);
		}
		super.notifyFlagSet(flag, before, after);
	}
	
	public IMDFMetamodelMetadata.DomainMetaClassType getDomainMetaClassType(){
		// Looked up on the outermost package by this object's qualified type name.
		return ((MDFOutermostPackageImpl)mdfGetOutermostPackage()).getDomainMetaClassType(mdfGetQualifiedType());
	}

	protected boolean relevantForCopyExternalRelations(IMDFMetamodelMetadata.DomainMetaClassType thisDmcT, IMDFMetamodelMetadata.DomainMetaClassType otherDmcT) {
		// functional-functional
		if ((thisDmcT == IMDFMetamodelMetadata.DomainMetaClassType.FUNCTIONAL)
			&& (otherDmcT == IMDFMetamodelMetadata.DomainMetaClassType.FUNCTIONAL)){
			// True only when both sides are FUNCTIONAL; every other pairing returns false.
			return true;
		}
		return false;
	}

	/** checks for the given roleName if this attached relation is (still) current parent in time slice mode */
	protected boolean isCurrentParentRole(String roleName) {
		// In time-slice mode a non-shadow object takes the read lock; if a shadow exists, the lock
		// is released and the shadow answers instead.
		if (repository.isTimeSliceActive()) {
			checkTimeSliceTransaction(false);
			if (isShadowObject() == false) {
				aquireTimeSliceReadLock();
				MDFObjectImpl shadow = getShadowArtifact(this, false);
				if (shadow != null) {
					releaseTimeSliceReadLock();
					return shadow.isCurrentParentRole(roleName);
				}
				// yes, time slice read lock is aquired
			}
		}
		// The finally block releases the time-slice read lock on every path through the name
		// comparison.
		try {
			return ((_mdfElementOwnerRelationInfo != null)
					&& (_mdfElementOwnerRelationInfo.getName().equals(roleName)));
		} finally {
			releaseTimeSliceReadLock();
		}
	}
	
	protected boolean mdfCheckCheckoutStateForAttributeChange() {
		// Returns whether an attribute change is acceptable: always for objects scheduled for
		// removal, otherwise it depends on checkout state and delayed checkout.
		if (isScheduledForRemove()) {
			// object gets removed, so that a change of any attribute does not make sense
			return true;
		}
		if (! mdfGetOutermostPackage().isDelayedCheckout()) {
			// Without delayed checkout the answer is simply the checkout state.
			return mdfIsCheckedOut();
		}
		if (! mdfIsCheckedOut()) {
			// ignore check-in states ON: tolerating attribute sets
			if (isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()) {
				if (!repository.isIgnoreCheckinStatesInStorageForIllegalChanges()) {
					repository._ignoreCheckInStatedAndLocksResult.putMissingArtefactState(MDFObjectWrapper.wrap(this), ModifiableState.CHECKED_OUT);
				}
				return true;
			}
			return false;
		}
		return true;
	}
	
	@Override
	public MDFObject getVersionedArtifact() {
		// The versioned artifact is the root of the container that holds this object.
		return this.mdfGetMDFContainer().mdfGetRoot();
	}
	
	// OVERRIDE
	@Override
	public boolean mdfIsNewestRevision() {
		IMDFModelAccess db = repository.getDB();
		// With a database, removed objects are never newest and the database decides otherwise;
		// without one the local revision state is used.
		if (db != null) {
			if (mdfIsRemoved()) {
				return false;
			} else {
				return db.isLatestRevision(this);
			}
		} else {
			return isNewestRevision();
		}
	}
	
	/**
	 * records the missing lock states of the type-of instances of the given instance
	 */
	private void checkTypeOfRelations(MDFObject instance){
		// A checked-out instance that is neither locked nor shared-locked records SHARED_LOCKED as
		// missing; one that is not checked out and not locked records LOCKED.
		Collection<MDFObject> functionalTypeCaller = MDFObjectUtil.collectTypeOfInstances(instance);
		for (MDFObject functionalTypeC : functionalTypeCaller){
			if (ModifiableUtils.isCheckedOut(functionalTypeC)){
				if (ModifiableUtils.isLockedOrSharedLocked(functionalTypeC) == false){
					repository._ignoreCheckInStatedAndLocksResult.putMissingTypeOfRelationState(
						MDFObjectWrapper.wrap(functionalTypeC), ModifiableState.SHARED_LOCKED);
				}
			} else {
				if (ModifiableUtils.isLocked(functionalTypeC) == false){
					repository._ignoreCheckInStatedAndLocksResult.putMissingTypeOfRelationState(
						MDFObjectWrapper.wrap(functionalTypeC), ModifiableState.LOCKED);
				}
			}
		}
	}

}
