package ru.jallezo.mdf.impl;

import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.mdf.AbstractMDFObjectProxy;

import gnu.trove.iterator.TObjectIntIterator;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Collection;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.serialization.MDFChunkSerializationWriterConfiguration;
import ru.jallezo.mdf.impl.serialization.MDFChunkSerializationWriterDictionary;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;

/**
 * AbstractSerializationWriter of MDF objects to a chunk-based format.
 *
 */
public class MDFChunkSerializationWriter extends AbstractSerializationWriter {
    /** Dictionary of the reference, container and branch IDs of the written objects. */
    private MDFChunkSerializationWriterDictionary _dictionary;

    /** AbstractSerializationWriter's configuration. */
    private MDFChunkSerializationWriterConfiguration _config;
    private IInternalMDFOutermostPackage _outermostPackage;

    /**
     * Constructor.
     *
     * @param outermostPackage The outermost package.
     * @param outputStream The stream to which to serialize the MDF model data.
     * @param config AbstractSerializationWriter's configuration.
     */
    public MDFChunkSerializationWriter(IInternalMDFOutermostPackage outermostPackage,
            ObjectOutputStream outputStream, MDFChunkSerializationWriterConfiguration config) {
        super(outputStream);
        _outermostPackage = outermostPackage;
        _dictionary = new MDFChunkSerializationWriterDictionary(outermostPackage);
        _config = config;
    }


    @Override
    public void writeWriterConfiguration() throws IOException {

    }

    /**
     * Writes the MDF object out to the stream.
     * <p/>
     * <table>
     * <tr><th>Size of element</th><th>Description</th></tr>
     * <tr><td>boolean</td><td>Indicates if there is another element to follow.</td></tr>
     * <tr><td>short</td><td>The serialization classifier ID.</td></tr>
     * <tr><td>integer</td><td>The object reference ID.</td></tr>
     * <tr><td>UTF</td><td>The XMI ID.</td></tr>
     * <tr><td>UTF</td><td>The UUID.</td></tr>
     * <tr><td>...</td><td>The attributes as written by the object itself.</td></tr>
     * </table>
     *
     * Calls {@link #internalWriteObject}.
     *
     * @param objectToStream The object to stream.
     * @throws IOException An I/O exception occurred.
     */
    public void writeObject(MDFObject objectToStream) throws IOException {
        // Only MDFObjectImpl instances can be written; other MDFObject implementations fail on
        // this cast.
        MDFObjectImpl object = (MDFObjectImpl) objectToStream;
        // write information which object follows
        _objectOutputStream.writeBoolean(true);
        _objectOutputStream.writeShort(object.mdfGetClass().mdfGetSerializationClassifier());
        // Registers the object on first write, so later relations to it are written by ID.
        _objectOutputStream.writeInt(_dictionary.getOrRegisterReferenceId(object));
        internalWriteObject(object);
    }

    /**
     * Writes the IDs and attributes of the object (or of its shadow artifact
     * while a time slice is active) and registers its branch.
     *
     * @param object The object to write.
     * @throws IOException An I/O exception occurred.
     */
    private void internalWriteObject(MDFObjectImpl object) throws IOException {
        // The finally block below releases whichever object this returns, so the lock is dropped
        // even if writing the IDs or attributes fails.
        MDFObjectImpl objectImpl = getShadowArtifact(object);
        try {
            _objectOutputStream.writeUTF(objectImpl.getXMIID());
            _objectOutputStream.writeUTF(objectImpl.getUUID());
            objectImpl.writeAttributes(this);
            _dictionary.registerBranchId(objectImpl.mdfGetBranch());
        } finally {
            releaseTimeSliceLock(objectImpl);
        }
    }

    /**
     * While a time slice is active, returns the shadow artifact if one exists, holding no lock on
     * the original; otherwise returns the object itself, and if a time slice is active its read
     * lock stays held. Every call must be paired with releaseTimeSliceLock on the returned object.
     */
    private MDFObjectImpl getShadowArtifact(MDFObjectImpl objectImpl) {
        if (_outermostPackage.isTimeSliceActive()) {
            objectImpl.aquireTimeSliceReadLock();
            MDFObjectImpl shadow = _outermostPackage.getShadowArtifact(objectImpl, false);
            if (shadow != null) {
                // we do not need to hold lock on the original
                objectImpl.releaseTimeSliceReadLock();
                return shadow;
            }
        }

        return objectImpl;
    }

