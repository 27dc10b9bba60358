package ru.jallezo.mdf.impl;

import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerImpl;
import vellavex.log.Log;
import vellavex.mdf.AbstractMDFObjectProxy;

import com.elredor.generalStore.model.MDFCancelReadSerializationException;
import com.elredor.generalStore.model.MDFDuplicateUUIDException;
import com.elredor.generalStore.model.MDFIncorrectSerializationException;
import com.elredor.generalStore.model.MDFRuntimeException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OptionalDataException;
import java.text.MessageFormat;
import java.util.ListIterator;

import javax.jmi.reflect.DuplicateException;

import org.eclipse.core.runtime.IProgressMonitor;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;

/**
 * Default single-threaded implementation of the MDFSerializationReader interface for reading MDF model fragments (MDF Packages) from an ObjectInputStream.
 */
public class MDFDefaultSerializationReader extends AbstractSerializationReader {
	
	protected final SerializationEnvironment _serializationEnviroment;

	protected final ObjectInputStream _objectInputStream;

	protected MDFOutermostPackageImpl _outermostPackage;

	/**
	 * Set only by readReaderConfiguration. That method has to run before any readStringAttribute
	 * call, or strings are read uncached.
	 */
	private boolean _readStringCached;

	/**
	 * Optional. With no monitor, neither cancellation nor progress is reported.
	 */
	private IProgressMonitor _monitor;

	/**
	 * outermostPackage may be null here and supplied later, once, through setOutermostPackage.
	 */
	public MDFDefaultSerializationReader(final SerializationEnvironment environment, final ObjectInputStream objectInputStream, final MDFOutermostPackageImpl outermostPackage) {

		super(objectInputStream);

		_serializationEnviroment = environment;
		_objectInputStream = objectInputStream;
		_outermostPackage = outermostPackage;
	}

	protected void checkMonitor() {
		if (_monitor != null && _monitor.isCanceled()) {
			// Cancellation surfaces as an unchecked exception from inside the read loops, leaving
			// the stream part way through a fragment.
			throw new MDFCancelReadSerializationException();
		}
	}

	public void setOutermostPackage(final MDFOutermostPackageImpl outermostPackage) {
		// The package can be assigned only once. A non-null package given to the constructor
		// counts as that assignment.
		if (_outermostPackage != null) {
			throw new IllegalStateException("Reader has already an outermostPackage assigned");
		}
		_outermostPackage = outermostPackage;
	}

	/**
	 * Reads the configuration of the reader, reads the serialVesionID of the
	 * stream and initializes its behavior.
	 * 
	 * @throws IOException
	 */
	@Override
	public void readReaderConfiguration() throws IOException, MDFIncorrectSerializationException {
		// Version der Serialisierung pruefen
		final int version = _objectInputStream.readInt();
		// Only stream format 1 is understood. Anything else is rejected before more bytes are
		// read.
		if (version != 1) {
			throw new MDFIncorrectSerializationException("SerialversionID does not match");
		}
		checkMonitor();
		// This flag is not used, but it has to be consumed so the next boolean is read from the
		// right position.
		_objectInputStream.readBoolean();

		_readStringCached = _objectInputStream.readBoolean();
	}

	/**
	 * Reads the serialVersionID for the read model fragment.
	 * 
	 */
	@Override
	public long readSerialVersionID() throws IOException {
		return _objectInputStream.readLong();
	}

	/**
	 * Reads the number of artifacts of a concrete MetaType which are serialized
	 * in the input stream.
	 * 
	 * @throws IOException
	 */
	@Override
	public int readArtifactCount() throws IOException {
		return _objectInputStream.readInt();
	}

