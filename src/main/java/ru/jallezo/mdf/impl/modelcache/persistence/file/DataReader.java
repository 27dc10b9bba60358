/*
 * Walks the queued storage regions of the data file, maps each region read-only and reads
 * artifacts stored back to back. Free blocks recorded in the index are skipped, and so are
 * artifacts matched by the skip predicate; the rest are handed to a pipeline supplier.
 * _currentPosition follows the absolute file offset alongside the buffer position, so free-block
 * offsets can be compared. The supplier is closed whether reading succeeds or fails.
 */
package ru.jallezo.mdf.impl.modelcache.persistence.file;

import vellavex.uuid.ComposedUUIDWrapper;

import com.elredor.generalStore.model.GMDObject;

import java.io.DataInput;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Queue;
import java.util.function.Predicate;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.modelcache.FileReader;
import ru.jallezo.mdf.impl.modelcache.StoragePosition;
import ru.jallezo.mdf.impl.modelcache.streamreader.ProxyCreator;

/**
 * Reads the artifacts stored at the given positions of the data file. Free blocks that have yet to be overwritten
 * are skipped (as they are still part of .ramc but not part of the model).
 */
class DataReader
{
    private final ArtifactReader               _artifactReader;
    /**
     * Absolute file offset of the next unread byte; it is compared with free-block offsets and
     * reported in error messages.
     */
    private long                               _currentPosition;
    private final Queue<StoragePosition>       _freeBlocks;
    /**
     * The free block being watched for; blocks are taken from the head of _freeBlocks as reading
     * moves forward.
     */
    private StoragePosition                    _nextFreePosition;
    private final Predicate<String>            _artifactsToSkip;
    private final Queue<StoragePosition>       _storagePositions;
    private final ProxyCreator                 _proxyCreator;
    private final RamcPipeline.PipelineSupplier _supplier;
    private final boolean                      _containerSupport;

    /**
     * Creates a data reader. This reader reads all artifacts from the given data file, skipping all the artifacts that
     * are lying on free space in the file.
     */
    public DataReader(RamcPipeline p_pipeline,ArtifactReader p_artifactReader, Queue<StoragePosition> p_storagePositions,
            Predicate<String> p_artifactsToSkip, ProxyCreator p_proxyCreator)
    {
        _artifactReader = p_artifactReader;
        _storagePositions = p_storagePositions;
        _artifactsToSkip = p_artifactsToSkip;
        _proxyCreator = p_proxyCreator;
        _freeBlocks = _artifactReader._modelCacheIndex.getFreeBlocksInDataFile();
        _supplier  = p_pipeline.createSupplier();
        // Read once and used to decide whether a composed UUID wrapper is built for each artifact.
        _containerSupport = p_artifactReader._outermost.hasReusableContainerSupport();
                
    }

    public void read() throws Exception
    {
        try (FileReader fileReader = new FileReader(_artifactReader._path))
        {
            readArtifacts(fileReader.getFileChannel());
        }
        finally
        {
            _supplier.close();
        }
    }

    private void readArtifacts(FileChannel p_fileReader) throws IOException
    {
        StoragePosition positionToRead;

        while ((positionToRead = _storagePositions.poll()) != null)
        {
            // Each region is mapped on its own, so the file offset restarts at the region's start.
            _currentPosition = positionToRead._position;
            ByteBuffer buffer = p_fileReader.map(FileChannel.MapMode.READ_ONLY, positionToRead._position,
                    positionToRead._length);
            DataInput dataInput = new ByteBufferDataInput(buffer);

            // A region may begin on a free block, so free space is skipped before the first
            // artifact is read.
            skipEmpty(buffer);
            while (buffer.hasRemaining())
            {
                readArtifact(dataInput, buffer);
                skipEmpty(buffer);
            }
        }
    }

