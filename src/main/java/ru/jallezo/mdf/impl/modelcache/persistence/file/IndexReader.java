/*
 * Reads a model cache index file, which holds a fixed header at offset 0 followed by fixed-size
 * entries, one per artifact id. Header reads go through readHeader and IndexHeader.
 * readModelCacheIndex first loads the cache state, and the max artifact id found there sizes the
 * parallel load of the entry area. That load splits the ids into batches, and each batch is read
 * by its own task, with its own file channel, on a pool of indexReadCount threads.
 */
package ru.jallezo.mdf.impl.modelcache.persistence.file;

import com.elredor.generalStore.model.MDFIncompatibleModelCacheException;
import com.elredor.generalStore.model.MDFRuntimeException;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import ru.jallezo.mdf.impl.MDFSerializedModelInfo;
import ru.jallezo.mdf.impl.modelcache.FileReader;

public class IndexReader extends FileReader implements AutoCloseable
{
   private static final int BATCH_READ_SIZE = 1_000_000;
   private int _indexReadCount;

   /**
    * indexReadCount is the thread count for the parallel entry load and must be at least 1, as
    * Executors.newFixedThreadPool requires.
    */
   public IndexReader(Path path, int indexReadCount) throws IOException
   {
      super(path);
      _indexReadCount = indexReadCount;
   }

   public void readModelCacheIndex(IModelCacheIndex modelCacheIndex) throws IOException
   {
      ByteBuffer header = readHeader();
      IndexHeader.readCacheInfo(header, modelCacheIndex);

      readArtifactRegister(modelCacheIndex);
   }



   /**
    * Reads the header in sequence from offset 0, which matches the layout: the flag byte, then the
    * format version at offset 1 and the serial version at offset 9. The stored date is not
    * checked.
    */
   public void checkCompatibility(long expectedFormatVersion, long expectedMetaSerialVersion)
      throws MDFIncompatibleModelCacheException, IOException
   {
      ByteBuffer header = readHeader();
      byte inconsistent = header.get();
      if (inconsistent != 0)
      {
         throw new MDFIncompatibleModelCacheException("Header Value does not match!");
      }

      long serializationFormatVersion = header.getLong();
      if (serializationFormatVersion != expectedFormatVersion)
      {
         String message = new StringBuilder().append("Serialization format version does not match! Expected ")
            .append(expectedFormatVersion)
            .append(" but was ")
            .append(serializationFormatVersion)
            .toString();
         throw new MDFIncompatibleModelCacheException(message);
      }

      long metamodelSerialVersion = header.getLong();
      if (metamodelSerialVersion != expectedMetaSerialVersion)
      {
         String message = new StringBuilder().append("Generated SerialversionID does not match! Expected ")
            .append(expectedMetaSerialVersion)
            .append(" but was ")
            .append(metamodelSerialVersion)
            .toString();
         throw new MDFIncompatibleModelCacheException(message);
      }
   }

   public MDFSerializedModelInfo readModelInfos() throws IOException
   {
      MDFSerializedModelInfo modelInfo = new MDFSerializedModelInfo();

      ByteBuffer header = readHeader();
      IndexHeader.readModelInfo(header, modelInfo);
      // Both readers set their own start offset, so calling them in either order gives the same
      // result.
      IndexHeader.readCompatibilityInfo(header, modelInfo);

      return modelInfo;
   }

   private ByteBuffer readHeader() throws IOException
   {
      ByteBuffer byteBuffer = ByteBuffer.allocate(IndexHeader.HEADER_SIZE);
      readFromChannel(0L, byteBuffer);
      // The flip sets the position back to 0, so IndexHeader's reads start from the first byte
      // read.
      byteBuffer.flip();
      return byteBuffer;
   }

   private void readArtifactRegister(IModelCacheIndex modelCacheIndex)
   {
      int maxArtifactId = modelCacheIndex.getMaxArtifactId();
      modelCacheIndex.ensureIndexCapacity(maxArtifactId);
      int bucketSize = modelCacheIndex.getBucketSize();

      int batchSize = getBatchSize(bucketSize);
      // Example: a bucketSize of 3000 gives a batchSize of 999000. With 2_500_000 ids that makes 3
      // tasks starting at ids 1, 999001 and 1998001, and the last one is sized 502000. A
      // maxArtifactId of 0 creates no tasks.
      int taskSize = (int) Math.ceil((double) maxArtifactId / batchSize);
      // Each entry takes 12 bytes, an int plus a long, so the second batch above begins at 2048 +
      // 999000 * 12 = 11990048.
      int elementSize = Integer.BYTES + Long.BYTES;
      Collection<Callable<Void>> tasks = new ArrayList<>();
      long channelPosition = IndexHeader.HEADER_SIZE;
      for (int i = 0; i < taskSize; i++)
      {
         // Artifact ids start at 1, not 0.
         int from = i * batchSize + 1;
         int size = Math.min(batchSize, maxArtifactId - i * batchSize);
         tasks.add(createReadTask(modelCacheIndex, from, size, channelPosition));
         channelPosition += (long) batchSize * elementSize;
      }
      awaitTaskExecution(tasks);
   }

   private void awaitTaskExecution(Collection<Callable<Void>> tasks)
   {
      try
      {
         ExecutorService executor = Executors.newFixedThreadPool(_indexReadCount);
         // invokeAll blocks until every task has either finished or failed.
         List<Future<Void>> futures = executor.invokeAll(tasks);
         executor.shutdown();
         for (Future<Void> future : futures)
         {
            // get rethrows a task failure, such as the UncheckedIOException from a read task,
            // wrapped in an ExecutionException.
            future.get();
         }
      }
      catch (InterruptedException e)
      {
         // Restores the interrupt status before wrapping, so callers further up the stack can
         // still see the interrupt.
         Thread.currentThread().interrupt();
         throw new MDFRuntimeException(e);
      }
      catch (ExecutionException e)
      {
         throw new MDFRuntimeException(e);
      }
   }

   /**
    * Rounds BATCH_READ_SIZE down to a multiple of the bucket size, so batch boundaries line up
    * with buckets; a bucket size of 3000 yields 999000.
    */
   private int getBatchSize(int indexSplitPosition)
   {
      return BATCH_READ_SIZE - BATCH_READ_SIZE % indexSplitPosition;
   }

   private Callable<Void> createReadTask(IModelCacheIndex modelCacheIndex, int from, int size, long channelPosition)
   {

      return () -> {
         // Each task opens its own channel, so tasks keep separate read positions. Closing the
         // channel at the end of the block also releases the stream built on it.
         try (FileChannel channel = FileChannel.open(_path, StandardOpenOption.READ))
         {
            channel.position(channelPosition);
            InputStream is = Channels.newInputStream(channel);
            // DataInputStream reads big-endian values, the same byte order as ByteBuffer's
            // default.
            DataInputStream dataInputStream = new DataInputStream(new BufferedInputStream(is));

            modelCacheIndex.initFromStream(dataInputStream, from, size);
         }
         catch (IOException e)
         {
            throw new UncheckedIOException(e);
         }
         return null;
      };
   }
}