	/**
	 * Reads a string which is serialized for a single object attribute. If
	 * cached string reading is activated, the method caches read strings in the
	 * serialization environment and resolves IDs which reference already
	 * cached strings.
	 * <p>
	 * The following flag bits are defined at the beginning of each serialized
	 * string attribute:
	 * 
	 * <ul>
	 * <li>Bit 0 (1): Is the string attribute set? If not, <code>null</code>
	 * is assumed</li>
	 * <li>Bit 1 (2): If set, the string is read as an object with the
	 * ObjectInputStream. Otherwise the string is read as UTF8</li>
	 * <li>Bit 2 (4): Only evaluated if cached string reading is activated and
	 * bit 1 is not set. If set, an ID of an already cached string is read
	 * instead of the string itself.</li>
	 * </ul>
	 */
	@Override
	public String readStringAttribute() throws IOException {

		// Flag examples: 0 gives null with nothing more read, 1 reads a UTF string, 3 reads a
		// serialized object, and 5 with caching on reads an int ID. When bit 1 is set, bit 2 is
		// ignored.
		final byte stringFlags = readByteAttribute();

		if (isFlagSet(stringFlags, (byte) 1)) {

			if (isFlagSet(stringFlags, (byte) 2)) {
				try {
					final String string = (String) _objectInputStream.readObject();
					if (string == null) {
						return null;
					}
					// Interned so equal strings from many objects share one instance.
					return string.intern();
				} catch (final ClassNotFoundException e) {
					// Wrapped so the method keeps its IOException-only signature.
					throw new IOException(e);
				}

			} else {

				if (_readStringCached) {

					if (isFlagSet(stringFlags, (byte) 4)) {

						// ID ist bekannt. Lies sie ein und baue das String aus dem Cache wieder auf
						final int stringID = _objectInputStream.readInt();
						return _serializationEnviroment.getStringForID(stringID);

					} else {
						// Lies den String ein und erzeuge eine ID
						final String string = _objectInputStream.readUTF().intern();
						// Every inline string read in cached mode is registered, so a later entry
						// with flag 4 can refer back to it.
						_serializationEnviroment.registerString(string);

						return string;
					}
				} else {
					// Lies den String ohne Chache ein.
					return _objectInputStream.readUTF().intern();
				}
			}
		}

		return null;
	}

	/**
	 * Reads the artifacts of the given MDF class together with their
	 * attributes.
	 * 
	 * @throws IOException
	 */
	@Override
	public void readInstanceArtifactsOfMDFClass(final MDFClassImpl mdfClass, final int artifactCount) throws IOException {
		// createInstance adds straight to allOfClass, so the collection must exist before the
		// first artifact is created.
		if (mdfClass.allOfClass == null) {
			mdfClass.refAllOfClass();
		}
		for (int i = 0; i < artifactCount; i++) {
			checkMonitor();

			// For each artifact the stream holds its ID, UUID and XMI id, then its attributes.
			// This order has to match the writer.
			final MDFObjectImpl object = getOrCreateArtifact(mdfClass);

			readAttributes(object);

			// In merge mode each read object also gets an ID in the environment.
			if (_serializationEnviroment.getConfiguration().isMergeModel()) {
				_serializationEnviroment.registerObjectAndGenerateID(object);
			}
		}

		// Progress is reported once for the whole batch, after the loop.
		worked(artifactCount);
	}

	protected void readAttributes(final MDFObjectImpl object) throws IOException {
		try {
			object.readAttributes(this);
		} catch (final OptionalDataException e) {
			// The eof and length values are logged with the object's UUID before rethrowing, since
			// the exception itself carries no object context.
			final String msg = MessageFormat.format("OptionalDataException caught while reading attributes of object ''{0}''. EOF = {1}, length = {2}", object.getUUID(), e.eof, e.length);
			Log.logException(msg, e);
			throw e;
		}
	}

