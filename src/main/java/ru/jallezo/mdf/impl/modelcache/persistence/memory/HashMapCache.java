/*
 * Keeps a model cache purely in memory, storing each artifact's serialized bytes in a HashMap
 * keyed by xmi id. Writing serializes the UUID, the serialization classifier, the attributes and
 * the relations in that order. Reading decodes the same order, creates the object through the
 * outermost package with read-only mode lifted for the current thread, fills it and enlists it.
 * Most other operations are empty, return null or throw UnsupportedOperationException, and
 * isPersisted and hasTimeSliceSupport both return false. The largest xmi id written is tracked for
 * getMaxArtifactId.
 */
package ru.jallezo.mdf.impl.modelcache.persistence.memory;

import vellavex.log.Log;
import vellavex.utilities.collections.IntCollection;

import com.elredor.generalStore.model.MDFIncompatibleModelCacheException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.function.IntPredicate;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;

import ru.jallezo.mdf.ext.ISerializedModelInfoChecker;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFSerializedModelInfo;
import ru.jallezo.mdf.impl.RandomAccessModelCacheDeserializer;
import ru.jallezo.mdf.impl.RandomAccessModelCacheSerializer;
import ru.jallezo.mdf.impl.modelcache.util.ArtifactDeserializer;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.internal.modelcache.AdditionalModelInformation;
import vi.mdf.nodsl.modeling.internal.modelcache.IBranchNameHandler;
import vi.mdf.nodsl.modeling.internal.modelcache.ICachePersistence;
import vi.mdf.nodsl.modeling.internal.modelcache.IContextMappingHandler;
import vi.mdf.nodsl.modeling.internal.modelcache.IRamcStreamBulk;
import vi.mdf.nodsl.modeling.internal.modelcache.IRamcStreamHeader;
import vi.mdf.nodsl.modeling.internal.modelcache.ISanityCheckResultHandler;
import vi.mdf.nodsl.modeling.internal.modelcache.IStreamReaderPersistenceHandler;
import vi.mdf.nodsl.modeling.internal.modelcache.ModelChanges;

/**
 * Implements ICachePersistence send changes to and read changes from a simple hashmap.
 */
public class HashMapCache implements ICachePersistence
{
    private final static Comparator<String> NATURAL_ORDER = Comparator.naturalOrder();
    /**
     * Package-private and not final because cloneForTemporaryOutermost replaces a clone's map with
     * this one.
     */
    Map<String, byte[]> _xmiToInternalDataHashMap = new HashMap<>();
    private MDFOutermostPackageImpl _outermost;
    
    public HashMapCache(IInternalMDFOutermostPackage outermost)
    {
        _outermost = (MDFOutermostPackageImpl) outermost;
    }
    
