/*
 * Writes and reads the header that precedes a cached model stream. The read methods consume fields
 * in exactly the order the write methods produce them: model info, additional scope roots, the
 * invisible artifact collections, then cache info. writeStreamHeader takes its values from the
 * scope collection, artifact filter and model info. readStreamHeader fills a new instance whose
 * getters expose the decoded values. Each step wraps the same stream in a fresh DataOutputStream,
 * ObjectOutputStream or matching input stream, so a reader must start at the first header byte and
 * consume the four parts in sequence.
 */
package ru.jallezo.mdf.impl.modelcache;

import vellavex.log.Log;
import vellavex.mdf.dblayer.IModelInfo;
import vellavex.mdf.scope.IScopeCollection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;

import ru.jallezo.mdf.impl.MDFSerializedModelInfo;
import ru.jallezo.mdf.impl.SerializationVersion;

import vi.mdf.nodsl.modeling.internal.modelcache.IArtifactFilter;
import vi.mdf.nodsl.modeling.internal.modelcache.IRamcStreamHeader;

public class RamcStreamHeader implements IRamcStreamHeader
{

    /**
     * Holds the format version, serial version id, next numeric id and model UUID read from the
     * header.
     */
    private MDFSerializedModelInfo _serializedModelInfos;
    private Collection<Integer> _invisibleArtifacts;
    private Collection<Integer> _hasInvisibleReuses;
    /**
     * Decimal strings rebuilt from the ints in the header, so an id written as "007" comes back as
     * "7".
     */
    private Collection<String> _additionalScopeRoots;
    private int _maxArtifactId;
    /**
     * Filled from the count of relevant visible artifacts that the filter reported at write time.
     */
    private int _transferredArtifacts;
    private byte _metaDataHint;

    public byte getMetaDataHint()
    {
        return _metaDataHint;
    }

    public int getMaxArtifactId()
    {
        return _maxArtifactId;
    }

    public int getTransferredArtifacts()
    {
        return _transferredArtifacts;
    }

    public Collection<Integer> getInvisibleArtifacts()
    {
        return _invisibleArtifacts;
    }

    public Collection<Integer> getHasInvisibleReuses()
    {
        return _hasInvisibleReuses;
    }

    public MDFSerializedModelInfo getSerializedModelInfos()
    {
        return _serializedModelInfos;
    }

    public Collection<String> getAdditionalScopeRoots()
    {
        return _additionalScopeRoots;
    }

    public static void writeStreamHeader(OutputStream outputStream, SerializationVersion serializationVersion, long nextFreeNumericID,
            IScopeCollection scopeCollection, IArtifactFilter filter, IModelInfo modelInfo, byte metaDataHint, int maxArtifactId) throws IOException
    {
        writeModelInfo(modelInfo, serializationVersion, nextFreeNumericID, outputStream);
        writeScopeInformation(scopeCollection, outputStream);
        writeInvisibleArtifacts(filter, outputStream);
        // Counted here and stored last; it is read back through getTransferredArtifacts.
        final int artifactSize = filter.getAllRelevantVisible().size();

        writeCacheInfo(metaDataHint, maxArtifactId, artifactSize, outputStream);
    }

    private static void writeCacheInfo(byte metaDataHint, int maxArtifactId, int artifactSize, OutputStream stream) throws IOException
    {
        DataOutputStream dos = new DataOutputStream(stream);
        // Layout is one byte followed by two 4-byte big-endian ints, nine bytes in all.
        dos.writeByte(metaDataHint);
        dos.writeInt(maxArtifactId);
        dos.writeInt(artifactSize);
    }

    private static void writeModelInfo(IModelInfo modelInfo, SerializationVersion serializationVersion, long nextFreeNumericID, OutputStream stream)
            throws IOException
    {
        DataOutputStream dos = new DataOutputStream(stream);
        // Three 8-byte longs, then the UUID in modified UTF-8 behind a two-byte length prefix.
        dos.writeLong(serializationVersion.getSeralizationFormatVersion());
        dos.writeLong(serializationVersion.getSerialVersionId());
        dos.writeLong(nextFreeNumericID);
        dos.writeUTF(modelInfo.getModelUUID());
    }