	private MDFObjectImpl getOrCreateArtifact(final MDFClassImpl mdfClass) throws IOException {
		// read object ID
		final int artifactID = _objectInputStream.readInt();

		// The UUID is absent from the stream when UUIDs are disabled. The XMI id always follows.
		final String uuid = readUUID();
		final String xmiid = _objectInputStream.readUTF();

		// only one object for an xmiid
		MDFObjectImpl object = findByXmiId(mdfClass, xmiid);

		// An object already loaded under this XMI id is reused and takes the UUID from the stream.
		if (object != null) {
			if (!object.getUUID().equals(uuid)) {
				object.mdfInternalSetUUID(uuid);
			}
		} else {
			try {
				// Example: an object with the same UUID but a different XMI id is already loaded,
				// so creation fails and that object is reused. If the UUID lookup finds nothing
				// usable, creation is tried again and a second duplicate error propagates.
				object = createInstance(mdfClass, uuid, xmiid);
			} catch (final MDFDuplicateUUIDException ex) {
				// an object with this UUID is already loaded
				object = findByUuid(mdfClass, uuid);
				if (object == null) {
					object = createInstance(mdfClass, uuid, xmiid);
				}
			}
		}

		// Registered under the stream's ID so the relation sections can find it with
		// getObjectForID.
		_serializationEnviroment.registerArtifactWithID(artifactID, object);

		return object;
	}

	private MDFObjectImpl createInstance(final MDFClassImpl mdfClass, final String uuid, final String xmiid) {
		// The object is added to allOfClass directly, bypassing addToAllClass and its lock.
		final MDFObjectImpl object = mdfClass.newInstance(uuid, xmiid);

		// enlist object
		_outermostPackage.enlistArtifact(uuid, xmiid, object);
		((MDFUnmodifiableLiveCol) mdfClass.allOfClass).internalAdd(object);

		_serializationEnviroment.fireArtifactCreated(object);
		return object;
	}

	private MDFObjectImpl findByXmiId(final MDFClassImpl mdfClass, final String xmiid) {
		MDFObjectImpl object;
		object = (MDFObjectImpl) _outermostPackage.getLoadedXMIID2MDFObject().get(xmiid);
		object = handleRefactoring(mdfClass, object);
		return object;
	}

	private MDFObjectImpl findByUuid(final MDFClassImpl mdfClass, final String uuid) {
		MDFObjectImpl object;
		object = (MDFObjectImpl) _outermostPackage.getLoadedUUID2MDFObject().get(uuid);
		object = handleRefactoring(mdfClass, object);
		return object;
	}

	/**
	 * An object found under the same id but no longer of the expected type is deleted and treated
	 * as absent, so a fresh instance of the current type is created.
	 */
	private MDFObjectImpl handleRefactoring(final MDFClassImpl mdfClass, MDFObjectImpl object) {
		if (object != null && !mdfClass.mdfGetInstanceInterfaceClass().isAssignableFrom(object.getClass())) {
			object.mdfDeleteInContext();
			object = null;
		}
		return object;
	}

	/**
	 * Reads the relations for all artifacts of this concrete MetaClass.
	 */
	@Override
	public void readRelationsOfArtifactsOfProxyClass(final MDFClass mdfClass, final int artifactCount) throws IOException {

		for (int i = 0; i < artifactCount; i++) {
			checkMonitor();

			// read object ID
			final int objectId = _objectInputStream.readInt();
			// Relations are read after the artifacts, so every ID here must already have been
			// registered by readInstanceArtifactsOfMDFClass.
			final MDFObjectImpl mdfObjectImpl = (MDFObjectImpl) _serializationEnviroment.getObjectForID(objectId);

			mdfObjectImpl.readRelations(this);
		}
	}

	/**
	 * Reads the next object ID from the stream.
	 * 
	 * @throws IOException
	 */
	@Override
	public int readObjectID() throws IOException {
		return _objectInputStream.readInt();
	}

