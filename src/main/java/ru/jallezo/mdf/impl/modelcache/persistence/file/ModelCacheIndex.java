/*
 * Keeps an in-memory map from numeric artifact ids to storage positions (offset and length) in a
 * data file, held in a sparse dynamic array, and tracks the free space in that file.
 * addArtifactIndex and removeArtifact update the array, mark the id dirty, release superseded
 * blocks as free and, while the undo manager is executing, enlist an undo action that switches the
 * entry between old and new positions. While an undo manager exists, freed blocks wait in an
 * undoable set until the manager's flush listener calls persistFreeBlocks. Full and delta index
 * writes reset the dirty set after writing.
 */
package ru.jallezo.mdf.impl.modelcache.persistence.file;

import vellavex.log.Log;
import vellavex.utilities.IListenerRegistration;
import vellavex.utilities.ISafeAutoCloseable;
import vellavex.utilities.collections.IntCollection;

import java.io.DataInput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.NavigableSet;
import java.util.PrimitiveIterator;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.function.IntPredicate;
import java.util.stream.IntStream;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;
import ru.jallezo.mdf.ext.undo.MDFUndoManager;
import ru.jallezo.mdf.ext.undo.MDFUndoableAction;
import ru.jallezo.mdf.impl.MDFSerializedModelInfo;
import ru.jallezo.mdf.impl.modelcache.OrderedArtifacts;
import ru.jallezo.mdf.impl.modelcache.StoragePosition;
import ru.jallezo.mdf.impl.modelcache.sparsearray.AbstractArrayBucket;
import ru.jallezo.mdf.impl.modelcache.sparsearray.IBucketFactory;
import ru.jallezo.mdf.impl.modelcache.sparsearray.SparseDynamicArray;
import ru.jallezo.mdf.impl.modelcache.util.ArtifactPosition;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.internal.ModelCacheConfiguration;
import vi.mdf.nodsl.modeling.internal.modelcache.ModelChanges;
import vi.mdf.nodsl.modeling.util.undo.MDFUndoableHashSet;

public class ModelCacheIndex extends AbstractModelCacheIndex
{

    /**
     * Maps artifact id to StoragePosition, with buckets built by StoragePositionBucketFactory;
     * clearMaps replaces it with a fresh empty array.
     */
    private SparseDynamicArray _artifactIndex = new SparseDynamicArray(1024, 256, new StoragePositionBucketFactory());

    private IInternalMDFOutermostPackage _outermost;

    /**
     * Blocks freed while an undo manager exists; they stay out of the persistent free list until
     * persistFreeBlocks, but getFreeBlocksInDataFile still reports them.
     */
    private final Collection<StoragePosition> _undoableFreeBlocks;

    /**
     * Ids whose entry changed since the last index write; writeDeltaIndexFile writes only these,
     * and both write methods replace the collection with an empty one afterwards.
     */
    private IntCollection _dirtyIndices = new IntCollection();

    /**
     * Created on the first free block added while undo is available, then reused; close
     * unregisters it only when the index is not shared.
     */
    private IListenerRegistration _flushUndoListenerRegistration;

    /**
     * Set by the WriteModelCacheIndexTransaction constructor and nulled by its close.
     */
    private WriteModelCacheIndexTransaction _writeTransaction;

    public ModelCacheIndex(ModelCacheConfiguration config, IInternalMDFOutermostPackage outermost)
        throws IOException
    {
        this(config, outermost, null);
    }

    protected ModelCacheIndex(
        ModelCacheConfiguration config, IInternalMDFOutermostPackage outermost, String filePrefix) throws IOException
    {
        super(config, filePrefix);
        _outermost = outermost;
        _undoableFreeBlocks = MDFUndoableHashSet.build(() -> _outermost.getUndoManager());
    }

    @Override public StoragePosition getArtifactIndex(int xmiId)
    {
        return _artifactIndex.get(xmiId);
    }

    @Override public void getArtifactIndex(int xmiId, StoragePosition sp)
    {
        StoragePosition storagePosition = _artifactIndex.get(xmiId);
        // The id must have an entry: for a missing one storagePosition is null and this line
        // throws NullPointerException.
        sp.set(storagePosition._position, storagePosition._length);
    }