    /**
     * Each record starts with a UTF UUID and an int XMIID, followed by the body that the artifact
     * reader consumes.
     */
    private void readArtifact(DataInput p_dataInput, ByteBuffer p_buffer) throws IOException
    {
        int position = p_buffer.position();
        String xmiId = null;
        try
        {
            String uuid = p_dataInput.readUTF();
            xmiId = String.valueOf(p_dataInput.readInt());
            if (_artifactsToSkip != null && _artifactsToSkip.test(xmiId))
            {
                // jump to the end of the artifact using its indexed length
                StoragePosition artifactIndex = _artifactReader._modelCacheIndex
                        .getArtifactIndex(Integer.parseInt(xmiId));
                // Moves to the artifact's end using its indexed length; for example, a start at
                // 10, a header that took 20 bytes and a length of 100 give 30 + (100 - 20) = 110.
                p_buffer.position(p_buffer.position() + (artifactIndex._length - (p_buffer.position() - position)));
            }
            else
            {
                MDFObject artifact = _artifactReader.deserializeArtifact(p_dataInput, uuid, xmiId, _proxyCreator);
                ((GMDObject)artifact).setInScope(true);
                offerReadArtifact(artifact, uuid, xmiId);
            }
        }
        catch (RuntimeException | IOException ex)
        {
            // When the failure came before the XMIID was read, the index is searched by offset;
            // _currentPosition still points at the artifact start because it only moves after
            // success.
            String erroneousXmiid = xmiId != null ? xmiId : findXmiidForPosition(_currentPosition);
            throw new IOException(
                    String.format("failed to deserialize artifact @ %d (XMIID: %s)", _currentPosition, erroneousXmiid),
                    ex);
        }
        // The file offset moves by exactly the bytes this artifact consumed or skipped.
        _currentPosition += (p_buffer.position() - position);
    }

    private void offerReadArtifact(MDFObject artifact, String uuid, String xmiId)
    {
       ComposedUUIDWrapper composedUuid = _containerSupport ? new ComposedUUIDWrapper(uuid) : null;
       _supplier.offerReadArtifact(new FullModelReader.ReadArtifact(artifact, uuid, xmiId, composedUuid));
    }

    /**
     * Searches the {@link IModelCacheIndex} for the XMIID of the artifact stored at the given data file position.
     * Returns the XMIID if found, otherwise the string {@code "[not in index]"}.
     *
     * @param p_currentPosition the artifact position for which the XMIID is searched
     */
    private String findXmiidForPosition(long p_currentPosition)
    {
        IModelCacheIndex index = _artifactReader._modelCacheIndex;
        // Scans every id from 0 through the maximum, inclusive, so the cost grows with the size of
        // the index.
        for (int xmiid = 0; xmiid <= index.getMaxArtifactId(); xmiid++)
        {
            StoragePosition sp = _artifactReader._modelCacheIndex.getArtifactIndex(xmiid);
            if (sp != null && sp._position == p_currentPosition)
            {
                return String.valueOf(xmiid);
            }
        }

        return "[not in index]";  //$NON-NLS-1$
    }

    private void skipEmpty(ByteBuffer p_buffer)
    {
        // Drops free blocks that start before the current offset; for example, at offset 500,
        // blocks at 100 and 300 are discarded and a block at 700 becomes the one watched for.
        while (!_freeBlocks.isEmpty()
                && (_nextFreePosition == null || _nextFreePosition._position < _currentPosition))
        {
            _nextFreePosition = _freeBlocks.poll();
        }

        // Adjacent free blocks are skipped one after another as long as each one starts exactly at
        // the current offset.
        while (_nextFreePosition != null && _currentPosition == _nextFreePosition._position)
        {
            advancePosition(p_buffer, _nextFreePosition._length);
            _nextFreePosition = _freeBlocks.poll();
        }
    }

    private void advancePosition(ByteBuffer p_buffer, int p_advance)
    {
        _currentPosition += p_advance;
        // The file offset moves by the full block length, but the buffer only moves up to its
        // limit; for 10 bytes remaining and a block of 50, the buffer ends at its limit while the
        // offset grows by 50.
        int bufferAdvance = Math.min(p_advance, p_buffer.remaining());
        p_buffer.position(p_buffer.position() + bufferAdvance);
    }

}