	/**
	 * Reads the target of a single-valued relation of the source object.
	 * Proxy targets are resolved against already loaded objects if possible.
	 * 
	 * @param source
	 * @param relationInfo
	 * @return the relation target or <code>null</code>
	 * @throws IOException
	 */
	@Override
	public Object readSingleRelation(final MDFObject source, final MDFRelationInfo relationInfo) throws IOException {

		// Ist ein Wert gesetzt?
		if (_objectInputStream.readBoolean()) {

			// Ist es ein Proxy ?
			final boolean isProxy = _objectInputStream.readBoolean();

			// For proxies the stream order is type, XMI id, then UUID. readProxy and readProxies
			// read the same order.
			if (isProxy) {
				final String oppositeRoleName = relationInfo.getOppositeRoleName();

				//leze den typ des proxys
				final short identifier = _objectInputStream.readShort();
				//zu erst xmiid lesen
				final String xmiid = _objectInputStream.readUTF();
				//anschliessend erst uuid lesen
				final String uuid = readProxyUUID(identifier);

				// Lookup order is the loaded object, then an existing proxy, then a new proxy.
				Object object = _outermostPackage.getLoadedXMIID2MDFObject().get(xmiid);
				if (object == null) {
					object = _outermostPackage.getProxy(xmiid);
					if (object == null) {
						object = buildProxy(identifier, uuid, xmiid);
					}

					// Reported as a proxy relation even when an existing proxy is reused.
					_serializationEnviroment.fireRelationCreated(relationInfo, source.getXMIID(), xmiid, -1, true);

				} else {
					// When the target is already loaded, its opposite end is linked back to source
					// here.
					final MDFObject mdfObject = (MDFObject) object;
					final Object value = mdfObject.mdfGetValue(oppositeRoleName);

					// A multi-valued opposite end is not changed now but queued as a proxy
					// resolving task.
					if (value instanceof MDFFeatureListImpl) {

						_serializationEnviroment.getProxyResolvingTaskCollector().addProxyResolvingTask(mdfObject, oppositeRoleName);
						_serializationEnviroment.fireRelationCreated(relationInfo.getOppositeRelationInfo(), xmiid, source.getXMIID(), -1, false);
					} else {
						// A single-valued opposite end that already points at source is left
						// alone, and no event fires.
						if (!source.equals(value)) {
							((MDFObjectImpl) mdfObject).mdfInternalSetValue(oppositeRoleName, source);

							_serializationEnviroment.fireRelationCreated(relationInfo.getOppositeRelationInfo(), xmiid, source.getXMIID(), -1, false);
						}

					}
				}

				return object;
			}

			//Es ist kein Proxy

			//Erzeuge nun eine normale Relation
			final Object object = _serializationEnviroment.getObjectForID((_objectInputStream.readInt()));
			String xmiid;
			// An ID can resolve to a proxy as well as to a loaded object, so the XMI id is taken
			// from either.
			if (object instanceof AbstractMDFObjectProxy) {
				xmiid = ((AbstractMDFObjectProxy) object).getXmiid();
			} else {
				xmiid = ((MDFObject) object).getXMIID();
			}

			_serializationEnviroment.fireRelationCreated(relationInfo, source.getXMIID(), xmiid, -1, false);

			return object;
		}

		return null;

	}

	protected Object buildProxy(final short identifier, final String uuid, final String xmiid) {
		Object object;
		// A configured proxy creator takes precedence over the type identifier read from the
		// stream.
		if (_serializationEnviroment.getConfiguration().getProxyCreator() != null) {
			object = MDFOutermostPackageImpl.buildProxy(_serializationEnviroment.getConfiguration().getProxyCreator(), uuid, xmiid, _outermostPackage);
		} else {
			object = MDFOutermostPackageImpl.buildProxy(identifier, uuid, xmiid, _outermostPackage);
		}
		return object;
	}

