/*
 * Runs background defragmentation of the model cache. A write of model changes drives the work: if
 * the index needs defragmenting and the minimum lifespan since the last success has passed, the
 * current model sequence is reserved and a full copy of the model is written on the common pool
 * into a sibling folder numbered one higher. Later writes are collected while the copy runs. The
 * first write after the future finishes swaps in the new index, hands all collected changes back
 * through the caller's change set, and notifies the registered finish listeners. The single future
 * field is the only marker of whether a run is idle, active or waiting to be processed.
 */
package ru.jallezo.mdf.impl.modelcache.persistence.file;

import vellavex.log.Log;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ForkJoinPool;

import ru.jallezo.mdf.impl.MDFModelCacheAccess;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFSerializedModelInfo;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFTimeSliceAutoCloseable;

import vi.mdf.nodsl.modeling.internal.ModelCacheConfiguration;
import vi.mdf.nodsl.modeling.internal.modelcache.ModelChanges;
import vi.mdf.nodsl.modeling.internal.serialization.SerializationConfiguration;

public class DefragManagerTimeSlice extends AbstractDefragManager
{

   private final static int MILLISECONDS_PER_HOUR = 1000 * 60 * 60;

   /**
    * With the default of -1, elapsed hours (zero or more) never fall at or below it, so the
    * lifespan check never holds a defragmentation back.
    */
   private final static int RAMC_MIN_LIFESPAN_IN_HOURS = Integer.getInteger( "RAMCMinLifespanInHours", -1 );

   /**
    * Zero makes the first lifespan check measure from the epoch, so the first run is never blocked
    * by it.
    */
   private long _lastSuccessfulDefrag = 0;

   /**
    * Null means idle. Non-null and not done means a copy is running. Done means a result waits for
    * the next write to process it.
    */
   protected CompletableFuture< AbstractModelCacheIndex > _synchronizedRamcCreation = null;

   /**
    * Collects changes written after the copy's snapshot was taken; they are handed back on top of
    * the new index when the result is processed.
    */
   private ModelChanges _modelChangesSinceLastDefrag = new ModelChanges();

   /**
    * Replaced by a fresh list after each notification, so every listener is told about one run
    * only.
    */
   private Collection< IDefragManager.IDefragFinishListener > _finishListeners = new CopyOnWriteArrayList<>();

   public DefragManagerTimeSlice( RamcFilePersistenceManager persistenceManager )
   {
      super( persistenceManager );
   }

   @Override
   public void onInit()
   {

   }

   @Override
   public void onWriteModelChanges( ModelChanges modelChanges )
   {
      // The order matters: a finished result is processed before anything else, and collecting
      // changes takes precedence over starting a new run.
      if ( isDefragComplete() ) {
         processResult( modelChanges );
         // After synchronizing model changes with last defrag, new defrag may be necessary
         // Will be triggered on next data change
      }
      else if ( isDefragActive() ) {
         _modelChangesSinceLastDefrag.addAll( modelChanges );
      }
      else if ( isDefragNecessary() ) {
         // The triggering changes are also recorded so they are returned together with later ones
         // when this run's result is processed.
         _modelChangesSinceLastDefrag.addAll( modelChanges );
         startDefrag();
      }
   }

   @Override
   public void forceDefrag( IDefragManager.IDefragFinishListener finishListener )
   {
      // The listener joins any running copy; it is told only once a later write processes the
      // result.
      _finishListeners.add( finishListener );
      if ( !isDefragActive() ) {
         startDefrag();
      }
   }

   private boolean isDefragNecessary()
   {
      if ( _persistenceManager.getModelCacheIndex()
            .needsDefragmentation() )
      {
         // Both conditions must hold: the index reports fragmentation and the minimum lifespan has
         // elapsed.
         if ( !isWithinMinLifespan() )
         {
            return true;
         }
      }
      return false;
   }

   private void processResult( ModelChanges modelChanges )
   {
      try {
         Log.printInfoText( "Process defragmented RAMC for model {0}", getModelName() );
         printDefragmentationTime();
         // The future is done here, so getNow returns the index; if the task threw, this throws
         // CompletionException and the catch path runs.
         AbstractModelCacheIndex modelCacheIndex = _synchronizedRamcCreation.getNow( null );
         _persistenceManager.replaceModelCacheIndex( modelCacheIndex );
         // The caller's change set is refilled in place with everything written since the
         // snapshot, plus its own changes last.
         _modelChangesSinceLastDefrag.addAll( modelChanges );
         modelChanges.clear();
         modelChanges.addAll( _modelChangesSinceLastDefrag );
         _modelChangesSinceLastDefrag = new ModelChanges();
         // Restarts the minimum-lifespan window only on success; after a failure the collected
         // changes stay for the next run.
         _lastSuccessfulDefrag = System.currentTimeMillis();
         notifyFinish(
            _persistenceManager.getOutermost()
                  .getCurrentTimeSliceModelSequenceNumber() + 1 );
      }
      catch ( CompletionException e ) {
         Log.logException( "Error during RAMC defragmentation for model {0}", e, getModelName() );
         notifyFailed();
      }
      finally {
         // Clearing the future returns the manager to idle, so the next write re-evaluates whether
         // a new run is needed.
         _synchronizedRamcCreation = null;
      }
   }

