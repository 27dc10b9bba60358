/*
 * Assigns compact integer ids while a chunk is written: objects, proxies, container types and
 * container instances each have their own map, and a new id is the map's size at the time, so each
 * kind counts up from zero. writeToStream emits a header of container types, container instances
 * and branch id and name pairs, in the order the reader dictionary consumes them. Instance records
 * refer to their type by type id, so each instance's type must be registered with
 * registerContainerTypeId before writing. Branch ids are collected as a set, and their names are
 * looked up in the outermost package only at write time.
 */
package ru.jallezo.mdf.impl.serialization;

import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.log.Log;

import gnu.trove.iterator.TObjectIntIterator;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashSet;
import java.util.Set;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;

@SuppressWarnings("restriction")
public class MDFChunkSerializationWriterDictionary {

    private TObjectIntHashMap<Object> _object2referenceId = new TObjectIntHashMap<>();

    private TObjectIntHashMap<Object> _proxy2referenceId = new TObjectIntHashMap<>();

    private TObjectIntHashMap<MContainer<?>> _containerType2Id = new TObjectIntHashMap<>();

    private TObjectIntHashMap<MContainer<?>> _containerInstance2Id = new TObjectIntHashMap<>();

    private Set<String> _branchIds = new HashSet<>();
    
    private IInternalMDFOutermostPackage _outermostPackage;
    
    public MDFChunkSerializationWriterDictionary(IInternalMDFOutermostPackage outermostPackage) {
        _outermostPackage = outermostPackage;
    }

    public int getReferenceId(final Object object) {
        // For an unregistered object Trove returns the map's no-entry value, zero by default,
        // which looks the same as the first id; containsObjectReferenceId tells the two apart.
        return _object2referenceId.get(object);
    }

    public int registerReferenceId(final Object object) {
        // Expects a new object, as getOrRegisterReferenceId ensures; e.g. with ids 0 and 1 taken,
        // the next object gets 2.
        final int size = _object2referenceId.size();
        _object2referenceId.put(object, size);
        return size;
    }

    public int registerProxyReferenceId(final Object object) {
        final int size = _proxy2referenceId.size();
        _proxy2referenceId.put(object, size);
        return size;
    }

    public void writeToStream(final ObjectOutputStream objectOutputStream) throws IOException {
        writeContainerTypes(objectOutputStream);
        writeContainerInstances(objectOutputStream);
        writeBranches(objectOutputStream);
    }

    private void writeBranches(ObjectOutputStream objectOutputStream) throws IOException {
        // Count prefix, then id and name per branch; the HashSet's iteration order decides the
        // record order.
        objectOutputStream.writeInt(_branchIds.size());
        for(String branchId : _branchIds) {
            objectOutputStream.writeUTF(branchId);
            final String branchName = _outermostPackage.getBranchName(branchId);
            // A branch with no known name is written as "-", since writeUTF cannot take null.
            objectOutputStream.writeUTF(branchName == null ? "-" : branchName);
        }
    }

    private void writeContainerTypes(ObjectOutputStream objectOutputStream) throws IOException {
        // Types go first because the reader resolves each instance's type id against them.
        objectOutputStream.writeInt(_containerType2Id.size());
        TObjectIntIterator<MContainer<?>> iterator = _containerType2Id.iterator();
        while (iterator.hasNext()) {
            iterator.advance();
            final MContainer<?> container = iterator.key();
            final int containerID = iterator.value();

            // Only types registered through registerContainerTypeId are in this map, so the cast
            // holds.
            writeContainerType(objectOutputStream, (MContainerType<?>) container, containerID);
        }
    }

    private void writeContainerInstances(ObjectOutputStream objectOutputStream) throws IOException {
        objectOutputStream.writeInt(_containerInstance2Id.size());
        TObjectIntIterator<MContainer<?>> iterator = _containerInstance2Id.iterator();
        while (iterator.hasNext()) {
            iterator.advance();
            final MContainer<?> container = iterator.key();
            final int containerID = iterator.value();

            final MContainerInstance<?> containerInstance = (MContainerInstance<?>) container;

            // Record layout is type id, instance id, UUID, local reuse sequence, matching
            // readContainerInstances.
            objectOutputStream.writeInt(getContainerTypeId(containerInstance.mdfGetContainerType()));
            objectOutputStream.writeInt(containerID);
            objectOutputStream.writeUTF(containerInstance.getUUID());
            objectOutputStream.writeInt(containerInstance.mdfGetLocalReuseSequence());
        }
    }

