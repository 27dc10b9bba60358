/*
 * Groups the storage positions of the artifacts accepted by a filter into batches that ascend by
 * file position, so each batch can be read from one contiguous span of the cache file. The
 * iterator merges two sources from the persistence manager. One gives ids already ordered by
 * position, whose positions are looked up lazily and skipped when unset. The other gives unordered
 * ids, which are looked up and sorted up front. At each step it takes whichever source's next
 * position is lower and adds it to the current batch until the batch refuses it. Every call to
 * next returns the same batch object, cleared and refilled, so a caller must finish with one batch
 * before asking for the next.
 */
package ru.jallezo.mdf.impl.modelcache.streamwriter;

import vellavex.log.Log;

import java.util.Iterator;
import java.util.PrimitiveIterator;
import java.util.function.IntPredicate;

import ru.jallezo.mdf.impl.modelcache.OrderedArtifacts;
import ru.jallezo.mdf.impl.modelcache.StoragePosition;
import ru.jallezo.mdf.impl.modelcache.persistence.file.RamcFilePersistenceManager;
import ru.jallezo.mdf.impl.modelcache.util.ArtifactPosition;

public class ArtifactsPositionProvider implements Iterable<ArtifactsPositionProvider.OrderedArtifactsBulk> {

	private RamcFilePersistenceManager _ramcPersistenceManager;
	private IntPredicate _artifactFilter;

	private class OrderedArtifactsBulkIterator implements Iterator<OrderedArtifactsBulk> {

		private PeekingStoragePositionIterator _orderedPositionIterator;
		private PeekingIterator<ArtifactPosition> _unorderedArtifactsProvider;

		private OrderedArtifactsBulk _orderedArtifactsBulk = new OrderedArtifactsBulk();

		@SuppressWarnings("unusable-by-js")
		public OrderedArtifactsBulkIterator() {
			// The filter is applied when the artifacts are fetched, so each call to iterator()
			// queries the persistence manager again.
			OrderedArtifacts orderedArtifacts = _ramcPersistenceManager.getArtifactsOrderedByPosition(_artifactFilter);

			_orderedPositionIterator = new PeekingStoragePositionIterator(orderedArtifacts.getOrderedStream().iterator());

			// All unordered ids are turned into positions and sorted eagerly here; only the
			// ordered source is resolved one id at a time.
			Iterator<ArtifactPosition> iterator = orderedArtifacts.getUnorderedStream().mapToObj(this::createArtifactPosition)
					.sorted(this::sortByPosition).iterator();

			_unorderedArtifactsProvider = new PeekingIterator<ArtifactPosition>(iterator);
		}

		@Override
		public boolean hasNext() {
			if (!_orderedPositionIterator.hasNext() && !_unorderedArtifactsProvider.hasNext()) {
				return false;
			}
			return true;
		}

		@Override
		public OrderedArtifactsBulk next() {
			_orderedArtifactsBulk.clear();

			// Each round picks the source with the lower next position. The batch stops growing
			// when both sources are empty (peek gives null) or when canAdd rejects the candidate,
			// which then stays in its source and opens the next batch.
			while (true) {
				Ordering ordering = getOrdering();

				if (_orderedArtifactsBulk.canAdd(peek(ordering))) {
					_orderedArtifactsBulk.add(next(ordering));
				} else {
					break;
				}
			}
			return _orderedArtifactsBulk;
		}

		/**
		 * Must only follow a peek of the same source, because the ordered source's next returns
		 * the object filled by its last peek.
		 */
		private ArtifactPosition next(Ordering ordering) {
			if (ordering == Ordering.NONE) {
				throw new IllegalArgumentException();
			}
			return ordering == Ordering.UNORDERED ? _unorderedArtifactsProvider.next() : _orderedPositionIterator.next();
		}

		private ArtifactPosition peek(Ordering ordering) {
			if (ordering == Ordering.NONE) {
				return null;
			}
			return ordering == Ordering.UNORDERED ? _unorderedArtifactsProvider.peek() : _orderedPositionIterator.peek();
		}