    @Override public void addArtifactIndex(int position, StoragePosition positionToUse, int writtenLength)
    {
        int oldBlockLength = positionToUse._length;
        if (oldBlockLength != writtenLength)
        {
            // some blocks might have been written with a shorter length than reserved
            positionToUse._length = writtenLength;
            if (oldBlockLength != Integer.MAX_VALUE)
            {
                // reused free blocks should have a length of max_value: No need to free the remaining space of those
                _freeBlocks.addFreeBlock(new StoragePosition(positionToUse._position + writtenLength, oldBlockLength - writtenLength));
            }
        }

        // Capacity and the maximum id must cover the position before the set below.
        ensureIndexCapacity(position);
        ensureMaxArtifactId(position);
        // set returns the previous entry, which is then freed so its space can be reused.
        StoragePosition oldStoragePosition = _artifactIndex.set(position, positionToUse);
        if (oldStoragePosition != null)
        {
            // there was an old representation of this artifact. Mark this block as free
            addFreeBlock(oldStoragePosition);
        }
        // Extends the logical file length when this block reaches past it, e.g. a block at 5000
        // written with 40 bytes on a 5020-byte file gives 5040.
        if (positionToUse._position + writtenLength >= _currentFileLength)
        {
            _currentFileLength = positionToUse._position + writtenLength;
        }
        _dirtyIndices.add(position);

        // Recorded after the change, so undo can restore oldStoragePosition (or remove the entry
        // when it was null).
        addIndexUndoAction(position, positionToUse, oldStoragePosition);
    }

    @Override public synchronized void addFreeBlock(final StoragePosition value)
    {
        if (isUndoable())
        {
            // Registered once; later undoable frees only add to the set.
            if (_flushUndoListenerRegistration == null)
            {
                _flushUndoListenerRegistration = _outermost.getUndoManager().addFlushUndoListener(this::persistFreeBlocks);
            }
            _undoableFreeBlocks.add(value);
        }
        else
        {
            super.addFreeBlock(value);
        }
    }

    private boolean isUndoable()
    {
        if (_outermost.getUndoManager() != null)
        {
            return true;
        }
        return false;
    }

    private void addIndexUndoAction(int position, StoragePosition positionToUse, StoragePosition oldStoragePosition)
    {
        MDFUndoManager undoManager = _outermost.getUndoManager();
        // Changes made while no undo action is executing are not recorded and cannot be undone.
        if (undoManager != null && undoManager.isExecuting())
        {
            undoManager.enlistUndo(new ModelCacheIndexUndoAction(position, oldStoragePosition, positionToUse));
        }
    }

    @Override public void removeArtifact(String xmiId)
    {
        // The string id must be a decimal int; anything else throws NumberFormatException.
        int position = Integer.parseInt(xmiId);
        StoragePosition storagePosition = _artifactIndex.remove(position);
        if (storagePosition == null)
        {
            // An unknown id is only logged; no dirty mark, free block or undo action follows.
            Log.printInfoText("trying to remove artifact {0} which is not in cache", new Object[]{xmiId});
        }
        else
        {
            _dirtyIndices.add(position);
            addFreeBlock(storagePosition);
            // A null new position makes redo remove the entry again and undo restore the freed
            // block's position.
            addIndexUndoAction(position, null, storagePosition);
        }
    }

    /**
     * Unlike addArtifactIndex, this neither trims the block length, marks the id dirty nor enlists
     * an undo action.
     */
    @Override public void addStoragePosition(int artifactId, StoragePosition sp)
    {
        ensureIndexCapacity(artifactId);
        ensureMaxArtifactId(artifactId);
        StoragePosition oldPosition = _artifactIndex.set(artifactId, sp);
        if (oldPosition != null)
        {
            addFreeBlock(oldPosition);
        }
        _currentFileLength = Math.max(_currentFileLength, sp.endPosition());
    }

    @Override public void initFromStream(DataInput input, int start, int size) throws IOException
    {
        // Reads one record per id from start to start + size - 1: a long position then an int
        // length, the layout ModelCacheIndexPersistence.writeIndex produces.
        for (int artifactId = start; artifactId < start + size; artifactId++)
        {
            long position = input.readLong();
            int length = input.readInt();
            // A zero length is the empty-slot marker written for null entries, so such ids get no
            // entry.
            if (length != 0)
            {
                _artifactIndex.set(artifactId, new StoragePosition(position, length));
            }
        }
    }

