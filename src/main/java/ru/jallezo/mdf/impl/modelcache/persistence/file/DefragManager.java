/*
 * Starts defragmentation of the data file in the background once, at init, when the index reports
 * a need and the disk has room for the copy. The result is applied later, at the next non-empty
 * write or at close. Applying it waits for the background work, swaps in the new index, and moves
 * the defragmented copy over the data file. forceDefrag does nothing.
 */
package ru.jallezo.mdf.impl.modelcache.persistence.file;

import vellavex.log.Log;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Queue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import ru.jallezo.mdf.impl.modelcache.StoragePosition;

import vi.mdf.nodsl.modeling.internal.modelcache.ModelChanges;

public class DefragManager extends AbstractDefragManager
{
    /**
     * Non-null from the start of defragmentation until a successful result is applied; null means
     * nothing is pending.
     */
    private Future<AbstractModelCacheIndex> _defragFuture;

    DefragManager(RamcFilePersistenceManager persistenceManager) {
        super(persistenceManager);
    }

    @Override
    public void onInit() 
    {
        defragmentIfNecessary();
    }

    @Override
    public void onWriteModelChanges(ModelChanges modelChanges)
    {
        // An empty change set returns without waiting on a running defragmentation.
        if (modelChanges.isEmpty())
        {
            return;
        }

        processDefragmentationResult();
    }

    @Override
    public void onClose() 
    {
        processDefragmentationResult();
    }

    @Override
    public void forceDefrag(IDefragManager.IDefragFinishListener listener) 
    {
        // intentionally does nothing
    }

    /**
     * Starts the defragmentation if it is necessary and if there is enough space in the file system for the
     * creation of the defragmented file.
     */
    private void defragmentIfNecessary() 
    {
        AbstractModelCacheIndex modelCacheIndex = _persistenceManager.getModelCacheIndex();
        if (modelCacheIndex.needsDefragmentation() && hasEnoughSpaceForDefragmentation()) 
        {
            startDefrag(modelCacheIndex);
        }
    }

    private void startDefrag(AbstractModelCacheIndex modelCacheIndex) 
    {
        // The timer runs inside the task, so it measures only the defragmentation and index
        // writing.
        _defragFuture = Executors.newSingleThreadExecutor().submit(() -> 
        {
            _defragmentationTimer.startTimer();
            AbstractModelCacheIndex defragmentedModelCacheIndex = modelCacheIndex.defragmentFileAndProvideAssociatedModelCacheIndex();
            defragmentedModelCacheIndex.writeIndexFile(_persistenceManager.getOutermost().getSerializedModelInfo());
            _defragmentationTimer.stopTimer();

            return defragmentedModelCacheIndex;
        });
    }
    
    private boolean hasEnoughSpaceForDefragmentation() 
    {
        try 
        {
            long size = Files.size(_persistenceManager.getDataFile());
            Queue<StoragePosition> freeBlocks = _persistenceManager.getModelCacheIndex().getFreeBlocks();
            // Polls every free block out of the returned queue; what remains is the size the
            // compacted copy needs, for example 1000 bytes minus 300 free bytes gives 700.
            while (freeBlocks.peek() != null) 
            {
                size -= freeBlocks.poll()._length;
            }
            // The needed size must be strictly below the usable space on the data file's file
            // system.
            if (size < _persistenceManager.getDataFile().toFile().getUsableSpace()) 
            {
                return true;
            }
            else 
            {
                Log.printInfoText("No defragmentation possible, since the available space is insufficient.");
                return false;
            }
        } catch (IOException e) 
        {
            Log.logException("", e);
        }
        // Reached only after an IOException, which also means no defragmentation is started.
        return false;
    }

    private void processDefragmentationResult() 
    {
        if (_defragFuture != null) 
        {
            try 
            {
                // Blocks until the background task finishes, so a write or close may wait here for
                // defragmentation.
                AbstractModelCacheIndex defragmentedCache = _defragFuture.get();
                printDefragmentationTime(); 
                _defragFuture = null;
                _persistenceManager.replaceModelCacheIndex(defragmentedCache);
                Path targetFile = _persistenceManager.getDataFile();
                Path defragFile = targetFile.getParent().resolve("defragmentationcopy_ramc.ser");
                // The defragmented copy replaces the old data file in a single atomic move, so a
                // data file always remains at the target path.
                Files.move(defragFile, targetFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);  
            } catch (InterruptedException e) 
            {
                Log.logException("", e);

                Thread.currentThread().interrupt();
            } catch (ExecutionException e) 
            {
                // A failed task is only logged; replaceModelCacheIndex and the move are not
                // reached, so the index and data file stay as they were.
                Log.logException("", e);
            } catch (IOException e) 
            {
                // A failed move is rethrown unchecked, after the new index has already been put in
                // place.
                throw new UncheckedIOException(e);
            }
        } 
    }

}
