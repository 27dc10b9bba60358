/*
 * Maps artifact ids to storage positions through a list of 256-slot buckets, so id 600 lives in
 * bucket 2, slot 88. The bucket list is time-slice sensitive. Writes go through a copy-on-write
 * step that gives the current thread's model sequence its own bucket, while reads use whatever
 * bucket the list returns. Missing buckets stand for unused id ranges and read as null.
 */
package ru.jallezo.mdf.impl.modelcache.persistence.file;

import vellavex.utilities.collections.IntCollection;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import ru.jallezo.mdf.impl.modelcache.StoragePosition;
import ru.jallezo.mdf.impl.modelcache.sparsearray.AbstractArrayBucket;
import ru.jallezo.mdf.impl.modelcache.sparsearray.AbstractSparsePositionArray;
import ru.jallezo.mdf.impl.timeslice.IModelSequence;
import ru.jallezo.mdf.impl.timeslice.collections.TimeSliceArrayList;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.TimeSliceSensitiveList;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;

public class SparseTimesliceArray extends AbstractSparsePositionArray
{
   public static final int                              BUCKET_SIZE = 256;
   private final IInternalMDFOutermostPackage           _outermost;
   private final TimeSliceSensitiveList<TimesliceBucket> _buckets;

   public SparseTimesliceArray(final IInternalMDFOutermostPackage outermost, final List<TimesliceBucket> initialContent)
   {
      _outermost = outermost;
      _buckets = new TimeSliceSensitiveList<>(outermost, new TimeSliceArrayList<>(outermost, initialContent, TimesliceBucket.class));
   }

   /**
    * Count of all managed positions.
    */
   @Override
   public int length()
   {
      // Counts slots, not filled entries: three buckets give 768 even if only one id is set.
      return _buckets.size() * BUCKET_SIZE;
   }

   public void initBucketSize(final int maxArtifactId)
   {
      // Rounds up, so 600 gives 3 buckets; this only reserves capacity in the wrapped list and
      // creates no buckets.
      final int buckets = (int)Math.ceil(maxArtifactId / (double)BUCKET_SIZE);

      ((TimeSliceArrayList<TimesliceBucket>)_buckets.getWrappedCollection()).ensureCapacity(buckets);
   }

   public StoragePosition set(final int xmiid, final StoragePosition sp)
   {
      // Writes always go through modifiableBucket, so a bucket that belongs to another model
      // sequence is copied rather than changed.
      final TimesliceBucket bucket = this.modifiableBucket(xmiid / BUCKET_SIZE);

      return bucket.set(xmiid % BUCKET_SIZE, sp);
   }

   @Override
   public StoragePosition get(final int xmiid)
   {
      final TimesliceBucket bucket = this.getBucket(xmiid);

      return bucket != null ? bucket.get(xmiid % BUCKET_SIZE) : null;
   }

   public void fill(final int xmiid, final StoragePosition sp)
   {
      final TimesliceBucket bucket = this.getBucket(xmiid);

      // sp is filled in place; for an id whose bucket is missing, it is reset with set(0L, 0).
      if (bucket != null)
         bucket.fill(xmiid % BUCKET_SIZE, sp);
      else
         sp.set(0L, 0);
   }

   private TimesliceBucket getBucket(final int xmiid)
   {
      return _buckets.get(xmiid / BUCKET_SIZE);
   }

   private TimesliceBucket modifiableBucket(final int bucketIndex)
   {
      final TimesliceBucket existingBucket = _buckets.get(bucketIndex);
      // Outside an active time slice the current sequence is null, so a bucket created without a
      // sequence is reused directly.
      final IModelSequence currentModelSequence = _outermost.isTimeSliceActive() ? _outermost.getThreadAssociatedModelSequence() : null;

      // If a bucket exists and already belongs to the current model sequence -> use it
      // Otherwise we need to create a bucket for the current sequence
      if (existingBucket != null && Objects.equals(existingBucket.getModelSequence().orElse(null), currentModelSequence))
         return existingBucket;

      // Create a new bucket for the current sequence (either copied from an existing bucket or being a new empty one).
      final TimesliceBucket newBucket = existingBucket == null
                                        ? new TimesliceBucket(BUCKET_SIZE, currentModelSequence)
                                        : existingBucket.copy(currentModelSequence);
      // The new bucket replaces the entry at this index, so later writes in the same sequence
      // reuse it instead of copying again.
      _buckets.set(bucketIndex, newBucket);
      return newBucket;
   }

   public List<StoragePosition> collectPositions()
   {
      ArrayList<StoragePosition> positions = new ArrayList<>();
      int length = length();
      // Visits every slot of every bucket, including slots in null buckets, so the cost follows
      // length() rather than the number of stored positions.
      for(int i = 0; i < length; i++)
      {
         StoragePosition position = get(i);
         if(position != null)
            positions.add(position);
      }
      return positions;
   }

   @Override
   public IntCollection getXMIIDsOfAllContainedArtifacts()
   {
      IntCollection allFilledPositions = new IntCollection(length());
      for(int i = 0; i < _buckets.size(); i++)
         if(_buckets.get(i) != null)
         {
            AbstractArrayBucket bucket = _buckets.get(i);
            // The offset i * 256 turns bucket slots back into artifact ids.
            bucket.collectFilledPositions(allFilledPositions, i * BUCKET_SIZE);
         }
      return allFilledPositions;
   }
}