    @Override public void ensureIndexCapacity(int maxArtifactId)
    {
        _artifactIndex.initBucketSize(maxArtifactId);
    }

    /**
     * This index keeps no order cache: the artifacts are ordered by their positions in the data
     * file on every call, and none is left unordered.
     */
    @Override public OrderedArtifacts getArtifactsOrderedByPosition(IntPredicate artifactFilter)
    {
        // All used entries are sorted before the filter runs; the second stream is always empty.
        return new OrderedArtifacts(
            getUsedArtifactPositionsSorted().stream().mapToInt(ArtifactPosition::getXmiId).filter(artifactFilter), IntStream.empty());
    }

    @Override public MDFAutoCloseable execWithReading()
    {
        // Callers get null; try-with-resources still works, since Java skips close on a null
        // resource.
        return null;
    }

    @Override protected PrimitiveIterator.OfLong getPositionIterator()
    {
        return _artifactIndex.positionIterator();
    }

    @Override protected synchronized void calculateFreeBlocks()
    {
        NavigableSet<ArtifactPosition> sortedPositions = getUsedArtifactPositionsSorted();
        // Gaps are derived from the used blocks and passed through addFreeBlock, so with an undo
        // manager present they land in the undoable set.
        Collection<StoragePosition> freeBlocks = getFreeBlocks(sortedPositions);
        for (StoragePosition freeBlock : freeBlocks)
        {
            addFreeBlock(freeBlock);
        }
        logFreeBlockState();
    }

    /**
     * Moves the free blocks collected by {@link #addFreeBlock(StoragePosition)} while undo was active into the
     * persistent free block list.
     */
    public void persistFreeBlocks()
    {
        // An empty set skips the merge and the log output.
        if (_undoableFreeBlocks.isEmpty())
        {
            return;
        }
        for (final StoragePosition freeBlock : _undoableFreeBlocks)
        {
            // Calls the superclass directly because this class's addFreeBlock would put the block
            // back into the undoable set.
            super.addFreeBlock(freeBlock);
        }
        _freeBlocks.mergeFreeBlocks();
        // Cleared only after the merge, so each block moves into the free list once.
        _undoableFreeBlocks.clear();
        logFreeBlockState();
    }

    private Collection<StoragePosition> getFreeBlocks(NavigableSet<ArtifactPosition> sortedPositions)
    {
        Collection<StoragePosition> freeBlocks = new ArrayList<>();
        long currentPosition = 0;
        for (ArtifactPosition artifactPosition : sortedPositions)
        {
            StoragePosition storagePosition = artifactPosition.getStoragePosition();
            // Example: used blocks (0,100) and (150,50) on a 260-byte file give gaps (100,50) here
            // and (200,60) after the loop; overlapping blocks give a negative length and are
            // skipped.
            int freeBlockLength = (int)(storagePosition._position - currentPosition);
            if (freeBlockLength > 0)
            {
                freeBlocks.add(new StoragePosition(currentPosition, freeBlockLength));
            }
            currentPosition = storagePosition._position + storagePosition._length;
        }
        // Space after the last used block up to _currentFileLength is also free.
        if (_currentFileLength > currentPosition)
        {
            freeBlocks.add(new StoragePosition(currentPosition, (int)(_currentFileLength - currentPosition)));
        }
        return freeBlocks;
    }

    @Override protected NavigableSet<ArtifactPosition> getUsedArtifactPositionsSorted()
    {
        return _artifactIndex.getSortedValues((sp1, sp2) -> Long.compare(sp1.getStoragePosition()._position, sp2.getStoragePosition()._position));
    }

    /**
     * Undo and redo change only the index entry and its dirty mark; free blocks are left as they
     * are.
     */
    private final class ModelCacheIndexUndoAction implements MDFUndoableAction
    {

        private final StoragePosition _oldStoragePosition;

        private final int _index;

        private final StoragePosition _positionToUse;

        private ModelCacheIndexUndoAction(int index, StoragePosition oldStoragePosition, StoragePosition positionToUse)
        {
            _oldStoragePosition = oldStoragePosition;
            _index = index;
            _positionToUse = positionToUse;
        }

