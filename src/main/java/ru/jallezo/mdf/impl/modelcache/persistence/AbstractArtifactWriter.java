/*
 * Turns an artifact into bytes and passes them to a subclass for storage. writeArtifact serializes
 * the object and hands the buffer, with the xmiid as a string, to internalWriteArtifact. While a
 * time slice is active, a non-shadow object is replaced by its shadow artifact when one exists.
 * The record layout is: UTF uuid, int xmiid, short serialization classifier, then attributes and
 * relations written by RandomAccessModelCacheSerializer.
 */
package ru.jallezo.mdf.impl.modelcache.persistence;

import com.elredor.generalStore.model.ITimeSliceLockedObject;

import java.io.DataOutputStream;
import java.io.IOException;

import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.RandomAccessModelCacheSerializer;
import ru.jallezo.mdf.impl.modelcache.FileHandler;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;

public abstract class AbstractArtifactWriter {
  public final void writeArtifact(MDFObject mdfObject) throws IOException {
    final FileHandler.IByteBuffer objectData = serializeArtifact(mdfObject);
    internalWriteArtifact(objectData, mdfObject.getXMIID());
  }

  protected abstract void internalWriteArtifact(FileHandler.IByteBuffer objectData, String xmiId) throws IOException;

  public static FileHandler.IByteBuffer serializeArtifact(MDFObject mdfObject) throws IOException {
    final IInternalMDFOutermostPackage outermostPackage = (IInternalMDFOutermostPackage)mdfObject.mdfGetOutermostPackage();

    if (outermostPackage.isTimeSliceActive() && !((IShadowableObject)mdfObject).isShadowObject()) {
      // The transaction check runs before the read lock is taken, so if the check throws, the
      // finally block that releases the lock is never entered.
      outermostPackage.checkTimeSliceTransaction(false);
      try {
        ((ITimeSliceLockedObject)mdfObject).aquireTimeSliceReadLock();
        IShadowableObject optionalShadow = outermostPackage.getShadowArtifact((IShadowableObject)mdfObject, false);
        if (optionalShadow != null) {
          // The shadow is itself a shadow object, so the recursive call skips this block and
          // serializes it directly. The finally block still releases this object's read lock after
          // that call returns.
          return serializeArtifact((MDFObject)optionalShadow);
        }
      } finally {
        // Timeslice was active and the object to write is not the shadow object, so there was a read lock. This lock may be unlocked.
        ((ITimeSliceLockedObject)mdfObject).releaseTimeSliceReadLock();
      }
    }

    final FileHandler.SharedByteArrayOutputStream baos = new FileHandler.SharedByteArrayOutputStream();
    // Closing the DataOutputStream flushes every written byte into baos before it is returned.
    try (final DataOutputStream dos = new DataOutputStream(baos)) {
      serializeArtifact(mdfObject, dos);
    }
    return baos;
  }

  /**
   * @param mdfObject the object to serialize into the output stream
   */
  public static void serializeArtifact(MDFObject mdfObject, DataOutputStream dos) throws IOException {
    dos.writeUTF(mdfObject.getUUID());
    // the xmiid is written as an int instead of a string
    dos.writeInt(Integer.parseInt(mdfObject.getXMIID()));
    dos.writeShort(mdfObject.mdfGetClass().mdfGetSerializationClassifier());

    // Attributes are written before relations, and a reader must consume them in the same order.
    final RandomAccessModelCacheSerializer modelCacheSerializer = new RandomAccessModelCacheSerializer(dos);
    modelCacheSerializer.writeAttributes(mdfObject);
    modelCacheSerializer.writeRelations(mdfObject);
  }
}
