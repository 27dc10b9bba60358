/*
 * Takes bulks of serialized artifacts read from a stream and writes each bulk's bytes into the
 * data file at a block chosen by the model cache index. It then records each artifact's xmi id and
 * storage position in that index. Each handleBulk call writes the bytes first and indexes them
 * second, and every indexed id is collected in _newArtifacts. internalFinish rewrites artifacts
 * flagged with invisible reuses, then stores the max artifact id and the current file length in
 * the index. Finally it writes either a delta index of the collected ids or the full index, judged
 * against the element count taken at construction.
 */
package ru.jallezo.mdf.impl.modelcache.persistence.file;

import vellavex.utilities.ISafeAutoCloseable;
import vellavex.utilities.collections.IntCollection;
import vellavex.utilities.io.ByteBufferInputStream;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collection;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFSerializedModelInfo;
import ru.jallezo.mdf.impl.modelcache.MetaData;
import ru.jallezo.mdf.impl.modelcache.MetaDataReader;
import ru.jallezo.mdf.impl.modelcache.RamcStreamHeader;
import ru.jallezo.mdf.impl.modelcache.StoragePosition;
import ru.jallezo.mdf.impl.modelcache.streamreader.AbstractBulkConsumer;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.internal.modelcache.IReadBulk;
import vi.mdf.nodsl.modeling.internal.modelcache.IStreamReaderPersistenceHandler;
import vi.mdf.nodsl.modeling.internal.modelcache.ModelChanges;
import vi.mdf.nodsl.modeling.internal.serialization.SerializationConfigFactory;
import vi.mdf.nodsl.modeling.internal.serialization.SerializationConfiguration;

/**
 * @see IStreamReaderPersistenceHandler
 */
public class StreamReaderPersistenceHandler extends AbstractBulkConsumer implements IStreamReaderPersistenceHandler
{
    private Path _dataFile;
    private RamcFilePersistenceManager _persistenceManager;
    private RamcStreamHeader _header;
    private MetaDataReader _metaDataReader;
    private IInternalMDFOutermostPackage _outermostPackage;
    /**
     * Xmi ids indexed by this handler, appended in addToIndex; it is both the payload of a delta
     * index write and the numerator of the delta-versus-full heuristic.
     */
    private IntCollection _newArtifacts = new IntCollection();
    /**
     * Index element count taken before any bulk is handled, so the artifacts added later do not
     * inflate the baseline that writeIndexAsDelta compares against.
     */
    private int _oldElementCount;

    public StreamReaderPersistenceHandler(IInternalMDFOutermostPackage outermost,
        RamcFilePersistenceManager persistenceManager, RamcStreamHeader header)
    {
        this._outermostPackage = outermost;
        this._header = header;
        this._persistenceManager = persistenceManager;
        _dataFile = _persistenceManager.getDataFile();
        // Decodes each artifact's metadata record in the layout selected by the header's metadata
        // hint.
        _metaDataReader = new MetaDataReader(_header.getMetaDataHint());
        _oldElementCount = _persistenceManager.getModelCacheIndex().getElementCount();
    }
    
    @Override
    protected void handleBulk(IReadBulk bulk) throws IOException
    {
        // The length is measured before writing, so it tells whether the chosen block is the old
        // end of file (append) or a reused block inside the file.
        long fileLength = _dataFile.toFile().length();
        int writtenLength = bulk.getLength(); // length of data written to data file
        AbstractModelCacheIndex modelCacheIndex = _persistenceManager.getModelCacheIndex();
        // The index picks where the bulk goes; a returned position equal to fileLength means
        // append, anything else means a reused block that may be larger than needed.
        StoragePosition freePosition = modelCacheIndex.findFreePosition(writtenLength);
        writeToCacheFile(bulk, freePosition._position);
        addToIndex(bulk, freePosition._position);
        // Only a reused block can leave an unused tail; appending at the old end leaves nothing to
        // give back.
        if (freePosition._position != fileLength)
        {
            addRemainingFreePosition(fileLength, writtenLength, modelCacheIndex, freePosition);
        }
    }
    
    private void addRemainingFreePosition(long fileLength, int writtenLength,
        AbstractModelCacheIndex modelCacheIndex, StoragePosition freePosition)
    {
        // Example: free block at 100 with length 50 and a 30-byte bulk gives a leftover at 130 of
        // length 20; with fileLength 140 the clamp cuts it to 10, and a result of zero or less
        // adds no block.
        long start = freePosition._position + writtenLength;
        int length = freePosition._length - writtenLength;
        length = (int) Math.min(length, fileLength - start);
        if (length > 0)
        {
            modelCacheIndex.addFreeBlock(new StoragePosition(start, length));
        }
    }

