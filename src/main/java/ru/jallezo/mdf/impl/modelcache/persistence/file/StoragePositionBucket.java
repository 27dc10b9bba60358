/*
 * Holds one bucket of storage positions as packed longs, with 0 marking an empty slot, and serves
 * the sparse array's set, get, remove, enumeration and counting.
 */
package ru.jallezo.mdf.impl.modelcache.persistence.file;

import vellavex.utilities.collections.IntCollection;

import java.util.Collection;

import ru.jallezo.mdf.impl.modelcache.StoragePosition;
import ru.jallezo.mdf.impl.modelcache.sparsearray.AbstractArrayBucket;
import ru.jallezo.mdf.impl.modelcache.util.ArtifactPosition;

public class StoragePositionBucket extends AbstractArrayBucket
{
   /**
    * A position whose toLong() is 0 cannot be told apart from an empty slot and reads back as
    * null.
    */
   private long[] _content;

   public StoragePositionBucket(final int size)
   {
      _content = new long[size];
   }

   @Override
   public StoragePosition set(final int position, final StoragePosition value)
   {
      final long old = this._content[position];

      this._content[position] = value.toLong();

      // The previous value is returned only if the slot was filled; otherwise the result is null.
      if (old != 0L)
         return StoragePosition.fromLong(old);

      return null;
   }

   @Override
   public StoragePosition get(final int position)
   {
      final long value = this._content[position];

      if (value == 0L)
         return null;

      return StoragePosition.fromLong(value);
   }

   @Override
   public void collectFilledPositions(final IntCollection collected, final int positionOffset)
   {
      // Adds positionOffset plus the slot index, so slot 5 of a bucket at offset 512 reports id
      // 517.
      for(int i=0; i < _content.length; i++)
         if(_content[i] != 0L)
            collected.add(positionOffset + i);
   }

   @Override
   public StoragePosition remove(final int position)
   {
      final long value = this._content[position];

      if (value == 0L)
         return null;

      this._content[position] = 0L;

      return StoragePosition.fromLong(value);
   }

   @Override
   protected void copyValues(final Collection<ArtifactPosition> result, final int positionModifier)
   {
      for (int bucketPosition = 0; bucketPosition < _content.length; bucketPosition++)
      {
         final long value = _content[bucketPosition];

         // positionModifier + bucketPosition becomes the artifact id of each copied entry.
         if (value != 0L)
            result.add(new ArtifactPosition(positionModifier + bucketPosition, StoragePosition.fromLong(value)));
      }
   }

   @Override
   protected int countUsedPositions()
   {
      int count = 0;

      for (final long element : _content)
         if (element != 0L)
            count++;

      return count;
   }
}
