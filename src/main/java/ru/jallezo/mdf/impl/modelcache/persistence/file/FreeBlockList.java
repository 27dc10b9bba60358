/*
 * Tracks freed storage regions for reuse, indexed two ways: by length, as a TreeMap of lists, for
 * closest-fit lookup, and by position, as a TreeSet, for merging neighbours. addFreeBlock puts a
 * block into both indexes and updates the count and total size, and taking a block out through
 * findFreePosition reverses all of this. mergeFreeBlocks joins adjacent blocks and rebuilds the
 * indexes only when this cuts the count enough. Every method except the two counter getters is
 * synchronized on the instance.
 */
package ru.jallezo.mdf.impl.modelcache.persistence.file;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.TreeMap;
import java.util.TreeSet;

import ru.jallezo.mdf.impl.modelcache.StoragePosition;

/**
 * Класс, описывающий список свободных блоков.
 */
public class FreeBlockList {
    private static final int MIN_BLOCK_SIZE = 140;

    private int _numberOfFreeBlocks = 0;
    private int _totalSizeOfFreeBlocks = 0;
    private final TreeMap<Integer, List<StoragePosition>> _freeBlocks = new TreeMap<>();
    /**
     * Compares by position only, so two blocks at the same position are one entry here while both
     * stay in _freeBlocks.
     */
    private final TreeSet<StoragePosition> _freeBlocksSorted = new TreeSet<>((a, b) -> Long.compare(a._position, b._position));

    /**
     * Takes the smallest block whose length is at least length and hands back the whole block
     * without splitting it. For a request of 100, a block of 105 (diff 5) or 300 (diff 200) is
     * taken, but 150 (diff 50) is skipped in favour of one of at least 240. Returns null when
     * nothing qualifies.
     */
    public synchronized StoragePosition findFreePosition(int length) {
        var ceilingEntry = _freeBlocks.ceilingEntry(length);
        if (ceilingEntry == null) {
            return null;
        }

        int diff = ceilingEntry.getKey() - length;
        if (diff < 10 || diff > MIN_BLOCK_SIZE) {
            return getFreeStoragePosition(ceilingEntry);
        }

        // Остаток был бы слишком мал, ищем блок не меньше length + MIN_BLOCK_SIZE
        ceilingEntry = _freeBlocks.ceilingEntry(length + MIN_BLOCK_SIZE);
        if (ceilingEntry != null) {
            return getFreeStoragePosition(ceilingEntry);
        }

        return null;
    }

    /**
     * Removes the first block of that length and drops an emptied list, so ceilingEntry never
     * lands on a key with no blocks.
     */
    private StoragePosition getFreeStoragePosition(Map.Entry<Integer, List<StoragePosition>> ceilingEntry) {
        StoragePosition storagePosition = ceilingEntry.getValue().remove(0);
        _numberOfFreeBlocks--;
        _totalSizeOfFreeBlocks -= storagePosition._length;
        if (ceilingEntry.getValue().isEmpty()) {
            _freeBlocks.remove(ceilingEntry.getKey());
        }
        _freeBlocksSorted.remove(storagePosition);
        return storagePosition;
    }

    public synchronized void addFreeBlock(StoragePosition value) {
        List<StoragePosition> positions = _freeBlocks.computeIfAbsent(value._length, key -> new ArrayList<>());
        positions.add(value);
        _freeBlocksSorted.add(value);
        _numberOfFreeBlocks++;
        _totalSizeOfFreeBlocks += value._length;
    }

    /**
     * The queue is new, but it holds the same StoragePosition objects that are stored in the list.
     */
    public synchronized PriorityQueue<StoragePosition> getFreeBlocks() {
        Comparator<? super StoragePosition> comparator = (a, b) -> Long.compare(a._position, b._position);
        PriorityQueue<StoragePosition> queue = new PriorityQueue<>(comparator);
        _freeBlocks.values().stream().flatMap(Collection::stream).forEach(queue::add);
        return queue;
    }

    /**
     * Walks the blocks in position order, extending a copy while the next block starts at its end,
     * so stored objects are not changed. For example, (0,100), (100,50), (200,10) becomes (0,150),
     * (200,10).
     */
    public synchronized void mergeFreeBlocks() {
        Collection<StoragePosition> mergedPositions = new ArrayList<>();

        int oldSize = _freeBlocksSorted.size();
        if (oldSize == 0) {
            return;
        }
        Iterator<StoragePosition> iterator = _freeBlocksSorted.iterator();

        // The list is not empty here, so this call always returns a block.
        StoragePosition current = iterator.next().copy();
        while (iterator.hasNext()) {
            StoragePosition next = iterator.next().copy();
            if (current.endPosition() == next._position) {
                current._length += next._length;
            }
            else {
                mergedPositions.add(current);
                current = next;
            }
        }

        mergedPositions.add(current);

        // Rebuilds only when the merged count is under 80% of the old one; the example above gives
        // 2/3 = 0.67, so it is rebuilt.
        if (mergedPositions.size() / (double) oldSize < 0.8) {
            clear();
            for (StoragePosition storagePosition : mergedPositions) {
                addFreeBlock(storagePosition);
            }
        }
    }

    public synchronized void clear() {
        _freeBlocks.clear();
        _freeBlocksSorted.clear();
        _numberOfFreeBlocks = 0;
        _totalSizeOfFreeBlocks = 0;
    }

    public int getNumberOfFreeBlocks() {
        return _numberOfFreeBlocks;
    }

    /**
     * The total is an int sum of the block lengths.
     */
    public int getTotalSizeOfFreeBlocks() {
        return _totalSizeOfFreeBlocks;
    }
}
