/*
 * Keeps an on-disk index from artifact XMI id to the MOF type of the artifact's meta class. Each
 * meta class name gets a short key from its place in a case-insensitive sort, built once in the
 * constructor. Full writes go through AllOfTypeWriter, which takes the id-to-key map from the
 * subclass's fillXmiIdToMofType and writes one two-byte slot per id, while delta writes overwrite
 * single slots in place. Queries widen the requested type names to all transitive subtypes, turn
 * them into keys and let AllOfTypeReader find the matching XMI ids.
 */
package ru.jallezo.mdf.impl.modelcache.future;

import vellavex.log.Log;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.jmi.model.MofClass;
import javax.jmi.reflect.RefBaseObject;
import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.MDFBaseObject;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFClassImpl;
import ru.jallezo.mdf.impl.modelcache.FileWriter;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;

public abstract class AbstractAllOfTypeCache<T> extends AbstractIndex
{
    protected IInternalMDFOutermostPackage _outermost;
    protected Map<Short, T>                _mofTypeToXmiIds = new HashMap<>();

    /**
     * maps meta class name to meta class order number
     */
    private final Map<String, Short> _metaClassOrder = new HashMap<>();

    public AbstractAllOfTypeCache(IInternalMDFOutermostPackage outermost, Path folder)
    {
        // The index file path, not a directory, becomes _folder in AbstractIndex, so every reader
        // and writer built from _folder opens this file.
        super(folder.resolve("allOfType.ser"));
        _outermost = outermost;
        Collection<MofClass> allMofClasses = _outermost.getBridge().getAllMofClasses();
        List<String> qualifiedNames = allMofClasses.stream().map(mofClass -> {
            String qualifiedName = MDFObjectUtil.getQualifiedName(mofClass, _outermost);
            // Lookups in getMofTypeKey use Class.getName() values of interface classes, so only
            // names in that form can ever be found in the key table.
            return _outermost.getXMIReader().getClassClass4LocalName(qualifiedName).getName();
        }).collect(Collectors.toList());
        // Keys follow sorted position, so they do not depend on the bridge's collection order;
        // e.g. names B, a, C give a=0, B=1, C=2, and a name listed twice keeps the later index.
        List<String> collect = qualifiedNames.stream().sorted(String.CASE_INSENSITIVE_ORDER::compare).collect(Collectors.toList());
        int i = 0;
        for (String mofClass : collect)
        {
            _metaClassOrder.put(mofClass, (short) i);
            i++;
        }
    }

    /**
     * Adds the MOF type of the given artifact to the cache.
     *
     * @param artifact artifact to be added to MOF cache
     */
    public void addMofType(MDFObject artifact)
    {
        // Throws IllegalArgumentException for an unknown interface class and NumberFormatException
        // if the XMI id is not a decimal int.
        short metaClassKey = getMetaClassKey(artifact);
        addMofType(Integer.valueOf(artifact.getXMIID()), metaClassKey);
    }

    private short getMetaClassKey(MDFObject artifact)
    {
        MDFClass<? extends MDFObject> mdfGetClass = artifact.mdfGetClass();
        Class<?> mdfGetInterfaceClass = mdfGetClass.mdfGetInterfaceClass();
        return getMofTypeKey(mdfGetInterfaceClass.getName());
    }

    /**
     * Subclasses implement cache functionality to store a mapping from XMI ID to MOF type.
     *
     * @param xmiId        xmi id of new artifact
     * @param metaClassKey type key for related mof type of artifacts' meta class
     */
    public abstract void addMofType(int xmiId, short metaClassKey);


    public Collection<String> getAllOfType(Collection<String> typeNames)
    {
        // Widening to subtypes first means a query for a supertype also finds instances of each of
        // its known subtypes.
        Set<Short> metaClassKeys = getMetaClassKeys(typeNames);
        try (AllOfTypeReader<T> allOfTypeReader = new AllOfTypeReader<>(_folder))
        {
            return allOfTypeReader.getXmiIdsOfType(metaClassKeys);
        }
        catch (IOException e)
        {
            // The failure is logged and then rethrown unchecked, so callers handle no checked
            // exception.
            Log.logException("", e);
            throw new UncheckedIOException(e);
        }
    }

    protected Set<Short> getMetaClassKeys(Collection<String> typeNames)
    {
        // Duplicate keys collapse in the set, and any name missing from the key table aborts the
        // whole call with IllegalArgumentException.
        return getAllSubTypes(typeNames).stream().map(this::getMofTypeKey).collect(Collectors.toSet());
    }

    @Override
    protected AllOfTypeWriter<T> getWriter(Path folder) throws IOException
    {
        // Receives _folder, which here is the allOfType.ser file path, and this cache as the
        // source of the key map.
        return new AllOfTypeWriter<>(folder, this);
    }

    @Override
    protected AllOfTypeReader<T> getReader(Path folder) throws IOException
    {
        return new AllOfTypeReader<>(folder);
    }


    private short getMofTypeKey(String mdfGetQualifiedType)
    {
        Short metaClassKey = _metaClassOrder.get(mdfGetQualifiedType);
        if (metaClassKey == null)
        {
            throw new IllegalArgumentException("no meta class key existing for type " + mdfGetQualifiedType);
        }
        return metaClassKey;
    }


