/*
 * Verifies a persisted model cache by deserializing every indexed artifact from the data file into
 * a throwaway outermost package, then reports the outcome to a result handler. On failure the
 * handler chooses between recovery and closing model cache access at once. Recovery forces a
 * defragmentation, and its listener later revalidates or closes access. Reading stops at the first
 * exception, which also marks the persistence manager inconsistent.
 */
package ru.jallezo.mdf.impl.modelcache.persistence.file;

import vellavex.log.Log;

import com.elredor.generalStore.model.IModelContext;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.io.DataInput;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import lombok.SneakyThrows;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.modelcache.FileReader;
import ru.jallezo.mdf.impl.modelcache.StoragePosition;
import ru.jallezo.mdf.impl.modelcache.streamreader.ProxyCreator;
import ru.jallezo.mdf.impl.modelcache.streamwriter.ArtifactsPositionProvider;
import ru.jallezo.mdf.impl.modelcache.util.ArtifactPosition;

import vi.mdf.nodsl.modeling.internal.modelcache.ISanityCheckResultHandler;

public class SanityChecker
{
   private RamcFilePersistenceManager _persistenceManager;
   private ISanityCheckResultHandler  _resultHandler;

   public SanityChecker(final RamcFilePersistenceManager persistenceManager, final ISanityCheckResultHandler resultHandler)
   {
      super();
      this._persistenceManager = persistenceManager;
      this._resultHandler = resultHandler;
   }

   public void execute()
   {
      final String modelID = this.getDomainName();
      Log.printInfoText("Executing ramc sanity check for model {0}", new Object[]{modelID});

      if (!this.readAllData())
      {
         // check failed
         // If the handler wants to recover, force a defragmentation.
         // Otherwise close session
         final boolean tryRecovery = this._resultHandler.handleCheckFailed();
         // Recovery completes later: its outcome arrives through DefragFinishListener rather than
         // being returned here.
         if (tryRecovery)
            this._persistenceManager.forceDefrag(new DefragFinishListener());
         else this._persistenceManager.getOutermost().closeAndDeregisterModelCacheAccess();
      }
      else
      {
         // check succeeded
         this._resultHandler.handleCheckSuccessful();
      }
   }

   /**
    * Lets checked exceptions, such as one thrown while closing the artifact reader, leave the
    * method without a throws clause; exceptions inside the per-bulk loop are caught and turned
    * into a false result.
    */
   @SneakyThrows
   private boolean readAllData()
   {
      final AbstractModelCacheIndex modelCacheIndex = this._persistenceManager.getModelCacheIndex();
      // A fresh empty package with the same metamodel identifier receives the deserialized
      // artifacts instead of the manager's own outermost package.
      final MDFOutermostPackageImpl tempOutermost =
         (MDFOutermostPackageImpl)MDFObjectUtil.createEmptyOutermostPackage(this._persistenceManager.getOutermost().getBridge().getMetamodelIdentifier());
      long start = System.currentTimeMillis();
      try (ArtifactReader artifactReader = new ArtifactReader(modelCacheIndex, this._persistenceManager.getDataFile(), tempOutermost))
      {
         // Only artifacts that still have an entry in the index are visited, grouped into bulks
         // that each carry one file region.
         ArtifactsPositionProvider positionProvider = new ArtifactsPositionProvider(this._persistenceManager, x -> modelCacheIndex.getArtifactIndex(x) != null);

         ProxyCreator proxyCreator = new ProxyCreator();

         for (ArtifactsPositionProvider.OrderedArtifactsBulk orderedArtifactsBulk : positionProvider)
         {
            try (FileReader fileReader = new FileReader(artifactReader._path))
            {
               FileChannel fileChannel = fileReader.getFileChannel();
               StoragePosition mapping = orderedArtifactsBulk.getMapping();
               // Each bulk maps only its own region read-only, and a new file reader is opened and
               // closed for every bulk.
               final ByteBuffer map = fileChannel.map(FileChannel.MapMode.READ_ONLY, mapping._position, mapping._length);
               DataInput dataInput = new ByteBufferDataInput(map);
               int size = orderedArtifactsBulk.getSize();
               ArtifactPosition[] positions = orderedArtifactsBulk.getPositions();
               for (int i = 0; i < size; i++)
               {
                  ArtifactPosition artifactPosition = positions[i];
                  StoragePosition position = artifactPosition.getStoragePosition();
                  // Artifact offsets are absolute in the file, so they are made relative to the
                  // mapped region: a region starting at 4096 and an artifact at 5000 give buffer
                  // position 904.
                  map.position((int)(position._position - mapping._position));
                  final String classuuid = dataInput.readUTF();
                  // The id is stored as an int, and deserialization receives it as its decimal
                  // string.
                  String uuid = String.valueOf(dataInput.readInt());
                  artifactReader.deserializeArtifact(dataInput, classuuid, uuid, proxyCreator);
               }
            }
            catch (Exception exception)
            {
               Log.logException("Error during ramc sanity check for model {0}", exception, new Object[]{getDomainName()});
               // The first failing bulk ends the check, and no later bulks are read.
               this._persistenceManager.markInconsistent();
               return false;
            }
         }
      }
      long end = System.currentTimeMillis();
      long l = end - start;
      // Integer division truncates, so 2500 ms is logged as 2 seconds.
      Log.printInfoText("Sanity check for model {0} completed in {1} seconds", new Object[]{getDomainName(), l / 1000L});
      return true;
   }

   private String getDomainName()
   {
      final IModelContext context = this._persistenceManager.getOutermost().getDB().getContext();

      // Without a model context, the name used in log messages is empty.
      return context == null ? "" : context.getId();
   }

   private final class DefragFinishListener implements IDefragManager.IDefragFinishListener
   {
      @Override
      public void notifyFinish(final long successionNumber)
      {
         SanityChecker.this._resultHandler.revalidate(successionNumber);
      }

      @Override
      public void notifyFailed()
      {
         // The boolean returned by the handler is ignored here; after a failed defragmentation,
         // access is closed regardless.
         SanityChecker.this._resultHandler.handleCheckFailed();
         SanityChecker.this._persistenceManager.getOutermost().closeAndDeregisterModelCacheAccess();
      }
   }
}