		private Ordering getOrdering() {
			ArtifactPosition orderedPosition = getNextOrderedPosition();
			ArtifactPosition unorderedPosition = getNextUnorderedPosition();

			// On equal positions the ordered source wins: unordered at 500 and ordered at 500
			// gives ORDERED, while unordered at 499 gives UNORDERED.
			if (unorderedPosition != null && orderedPosition != null) {
				return unorderedPosition.getStoragePosition()._position < orderedPosition.getStoragePosition()._position ? Ordering.UNORDERED
						: Ordering.ORDERED;
			} else if (unorderedPosition != null) {
				return Ordering.UNORDERED;
			} else if (orderedPosition != null) {
				return Ordering.ORDERED;
			} else {
				return Ordering.NONE;
			}
		}

		private ArtifactPosition getNextUnorderedPosition() {
			if (_unorderedArtifactsProvider.hasNext()) {
				return _unorderedArtifactsProvider.peek();
			}
			return null;
		}

		private ArtifactPosition getNextOrderedPosition() {
			if (_orderedPositionIterator.hasNext()) {
				return _orderedPositionIterator.peek();
			}
			return null;
		}

		private int sortByPosition(ArtifactPosition o1, ArtifactPosition o2) {
			return Long.compare(o1.getStoragePosition()._position, o2.getStoragePosition()._position);
		}

		private ArtifactPosition createArtifactPosition(int xmiId) {
			return new ArtifactPosition(xmiId, _ramcPersistenceManager.getArtifactIndex(xmiId));
		}
	}

	private enum Ordering {
		ORDERED, UNORDERED, NONE;
	}

	public ArtifactsPositionProvider(RamcFilePersistenceManager ramcPersistenceManager, IntPredicate artifactFilter) {
		_ramcPersistenceManager = ramcPersistenceManager;
		_artifactFilter = artifactFilter;
	}

	@Override
	@SuppressWarnings("unusable-by-js")
	public Iterator<OrderedArtifactsBulk> iterator() {
		return new OrderedArtifactsBulkIterator();
	}

	/**
	 * Buffers one element so it can be inspected without being consumed; null in _nextElement
	 * marks an empty buffer, so null elements cannot be held in it.
	 */
	private static class PeekingIterator<T> implements Iterator<T> {
		private Iterator<T> _iterator;
		private T _nextElement;

		public PeekingIterator(Iterator<T> iterator) {
			_iterator = iterator;
		}

		@Override
		public boolean hasNext() {
			if (_nextElement == null && !(_iterator.hasNext())) {
				return false;
			}
			return true;
		}
		
		public T peek() {
			if (_nextElement != null) {
				return _nextElement;
			} else {
				// On an exhausted wrapped iterator this passes on that iterator's next failure,
				// which is why callers check hasNext first.
				_nextElement = _iterator.next();
			}
			return _nextElement;
		}

		@Override
		public T next() {
			if (_nextElement != null) {
				T next = _nextElement;
				_nextElement = null;
				return next;
			} else {
				return _iterator.next();
			}
		}
	}

	/**
	 * Resolves ordered ids to storage positions lazily. It reuses one ArtifactPosition and one
	 * StoragePosition for every element, so a returned position stays valid only until the next
	 * peek; OrderedArtifactsBulk.add copies the values out.
	 */
	private class PeekingStoragePositionIterator {
		private PrimitiveIterator.OfInt _iterator;

		private int _nextInt;
		private StoragePosition _nextSp = new StoragePosition();

		private ArtifactPosition _orderedPosition = new ArtifactPosition();

		private boolean _nextIsSet = false;

		public PeekingStoragePositionIterator(PrimitiveIterator.OfInt iterator) {
			_iterator = iterator;
		}

		public boolean hasNext() {
			while (!_nextIsSet && _iterator.hasNext()) {
				internalNext();
			}
			return _nextIsSet;
		}

		public ArtifactPosition peek() {
			if (!_nextIsSet) {
				internalNext();
			}

			// peek after an unset internalNext still returns the fetched id, but hasNext then
			// skips it and fetches the following ids.
			_orderedPosition.set(_nextInt, _nextSp);

			return _orderedPosition;
		}