    /**
     * An id with no stored bytes is skipped silently; an IOException is logged and swallowed, so
     * the caller gets no signal of failure.
     */
    public void readArtifact(String xmiId)
    {
        byte[] bs = _xmiToInternalDataHashMap.get(xmiId);
        MDFObjectImpl artifact = null;
        String uuid;
        short classifier;
        
        if (bs != null)
        {
            try (ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bs);
                 DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream))
            {
                RandomAccessModelCacheDeserializer reader =
                    new RandomAccessModelCacheDeserializer(dataInputStream, new ArtifactDeserializer.DummyProxyCreator());
                // The read order must mirror writeArtifacts: UUID string, then classifier short,
                // then attributes, then relations.
                uuid = reader.readStringAttribute();
                classifier = reader.readShortAttribute();
                // Creation runs inside a scope that lifts read-only mode for this thread, and the
                // scope is closed before attributes and relations are read.
                try (MDFAutoCloseable s1 = _outermost.execWithThreadLocalNoReadOnlyMode())
                {
                    artifact = (MDFObjectImpl) _outermost.createByClassifier(classifier, uuid, xmiId);
                }
                reader.readAttributes(artifact);
                reader.readRelations(artifact);
                _outermost.enlistArtifact(uuid, xmiId, artifact);
            }
            catch (IOException exception)
            {
                Log.logException("", exception);
            }
        }
    }

    @Override
    public void readArtifacts(Collection<String> xmiIds)
    {
        for (String xmiId : xmiIds)
        {
            readArtifact(xmiId);
        }
    }

    @Override
    public void readFullModel(String expectedModelUUID, IProgressMonitor monitor)
    {
        // Clears the root's content in context before reloading every stored id.
        _outermost.getRoot().mdfDeleteInContext();
        readArtifacts(_xmiToInternalDataHashMap.keySet());
    }

    @Override
    public void writeModelChanges(ModelChanges modelChanges, MDFSerializedModelInfo serializedModelInfo)
    {
        Collection<String> changedArtifacts = modelChanges.getChangedArtifacts();
        Collection<String> deletedArtifacts = modelChanges.getDeletedArtifacts();
        // Deletions are applied before changed artifacts are written, so an id that is both
        // deleted and changed ends up stored.
        deleteArtifacts(deletedArtifacts);
        // Each changed id is resolved to its current object in the outermost package and
        // serialized from that state.
        writeArtifacts(changedArtifacts.stream().map(xmiId -> _outermost.getElementByXmiId(xmiId)).collect(Collectors.toList()));
    }

    private void deleteArtifacts(Collection<String> xmiIds)
    {
        for (String xmiId : xmiIds)
        {
            _xmiToInternalDataHashMap.remove(xmiId);
        }
    }

    /**
     * Largest XMI id written so far, compared by length first, then as strings in natural order.
     */
    private String _maxArtifactId;
    private void writeArtifacts(Collection<MDFObject> changedMDFObjects)
    {
        for (MDFObject mdfObject : changedMDFObjects)
        {
            String uuid = mdfObject.getUUID();
            String xmiid = mdfObject.getXMIID();
            short serializationClassifier = mdfObject.mdfGetClass().mdfGetSerializationClassifier();
            try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                 DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream))
            {
                RandomAccessModelCacheSerializer writer =
                    new RandomAccessModelCacheSerializer(dataOutputStream);
                writer.writeStringAttribute(uuid);
                writer.writeShortAttribute(serializationClassifier);
                writer.writeAttributes(mdfObject);
                writer.writeRelations(mdfObject);
                // A write replaces any earlier bytes for the same xmi id.
                _xmiToInternalDataHashMap.put(xmiid, byteArrayOutputStream.toByteArray());
                // Comparing length first gives numeric order for decimal ids without leading
                // zeros: "100" beats "99" by length, and for equal lengths "120" beats "115" by
                // string order.
                if (_maxArtifactId == null || xmiid.length() > _maxArtifactId.length()
                    || (xmiid.length() == _maxArtifactId.length() && NATURAL_ORDER.compare(xmiid, _maxArtifactId) > 0))
                {
                    _maxArtifactId = xmiid;
                }
            }
            catch (IOException exception)
            {
                // A failed artifact is logged and the loop moves on to the next object.
                Log.logException("", exception);
            }
        }
    }
    
    @Override
    public void close()
    {
        // NOP
    }

    @Override
    public ICachePersistence cloneForTemporaryOutermost(IInternalMDFOutermostPackage outermostPackage)
    {
        HashMapCache tempCache = new HashMapCache(outermostPackage);
        // The clone shares the same map instance, so writes through either cache are visible to
        // both; _maxArtifactId is not copied, so the clone reports 0 until it writes.
        tempCache._xmiToInternalDataHashMap = _xmiToInternalDataHashMap;
        return tempCache;
    }

    @Override
    public int getMaxArtifactId()
    {
        try
        {
            // Integer.parseInt throws NumberFormatException for null or non-numeric ids, so
            // nothing written yet, or a non-numeric maximum, yields 0.
            return Integer.parseInt(_maxArtifactId);
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    @Override
    public boolean isPersisted()
    {
        return false;
    }

    @Override
    public void prepare(ISerializedModelInfoChecker<?> serializedModelInfoChecker, long formatVersion, long serialVersion)
            throws MDFIncompatibleModelCacheException
    {
        // NOP
    }

    @Override
    public int getElementCount()
    {
        // Counts every stored id, whether or not it has been read back into the model.
        return _xmiToInternalDataHashMap.keySet().size();
    }

    public boolean hasTimeSliceSupport()
    {
        return false;
    }

    @Override
    public Path getPath()
    {
        return null;
    }

    @Override
    public IStreamReaderPersistenceHandler createStreamReaderPersistenceHandler(IRamcStreamHeader header)
    {
        // This cache offers no stream reader handler and returns null.
        return null;
    }

    @Override
    public IBranchNameHandler getBranchNameHandler()
    {
        // Every call returns a new handler whose methods do nothing.
        return new IBranchNameHandler()
        {
            @Override
            public void writeDeltaBranchNames(Map<String, String> deltaMap) throws IOException
            {
                // NOP
            }

            @Override
            public void writeAndReplaceFullData(Map<String, String> fullMap) throws IOException
            {
                // NOP
            }

            public void streamAllBranches(OutputStream outputStream)
            {
                // NOP
            }

            @Override
            public void readBranches()
            {
                // NOP
            }
        };
    }

    @Override
    public IContextMappingHandler getContextMappingHandler()
    {
        return new IContextMappingHandler()
        {
            @Override
            public void writeDeltaContextMappings(Map<String, String> deltaMap)
                throws IOException
            {
                // NOP
            }

            @Override
            public void writeAndReplaceFullData(Map<String, String> fullMap)
                throws IOException
            {
                // NOP
            }

            public void streamAllContextMappings(OutputStream outputStream)
            {
                // NOP
            }

            @Override
            public void readContextMappings()
            {
                // NOP
            }
        };
    }

    @Override
    public void writeFullModel(MDFSerializedModelInfo modelInfos)
    {
        // Serializes every object in the root's subtree; the map is not cleared first, so entries
        // for ids outside the subtree stay.
        writeArtifacts(_outermost.getRoot().subtree().collect(Collectors.toList()));
    }

    @Override
    public void writeAllModelInformation(AdditionalModelInformation additionalModelInformation, String modelUuid)
    {
        // NOP
    }

    @Override
    public AdditionalModelInformation readAllModelInformation(String modelUuid)
    {
        return null;
    }

    @Override
    public void markInconsistent()
    {
        // NOP
    }

    @Override
    public void init()
    {
        // NOP
    }

    @Override
    public void executeSanityCheck(ISanityCheckResultHandler resultHandler)
    {
        // NOP
    }

    @Override
    public Map<String, Object> getModelCacheInfos()
    {
        return null;
    }

    public Callable<Void> createStreamReader(BlockingQueue<IRamcStreamBulk> queue, IntPredicate xmiIdPredicate, byte metaDataHint)
    {
        // Stream reading is not supported by the in-memory cache.
        throw new UnsupportedOperationException();
    }

    @Override
    public void disableOrderedArtifactsCache()
    {
        //NOP
    }

    @Override
    public IntCollection getXMIIDsOfAllContainedArtifacts()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void compressMappings(IInternalMDFOutermostPackage outermost) throws IOException
    {
        // NOP
    }
}