    /**
     * Writes the whole bulk buffer at the given offset, which is the chosen block's start rather
     * than necessarily the file's length.
     */
    private void writeToCacheFile(IReadBulk bulk, long fileLength) throws IOException
    {
        ByteBuffer buffer = bulk.getBuffer();
        // Rewinding makes the write start at byte 0 of the bulk whatever was read from the buffer
        // before; it runs up to the buffer's limit.
        buffer.position(0);
        // WRITE without CREATE requires the data file to exist already; FileChannel.open throws
        // NoSuchFileException otherwise.
        try (FileChannel channel = FileChannel.open(_dataFile, StandardOpenOption.WRITE))
        {
            channel.position(fileLength);
            channel.write(buffer);
        }
    }

    // add the artifacts positions from the read bulk to the model cache index
    private void addToIndex(IReadBulk bulk, long fileLength) throws IOException
    {
        int artifactCount = bulk.getArtifactCount();
        ByteBuffer metaBuffer = bulk.getMetaBuffer();
        metaBuffer.position(0);
        AbstractModelCacheIndex modelCacheIndex = _persistenceManager.getModelCacheIndex();
        // Artifacts lie back to back in the bulk in metadata order, so each position is the
        // previous one plus its length, e.g. offset 1000 with lengths 40 and 60 gives 1000 and
        // 1040.
        long pos = fileLength;
        try (DataInputStream dis = new DataInputStream(new ByteBufferInputStream(metaBuffer)))
        {
            // One MetaData instance is refilled by each read instead of allocating per artifact.
            MetaData metaData = new MetaData();
            for (int i = 0; i < artifactCount; i++)
            {
                _metaDataReader.read(dis, metaData);
                int xmiId = metaData.getXmiId();
                int length = metaData.getLength();

                StoragePosition sp = new StoragePosition(pos, length);
                modelCacheIndex.addStoragePosition(xmiId, sp);
                _newArtifacts.add(xmiId);
                pos += length;
            }
        }
    }
    
    @Override
    protected void internalFinish()
    {
        try
        {
            // The header's model info only supplies the UUID for the serialization config; the
            // info actually written to the index comes from the outermost package for that config.
            MDFSerializedModelInfo serializedModelInfos = this._header.getSerializedModelInfos();
            String modelUUID = serializedModelInfos.getModelUUID();
            SerializationConfiguration config =
                SerializationConfigFactory.build(modelUUID, this._outermostPackage);
            //Sets the correct serialized model info as marker in the cached serialized model information
            serializedModelInfos =
                ((MDFOutermostPackageImpl) this._outermostPackage).getSerializedModelInfo(config);
            // Runs before the file length is recorded, so whatever this write adds to the data
            // file is included in the stored length.
            writeArtifactsWithInvisibleReuses(serializedModelInfos);
            //Sets the actual positions determined in this stream reader instance to the cache index and writes them to a file
            this._persistenceManager.getModelCacheIndex()
                .setMaxArtifactId(this._header.getMaxArtifactId());
            this._persistenceManager.getModelCacheIndex()
                .setCurrentFileLength(this._dataFile.toFile().length());
            if(writeIndexAsDelta())
            {
                // Only the delta write is wrapped in the index's write transaction, which is
                // closed once the delta file is written.
                try (ISafeAutoCloseable s1 = this._persistenceManager.getModelCacheIndex().writeTransaction())
                {
                    this._persistenceManager.getModelCacheIndex().writeDeltaIndexFile(this._newArtifacts, serializedModelInfos);            
                }
            }
            else
            {
                this._persistenceManager.getModelCacheIndex().writeIndexFile(serializedModelInfos);
            }
        }
        catch (IOException exception)
        {
            // internalFinish declares no checked exception, so I/O failures surface as
            // UncheckedIOException.
            throw new UncheckedIOException(exception);
        }
    }

    /**
     * Example: with 1000 old elements, 249 new ones give 0.249 and a delta write, while 250 give a
     * full write; with 0 old elements the full index is always written and the division is never
     * reached.
     */
    private boolean writeIndexAsDelta()
    {
        // Heuristic: if the amount of new elements is smaller than a quarter of the existing elements, write as delta
        // otherwise write as full
        if (_oldElementCount > 0 && (double) _newArtifacts.size() / _oldElementCount < 0.25)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Collects the header's invisible-reuse ids that still resolve to an element in the outermost
     * package and writes them as changed artifacts; nothing is written when none resolve.
     */
    private void writeArtifactsWithInvisibleReuses(MDFSerializedModelInfo serializedModelInfos) throws IOException
    {
        Collection<Integer> hasInvisibleReuses = _header.getHasInvisibleReuses();
        ModelChanges modelChanges = new ModelChanges();
        for (Integer xmiId : hasInvisibleReuses)
        {
            // The header holds these ids as integers, but package lookup and ModelChanges use the
            // string form.
            String xmiIdString = String.valueOf(xmiId);
            MDFObject elementByXmiId = _outermostPackage.getElementByXmiId(xmiIdString);
            if (elementByXmiId != null)
            {
                modelChanges.addChangedArtifact(xmiIdString);
            }
        }
        if (!modelChanges.isEmpty())
        {
            _persistenceManager.writeModelChanges(modelChanges, serializedModelInfos);
        }
    }
}
