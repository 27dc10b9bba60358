/*
 * Lays out a fixed 2048-byte index header and copies values between it, a model-info object and a
 * cache index. Each section starts at its own absolute offset: a flag byte at 0, compatibility
 * values at 1, cache state at 32, three option flags at 64 and model identity from 96. Every fill
 * and read method sets the buffer position first, so a section can be written or read on its own
 * and in any order. All multi-byte values use ByteBuffer's default big-endian order.
 */
package ru.jallezo.mdf.impl.modelcache.persistence.file;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

import ru.jallezo.mdf.impl.MDFSerializedModelInfo;

public class IndexHeader
{
   public static final int HEADER_SIZE = 2048;
   static final int COMPATIBILITY_INFO_POSITION = 1;
   static final int COMPATIBILITY_INFO_LENGTH = 16;
   static final int CACHE_INFO_POSITION = 32;
   static final int USER_POSITION = 64;
   static final int MODEL_INFO_POSITION = 96;

   static final int HEADER_POSITION = 0;

   /**
    * Restores only the cache state and the model data. Compatibility values are read separately
    * through readCompatibilityInfo.
    */
   public static void readBuffer(ByteBuffer buffer, MDFSerializedModelInfo modelInfos, IModelCacheIndex modelCacheIndex)
   {
      readCacheInfo(buffer, modelCacheIndex);
      readModelInfo(buffer, modelInfos);
   }

   public static void readCompatibilityInfo(ByteBuffer buffer, MDFSerializedModelInfo modelInfos)
   {
      buffer.position(IndexHeader.COMPATIBILITY_INFO_POSITION);
      modelInfos.setSerializationFormatVersion(buffer.getLong());
      modelInfos.setSerialVersionID(buffer.getLong());
      modelInfos.setSerializationDate(Instant.ofEpochMilli(buffer.getLong()));
   }

   public static void readCacheInfo(ByteBuffer buffer, IModelCacheIndex modelCacheIndex)
   {
      buffer.position(IndexHeader.CACHE_INFO_POSITION);
      modelCacheIndex.setMaxArtifactId(buffer.getInt());
      modelCacheIndex.setCurrentFileLength(buffer.getLong());
      modelCacheIndex.setNeedsDefragmentation(getBoolean(buffer));
   }

   public static void readModelInfo(ByteBuffer buffer, MDFSerializedModelInfo modelInfos)
   {
      buffer.position(IndexHeader.USER_POSITION);
      modelInfos.setDisableUuids(getBoolean(buffer));
      modelInfos.setDynamicLoadActive(getBoolean(buffer));
      modelInfos.setLoadStoInstances(getBoolean(buffer));

      buffer.position(IndexHeader.MODEL_INFO_POSITION);
      modelInfos.setNextNumericId(buffer.getLong());
      // The strings follow the id back to back, so they must be read in the same order they were
      // written.
      modelInfos.setModelName(getString(buffer));
      modelInfos.setModelVersion(getString(buffer));
      modelInfos.setModelUUID(getString(buffer));
   }

   /**
    * Builds a fresh header with the flag byte at offset 0 set to 0, the value that
    * checkCompatibility requires. The returned buffer is not flipped, and its position sits just
    * after the last string.
    */
   public static ByteBuffer fillBuffer(MDFSerializedModelInfo modelInfos, IModelCacheIndex modelCacheIndex)
   {
      ByteBuffer buffer = ByteBuffer.allocate(HEADER_SIZE);

      putBoolean(buffer, false);
      fillCompatibilityInfo(buffer, modelInfos);
      fillCacheInfo(buffer, modelCacheIndex);
      fillUserSpecific(buffer, modelInfos);
      fillModelInfo(buffer, modelInfos);

      return buffer;
   }

   /**
    * Rewrites every section into an existing buffer but leaves byte 0 as it was.
    */
   public static void writeHeader(ByteBuffer buffer, MDFSerializedModelInfo modelInfos, IModelCacheIndex modelCacheIndex)
   {
      fillCompatibilityInfo(buffer, modelInfos);
      fillCacheInfo(buffer, modelCacheIndex);
      fillUserSpecific(buffer, modelInfos);
      fillModelInfo(buffer, modelInfos);
   }

   private static void fillCompatibilityInfo(ByteBuffer buffer, MDFSerializedModelInfo modelInfos)
   {
      buffer.position(COMPATIBILITY_INFO_POSITION);
      buffer.putLong(modelInfos.getSerializationFormatVersion());
      buffer.putLong(modelInfos.getSerialVersionID());
      buffer.putLong(modelInfos.getSerializationDate().toEpochMilli());
   }

   private static void fillCacheInfo(ByteBuffer buffer, IModelCacheIndex modelCacheIndex)
   {
      buffer.position(CACHE_INFO_POSITION);
      buffer.putInt(modelCacheIndex.getMaxArtifactId());
      buffer.putLong(modelCacheIndex.getCurrentFileLength());
      putBoolean(buffer, modelCacheIndex.needsDefragmentation());
   }

   private static void fillUserSpecific(ByteBuffer buffer, MDFSerializedModelInfo modelInfos)
   {
      buffer.position(USER_POSITION);
      putBoolean(buffer, modelInfos.isDisableUuids());
      putBoolean(buffer, modelInfos.isDynamicLoadActive());
      putBoolean(buffer, modelInfos.isLoadStoInstances());
   }

   /**
    * The long and the three length-prefixed strings must fit in the 1952 bytes from offset 96 to
    * the end. If they do not, ByteBuffer.put throws BufferOverflowException.
    */
   private static void fillModelInfo(ByteBuffer buffer, MDFSerializedModelInfo modelInfos)
   {
      buffer.position(MODEL_INFO_POSITION);
      buffer.putLong(modelInfos.getNextNumericId());
      putString(buffer, modelInfos.getModelName());
      putString(buffer, modelInfos.getModelVersion());
      putString(buffer, modelInfos.getModelUUID());
   }

   private static void putBoolean(ByteBuffer buffer, boolean initialized)
   {
      buffer.put(initialized ? (byte) 1 : (byte) 0);
   }

   /**
    * Only the byte 1 reads as true. The byte 0 and any other value read as false.
    */
   private static boolean getBoolean(ByteBuffer buffer)
   {
      byte b = buffer.get();
      if (b == 1)
      {
         return true;
      }
      return false;
   }

   /**
    * Stores a 4-byte count of UTF-8 bytes, not characters, followed by those bytes; "é" takes a
    * count of 2 plus 2 bytes. Null and the empty string are both written as a count of 0.
    */
   private static void putString(ByteBuffer buffer, String value)
   {
      if (value == null || value.isEmpty())
      {
         buffer.putInt(0);
         return;
      }

      ByteBuffer stringBuffer = StandardCharsets.UTF_8.encode(value);

      buffer.putInt(stringBuffer.limit());
      buffer.put(stringBuffer);
   }

   /**
    * A count of 0 or less yields null, so an empty string written by putString comes back as null.
    */
   private static String getString(ByteBuffer buffer)
   {
      int length = buffer.getInt();
      if (length <= 0)
      {
         return null;
      }
      // The slice starts at the current position and is capped at length. The outer buffer is then
      // moved past those bytes so the next getString reads the following string; "abc" uses 4 + 3
      // = 7 bytes in all.
      ByteBuffer slice = buffer.slice();

      slice.limit(length);
      buffer.position(buffer.position() + length);
      return StandardCharsets.UTF_8.decode(slice).toString();
   }
}
