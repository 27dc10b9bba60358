/*
 * Keeps, per time slice, an array of artifact ids sorted by storage position, plus a set of ids
 * whose place in that order is stale. sort builds the array from the SparseTimesliceArray and
 * empties the set. changeInvalidPositions edits the set and re-sorts once it exceeds the
 * threshold. getArtifactsOrderedByPosition returns the still-valid sorted ids and, separately, the
 * stale ones; once the cache is disabled, it computes a fresh order from the index on every call.
 */
package ru.jallezo.mdf.impl.modelcache.persistence.file;

import vellavex.log.Log;

import gnu.trove.set.hash.TIntHashSet;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntPredicate;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import ru.jallezo.mdf.impl.modelcache.OrderedArtifacts;
import ru.jallezo.mdf.impl.modelcache.StoragePosition;
import ru.jallezo.mdf.impl.timeslice.collections.ITimeSlicePointer;
import ru.jallezo.mdf.impl.timeslice.collections.TimeSlicePointer;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.TimeSliceSensitivePointer;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;

public class ArtifactPositionOrderHandler {

    /**
     * Invalid-set size above which changeInvalidPositions forces a full re-sort.
     */
    public static final int INVALID_THREASHOLD = 100_000;

    /**
     * Sorted ids from the last sort, trimmed to the filled count; null before the first sort.
     */
    private final ITimeSlicePointer<int[]> _orderedArtifacts;
    /**
     * Replaced by a new set on each change rather than edited in place.
     */
    private final ITimeSlicePointer<TIntHashSet> _invalidOrderPositions;
    private SparseTimesliceArray _artifactIndex;
    private IInternalMDFOutermostPackage _outermost;
    private boolean _cacheDisabled = false;

    public ArtifactPositionOrderHandler(IInternalMDFOutermostPackage outermost, SparseTimesliceArray artifactIndex) {
        _outermost = outermost;
        _artifactIndex = artifactIndex;
        this._orderedArtifacts = new TimeSliceSensitivePointer<>(outermost, new TimeSlicePointer<>(outermost));
        this._invalidOrderPositions = new TimeSliceSensitivePointer<>(outermost, new TimeSlicePointer<>(outermost));
    }

    public OrderedArtifacts getArtifactsOrderedByPosition(IntPredicate filter) {

        if (_cacheDisabled) {
            return getArtifactsOrderedByPositionUncached(filter);
        }

        TIntHashSet invalidOrderPositions = this._invalidOrderPositions.get();
        // Relies on sort having stored both values; stale ids are removed here and returned
        // unordered instead, so no id lands in both streams.
        IntStream orderedStream = Arrays.stream(this._orderedArtifacts.get()).filter(filter).filter(xmiid -> !invalidOrderPositions.contains(xmiid));
        IntStream unorderedStream = Arrays.stream(invalidOrderPositions.toArray()).filter(filter);
        return new OrderedArtifacts(orderedStream, unorderedStream);
    }

    public OrderedArtifacts getArtifactsOrderedByPositionUncached(IntPredicate filter) {

        // Same ordering as sort, but recomputed and not stored; the unordered stream is always
        // empty.
        final int length = this._artifactIndex.length();
        // Slots beyond the count of non-null positions remain 0, so only the filled slots are
        // streamed.
        final int[] orderedArtifacts = new int[length];
        final AtomicInteger index = new AtomicInteger(0);
        final Map<Integer, StoragePosition> map = new HashMap<>(length);
        // The slot index is the id that gets emitted, and slots without a position are skipped.
        for (int i = 0; i < length; i++) {
            StoragePosition position = this._artifactIndex.get(i);
            if (position != null) {
                map.put(i, position);
            }
        }

        Stream<Map.Entry<Integer, StoragePosition>> stream = map.entrySet().stream();
        // Ascending storage position: index 7 at position 100 and index 3 at position 500 yield
        // [7, 3].
        stream = stream.sorted((entry1, entry2) -> Long.compare(entry1.getValue()._position, entry2.getValue()._position));

        stream.forEach(entry -> orderedArtifacts[index.getAndIncrement()] = entry.getKey());

        IntStream orderedStream = Arrays.stream(orderedArtifacts, 0, index.get()).filter(filter);
        IntStream unorderedStream = Arrays.stream(new TIntHashSet().toArray()).filter(filter);
        return new OrderedArtifacts(orderedStream, unorderedStream);
    }

    public void changeInvalidPositions(Collection<Integer> positionsToAdd, Collection<Integer> positionsToRemove) {
        // Before the first sort there is no order to invalidate, so changes are ignored.
        if (this._orderedArtifacts.get() == null) {
            return;
        }
        // Copy so the stored set stays unchanged; removals run after additions, so an id in both
        // lists ends up valid.
        TIntHashSet mutableInvalidPositions = new TIntHashSet(this._invalidOrderPositions.get());
        positionsToAdd.forEach(mutableInvalidPositions::add);
        positionsToRemove.forEach(mutableInvalidPositions::remove);

        this._invalidOrderPositions.set(mutableInvalidPositions);
        // Above 100,000 stale ids, sort passes its guard, rebuilds the order and empties the set.
        if (mutableInvalidPositions.size() > INVALID_THREASHOLD) {
            sort();
        }

    }

    public boolean isInitialized() {
        if ((this._outermost.isTimeSliceActive() && this._orderedArtifacts.get() != null)) {
            return true;
        }
        return false;
    }

    public void disableOrderedArtifactsCache() {
        this._cacheDisabled = true;
    }

    public synchronized void sort() {
        // Skip when a non-empty order exists and the stale set is within the threshold;
        // synchronized stops two callers from sorting at once.
        if ((this._orderedArtifacts.get() != null && this._orderedArtifacts.get().length > 0 && this._invalidOrderPositions.get().size() <= INVALID_THREASHOLD)) {
            return;
        }
        final int length = this._artifactIndex.length();
        // An empty index leaves both stored values as they were.
        if (length == 0) {
            return;
        }
        long start = System.currentTimeMillis();
        Log.printInfoText("Sorting {0} artifacts", new Object[]{_artifactIndex.getXMIIDsOfAllContainedArtifacts().size()});
        final int[] orderedArtifacts = new int[length];
        final AtomicInteger index = new AtomicInteger(0);
        final Map<Integer, StoragePosition> map = new HashMap<>(length);
        for (int i = 0; i < length; i++) {
            StoragePosition position = this._artifactIndex.get(i);
            if (position != null) {
                map.put(i, position);
            }
        }

        Stream<Map.Entry<Integer, StoragePosition>> stream = map.entrySet().stream();
        stream = stream.sorted((entry1, entry2) -> Long.compare(entry1.getValue()._position, entry2.getValue()._position));

        stream.forEach(entry -> orderedArtifacts[index.getAndIncrement()] = entry.getKey());

        // copyOf trims the zero slots left over from null positions.
        this._orderedArtifacts.set(Arrays.copyOf(orderedArtifacts, index.get()));
        this._invalidOrderPositions.set(new TIntHashSet());
        long duration = System.currentTimeMillis() - start;
        Log.printInfoText("Sorting artifacts for fast ramc read took {0} ms", new Object[]{duration});
    }

}