	@Override
	public MDFRestrictedFeatureListWrapper readMultiRelation(final MDFObjectImpl source, final MDFRelationInfo relationInfo) throws IOException {

		// ist die Relation gesetzt ?
		if (_objectInputStream.readBoolean()) {
			// Anzahl der Relationen des Objektes
			final int numberOfRelatedArtifacts = _objectInputStream.readInt();

			// A count of zero returns null, just like an unset relation.
			if (numberOfRelatedArtifacts > 0) {
				if (_serializationEnviroment.getConfiguration().isMergeModel()) {
					// sollen die Objekten gemerged werden, wird nicht die aus dem Stream sonder die aktuelle liste der objekte verwendet
					return mergeMultipleRelations(source, relationInfo, numberOfRelatedArtifacts);
				}

				IModificationCountProvidable<Object> internalList = null;

				// Short lists use a plain list. At or above the threshold a cached list is used,
				// and the wrapper is marked switched to match.
				final boolean useUncachedList = numberOfRelatedArtifacts < MDFListImpl.SWITCH_THRESHOLD;
				if (useUncachedList) {
					internalList = new MDFUnmanagedArrayList<Object>(numberOfRelatedArtifacts);
				} else {
					internalList = new MDFUnmanagedCachedArrayList<Object>(new MDFUnmanagedArrayList<Object>(numberOfRelatedArtifacts));
				}

				final MDFRestrictedFeatureListWrapper restrictedList = new MDFRestrictedFeatureListWrapper(source, relationInfo, internalList);
				restrictedList.setSwitched(!useUncachedList);
				for (int i = 0; i < numberOfRelatedArtifacts; i++) {
					checkMonitor();

					Object object;

					//Lese erst, ob es ein Proxy ist
					final boolean isProxy = _objectInputStream.readBoolean();
					if (isProxy) {
						object = readProxy();
					} else {
						//es ist kein Proxy
						object = _serializationEnviroment.getObjectForID((_objectInputStream.readInt()));
					}

					// The duplicate is logged with context and rethrown. The rest of this relation
					// stays unread.
					try {
						internalList.add(object);
					} catch (final DuplicateException e) {
						dumpForDuplicateException(source, relationInfo, internalList, object, isProxy);
						throw e;
					}

					restrictedList.updateProxyFlags(object);
				}
				return restrictedList;
			}
		}

		return null;

	}

	/**
	 * For a non-proxy element that is not an MDFObject, nothing is written after the "Element in
	 * error" text.
	 */
	private static void dumpForDuplicateException(final MDFObjectImpl source, final MDFRelationInfo relationInfo, final IModificationCountProvidable<Object> internalList, final Object duplicateObject,
			final boolean isProxy) {
		final StringBuilder errorString = new StringBuilder();
		errorString.append("DuplicateException while inserting into relation. SourceObject: ");
		errorString.append(source).append(" of type: ").append(source.getClass().getName()).append(", UUID: ").append(source.getUUID()).append(", XMIID: ").append(source.getXMIID());
		errorString.append(" Relation: ").append(relationInfo);
		errorString.append(" Number of elements in List: ").append(internalList.size()).append(", Element in error ");
		if (isProxy) {
			errorString.append("is PROXY: ").append("of type: ").append(duplicateObject.getClass().getName()).append(", ").append(duplicateObject.toString());
		} else {
			if (duplicateObject instanceof MDFObject) {
				errorString.append(": of type: ").append(duplicateObject.getClass().getName()).append(", UUID: ").append(((MDFObject) duplicateObject).getUUID()).append(", XMIID: ").append(
						((MDFObject) duplicateObject).getXMIID());
				errorString.append(", ").append(duplicateObject.toString());

			}
		}
		Log.errorMessage(errorString.toString());

	}

	/**
	 * Works like the proxy branch of readSingleRelation, but fires no events and touches no
	 * opposite end.
	 */
	private Object readProxy() throws IOException {
		Object object;
		//leze den typ des proxys
		final short proxyIdentifier = _objectInputStream.readShort();
		// zu erst xmiid lesen
		final String xmiId = _objectInputStream.readUTF();

		// anschliessend erst uuid lesen
		final String uuid = readProxyUUID(proxyIdentifier);

		// Ist das Proxy noch nicht vorhanden, dann erstelle das Proxy

		// liegt schon ein Objekt vor ?
		object = _outermostPackage.getLoadedXMIID2MDFObject().get(xmiId);
		if (object == null) {
			object = _outermostPackage.getProxy(xmiId);
		}
		if (object == null) {
			object = buildProxy(proxyIdentifier, uuid, xmiId);
		}
		return object;
	}