   private void startDefrag()
   {
      Log.printInfoText( "Start RAMC defragmentation for model {0}", getModelName() );
      // The snapshot number is captured before the async task starts, so the copy reads a fixed
      // model state.
      long successionNumber = _persistenceManager.getOutermost()
            .getCurrentTimeSliceModelSequenceNumber();
      MDFSerializedModelInfo serializedModelInfo = _persistenceManager.getOutermost()
            .getSerializedModelInfo();

      // Reserving the sequence keeps that state readable while the copy runs; the reservation is
      // removed in the task's finally block, on success or failure.
      String reservationOwnerId = "DefragReservationOwnerId";
      _persistenceManager.getOutermost()
            .reserveExistingModelSequence( successionNumber, reservationOwnerId );

      _synchronizedRamcCreation = CompletableFuture.supplyAsync( () -> {
         _defragmentationTimer.startTimer();
         // All model reads of the copy happen inside a time-slice read pinned to the captured
         // sequence number.
         try ( MDFTimeSliceAutoCloseable ignored = _persistenceManager.getOutermost()
               .execWithTimeSliceRead( successionNumber ) )
         {
            String modelUuid = serializedModelInfo.getModelUUID();
            try
            {
               return writeModel( successionNumber + 1, modelUuid );
            }
            catch ( IOException e )
            {
               // The checked exception is wrapped so that supplyAsync can propagate it; it
               // resurfaces as CompletionException in processResult.
               throw new UncheckedIOException( e );
            }
         }
         finally
         {
            _persistenceManager.getOutermost()
                  .removeReservationOwnerId( reservationOwnerId );
            _defragmentationTimer.stopTimer();
         }
      }, ForkJoinPool.commonPool() );
   }

   private String getModelName()
   {
      return _persistenceManager.getOutermost()
            .getDB()
            .getContext()
            .getId();
   }

   private ModelCacheIndexTimeSlice writeModel( long successionNumber, String modelUuid ) throws IOException
   {
      MDFOutermostPackageImpl internalOutermostPackage = _persistenceManager.getOutermost();
      ModelCacheConfiguration currentConfig = _persistenceManager.getConfig();
      Path ramcRootFolder = _persistenceManager.getPath()
            .getParent();
      // A sibling of the current cache path named by the number. For example, with the current
      // cache at root/6 and number 7, the copy goes to root/7.
      Path ramcWithSuccessionPath = ramcRootFolder.resolve( Long.toString( successionNumber ) );
      // A temporary persistence manager for the new folder; it is closed by try-with-resources
      // once the index has been extracted.
      try ( RamcFilePersistenceManager persistenceManager = new RamcFilePersistenceManager(
               internalOutermostPackage,
               ModelCacheConfiguration.client( ramcWithSuccessionPath ) ) )
      {
         // The factory returns that same temporary manager, so the access below writes straight
         // into it.
         ModelCacheConfiguration modelCacheConfig = currentConfig
               .path( ramcWithSuccessionPath )
               .cachePersistenceFactory( ( outermost, config ) -> persistenceManager );

         try ( MDFModelCacheAccess access = new MDFModelCacheAccess( internalOutermostPackage, modelCacheConfig ) )
         {
            SerializationConfiguration configuration = new SerializationConfiguration( modelUuid, false, null );
            access.writeFullModel( configuration );
            AbstractModelCacheIndex index =  persistenceManager.getModelCacheIndex();
            ModelCacheIndexTimeSlice defragModelCacheIndex = ModelCacheIndexTimeSlice.fromModelCacheIndex(
               index, modelCacheConfig, internalOutermostPackage );
            Path dataFile = ramcWithSuccessionPath.resolve( "ramc.ser" );
            // Records the size of the freshly written data file in the new index.
            defragModelCacheIndex.setCurrentFileLength( dataFile.toFile().length() );
            defragModelCacheIndex.markInconsistent();
            return defragModelCacheIndex;
         }
      }
      finally
      {
         Log.printInfoText( "RAMC Defragmentation for model {0} complete", getModelName() );
      }
   }

   private void notifyFailed()
   {
      _finishListeners.forEach( IDefragManager.IDefragFinishListener::notifyFailed );
      // A fresh list, so later forceDefrag callers are not notified about this run.
      _finishListeners = new CopyOnWriteArrayList<>();
   }

   private void notifyFinish( long successionNumber )
   {
      _finishListeners.forEach( l -> l.notifyFinish( successionNumber ) );
      _finishListeners = new CopyOnWriteArrayList<>();
   }

   private boolean isWithinMinLifespan()
   {
      // Integer division truncates. For example, 3.5 hours elapsed gives 3; with the property set
      // to 4, 3 <= 4 holds and defragmentation waits.
      long lifeSpanInHours = ( System.currentTimeMillis() - _lastSuccessfulDefrag ) / MILLISECONDS_PER_HOUR;
      if ( lifeSpanInHours <= RAMC_MIN_LIFESPAN_IN_HOURS )
      {
         return true;
      }
      return false;
   }

   private boolean isDefragActive()
   {
      if ( null != _synchronizedRamcCreation && !_synchronizedRamcCreation.isDone() )
      {
         return true;
      }
      return false;
   }

   private boolean isDefragComplete()
   {
      if ( null != _synchronizedRamcCreation && _synchronizedRamcCreation.isDone() )
      {
         return true;
      }
      return false;
   }

   @Override
   public void onClose()
   {
      // nothing to do
   }

}
