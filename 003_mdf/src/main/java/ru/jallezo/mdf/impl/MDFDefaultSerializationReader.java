/*
 * Rebuilds model objects from an ObjectInputStream laid out as primitive fields, flag bytes and
 * numeric IDs. A caller reads the header with readReaderConfiguration, then creates the instances
 * of each class with readInstanceArtifactsOfMDFClass, then links them with
 * readRelationsOfArtifactsOfProxyClass. The objects themselves call back into the attribute,
 * relation, container and parent readers while they read. Numeric object IDs, cached strings and
 * container IDs are all resolved through the shared serialization environment, so each value must
 * be read in the same order it was written. A progress monitor, if given, is polled inside the
 * loops and aborts the read by throwing.
 */
package ru.jallezo.mdf.impl;

import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerImpl;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.uuid.ComposedUUID;

import com.elredor.generalStore.model.MDFCancelReadSerializationException;
import com.elredor.generalStore.model.MDFIncorrectSerializationException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;

import javax.jmi.reflect.RefEnum;

import org.eclipse.core.runtime.IProgressMonitor;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.SimpleDate;

public class MDFDefaultSerializationReader extends AbstractDefaultSerialization
		implements IMDFModelSerializationReader {

	private final MDFOutermostPackageImpl.SerializationEnvironment serializationEnvironment;
	private final ObjectInputStream inputStream;

	/**
	 * Can start null and be set once later through setOutermostPackage, but most readers below
	 * dereference it, so it must be present before any instances or relations are read.
	 */
	private MDFOutermostPackageImpl _outermostPackage;

	/**
	 * Both flags stay false until readReaderConfiguration has read them, which changes how strings
	 * and XMIIDs are decoded.
	 */
	private boolean stringCacheEnabled;
	private boolean composedUuidsEnabled;
	private IProgressMonitor progressMonitor;

	public MDFDefaultSerializationReader(
			MDFOutermostPackageImpl.SerializationEnvironment serializationEnvironment,
			ObjectInputStream inputStream, MDFOutermostPackageImpl outermostPackage) {
		this.serializationEnvironment = serializationEnvironment;
		this.inputStream = inputStream;
		this._outermostPackage = outermostPackage;
	}

	public MDFDefaultSerializationReader(MDFOutermostPackageImpl.SerializationEnvironment serializationEnvironment,
			ObjectInputStream inputStream, MDFOutermostPackageImpl outermostPackage, IProgressMonitor monitor) {
		this(serializationEnvironment, inputStream, outermostPackage);
		progressMonitor = monitor;
	}

	/**
	 * The exception must be unchecked, because this method declares none and is called from
	 * methods that declare only IOException.
	 */
	private void checkCanceled() {
		if (progressMonitor != null && progressMonitor.isCanceled()) {
			throw new MDFCancelReadSerializationException();
		}
	}

	/**
	 * The package can be assigned only while none is set; a second assignment, or one after the
	 * four-argument constructors were given a non-null package, throws.
	 */
	public void setOutermostPackage(MDFOutermostPackageImpl outermostPackage) {
		if (this._outermostPackage != null) {
			throw new IllegalStateException("Reader has already an outermostPackage assigned");
		}
		this._outermostPackage = outermostPackage;
	}

	/**
	 * The header is an int format version, then the composed-UUID flag, then the string-cache
	 * flag; a version mismatch stops the read before either flag is consumed.
	 */
	public void readReaderConfiguration() throws IOException, MDFIncorrectSerializationException {
		int version = inputStream.readInt();
		if (version != VERSION) {
			throw new MDFIncorrectSerializationException("SerialversionID does not match");
		}
		checkCanceled();
		composedUuidsEnabled = inputStream.readBoolean();
		stringCacheEnabled = inputStream.readBoolean();
	}

	public long readSerialVersionID() throws IOException {
		return inputStream.readLong();
	}

	public int readArtifactCount() throws IOException {
		return inputStream.readInt();
	}

	/**
	 * For each of count records it reads the object ID, the XMIID and a version UUID, then lets
	 * the instance read its own attributes from this reader.
	 */
	@SuppressWarnings("unchecked")
	public void readInstanceArtifactsOfMDFClass(MDFClassImpl mdfClass, int count) throws IOException {
		// A non-null instance list means this class already holds objects, so each record may
		// refer to an existing instance instead of a new one.
		if (mdfClass.allOfClass != null) {
			for (int i = 0; i < count; i++) {
				checkCanceled();

				int id = inputStream.readInt();
				String xmiid = readXmiid();
				String mdfVersionUUID = inputStream.readUTF();

				// The lookup key is the version UUID read just above, not the XMIID.
				MDFObjectImpl inst = ((MDFObjectImpl) _outermostPackage.getLoadedXMIID2MDFObject().get(mdfVersionUUID));
				if (inst != null) {
					// An existing object of an unexpected class is rejected rather than
					// overwritten with another class's attributes.
					if (!mdfClass.mdfGetInstanceInterfaceClass().isAssignableFrom(inst.getClass())) {
						throw new IOException("Artifact with XMIID " + mdfVersionUUID + " is not of expected class "
								+ mdfClass.mdfGetInstanceInterfaceClass().getCanonicalName());
					}
					// The existing instance is registered under the stream's ID so later relation
					// records can find it, and its attributes are read over it; it is neither
					// added to the instance list again nor announced as created.
					serializationEnvironment.registerArtifactWithID(id, inst);
					inst.readAttributes(this);

					// always register merged model object
					if (serializationEnvironment.isMergeModel()) {
						serializationEnvironment.registerObjectAndGenerateID(inst);
					}
				} else {
					inst = mdfClass.newInstance(xmiid, mdfVersionUUID);
					serializationEnvironment.registerArtifactWithID(id, inst);
					inst.readAttributes(this);

					// always register merged model object
					if (serializationEnvironment.isMergeModel()) {
						serializationEnvironment.registerObjectAndGenerateID(inst);
					}

					((MDFUnmodifiableLiveCol<MDFObjectImpl>) mdfClass.allOfClass)
							.internalAdd(inst);

					serializationEnvironment.fireArtifactCreated(inst);
				}
			}
		} else {
			// First load for this class: the list is presized to count and every record yields a
			// new instance.
			mdfClass.allOfClass = new MDFRestrictedUnmodifiableLiveCol<MDFObjectImpl>(
					new ArrayList<MDFObjectImpl>(count), _outermostPackage);

			for (int i = 0; i < count; i++) {
				checkCanceled();

				int id = inputStream.readInt();
				String xmiid = readXmiid();
				String mdfVersionUUID = inputStream.readUTF();

				MDFObjectImpl inst = mdfClass.newInstance(xmiid, mdfVersionUUID);
				// Registration happens before readAttributes so that references read during the
				// attribute pass can already resolve this ID.
				serializationEnvironment.registerArtifactWithID(id, inst);

				inst.readAttributes(this);

				// always register merged model object
				if (serializationEnvironment.isMergeModel()) {
					serializationEnvironment.registerObjectAndGenerateID(inst);
				}

				((MDFUnmodifiableLiveCol<MDFObjectImpl>) mdfClass.allOfClass)
						.internalAdd(inst);

				serializationEnvironment.fireArtifactCreated(inst);
			}
		}
	}

	/**
	 * Each record is just an object ID; the object must already be registered, normally by
	 * readInstanceArtifactsOfMDFClass, or target is null and readRelations fails.
	 */
	public void readRelationsOfArtifactsOfProxyClass(MDFClass mdfClass, int count) throws IOException {
		for (int i = 0; i < count; i++) {
			checkCanceled();

			int id = inputStream.readInt();
			MDFObjectImpl target = (MDFObjectImpl) serializationEnvironment.getObjectForID(id);

			target.readRelations(this);
		}
	}

	public int readObjectID() throws IOException {
		return inputStream.readInt();
	}

	public String readStringAttribute() throws IOException {
		// The first byte is a flag set; if STRING_SET is missing the attribute is null and nothing
		// else is read.
		byte flags = readByteAttribute();

		if (hasFlag(flags, STRING_SET)) {
			if (hasFlag(flags, STRING_AS_OBJECT)) {
				try {
					String s = (String) inputStream.readObject();
					// Strings read as serialized objects may be null and are interned only when
					// present.
					return (s == null) ? null : s.intern();
				} catch (ClassNotFoundException e) {
					throw new IOException(e);
				}
			} else {
				if (stringCacheEnabled) {
					if (hasFlag(flags, STRING_CACHED)) {
						int id = inputStream.readInt();
						// A cached entry carries only an int ID, resolved from strings the
						// environment registered earlier in the stream.
						return serializationEnvironment.getStringForID(id);
					}

					String s = inputStream.readUTF().intern();
					// Registering every newly read string keeps the environment's string table
					// filled so that later cached IDs can be resolved.
					serializationEnvironment.registerString(s);
					return s;
				}

				// normal case, no string cache -> read string directly
				return inputStream.readUTF().intern();
			}
		}
		return null;
	}

	public byte readByteAttribute() throws IOException {
		return inputStream.readByte();
	}

	public int readIntAttribute() throws IOException {
		return inputStream.readInt();
	}

	public long readLongAttribute() throws IOException {
		return inputStream.readLong();
	}

	public short readShortAttribute() throws IOException {
		return inputStream.readShort();
	}

	public float readFloatAttribute() throws IOException {
		return inputStream.readFloat();
	}

	public double readDoubleAttribute() throws IOException {
		return inputStream.readDouble();
	}

	/**
	 * A leading boolean marks presence; the value itself is decoded by the class's own readObject,
	 * and a missing class is reported as an IOException.
	 */
	public RefEnum readEnumAttribute(MDFClass mdfc) throws IOException {
		boolean isSet = inputStream.readBoolean();
		if (isSet) {
			try {
				return (RefEnum) ((MDFClassImpl) mdfc).readObject(inputStream);
			} catch (ClassNotFoundException e) {
				throw new IOException(e);
			}
		}
		return null;
	}

	/**
	 * Exactly five raw bytes are read with no presence flag, so the result is never null.
	 */
	public byte[] readMDFDateAttribute() throws IOException {
		byte[] bytes = new byte[5];
		bytes[0] = inputStream.readByte();
		bytes[1] = inputStream.readByte();
		bytes[2] = inputStream.readByte();
		bytes[3] = inputStream.readByte();
		bytes[4] = inputStream.readByte();
		return bytes;
	}

	/**
	 * Presence boolean followed by a long that is passed to the SimpleDate constructor.
	 */
	public SimpleDate readSimpleDateAttribute() throws IOException {
		boolean isSet = inputStream.readBoolean();
		if (isSet) {
			return new SimpleDate(inputStream.readLong());
		}
		return null;
	}

	public Date readLazyDateAttribute() throws IOException {
		boolean isSet = inputStream.readBoolean();
		if (isSet) {
			return new Date(inputStream.readLong());
		}
		return null;
	}

	/**
	 * Layout: flag byte, UUID, optional checksum and file ID, the uncompressed length (always
	 * present), then optional length-prefixed plain-text bytes.
	 */
	public MDFRichText readRichTextAttribute(MDFOutermostPackage outermostPackage) throws IOException {
		byte flags = inputStream.readByte();
		if (hasFlag(flags, RICHTEXT_SET)) {
			MDFRichText text = new MDFRichText();

			text._uuid = inputStream.readUTF().intern();

			if (hasFlag(flags, RICHTEXT_HAS_CHECKSUM))
				text._checkSum = inputStream.readUTF().intern();
			if (hasFlag(flags, RICHTEXT_HAS_FILE_ID))
				text._fileId = inputStream.readUTF().intern();

			// The compression state comes only from the flag byte; no extra stream data is read
			// for it.
			text._plainTextCompressed = hasFlag(flags, RICHTEXT_PLAINTEXT_COMPRESSED);
			text._plainTextUncompressedLength = inputStream.readInt();

			if (hasFlag(flags, RICHTEXT_PLAINTEXT_AS_BYTES)) {
				int length = inputStream.readInt();
				byte[] plainTextBytes = new byte[length];
				inputStream.readFully(plainTextBytes, 0, length);

				text._plainTextBytes = plainTextBytes;
			}

			// The text is bound to this reader's package field; the outermostPackage parameter is
			// not used.
			text.setOutermostPackage(_outermostPackage);

			return text;
		}
		return null;
	}

	/**
	 * The three readers below share one pattern: presence boolean, then a Java-serialized object,
	 * with ClassNotFoundException wrapped as IOException.
	 */
	public BigInteger readBigIntegerAttribute() throws IOException {
		boolean isSet = inputStream.readBoolean();
		if (isSet) {
			try {
				return (BigInteger) inputStream.readObject();
			} catch (ClassNotFoundException e) {
				throw new IOException(e);
			}
		}
		return null;
	}

	public BigDecimal readBigDecimalAttribute() throws IOException {
		boolean isSet = inputStream.readBoolean();
		if (isSet) {
			try {
				return (BigDecimal) inputStream.readObject();
			} catch (ClassNotFoundException e) {
				throw new IOException(e);
			}
		}
		return null;
	}

	public Object readBoxedValueAttribute() throws IOException {
		boolean isSet = inputStream.readBoolean();
		if (isSet) {
			try {
				return inputStream.readObject();
			} catch (ClassNotFoundException e) {
				throw new IOException(e);
			}
		}
		return null;
	}

	/**
	 * Returns null when unset, the registered object for an in-stream target, or a proxy or
	 * already loaded object for a target outside this stream.
	 */
	public Object readSingleRelation(MDFObject object, MDFRelationInfo relationInfo) throws IOException {
		boolean isSet = inputStream.readBoolean();
		if (isSet) {
			boolean isProxy = inputStream.readBoolean();
			if (isProxy) {
				String oppositeRoleName = relationInfo.getOppositeRoleName();

				short proxyFlags = inputStream.readShort();
				String proxyTypeName = inputStream.readUTF();
				String xmiid = inputStream.readUTF();

				// An already loaded real object is preferred; otherwise a proxy cached in the
				// package is reused, and only then a new proxy is built.
				Object loadedProxyForElement = _outermostPackage.getLoadedXMIID2MDFObject().get(xmiid);

				serializationEnvironment.fireRelationCreated(relationInfo.getName(), object.getXMIID(), xmiid, -1);

				Object proxy;
				if (loadedProxyForElement == null) {
					proxy = _outermostPackage.getProxy(xmiid);
					if (proxy == null) {
						proxy = MDFOutermostPackageImpl.buildProxy(proxyFlags, proxyTypeName, xmiid, _outermostPackage);
					}
				} else {
					proxy = loadedProxyForElement;

					MDFObject loadedProxyForElementMDFObject = (MDFObject) proxy;

					/* Make sure that back references are established */
					Object featureList = loadedProxyForElementMDFObject.mdfGetValue(oppositeRoleName);
					// A multi-valued opposite end is not updated now; a proxy-resolving task is
					// queued to fill it later.
					if (featureList instanceof MDFFeatureListImpl) { // be lazy
						serializationEnvironment.getProxyResolvingTaskCollector()
								.addProxyResolvingTask(loadedProxyForElementMDFObject, oppositeRoleName);

						serializationEnvironment.fireRelationCreated(oppositeRoleName, xmiid, object.getXMIID(),
								-1);
					} else if (!object.equals(featureList)) {
						loadedProxyForElementMDFObject.mdfSetValue(oppositeRoleName, object);

						serializationEnvironment.fireRelationCreated(oppositeRoleName, xmiid, object.getXMIID(),
								-1);
					}
				}

				return proxy;
			} else {
				int objectID = inputStream.readInt();
				Object resolvedObject = serializationEnvironment.getObjectForID(objectID);
				String destXMIID = (resolvedObject instanceof AbstractMDFObjectProxy)
						? ((AbstractMDFObjectProxy) resolvedObject).getXmiid()
						: ((MDFObject) resolvedObject).getXMIID();

				serializationEnvironment.fireRelationCreated(relationInfo.getName(), object.getXMIID(), destXMIID, -1);

				return resolvedObject;
			}
		}
		return null;
	}

	/**
	 * Returns null both when the relation is unset and when it has zero elements.
	 */
	public MDFRestrictedFeatureListWrapper readMultiRelation(MDFObjectImpl implObject, MDFRelationInfo info,
			int sourceFeatureIndexOffset, int oppositeFeatureIndexOffset)
					throws IOException {

		boolean isSet = inputStream.readBoolean();
		if (isSet) {
			int length = inputStream.readInt();
			if (length > 0) {
				if (serializationEnvironment.isMergeModel()) {
					// In merge mode the whole element list is read and combined by the object
					// itself, so none of the code below runs.
					return implObject.mergeMultipleRelations(inputStream, info, serializationEnvironment,
							length);
				}

				Object collection = null;

				// Lists shorter than the threshold use a plain unmanaged list; at or above it the
				// list is wrapped in a cached variant.
				if (length < MDFListImpl.SWITCH_THRESHOLD) {
					collection = new MDFUnmanagedArrayList<Object>(length);
				} else {
					collection = new MDFUnmanagedCachedArrayList<Object>(
							new MDFUnmanagedArrayList<Object>(length));
				}

				MDFRestrictedFeatureListWrapper featureList = new MDFRestrictedFeatureListWrapper(
						implObject,
						info.isToSourceIsTypeOf(), sourceFeatureIndexOffset,
						info.getName(), oppositeFeatureIndexOffset,
						info.getOppositeRoleName(),
						true, info.isToSourceIsComposite(),
						(IModificationCountProvidable) collection);

				for (int i = 0; i < length; i++) {
					checkCanceled();

					Object currentElement;
					// Each element starts with a proxy boolean: true means flags, type name and
					// XMIID follow for a new proxy, false means an object ID follows.
					if (inputStream.readBoolean()) {
						currentElement = MDFOutermostPackageImpl.buildProxy(
								inputStream.readShort(), /* flags */
								inputStream.readUTF(), /* mdfTypeName */
								inputStream.readUTF(), /* xmiid */
								_outermostPackage);
					} else {
						currentElement = serializationEnvironment.getObjectForID(inputStream
								.readInt());
					}

					((IModificationCountProvidable) collection).add(currentElement);

					// Proxy bookkeeping in the wrapper is updated per element as it is added.
					featureList.updateProxyFlags(currentElement);
				}
				return featureList;
			}
		}
		return null;
	}

	/**
	 * Layout: container ID, an int passed to ensureContainedSetCreated, a root boolean, then a
	 * parent boolean with an optional parent container ID.
	 */
	public void readMDFContainer(MDFObjectImpl object) throws IOException {
		MContainer container = serializationEnvironment.getContainerForID(inputStream.readInt());

		((MContainerImpl) container).ensureContainedSetCreated(inputStream.readInt());

		boolean hasRoot = inputStream.readBoolean();
		if (hasRoot) {
			// The root type is set from the object's interface class before the object becomes
			// root, and is then copied to the container's type container.
			@SuppressWarnings("unchecked")
			Class<? extends MDFObject> mdfTypeOfRoot = (Class<? extends MDFObject>) object.mdfGetInterfaceClass()
					.asSubclass(MDFObject.class);

			((MContainerImpl) container).mdfSetRootType(mdfTypeOfRoot);

			container.mdfSetRoot(object);

			((MContainerImpl) container.mdfGetContainerType())
					.mdfSetRootType(container.mdfGetRootType());
		}

		((MContainerImpl) container).unsynchronizedUnsafeAddContainedElement(object);

		boolean hasParent = inputStream.readBoolean();
		if (hasParent) {
			container.mdfSetParentContainer(serializationEnvironment
					.getContainerForID(inputStream.readInt()));
		}

		// The object's container is assigned only after it has been added to the container's
		// contained elements.
		object._mdfContainer = container;
	}

	/**
	 * Bits set in the ignore mask keep their current value and all other bits come from the
	 * stream; with mask 0011, current 0101 and source 1010 the result is 0001 | 1000 = 1001. A
	 * zero mask returns the source flags unchanged.
	 */
	public int readObjectStatusFlags(int currentStatusFlags) throws IOException {
		int sourceStatusFlags = inputStream.readInt();
		int ignoreFlags = serializationEnvironment.getObjectFlagsToIgnore();

		int flags = sourceStatusFlags;

		if (ignoreFlags != 0) {
			flags = currentStatusFlags & ignoreFlags
					| sourceStatusFlags & ~ignoreFlags;
		}
		return flags;
	}

	/**
	 * The parent is a new proxy, a registered object, or an already loaded object; in the last
	 * case the owner field is not assigned here.
	 */
	public void readParentRelation(MDFObjectImpl object) throws IOException {
		boolean hasParent = inputStream.readBoolean();
		if (hasParent) {
			Object previousElementOwner = object._mdfElementOwner;

			Object loadedProxyForParent = null;
			boolean isProxy = inputStream.readBoolean();

			boolean loadedProxyForParentExists = false;
			if (isProxy) {
				short proxyFlags = inputStream.readShort();
				String proxyTypeName = inputStream.readUTF();
				String xmiid = inputStream.readUTF();

				loadedProxyForParent = _outermostPackage.getLoadedXMIID2MDFObject().get(xmiid);

				if (loadedProxyForParent == null) {
					object._mdfElementOwner = MDFOutermostPackageImpl.buildProxy(proxyFlags, proxyTypeName, xmiid, _outermostPackage);
				} else {
					loadedProxyForParentExists = true;
				}
			} else {
				object._mdfElementOwner = serializationEnvironment.getObjectForID(inputStream.readInt());
			}

			// The role name is read in every branch and resolves the owner relation info through
			// the object's class.
			String mdfRoleName = inputStream.readUTF();
			object._mdfElementOwnerRelationInfo = object.mdfGetClass().mdfGetRelationInfo(mdfRoleName);

			/* Establish back reference if a real object is loaded already as reference */
			if (loadedProxyForParentExists && loadedProxyForParent != null) {
				// For an already loaded parent the link is set through the role, so the parent
				// side is connected as well.
				object.mdfSetValue(mdfRoleName, loadedProxyForParent);
			}

			// In merge mode a changed owner means the object is no longer top level, so it is
			// removed from the package roots and the new link is announced.
			if (serializationEnvironment.isMergeModel() && object._mdfElementOwner instanceof MDFObject) {
				if (!object._mdfElementOwner.equals(previousElementOwner)) {
					// remove from merged model root
					_outermostPackage.removeRoot(object);

					serializationEnvironment.fireRelationCreated(object._mdfElementOwnerRelationInfo._featureName,
							object._xmiId,
							((MDFObjectImpl) object._mdfElementOwner)._xmiId, -1);
				}
			}
		}
	}

	/**
	 * True only when every bit of flagToCheck is set; for flags 0110 and mask 0010 it is true, for
	 * mask 0011 it is false.
	 */
	private boolean hasFlag(byte currentFlags, byte flagToCheck) {
		return ((currentFlags & flagToCheck) == flagToCheck) ? true : false;
	}

	/**
	 * With UUIDs disabled nothing is consumed and null is returned, so the stream must then hold
	 * no XMIID. Without composed UUIDs it is a single UTF string.
	 */
	private String readXmiid() throws IOException {
		if (_outermostPackage.areUUIDsDisabled()) {
			return null;
		}
		if (!composedUuidsEnabled) {
			return inputStream.readUTF();
		}

		// The composed form is a flag byte, then context and object parts, each either a cached
		// string ID or a new string that is registered, followed by optional branch, revision and
		// local reuse sequence.
		byte flags = inputStream.readByte();

		ComposedUUID result = new ComposedUUID();

		result.setRoot(hasFlag(flags, UUID_IS_ROOT));

		if (hasFlag(flags, UUID_CONTEXT_CACHED)) {
			int stringID = inputStream.readInt();
			result.setContextUUID(serializationEnvironment.getStringForID(stringID));
		} else {
			String contextUUID = inputStream.readUTF();
			serializationEnvironment.registerString(contextUUID);
			result.setContextUUID(contextUUID);
		}

		if (hasFlag(flags, UUID_OBJECT_CACHED)) {
			int stringID = inputStream.readInt();
			result.setObjectUUID(serializationEnvironment.getStringForID(stringID));
		} else {
			String objectUUID = inputStream.readUTF();
			serializationEnvironment.registerString(objectUUID);
			result.setObjectUUID(objectUUID);
		}

		if (hasFlag(flags, UUID_BRANCH_SET)) {
			if (hasFlag(flags, UUID_BRANCH_CACHED)) {
				int stringID = inputStream.readInt();
				result.setBranchUUID(serializationEnvironment.getStringForID(stringID));
			} else {
				String branchUUID = inputStream.readUTF();
				serializationEnvironment.registerString(branchUUID);
				result.setBranchUUID(branchUUID);
			}
		}

		if (hasFlag(flags, UUID_REVISION_SET)) {
			result.setRevision(inputStream.readUTF());
		}

		if (hasFlag(flags, UUID_LRS_SET)) {
			result.setLocalReuseSequence(inputStream.readInt());
		}

		// The parts are joined by ComposedUUID.toString into the XMIID string handed to
		// newInstance.
		return result.toString();
	}
}