	/**
	 * merged alle relation Ziele mit den aktuell vorhandenen.
	 * 
	 * @param source
	 * @param relationInfo
	 * @param numberOfRelationTargets
	 * @return Feature-List of Object
	 * @throws IOException
	 */
	protected MDFRestrictedFeatureListWrapper mergeMultipleRelations(final MDFObject source, final MDFRelationInfo relationInfo, final int numberOfRelationTargets) throws IOException {

		//Hole die aktuelle Liste aus der Relation
		final MDFRestrictedFeatureListWrapper oldObjectList = (MDFRestrictedFeatureListWrapper) source.mdfGetValue(relationInfo.getName());

		//nun den Dettachedflag fuer die alte Liste wieder zuruecksetzen
		oldObjectList.setDetached(false);

		// The existing list is updated in place and returned, so references already held to it
		// stay valid.
		mergeCurrentRelationTargets(numberOfRelationTargets, oldObjectList, source, relationInfo);

		return oldObjectList;
	}

	/**
	 * Example: with current [a, b, c] and stream [a, d], a stays, b is replaced by d and c is
	 * removed. With current [a] and stream [a, x, y], x and y are appended.
	 */
	private void mergeCurrentRelationTargets(final int numberOfFutureRelationTargets, final MDFRestrictedFeatureListWrapper mdfFeatureList, final MDFObject source, final MDFRelationInfo relationInfo)
			throws IOException {
		int remainingRelationTargets = numberOfFutureRelationTargets;

		// hole den Iterator ueber die aktuelle Liste
		final ListIterator<Object> currentTargetIterator = mdfFeatureList.internalListIterator();

		final IModificationCountProvidable<Object> delegate = mdfFeatureList.getDelegate();
		// Switched off during the merge because positions are replaced one by one. Reordering [a,
		// b] to [b, a] passes through [b, b]. The finally block restores it even when a read
		// fails.
		delegate.checkForDuplicates(false);
		try {
			while (currentTargetIterator.hasNext()) {
				final Object currentTarget = currentTargetIterator.next();

				// Gehe alle aktuellen Relationen durch und fuege sie hinzu, solange
				// die der neuen Liste noch nicht ueberschritten wurde.
				if (remainingRelationTargets-- > 0) {

					// Lies die naechste Relation aus dem Stream
					final Object futureObject = readRelationTarget();

					// This is an identity comparison, so an equal but distinct object still
					// replaces the current one.
					if (currentTarget != futureObject) {
						// Setze das neue Objekt an die aktuelle Position
						currentTargetIterator.set(futureObject);

						handleObjectAdded(currentTargetIterator, source, relationInfo, futureObject, currentTarget);
					}
					// The flag is only ever set, never cleared, so a list whose proxies were all
					// replaced still reports proxies.
					assureCorrectProxyFlag(mdfFeatureList, futureObject);
				} else {

					// Der aktuelle Iterator wurde von der neuen Liste schon ueberschritten 
					// Entferne die aktuelle Relation
					currentTargetIterator.remove();
				}
			}

			// falls in der neuen Liste mehr Relationen vorhanden sind, 
			// muessen die Relationen hinzugefuegt werden.
			while (remainingRelationTargets-- > 0) {
				// Lies die naechste Relation aus dem Stream
				final Object futureObject = readRelationTarget();

				// Ergaenze die naechste Relation aus dem Stream an das aktuelle Ende der Liste
				currentTargetIterator.add(futureObject);

				handleObjectAdded(currentTargetIterator, source, relationInfo, futureObject, null);

				// Update the proxy flag of the list
				assureCorrectProxyFlag(mdfFeatureList, futureObject);
			}
		} finally {
			delegate.checkForDuplicates(true);
		}

	}

	private void assureCorrectProxyFlag(final MDFRestrictedFeatureListWrapper mdfFeatureList, final Object futureObject) {
		if (futureObject instanceof AbstractMDFObjectProxy) {
			mdfFeatureList.setHasProxies(true);
		}
	}