    private void releaseTimeSliceLock(MDFObjectImpl objectImpl) {
        // A shadow artifact is returned with the original's lock already released, so only a
        // non-shadow object under an active time slice still holds a read lock. This must use the
        // same object that getShadowArtifact returned.
        if (_outermostPackage.isTimeSliceActive() && !objectImpl.isShadowArtifact()) {
            objectImpl.releaseTimeSliceReadLock();
        }
    }

    /**
     * Writes out the relations of all objects that have been written to the
     * stream.
     */
    private void writeRelations() {
        TObjectIntHashMap<Object> object2ReferenceId = _dictionary.getObject2ReferenceId();
        TObjectIntIterator<Object> iterator = object2ReferenceId.iterator();
        while (iterator.hasNext()) {
            iterator.advance();
            writeRelation(iterator.key(), iterator.value());
        }
    }

    /**
     * Writes the reference ID, then the relations of the object or its shadow. An IOException is
     * wrapped in a RuntimeException because this is called from an iteration loop that does not
     * declare it. The result is always true.
     */
    private boolean writeRelation(Object object, int reference) {
        MDFObjectImpl mdfObject = (MDFObjectImpl) object;
        try {
            _objectOutputStream.writeInt(reference);
            mdfObject = getShadowArtifact(mdfObject);
            try {
                mdfObject.writeRelations(this);
            } finally {
                releaseTimeSliceLock(mdfObject);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        return true;
    }

    /**
     * Writes the stream information to indicate that no objects will follow,
     * writes the dictionary and calls {@link #writeContainerStructure},
     * {@link #writeRelations} and {@link #writeProxies}.
     *
     * @throws IOException An I/O exception occurred.
     */
    public void close() throws IOException {
        // The false flag ends the sequence of objects, each of which starts with a true flag in
        // writeObject. The dictionary, container structure, relations and proxies then follow in
        // exactly this order, and a reader must consume them in the same order.
        _objectOutputStream.writeBoolean(false);
        _dictionary.writeToStream(_objectOutputStream);
        // Containers are written before relations, after all objects have been registered, so
        // every reference ID looked up here already exists.
        writeContainerStructure();
        // Relations are written only after every object has been written, so a target in this
        // stream already has a reference ID and is stored by ID instead of as a proxy.
        writeRelations();
        writeProxies();
    }

    /**
     * If the serializer is configured to write missing proxies, then these are
     * enumerated here and written to the stream.<br />
     * <br />
     * Otherwise, just write a boolean to the stream indicating that the end
     * of the stream has been reached.
     *
     * @throws IOException An I/O exception occurred.
     */
    private void writeProxies() throws IOException {
        // With missing proxies enabled, the layout is true, then for each loaded artifact not
        // written here a true flag and the proxy, then false. Otherwise a single false is written.
        if (_config.isWriteMissingProxies()) {
            _objectOutputStream.writeBoolean(true);

            Collection<MDFObject> artifacts = _outermostPackage.getLoadedUUID2MDFObject().values();
            for (MDFObject mdfObject : artifacts) {
                if (!_dictionary.containsObjectReferenceId(mdfObject)) {
                    _objectOutputStream.writeBoolean(true);
                    writeAsProxy(mdfObject, _config.getProxyTypeProvider());
                }
            }
            _objectOutputStream.writeBoolean(false);
        } else {
            _objectOutputStream.writeBoolean(false);
        }
    }

    /**
     * Writes nothing at all, not even an end marker, when reusable containers are not supported.
     * The reader must make the same check.
     */
    private void writeContainerStructure() {
        if (!_outermostPackage.hasReusableContainerSupport())
            return;

        TObjectIntHashMap<Object> object2ReferenceId = _dictionary.getObject2ReferenceId();
        TObjectIntIterator<Object> iterator = object2ReferenceId.iterator();
        while (iterator.hasNext()) {
            iterator.advance();
            writeContainerInstance((MDFObjectImpl) iterator.key());
        }
    }

    /**
     * Per object the record is: reference ID, container instance ID, contained size, root flag,
     * then a flag followed by the parent container ID only when the parent is present and
     * registered. An IOException is wrapped in a RuntimeException.
     */
    private boolean writeContainerInstance(MDFObjectImpl object) {
        MContainer<?> container = object.mdfGetMDFContainer();
        // The root is compared by identity against the time-slice reference object of this object,
        // not against the object itself.
        boolean isRoot = container.mdfGetRoot() == MDFObjectImpl.getReferenceObjectForTimeSlice(object);
        try {
            _objectOutputStream.writeInt(_dictionary.getReferenceId(object));
            _objectOutputStream.writeInt(_dictionary.getContainerInstanceId((MContainerInstance<?>) container));
            _objectOutputStream.writeInt(container.mdfGetContainedSize());
            _objectOutputStream.writeBoolean(isRoot);

            MContainerInstance<?> parentContainer = (MContainerInstance<?>) container.mdfGetParentContainer();
            // A parent container that was never registered in this stream is written as absent,
            // because it has no ID.
            if (container.mdfGetParentContainer() != null && _dictionary.hasContainerInstanceId(parentContainer)) {
                _objectOutputStream.writeBoolean(true);
                _objectOutputStream.writeInt(_dictionary.getContainerInstanceId(parentContainer));
            } else {
                _objectOutputStream.writeBoolean(false);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return true;
    }

    @Override
    public void writeMDFContainer(MContainer<?> container, boolean isRoot) throws IOException {
        // Only IDs are registered here; the container data itself is written later in
        // writeContainerStructure, at close.
        _dictionary.registerContainerInstanceId((MContainerInstance<?>) container);
        _dictionary.registerContainerTypeId(container.mdfGetContainerType());
    }

    @Override
    public void writeObjectID(Object object) throws IOException {
    }

    @Override
    public void writeSerialVersionID(long serialVersionID) throws IOException {
    }

    @Override
    public void writeSingleRelation(MDFObjectImpl sourceObject, Object targetObject) throws IOException {
        writeSingleRelation(targetObject);
    }

    /**
     * Writes a flag telling whether a target object is present and, if so,
     * calls {@link #internalWriteRelation} for it.
     *
     * @param targetObject The target object of the relation, may be null.
     * @throws IOException An I/O exception occurred.
     */
    private void writeSingleRelation(Object targetObject) throws IOException {
        if (targetObject != null) {
            _objectOutputStream.writeBoolean(true);
            internalWriteRelation(targetObject);
        } else {
            _objectOutputStream.writeBoolean(false);
        }
    }

    /**
     * The flag tells the reader whether a reference ID or an inline proxy follows. A target that
     * is not an MDFObject is expected to be an AbstractMDFObjectProxy; any other type fails on the
     * cast.
     */
    private void internalWriteRelation(Object targetObject) throws IOException {
        if (_dictionary.containsObjectReferenceId(targetObject)) {
            _objectOutputStream.writeBoolean(true);
            _objectOutputStream.writeInt(_dictionary.getRelationReferenceId(targetObject));
        } else {
            // target not written to this stream, so it is stored as a proxy
            _objectOutputStream.writeBoolean(false);
            if (targetObject instanceof MDFObject) {
                MDFObject mdfObject = (MDFObject) targetObject;
                writeAsProxy(mdfObject, _config.getProxyTypeProvider());
            } else {
                AbstractMDFObjectProxy proxy = (AbstractMDFObjectProxy) targetObject;
                writeProxy(proxy);
            }
        }
    }

    /**
     * Writes a multi-valued relation: a presence flag, the number of targets
     * and each target.
     */
    @Override
    public void writeMultiRelation(Collection<?> collection) throws IOException {
        if (collection == null) {
            _objectOutputStream.writeBoolean(false);
            return;
        }

        // write behavior with size transfer
        _objectOutputStream.writeBoolean(true);
        // target objects
        Collection<?> objects = ((MDFListImpl) collection).internalGetList();
        _objectOutputStream.writeInt(objects.size());
        for (Object object : objects) {
            internalWriteRelation(object);
        }
    }

    @Override
    public void writeObjectStatusFlags(MDFObject mdfObject, int objectStatusFlags) throws IOException {
        writeObjectStatusFlags(mdfObject, objectStatusFlags, _config);
    }

    @Override
    public void writeParentRelation(Object parent, MDFRelationInfo parentRelationInfo) throws IOException {
        // The relation name is written only when a parent is present.
        if (parent != null) {
            _objectOutputStream.writeBoolean(true);
            internalWriteRelation(parent);
            _objectOutputStream.writeUTF(parentRelationInfo.getName());
        } else {
            _objectOutputStream.writeBoolean(false);
        }

    }

    @Override
    public void writeRelationsOfArtifactsOfProxyClass(MDFClass mdfClass) throws IOException {
        // ignore
    }

    @Override
    public void writeInstanceArtifactsOfMDFClass(MDFClass mdfClass) throws IOException {
        // ignore
    }

}