		/**
		 * Returns whatever the last peek filled in, without advancing the wrapped iterator, since
		 * internalNext already did; calling it without a prior peek returns the previous element's
		 * values.
		 */
		public ArtifactPosition next() {
			_nextIsSet = false;
			return _orderedPosition;
		}

		private void internalNext() {
			_nextInt = _iterator.nextInt();
			_ramcPersistenceManager.getArtifactIndex(_nextInt, _nextSp);
			// An artifact whose index is not set leaves _nextIsSet false, so hasNext fetches
			// the following id instead.
			_nextIsSet = _nextSp.isSet();
		}
	}

	/**
	 * A fixed-capacity batch of up to 4096 positions whose preallocated slots are overwritten in
	 * place, so filling it allocates nothing. A batch grows only while the next position starts
	 * within 2 MB after the current end and the span so far is under 100 MB.
	 */
	public static class OrderedArtifactsBulk {

		private static final int MB_2 = 2 * 1024 * 1024;
		private static final int MB_100 = 100 * 1024 * 1024;

		private int _size;

		private ArtifactPosition[] _positions;
		private long _endPosition = -1L;

		public OrderedArtifactsBulk() {
			_positions = new ArtifactPosition[4096];

			for (int i = 0; i < _positions.length; i++) {
				_positions[i] = new ArtifactPosition(0, new StoragePosition());
			}
		}
		
		/**
		 * Unlike the ArtifactPosition overload, this one does not check that positions ascend.
		 */
		public void add(int xmiid, StoragePosition sp) {
			_positions[_size].set(xmiid, sp._position, sp._length);
			_endPosition = sp.endPosition();
			_size++;
		}

		public void add(ArtifactPosition pos) {
			StoragePosition sp = pos.getStoragePosition();
			_positions[_size].set(pos.getXmiId(), sp._position, sp._length);
			long newEndPosition = sp.endPosition();
			// Positions must strictly ascend by end offset; an equal or earlier end means the
			// sources were merged out of order.
			if (newEndPosition <= _endPosition) {
				Log.errorMessage("sorted positions are out of order for artifact {0}. Last position was {1}", pos, _positions[_size - 1]);
				throw new IllegalArgumentException(pos.toString());
			}
			_endPosition = newEndPosition;
			_size++;
		}

		public void clear() {
			for (int i = 0; i < _size; i++) {
				_positions[i].set(0, 0, 0);
			}
			_size = 0;
			_endPosition = -1;
		}

		public boolean canAdd(ArtifactPosition sp) {

			// An empty batch has _endPosition -1, so the gap test is skipped for its first
			// candidate. Example: an end at 10,000,000 and a candidate starting at 12,200,000
			// leave a gap of 2,200,000, which is above 2,097,152, so the candidate is refused.
			if (sp == null || (_endPosition > 0 && _endPosition + MB_2 < sp.getStoragePosition()._position)) {
				return false;
			}

			// The span is measured before the candidate is added, so the last artifact can push a
			// batch just over 100 MB.
			long length = _endPosition - _positions[0].getStoragePosition()._position;
			return _size < _positions.length && length < MB_100;
		}

		public int getSize() {
			return _size;
		}

		/**
		 * Total bytes of the artifacts themselves, which can be less than the mapped span when
		 * there are gaps between them.
		 */
		public int getLength() {
			int length = 0;
			for (int i = 0; i < _size; i++) {
				length += _positions[i].getStoragePosition()._length;
			}
			return length;
		}

		/**
		 * Requires at least one entry. The span runs from the first artifact's start to the last
		 * one's end, gaps included; entries at 100 (length 20) and 150 (length 10) give position
		 * 100 and length 60.
		 */
		public StoragePosition getMapping() {

			long start = _positions[0].getStoragePosition()._position;
			StoragePosition last = _positions[_size - 1].getStoragePosition();
			
			return new StoragePosition(start, (int) (last.endPosition() - start));
		}

		/**
		 * Returns the whole backing array. Only the first getSize() entries belong to the current
		 * batch, and the next clear and refill overwrite the slots.
		 */
		public ArtifactPosition[] getPositions() {
			return _positions;
		}
	}
}
