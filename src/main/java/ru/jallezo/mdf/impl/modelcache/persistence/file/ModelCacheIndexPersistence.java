/*
 * Stores the artifact index in a memory-mapped file: byte 0 is a consistency flag, header data
 * written through IndexHeader lies before offset 2048, and artifact id n has a 12-byte record at
 * 2048 + (n - 1) * 12 holding a long position and an int length, all zeros when there is no entry.
 * Both write methods grow the mapping so the highest id fits, raise the flag, write entries and
 * header, then lower or restore the flag, so an interrupted write leaves the flag set.
 */
package ru.jallezo.mdf.impl.modelcache.persistence.file;

import vellavex.utilities.ISafeAutoCloseable;
import vellavex.utilities.collections.IntCollection;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.PrimitiveIterator;

import ru.jallezo.mdf.impl.MDFSerializedModelInfo;
import ru.jallezo.mdf.impl.modelcache.StoragePosition;

public class ModelCacheIndexPersistence implements ISafeAutoCloseable
{

    private static final int MIN_EXPAND_SIZE = 262144;

    /**
     * A long position (8 bytes) plus an int length (4 bytes).
     */
    public static final int ARTIFACT_SIZE = 12;

    private ExtendedMappedByteBuffer2 _mappedIndex;

    public ModelCacheIndexPersistence(Path path, int initialSize)
    {
        path.toFile().getParentFile().mkdirs();
        try
        {
            FileChannel channel = FileChannel.open(path,
                StandardOpenOption.READ,
                StandardOpenOption.WRITE,
                StandardOpenOption.CREATE);
            // Sized for initialSize records, e.g. 100 ids give 2048 + 1200 = 3248 bytes.
            _mappedIndex = new ExtendedMappedByteBuffer2(channel, requiredFileLength(initialSize));
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    @Override public void close()
    {
        try
        {
            _mappedIndex.close();
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    public synchronized void writeFullIndex(IModelCacheIndex modelCacheIndex, MDFSerializedModelInfo modelInfos)
    {
        assureFileLength(modelCacheIndex.getMaxArtifactId());
        setInconsistent(true);
        // Id 0 has no slot; writing starts at id 1, and missing ids are written as zeros.
        for (int index = 1; index <= modelCacheIndex.getMaxArtifactId(); index++)
        {
            StoragePosition artifactIndex = modelCacheIndex.getArtifactIndex(index);
            writeIndex(index, artifactIndex);
        }
        writeHeader(modelCacheIndex, modelInfos);
        // Cleared regardless of the flag's state before this full write.
        setInconsistent(false);
    }

    public synchronized void writeDeltaIndex(
        IModelCacheIndex modelCacheIndex, IntCollection dirtyArtifacts, MDFSerializedModelInfo modelInfos)
    {
        assureFileLength(modelCacheIndex.getMaxArtifactId());
        boolean wasInconsistent = isInconsistent();
        setInconsistent(true);
        PrimitiveIterator.OfInt primitiveIterator = dirtyArtifacts.primitiveIterator();
        while (primitiveIterator.hasNext())
        {
            int index = primitiveIterator.nextInt();
            StoragePosition artifactIndex = modelCacheIndex.getArtifactIndex(index);
            writeIndex(index, artifactIndex);
        }
        writeHeader(modelCacheIndex, modelInfos);
        // Restores the earlier state, so a file already marked inconsistent stays marked after a
        // delta write.
        setInconsistent(wasInconsistent);
    }

    public synchronized boolean isInconsistent()
    {
        // Moves the buffer's shared position, which is why these methods are synchronized.
        _mappedIndex.position(0L);
        if (_mappedIndex.get() != 0)
        {
            return true;
        }
        return false;
    }

    public synchronized void setInconsistent(boolean inconsistent)
    {
        _mappedIndex.position(0L);
        _mappedIndex.put(inconsistent ? (byte)1 : (byte)0);
    }

    private void writeHeader(IModelCacheIndex modelCacheIndex, MDFSerializedModelInfo modelInfos)
    {
        IndexHeader.writeHeader(_mappedIndex.getHeaderMapping(), modelInfos, modelCacheIndex);
    }

    private void writeIndex(int index, StoragePosition artifactIndex)
    {
        // entries follow a 2048 byte header
        _mappedIndex.position(2048L + (index - 1) * (long)ARTIFACT_SIZE);
        if (artifactIndex == null)
        {
            _mappedIndex.putLong(0L);
            _mappedIndex.putInt(0);
        }
        else
        {
            _mappedIndex.putLong(artifactIndex._position);
            _mappedIndex.putInt(artifactIndex._length);
        }
    }

    private void assureFileLength(int lastIndex)
    {
        long currentLength = _mappedIndex.capacity();
        long neededLength = requiredFileLength(lastIndex);
        if (currentLength < neededLength)
        {
            // create a greater file
            long newSize = neededLength + Math.max(MIN_EXPAND_SIZE, (long)(neededLength * 0.1));
            _mappedIndex.assureCapacity(newSize);
        }
    }

    private static long requiredFileLength(final int lastIndex)
    {
        // Example: 1000 ids need 2048 + 12000 = 14048 bytes.
        return lastIndex * (long)ARTIFACT_SIZE + 2048L;
    }

}
