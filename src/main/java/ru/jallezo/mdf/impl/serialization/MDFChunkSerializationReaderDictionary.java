/*
 * Rebuilds, while a chunk is read, the mapping from the integer ids written in the stream to the
 * container types, container instances and objects they stand for. readFromStream consumes the
 * header in a fixed order, types then instances then branch pairs, matching the order the writer
 * dictionary emits. Instance records refer to their type by a type id, so types must be read and
 * registered first. Containers the outermost package already knows by UUID are reused before new
 * ones are created. Object ids are registered separately by callers through registerReferenceId.
 */
package ru.jallezo.mdf.impl.serialization;

import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerInstanceImpl;
import vellavex.core.mm.container.MContainerType;
import vellavex.core.mm.container.MContainerTypeImpl;

import gnu.trove.map.hash.TIntObjectHashMap;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashSet;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;

@SuppressWarnings("restriction")
public class MDFChunkSerializationReaderDictionary {
	
	private IInternalMDFOutermostPackage _outermostPackage;

    public MDFChunkSerializationReaderDictionary(IInternalMDFOutermostPackage outermostPackage) {
        _outermostPackage = outermostPackage;
    }

    private TIntObjectHashMap<Object> _referenceId2Object = new TIntObjectHashMap<>();

    private TIntObjectHashMap<MContainerType<?>> _referenceId2ContainerType = new TIntObjectHashMap<>();

    private TIntObjectHashMap<MContainerInstance<?>> _referenceId2ContainerInstance = new TIntObjectHashMap<>();

    private TIntObjectHashMap<Object> _referenceId2Proxy = new TIntObjectHashMap<>();

    /**
     * Every object passed to registerReferenceId, checked by isReferenced; membership follows
     * equals and hashCode.
     */
    private HashSet<Object> _objects = new HashSet<>();

    public Object getReferenceObject(final int reference) {
        // Trove's int-keyed map returns null for an id that was never registered.
        return _referenceId2Object.get(reference);
    }

    public void readFromStream(final ObjectInputStream objectInputStream) throws IOException {
        readContainerTypes(objectInputStream);
        readContainerInstances(objectInputStream);
        readBranches(objectInputStream);
    }

    private void readBranches(ObjectInputStream objectInputStream) throws IOException {
        // Count prefix followed by that many id and name strings; each pair is handed to the
        // package.
        final int size = objectInputStream.readInt();
        for (int i=0; i < size; i++) {
            final String branchId = objectInputStream.readUTF();
            final String branchName = objectInputStream.readUTF();
            _outermostPackage.addBranchUuid2Name(branchId, branchName);
        }
    }

    private void readContainerInstances(ObjectInputStream objectInputStream) throws IOException {
        final int containerInstanceSize = objectInputStream.readInt();
        for (int i = 0; i < containerInstanceSize; i++) {
            final int containerTypeID = objectInputStream.readInt();
            final int containerInstanceID = objectInputStream.readInt();
            final String instanceUUID = objectInputStream.readUTF();
            // Each record holds type id, instance id, UUID, then this int, which is used only when
            // a new instance must be created.
            final int lrs = objectInputStream.readInt();
            // Needs readContainerTypes to have registered this type id already; an unknown id
            // yields null and the mdfAddInstance call below would throw.
            final MContainerType<?> containerType = (MContainerType<?>) getContainerTypeReferenceId(containerTypeID);
            MContainerInstance<?> containerInstance = _outermostPackage.getReusedContainerByUUID(instanceUUID);

            // A container already known under this UUID is reused, in which case the int read
            // above is ignored.
            if (containerInstance == null) {
                containerInstance = new MContainerInstanceImpl<>(_outermostPackage, instanceUUID, lrs);
                _outermostPackage.addReusedContainer(containerInstance);
            }

            registerContainerReferenceId(containerInstanceID, containerInstance);
            // The instance is added to its type even when it was reused.
            containerType.mdfAddInstance(containerInstance);
        }
    }

    private void readContainerTypes(final ObjectInputStream objectInputStream) throws IOException {
        final int containerTypeSize = objectInputStream.readInt();
        for (int i = 0; i < containerTypeSize; i++) {

            final int containerTypeID = objectInputStream.readInt();
            final String containerTypeUUID = objectInputStream.readUTF();
            // Name, branch and revision are interned so equal strings share one instance.
            final String containerName = objectInputStream.readUTF().intern();
            String branch = null;
            // A presence boolean precedes each optional string; false leaves the value null,
            // matching what writeContainerType writes.
            if(objectInputStream.readBoolean()) {
                branch = objectInputStream.readUTF().intern();
            }
            String revision = null;
            if(objectInputStream.readBoolean()) {
                revision = objectInputStream.readUTF().intern();
            }

            // The name, branch and revision just read are applied only when no type with this UUID
            // exists yet.
            MContainerType<?> containerType = _outermostPackage.getReusableContainerByUUID(containerTypeUUID);
            if (containerType == null) {
				containerType = new MContainerTypeImpl<>(_outermostPackage, containerTypeUUID, branch, revision);
                containerType.mdfSetName(containerName);
                _outermostPackage.addReusableContainer(containerType);
            }

            // Registered whether reused or new, so the stream id always maps to the live object.
            registerContainerTypeReferenceId(containerTypeID, containerType);
        }
    }

    public MContainer<?> getContainerTypeReferenceId(final int containerTypeID) {
        return _referenceId2ContainerType.get(containerTypeID);
    }

    public void registerContainerTypeReferenceId(final int containerTypeID, final MContainerType<?> container) {
        _referenceId2ContainerType.put(containerTypeID, container);
    }

    public void registerReferenceId(final int referenceId, final Object object) {
        _referenceId2Object.put(referenceId, object);
        _objects.add(object);
    }

    public void registerContainerReferenceId(final int referenceId, final MContainerInstance<?> mdfContainer) {
        _referenceId2ContainerInstance.put(referenceId, mdfContainer);
    }

    public MContainer<?> getContainerInstanceReferenceId(int referenceId) {
        return _referenceId2ContainerInstance.get(referenceId);
    }

    public int getReferenceObjectCount() {
        // Counts distinct ids; registering the same id again overwrites its entry without raising
        // the count.
        return _referenceId2Object.size();
    }

    public Object getProxy(final int reference) {
        return _referenceId2Proxy.get(reference);
    }

    public boolean isReferenced(final Object object) {
        return _objects.contains(object);
    }

}