        public void undo()
        {
            if (_oldStoragePosition != null)
            {
                _artifactIndex.set(_index, _oldStoragePosition);
            }
            else
            {
                _artifactIndex.remove(_index);
            }
            // Marked dirty so the next delta write stores the reverted entry.
            _dirtyIndices.add(_index);
        }

        @Override public void redo()
        {
            if (_positionToUse != null)
            {
                _artifactIndex.set(_index, _positionToUse);
            }
            else
            {
                _artifactIndex.remove(_index);
            }
            _dirtyIndices.add(_index);
        }

    }

    private static class StoragePositionBucketFactory implements IBucketFactory
    {

        @Override public AbstractArrayBucket createBucket(int bucketSize)
        {
            return new StoragePositionBucket(bucketSize);
        }
    }

    @Override public void writeIndexFile(MDFSerializedModelInfo modelInfos) throws IOException
    {
        super.writeIndexFile(modelInfos);
        // All entries are now on disk, so the dirty set starts empty.
        _dirtyIndices = new IntCollection();
    }

    @Override public void writeDeltaIndexFile(ModelChanges modelChanges, MDFSerializedModelInfo modelInfos) throws IOException
    {
        checkForDefragmentation();
        checkForInconsistency();

        // Writes only entries changed since the last write, then resets the set.
        writeDeltaIndexFile(_dirtyIndices, modelInfos);
        _dirtyIndices = new IntCollection();
    }

    public void checkForDefragmentation()
    {
        // Only raises the flag; nothing here clears it.
        if (!needsDefragmentation() && calculateFragmentationNecessary())
        {
            setNeedsDefragmentation(true);
        }
    }

    private boolean calculateFragmentationNecessary()
    {
        if (getAmountOfFreeBlocks() > MAX_FREE_BLOCK_LIST_SIZE)
        {
            return true;
        }
        return false;
    }

    @Override public int getElementCount()
    {
        return _artifactIndex.countUsedPositions();
    }

    @Override protected void clearMaps()
    {
        super.clearMaps();
        _undoableFreeBlocks.clear();
        // The dirty set is kept; only the undoable blocks and the array are reset.
        _artifactIndex = new SparseDynamicArray(1024, 256, new StoragePositionBucketFactory());
    }

    @Override protected AbstractModelCacheIndex createModelCacheIndexForDefragmentation() throws IOException
    {
        // The copy shares the same folder and outermost package, so it uses the same undo manager,
        // and its files get the "defragmentationcopy_" prefix.
        ModelCacheIndex modelCacheIndex = new ModelCacheIndex(
            ModelCacheConfiguration.client(_folder.getPath()),
            _outermost,
            "defragmentationcopy_");
        modelCacheIndex.initIndexWriter();
        return modelCacheIndex;
    }

    @Override public int getBucketSize()
    {
        return _artifactIndex.getBucketSize();
    }

    @Override public Queue<StoragePosition> getFreeBlocksInDataFile()
    {
        PriorityQueue<StoragePosition> queue = getFreeBlocks();
        // Adds blocks still waiting in the undoable set, so the result holds both pending and
        // persisted free blocks.
        queue.addAll(_undoableFreeBlocks);
        return queue;
    }

    @Override public synchronized void close()
    {
        if (_flushUndoListenerRegistration != null && !isShared())
        {
            _flushUndoListenerRegistration.unregister();
            _flushUndoListenerRegistration = null;
        }
        super.close();
    }

    @Override protected void disableOrderedArtifactsCache()
    {
        // not needed at the moment
    }

    @Override public IntCollection getXMIIDsOfAllContainedArtifacts()
    {
        return _artifactIndex.getXMIIDsOfAllContainedArtifacts();
    }

    @Override protected AbstractWriteModelCacheIndexTransaction getWriteTransaction()
    {
        return _writeTransaction;
    }

    @Override public ISafeAutoCloseable writeTransaction()
    {
        // Each new transaction overwrites _writeTransaction, and closing any of them sets it to
        // null.
        return new WriteModelCacheIndexTransaction();
    }

    private class WriteModelCacheIndexTransaction extends AbstractWriteModelCacheIndexTransaction
    {

        public WriteModelCacheIndexTransaction()
        {
            super();
            _writeTransaction = this;
        }

        @Override public void close()
        {
            _writeTransaction = null;
        }

    }
}