    private static void writeScopeInformation(IScopeCollection scopeCollection, OutputStream outputStream) throws IOException
    {
        Collection<String> additionalScopeRoots = scopeCollection.getAdditionalScopeRoots();
        DataOutputStream oos = new DataOutputStream(outputStream);
        // The count comes first, then each root as an int; a root id that is not a decimal int
        // throws NumberFormatException partway through.
        oos.writeInt(additionalScopeRoots.size());
        for(String xmiId : additionalScopeRoots)
        {
            oos.writeInt(Integer.parseInt(xmiId));
        }
    }

    private static void writeInvisibleArtifacts(IArtifactFilter filter, OutputStream outputStream) throws IOException
    {
        // Both collections go through Java serialization, so their classes must be serializable
        // and must be present when reading.
        ObjectOutputStream oos = new ObjectOutputStream(outputStream);

        oos.writeObject(filter.getInvisible());
        oos.writeObject(filter.getInvisibleReuses());
    }

    public static RamcStreamHeader readStreamHeader(InputStream inputStream) throws IOException
    {
        // Fields are filled step by step in write order; a stream that ends early fails with an
        // EOFException from the data reads.
        RamcStreamHeader streamHeader = new RamcStreamHeader();

        readModelInfo(inputStream, streamHeader);
        readScopeInformation(inputStream, streamHeader);
        readInvisibleArtifacts(inputStream, streamHeader);

        readCacheInfo(inputStream, streamHeader);

        return streamHeader;
    }

    private static void readCacheInfo(InputStream inputStream, RamcStreamHeader streamHeader) throws IOException
    {
        DataInputStream dis = new DataInputStream(inputStream);

        streamHeader._metaDataHint = dis.readByte();
        streamHeader._maxArtifactId = dis.readInt();
        streamHeader._transferredArtifacts = dis.readInt();
    }

    private static void readModelInfo(InputStream inputStream, RamcStreamHeader streamHeader) throws IOException
    {
        DataInputStream dis = new DataInputStream(inputStream);
        MDFSerializedModelInfo modelInfo = new MDFSerializedModelInfo();
        modelInfo.setSerializationFormatVersion(dis.readLong());
        modelInfo.setSerialVersionID(dis.readLong());
        modelInfo.setNextNumericId(dis.readLong());
        modelInfo.setModelUUID(dis.readUTF());

        streamHeader._serializedModelInfos = modelInfo;
    }

    private static void readScopeInformation(InputStream inputStream, RamcStreamHeader streamHeader) throws IOException
    {
        DataInputStream dis = new DataInputStream(inputStream);

        // A negative count makes the ArrayList constructor throw IllegalArgumentException.
        int size = dis.readInt();
        ArrayList<String> scopeRootXmiIds = new ArrayList<>(size);
        for(int i = 0; i < size; i++)
        {
            scopeRootXmiIds.add(String.valueOf(dis.readInt()));
        }
        streamHeader._additionalScopeRoots = scopeRootXmiIds;
    }

    @SuppressWarnings("unchecked")
    private static void readInvisibleArtifacts(InputStream inputStream, RamcStreamHeader streamHeader) throws IOException
    {
        ObjectInputStream ois = new ObjectInputStream(inputStream);
        try
        {
            // Unchecked casts: the element type is not checked here, so a mismatch only shows up
            // when the elements are used.
            streamHeader._invisibleArtifacts = (Collection<Integer>) ois.readObject();
            streamHeader._hasInvisibleReuses = (Collection<Integer>) ois.readObject();
        }
        catch(ClassNotFoundException e)
        {
            // A missing class is logged and rethrown as an unchecked RuntimeException instead of
            // an IOException.
            Log.logException("", e);
            //should not happen
            throw new RuntimeException(e);
        }
    }

}