    private static void writeContainerType(final ObjectOutputStream objectOutputStream, final MContainerType<?> containerType, final int containerTypeID)
            throws IOException {
        try {
            objectOutputStream.writeInt(containerTypeID);
            objectOutputStream.writeUTF(containerType.getUUID());
            objectOutputStream.writeUTF(containerType.mdfGetName());
            // Optional branch and revision each get a presence boolean before the string, because
            // writeUTF rejects null.
            if(containerType.mdfGetBranch() != null) {
                objectOutputStream.writeBoolean(true);
                objectOutputStream.writeUTF(containerType.mdfGetBranch());
            } else {
                objectOutputStream.writeBoolean(false);                
            }
            if(containerType.mdfGetRevision() != null) {
                objectOutputStream.writeBoolean(true);
                objectOutputStream.writeUTF(containerType.mdfGetRevision());
            } else {
                objectOutputStream.writeBoolean(false);                
            }
        } catch(RuntimeException | IOException e) {
            logContainerTypeInfo(containerType, containerTypeID);
            throw e;
        }
    }

    private static void logContainerTypeInfo(final MContainerType<?> containerType, final int containerTypeID) {
        final String branch = containerType.mdfGetBranch();
        final String objectId = containerType.mdfGetObjectUUID();
        final String revision = containerType.mdfGetRevision();

        final String uuid = containerType.getUUID();
        final String name = containerType.mdfGetName();
        
        Log.errorMessage("Error during write of container type: {0} - objectId: {1} - revision: {2} - branch: {3} - uuid: {4} - name: {5} - containerTypeId: {6}", new Object[] {
            containerType, objectId, revision, branch, uuid, name, containerTypeID
        });
        
        // Each instance of the failing type is logged with its UUID and contained content.
        for(final MContainerInstance<?> instance : containerType.mdfGetInstances()) {
            Log.errorMessage("Container-Instance: {0} - uuid {1} - contained: {2}", new Object[] {
                instance, instance.getUUID(), instance.mdfGetContained()
            });
        }
    }

    public int getRelationReferenceId(final Object targetObject) {
        return _object2referenceId.get(targetObject);
    }

    public boolean containsObjectReferenceId(final Object targetObject) {
        return _object2referenceId.containsKey(targetObject);
    }

    public int registerContainerInstanceId(final MContainerInstance<?> container) {
        return getOrCreateContainerId(_containerInstance2Id, container);
    }

    public int getContainerTypeId(final MContainerType<?> containerType) {
        return _containerType2Id.get(containerType);
    }

    public int getContainerInstanceId(final MContainerInstance<?> container) {
        return _containerInstance2Id.get(container);
    }

    public int registerContainerTypeId(final MContainerType<?> container) {
        // An already registered type keeps its id, so repeated calls return the same number.
        if (_containerType2Id.contains(container)) {
            return _containerType2Id.get(container);
        } else {
            final int size = _containerType2Id.size();
            _containerType2Id.put(container, size);
            return size;
        }
    }

    /**
     * Same size-based numbering as registerContainerTypeId; an existing entry keeps its id.
     */
    private int getOrCreateContainerId(TObjectIntHashMap<MContainer<?>> map, MContainer<?> container) {
        if (map.contains(container)) {
            return map.get(container);
        }

        int size = map.size();
        map.put(container, size);
        return size;
    }

    /**
     * Hands out the live map, so changes made by the caller alter this dictionary.
     */
    public TObjectIntHashMap<Object> getObject2ReferenceId() {
        return _object2referenceId;
    }

    public int getOrRegisterReferenceId(final Object object) {

        if (_object2referenceId.contains(object)) {
            return _object2referenceId.get(object);
        }

        return registerReferenceId(object);
    }

    /**
     * Registers an unseen proxy and returns its new id from the proxy counter, which is separate
     * from the object ids.
     */
    public int getProxyReferenceId(Object targetObject) {
        if (_proxy2referenceId.contains(targetObject)) {
            return _proxy2referenceId.get(targetObject);
        }

        return registerProxyReferenceId(targetObject);
    }

    public boolean hasContainerInstanceId(final MContainerInstance<?> containerInstance) {
        return _containerInstance2Id.contains(containerInstance);
    }

    public void registerBranchId(String branchId) {
        // Duplicates collapse in the set, so each branch is written once.
        _branchIds.add(branchId);
    }
}