	private void handleObjectAdded(final ListIterator<Object> currentIterator, final MDFObject source, final MDFRelationInfo relationInfo, final Object futureObject, final Object currentObject) {

		final String xmiId = getXmiId(futureObject);

		//Meldung auslösen, wenn das Objekt noch nicht in der Liste vorhanden ist oder
		// das neue Objekt kein Proxy mehr ist (also Proxy ersetzt)
		final boolean wasProxy = currentObject instanceof AbstractMDFObjectProxy;
		final boolean isProxy = futureObject instanceof AbstractMDFObjectProxy;
		// Events fire for appended targets and for a proxy replaced by a loaded object. The index
		// is that of the element just set or added.
		if (currentObject == null || wasProxy && !isProxy) {
			_serializationEnviroment.fireRelationCreated(relationInfo, source.getXMIID(), xmiId, currentIterator.nextIndex() - 1, isProxy);
		}

		// Der Eintrag in der Proxyliste fuer den ReverseCall und die Prüfung, ob das 
		// Objekt schon enthalten ist muss nur erfolgen, wenn das Ziel kein Proxy ist
		if (!isProxy) {
			//Wenn es sich bei der Richtung nur um ein Link handelt und kein Aggregat,
			//dann brauchen wir keinen Eintrag in der Proxylist eintragen
			if (relationInfo.isToTargetMultiple()) {
				// For a non-proxy target, a task for the opposite role is queued only when
				// isToTargetMultiple holds.
				_serializationEnviroment.getProxyResolvingTaskCollector().addProxyResolvingTask((MDFObject) futureObject, relationInfo.getOppositeRoleName());
			}

			// The composite owner side is set directly only for targets not read in this stream.
			if (relationInfo.isToSourceIsComposite() && !_serializationEnviroment.containsObjectID(futureObject)) {
				((MDFObject) futureObject).mdfSetValue(relationInfo.getOppositeRoleName(), source);
			}

		}
	}

	protected Object readRelationTarget() throws IOException {
		Object object = null;
		final boolean isProxy = _objectInputStream.readBoolean();
		if (isProxy) {
			object = readProxy();
		} else {
			object = _serializationEnviroment.getObjectForID((_objectInputStream.readInt()));
		}
		return object;
	}

	private static String getXmiId(final Object object) {

		if (object instanceof MDFObject) {
			return ((MDFObject) object).getXMIID();
		} else if (object instanceof AbstractMDFObjectProxy) {
			return ((AbstractMDFObjectProxy) object).getXmiid();
		} else {
			throw new MDFRuntimeException("MDFObject or AbstractMDFObjectProxy expected, but was " + object.getClass());
		}

	}

	/**
	 * Reads the MDF container to which the Object is a root. If and only if the
	 * container exists in the stream, its inner structure ( all elements)
	 * exists. Afterwards the object is put into the container as a root.
	 */
	@Override
	public void readMDFContainer(final MDFObjectImpl mdfObject) throws IOException {

		//Suche den Container anhand seiner ID
		final MContainer<?> mdfContainer = _serializationEnviroment.getContainerForID((_objectInputStream.readInt()));

		//Container not empty erzeugen
		((MContainerImpl) mdfContainer).ensureContainedSetCreated(_objectInputStream.readInt());

		//ist der Container root
		boolean isRoot = _objectInputStream.readBoolean();

		// Stream order is container ID, contained set size, root flag, then an optional parent
		// container ID.
		if (isRoot) {
			mdfContainer.mdfSetRoot(mdfObject);
		}
		//sollte der Contained Set nun new sein muss er auch gefuellt werden ... 
		((MContainerImpl) mdfContainer).unsynchronizedUnsafeAddContainedElement(mdfObject);

		// The parent container is optional, but the container field of the object is set either
		// way.
		if (_objectInputStream.readBoolean()) {
			// read ID of parent container
			final MContainer<?> parentContainer = _serializationEnviroment.getContainerForID(_objectInputStream.readInt());

			// Set parent container
			mdfContainer.mdfSetParentContainer(parentContainer);
		}

		// Set container in any case
		mdfObject._mdfContainer = mdfContainer;

	}

	@Override
	public int readObjectStatusFlags(final int currentObjectStatusFlags) throws IOException {

		final int flags = _objectInputStream.readInt();

		final int objectFlagsToIgnore = _serializationEnviroment.getConfiguration().getObjectFlagsToIgnore();
		// Example: with mask 0100, current 0110 and read 1001, 0100 is kept and 1001 is taken,
		// giving 1101.
		if (objectFlagsToIgnore != 0) {
			// Behalte die vorhandenen Flags an den Positionen, die ignoriert werden sollen und übernehme 
			// an allen anderen Positionen die gelesenen Flags
			final int oldFlagsToKeep = currentObjectStatusFlags & objectFlagsToIgnore;
			final int newFlagsToSet = flags & ~objectFlagsToIgnore;
			return oldFlagsToKeep | newFlagsToSet;
		} else {
			return flags;
		}

	}