    private Collection<String> getAllSubTypes(Collection<String> typeNames)
    {
        Collection<String> subTypes = new HashSet<>();
        try
        {
            for (String mdfGetQualifiedType : typeNames)
            {
                // subtypes not available in mdf meta model, therefore the subtypes are searched
                // for the specified mof type.
                Class<?> classForName = _outermost.getBridge().getClassForName(mdfGetQualifiedType);
                // The bridge's Java class leads to its MDF meta object, whose reflective meta
                // object is the MofClass that lists its direct subtypes.
                MDFBaseObject metaObject = _outermost.getMetaObject((Class<? extends RefBaseObject>) classForName);
                RefObject refMetaObject = ((MDFClass) metaObject).refMetaObject();
                // The requested type itself stays in the result beside its subtypes.
                subTypes.add(mdfGetQualifiedType);
                collectSubtypes((MofClass) refMetaObject, subTypes);
            }
        }
        catch (ClassNotFoundException e)
        {
            // A name with no class ends the loop here, and the types collected before it are still
            // returned.
            Log.logException("", e);
        }
        return subTypes;
    }

    private void collectSubtypes(MofClass mofClass, Collection<String> subTypes)
    {
        Collection<MofClass> directSubTypes = mofClass.getSubtypes();
        for (MofClass subType : directSubTypes)
        {
            RefBaseObject metaObject = _outermost.getMetaObject(subType);
            // add returns false for a name already present, which stops recursion into a branch
            // reached a second time, as with a shared subtype.
            if (subTypes.add(((MDFClassImpl) metaObject).mdfGetInterfaceClass().getName()))
            {
                collectSubtypes(subType, subTypes);
            }
        }
    }

    private static class AllOfTypeWriter<T> extends AbstractIndexWriter<AbstractAllOfTypeCache<T>>
    {
        private final AbstractAllOfTypeCache<T> _allOfTypeCache;
        private final Path                      _path;

        public AllOfTypeWriter(Path path, AbstractAllOfTypeCache<T> allOfTypeCache)
        {
            _path = path;
            _allOfTypeCache = allOfTypeCache;
        }

        @Override
        public void writeIndex(AbstractIndex index, int maxArtifactId) throws IOException
        {
            // The subclass supplies the id-to-key map; the index argument is not consulted.
            Map<Integer, Short> xmiIdToMofType = _allOfTypeCache.fillXmiIdToMofType();
            try (DataOutputStream output = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(_path))))
            {
                // Slot n holds the key of XMI id n at byte offset (n-1)*2, and ids without an
                // entry get -1; e.g. maxArtifactId 3 with only id 2 known writes -1, key, -1 in
                // six bytes.
                for (int i = 1; i <= maxArtifactId; i++)
                {
                    Short mofType = xmiIdToMofType.get(i);
                    if (mofType == null)
                        output.writeShort(-1);
                    else
                        output.writeShort(mofType);
                }
            }
        }

        @Override
        public void writeDeltaIndex(AbstractIndex index, Collection<MDFObject> changedArtifacts, Collection<String> deletedArtifacts) throws IOException
        {
            // One two-byte buffer is reused for every slot; ByteBuffer is big-endian by default,
            // matching DataOutputStream in writeIndex.
            ByteBuffer byteBuffer = ByteBuffer.allocate(2);
            try (FileWriter writer = FileWriter.writeOnly(_path))
            {
                // Deletions are written before changes, so an id found in both lists ends up with
                // its new key.
                for (String deletedXmiId : deletedArtifacts)
                {
                    byteBuffer.clear();
                    byteBuffer.putShort((short) -1);
                    byteBuffer.flip();
                    int deletedIndex = Integer.parseInt(deletedXmiId);
                    // Same slot layout as writeIndex: XMI id 5 lands at byte offset 8.
                    writer.writeToChannel(byteBuffer.array(), (deletedIndex - 1) * 2L, byteBuffer.capacity());
                }
                for (MDFObject artifact : changedArtifacts)
                {
                    byteBuffer.clear();
                    // Throws IllegalArgumentException before anything is written for this artifact
                    // if its type has no key.
                    Short metaClassKey = _allOfTypeCache.getMetaClassKey(artifact);
                    byteBuffer.putShort(metaClassKey);
                    byteBuffer.flip();
                    int index1 = Integer.parseInt(artifact.getXMIID());
                    writer.writeToChannel(byteBuffer.array(), (index1 - 1) * 2L, byteBuffer.capacity());
                }
            }
        }
    }

    public Map<String, Short> getMofTypeIndex()
    {
        // Read-only view, so callers cannot change the keys that the stored file depends on.
        return Collections.unmodifiableMap(_metaClassOrder);
    }

    public short getMetaClassKey(int xmiId)
    {
        throw new UnsupportedOperationException();
    }

    public List<Short> getXmiIdToMofType()
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Ids absent from the returned map are written as -1 by a full index write.
     */
    protected abstract Map<Integer, Short> fillXmiIdToMofType();
}