	/**
	 * Reads the owner of the given child object.
	 * 
	 * @param child
	 * @throws IOException
	 */
	@Override
	public void readParentRelation(final MDFObjectImpl child) throws IOException {
		if (_objectInputStream.readBoolean()) {

			final Object oldOwner = child._mdfElementOwner;
			Object object = null;
			boolean merge = false;
			// Ist der Owner ein proxy?
			if (_objectInputStream.readBoolean()) {
				// A proxied owner is applied through the relation value rather than the owner
				// field, and it is what the root check looks at.
				object = readProxy();
				merge = true;
			} else {
				child._mdfElementOwner = _serializationEnviroment.getObjectForID((_objectInputStream.readInt()));
			}
			final String relationName = _objectInputStream.readUTF();
			child._mdfElementOwnerRelationInfo = child.mdfGetClass().mdfGetRelationInfo(relationName);
			if (merge && object != null) {
				child.mdfInternalSetValue(relationName, object);
			}

			// Only a proxied owner outside merge mode makes the child a root. A real owner never
			// does.
			if (shouldAddChildAsRoot(object)) {
				_outermostPackage.addRoot(child);
			}
			// In merge mode, a move to a different real owner removes the root entry and reports
			// the new ownership.
			if (_serializationEnviroment.getConfiguration().isMergeModel()) {
				// Test ob der Owner gewechselt hat
				if (child._mdfElementOwner instanceof MDFObject && !child._mdfElementOwner.equals(oldOwner)) {
					// Wenn der Owner gewechselt hat, muss das Objekt als Root entfernt werden
					_outermostPackage.removeRoot(child);

					// Aktion fuer OwnerAenderung loesen
					_serializationEnviroment.fireRelationCreated(child._mdfElementOwnerRelationInfo, child._xmiId, ((MDFObjectImpl) child._mdfElementOwner)._xmiId, -1, false);
				}
			}

		}
	}

	protected boolean shouldAddChildAsRoot(final Object parent) {
		if (parent instanceof AbstractMDFObjectProxy && !_serializationEnviroment.getConfiguration().isMergeModel()) {
			return true;
		}

		return false;
	}

	private boolean isFlagSet(final byte currentFlags, final byte flag) {
		// True only when every bit of flag is set in currentFlags.
		if ((currentFlags & flag) == flag) {
			return true;
		}

		return false;
	}

	private String readUUID() throws IOException {
		// uuid einlesen
		if (_outermostPackage.areUUIDsDisabled()) {
			return null;
		}
		return _objectInputStream.readUTF();
	}

	/**
	 * Reads all Proxies and creates them. If the parameter mergeModel is set
	 * to true, and an object with the same xmiid can be loaded from the
	 * already loaded packages, then no proxies are created.
	 * 
	 */
	@Override
	public void readProxies() throws IOException {

		final int numberOfProxies = _objectInputStream.readInt();

		for (int i = 0; i < numberOfProxies; i++) {

			//Lese den typ des Proxys
			final short proxyType = _objectInputStream.readShort();

			//lese zu erst xmiid
			final String xmiid = _objectInputStream.readUTF();

			//hole anschliessend die uuid
			final String uuid = readProxyUUID(proxyType);
			Object object;
			if (!_serializationEnviroment.getConfiguration().isMergeModel() || (object = _outermostPackage.getLoadedXMIID2MDFObject().get(xmiid)) == null) {
				MDFOutermostPackageImpl.buildProxy(proxyType, uuid, xmiid, _outermostPackage);
			}

		}
	}

	public void setMonitor(final IProgressMonitor monitor) {
		_monitor = monitor;
	}

	public void worked(final int work) {
		if (_monitor != null) {
			_monitor.worked(work);
		}

	}

}
