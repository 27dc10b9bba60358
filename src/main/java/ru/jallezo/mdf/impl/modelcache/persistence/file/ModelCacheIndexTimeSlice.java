/*
 * Keeps the model cache index of a data file whose readers work on time slices. Each artifact ID
 * maps to a StoragePosition in a SparseTimesliceArray, and an ArtifactPositionOrderHandler built
 * on the same array returns artifacts sorted by file position. While time slices are active, space
 * freed by overwriting or removing an artifact is parked in _pendingFreeBlocks under the current
 * thread's model sequence number. It moves to the base class free-block list only once a disposed
 * time slice leaves that number below the oldest reserved one. Once the order handler is
 * initialized, index changes need a thread-bound write transaction from writeTransaction(), which
 * hands the touched IDs to the handler on commit.
 */
package ru.jallezo.mdf.impl.modelcache.persistence.file;

import vellavex.utilities.IListenerRegistration;
import vellavex.utilities.ISafeAutoCloseable;
import vellavex.utilities.collections.IntCollection;

import com.elredor.generalStore.model.MDFRuntimeException;

import java.io.DataInput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.PrimitiveIterator;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.TreeMap;
import java.util.function.IntPredicate;

import ru.jallezo.mdf.ext.ITimeSliceListener;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFSerializedModelInfo;
import ru.jallezo.mdf.impl.modelcache.OrderedArtifacts;
import ru.jallezo.mdf.impl.modelcache.StoragePosition;
import ru.jallezo.mdf.impl.modelcache.util.ArtifactPosition;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.internal.ModelCacheConfiguration;
import vi.mdf.nodsl.modeling.internal.modelcache.ModelChanges;

/**
 * Implementation of the model cache index. This implementation can be used with timeslices write & readtransactions.
 */

public class ModelCacheIndexTimeSlice extends AbstractModelCacheIndex {

	/** Free Block Defragmentation is started as soon as the number of free blocks
	 * exceeds this value. */
	private static final int FREE_BLOCKS_DEFRAG_THRESHOLD = Integer.getInteger("RAMCMaxFreeBlockListSizeServer", 500_000);
	
	private IInternalMDFOutermostPackage        _outermost;
	private SparseTimesliceArray                _artifactIndex;
	private ArtifactPositionOrderHandler        _orderHandler;
	/**
	 * Keyed by the model sequence number under which the freed block was still visible; the
	 * TreeMap ordering lets headMap release all older keys at once. Read and written only inside
	 * synchronized methods.
	 */
	private final TreeMap<Long, Collection<StoragePosition>> _pendingFreeBlocks=new TreeMap<Long, Collection<StoragePosition>>();
	/**
	 * Created on the first parked free block and unregistered in close.
	 */
	private IListenerRegistration               _timesliceListenerRegistration;
	/**
	 * Raised by each addArtifactIndex and reset in calculateFreeBlocks, but never lowered on
	 * removal, so it is only an estimate.
	 */
	private int _estimateElementCount = 0;
	/**
	 * Holds at most one open transaction per thread: the transaction constructor sets it and its
	 * close removes it.
	 */
	private ThreadLocal<WriteModelCacheIndexTransaction> _writeTransactions =  new ThreadLocal<>();

	/** Constructor for the model cache which writes the index file */
	public ModelCacheIndexTimeSlice (ModelCacheConfiguration config, IInternalMDFOutermostPackage outermost)  {
		super(config, null);
		// An empty bucket list gives an index with no positions.
		init(outermost, Collections.emptyList());
	}

	/** Private constructor taking prefilled buckets. This contructor is only called by
	 * {@link ModelCacheIndexTimeSlice#fromModelCacheIndex(AbstractModelCacheIndex, ModelCacheConfiguration, MDFOutermostPackageImpl)}
	 */
	private ModelCacheIndexTimeSlice (ArrayList<TimesliceBucket> oldIndex, int maxArtifactId, ModelCacheConfiguration config, IInternalMDFOutermostPackage outermost)  {
		super(config, null);
		init(outermost, oldIndex);
		// The largest ID is the one of the index the buckets were taken from.
		_maxArtifactId = maxArtifactId;
		// Runs after _maxArtifactId is set, so the writer sees the ID range of the source index.
		initIndexWriter();
	}

	private void init(IInternalMDFOutermostPackage outermost, List<TimesliceBucket> index) {
		_outermost = outermost;
		_artifactIndex = new SparseTimesliceArray(outermost, index);
		// The handler reads the same array instance, so later set calls are visible to it.
		_orderHandler = new ArtifactPositionOrderHandler(outermost, _artifactIndex);
	}

	@Override
	public void init (int threadCount) {
		super.init(threadCount);
		// Sorting after the base init lets the handler start from the loaded positions.
		_orderHandler.sort();
	}

	@Override
	public void ensureIndexCapacity(int maxArtifactId) {
		_artifactIndex.initBucketSize(maxArtifactId);
	}

	/** Adds the position for the XMI ID to the index. The method checks whether it should add
	 * the given StoragePosition to the indexfile or to the freeblock list.
	 * @param xmiId 
	 * @param freePosition Position in which the artifact can be written. 
	 * @param writtenLength Length of the actual writing
	 */
	@Override
	public void addArtifactIndex (int xmiId, StoragePosition freePosition, int writtenLength) {
		// Example: a free block at 1000 with length 300 and 200 bytes written keeps position 1000
		// with length 200, and 1200 with length 100 becomes a new free block. Integer.MAX_VALUE
		// marks an append, so no remainder is freed.
		int oldBlockLength = freePosition._length;
		// Remove target position from freeBlocks
		if (oldBlockLength != writtenLength) {
			freePosition._length = writtenLength;
			if (oldBlockLength != Integer.MAX_VALUE) {
				// If a free block was found (the default is set to Integer.MAX_VALUE -> no free block was found)
				// and we have lost some length compared to the free block found then add
				// the rest of space to the free blocks as a new free block
				addFreeBlock(new StoragePosition(freePosition._position + writtenLength, oldBlockLength - writtenLength));
			}
		}

		// Any earlier block of this ID is freed inside addStoragePosition.
		addStoragePosition(xmiId, freePosition);
		// Cache the current file length for efficiency reasons.
		if (freePosition._position + writtenLength >= _currentFileLength) {
			_currentFileLength = freePosition._position + writtenLength;
		}
		_estimateElementCount++;
	}
	
	@Override
	public void addStoragePosition(int xmiId, StoragePosition sp) {
		// Grows the known ID range before the array is written.
		ensureMaxArtifactId(xmiId);
		StoragePosition oldPosition = _artifactIndex.set(xmiId, sp);
		if (oldPosition != null) {
			// The previous block no longer holds this ID's data, so its space is handed to
			// addFreeBlock.
			addFreeBlock(oldPosition);
		}
		// The ID's sort slot is stale until the transaction commits.
		addInvalidPosition(xmiId);
	}

	/**
	 * Marks the given XMI ID as invalid so the ArtifactPositionOrderHandler 
	 * will not iterate over or return it in results returned in {@link #getArtifactsOrderedByPosition(IntPredicate)}.
	 * If the OrderHandler has not been initialized yet, this method is a noop.
	 */
	private void addInvalidPosition(int xmiId) {
		// Before the first sort there is no order to invalidate, so no transaction is needed
		// either.
		if (!_orderHandler.isInitialized()) {
			return;
		}
		
		if (!hasOpenIndexWriteTransaction()) {
			throw new MissingModelCacheWriteTransaction();
		}
		
		((WriteModelCacheIndexTransaction)getWriteTransaction()).addInvalidPosition(xmiId);
	}

	private void removeInvalidPosition(int xmiId) {
		// Unlike addInvalidPosition, this requires a transaction even before the handler is
		// initialized.
		if (!hasOpenIndexWriteTransaction()) {
			throw new MissingModelCacheWriteTransaction();
		}
		
		((WriteModelCacheIndexTransaction)getWriteTransaction()).removeInvalidPosition(xmiId);
	}

	@Override
	protected synchronized void addFreeBlock(StoragePosition value) {
		// Without time slices no older reader can still see the block, so it is freed at once.
		if (!_outermost.isTimeSliceActive()) {
			super.addFreeBlock(value);
			return;
		}
		
		if (_timesliceListenerRegistration == null) {
			// One listener serves all parked blocks; each disposal triggers a new release pass.
			_timesliceListenerRegistration=_outermost.addTimeSliceListener(new ITimeSliceListener() {
				
				@Override
				public void timesliceDisposed(long sequenceNumber) {
					persistExpiredFreeBlocks();
				}
			});
		}
		// The block stays reserved while any time slice at or after this sequence may still read
		// it.
		long lastUsedIn=_outermost.getThreadAssociatedModelSequence().getExistingModelSequenceNumber();
		_pendingFreeBlocks.computeIfAbsent(lastUsedIn, x->new ArrayList<>()).add(value);
	}

	@Override
	public ISafeAutoCloseable writeTransaction() {
		return new WriteModelCacheIndexTransaction();
	}

	private synchronized void persistExpiredFreeBlocks() {
		// headMap excludes its bound. Example: with parked keys 5, 7 and 9 and oldest reserved
		// sequence 8, the blocks of 5 and 7 are freed and 9 stays parked.
		Iterator<Map.Entry<Long, Collection<StoragePosition>>> iterator=_pendingFreeBlocks.headMap(_outermost.getOldestReservedModelSequenceNumber()).entrySet().iterator();
		while (iterator.hasNext()) {
			Collection<StoragePosition> positions=iterator.next().getValue();
			// super.addFreeBlock skips the time slice check so the released blocks are not parked
			// again.
			positions.forEach(position -> super.addFreeBlock(position));
			iterator.remove();
		}
	}

	@Override
	public StoragePosition getArtifactIndex(int xmiId) {
		return _artifactIndex.get(xmiId);
	}

	@Override
	public void getArtifactIndex(int xmiId, StoragePosition sp) {
		_artifactIndex.fill(xmiId, sp);
	}

	@Override
	public void removeArtifact(String xmiId) {
		// The ID string must be a decimal int, or parseInt throws NumberFormatException.
		int valueOf = Integer.parseInt(xmiId);
		StoragePosition set = _artifactIndex.set(valueOf, null);
		if (set!=null) {
			addFreeBlock(set);
		}
		// Records the ID for removal from the order handler's invalid set on commit, so a
		// transaction must be open.
		removeInvalidPosition(valueOf);
	}

	@Override
	public void writeIndexFile(MDFSerializedModelInfo modelInfos) throws IOException {
		// Only the thread reading the current time slice may write the index.
		checkTimeSlice();
		super.writeIndexFile(modelInfos);
		// Re-sorting gives the order handler the positions just written.
		_orderHandler.sort();
	}

	@Override
	public void writeDeltaIndexFile(ModelChanges modelChanges, MDFSerializedModelInfo modelInfos) throws IOException {
		checkTimeSlice();
		checkForInconsistency();
		// The HashSet drops IDs that are both changed and deleted before they are parsed to ints.
		Collection<String> dirtyArtifactIds=new HashSet<>(modelChanges.getChangedArtifacts());
		dirtyArtifactIds.addAll(modelChanges.getDeletedArtifacts());
		IntCollection dirtyPositions = new IntCollection();
		for (String xmiid : dirtyArtifactIds) {
			dirtyPositions.add(Integer.parseInt(xmiid));
		}
		writeDeltaIndexFile(dirtyPositions,modelInfos);
	}

	@Override
	public OrderedArtifacts getArtifactsOrderedByPosition(IntPredicate filter) {
		return _orderHandler.getArtifactsOrderedByPosition(filter);
	}

	@Override
	protected void disableOrderedArtifactsCache() {
		_orderHandler.disableOrderedArtifactsCache();
	}

	private void checkTimeSlice() {
		if (_outermost.isTimeSliceActive()) {
			// The slice this thread reads must equal the newest slice, or an older view would be
			// written out.
			long registeredTimeSlice=_outermost.getReadModelSequenceNumber();
			long currentTimeSlice=_outermost.getCurrentTimeSliceModelSequenceNumber();
			if (registeredTimeSlice!=currentTimeSlice) {
				throw new MDFRuntimeException("Invalid TimeSlice for writing model cache index");
			}
		}
	}

	@Override
	public MDFAutoCloseable execWithReading() {
		// Opens a read transaction only when time slices are on and none is open; otherwise null
		// is returned.
		if (_outermost.isTimeSliceActive() && !_outermost.hasOpenTimeSliceReadTransaction()) {
			return _outermost.execWithTimeSliceRead(-1L);
		}
		return null;
	}

	@Override
	public boolean needsDefragmentation() {
		// True only when the free-block count is strictly above the threshold.
		if (getAmountOfFreeBlocks () > FREE_BLOCKS_DEFRAG_THRESHOLD) {
			return true;
		}
		else
			return false;
	}

	@Override
	protected PrimitiveIterator.OfLong getPositionIterator() {
		return _artifactIndex.positionIterator();
	}

	/** This method needs much memory, therefore it's best to executed
	 * immediately after the index file was written,
	 * before anything else is done.
	 */
	@Override
	protected void calculateFreeBlocks() {
		List<StoragePosition> sortedPositions = _artifactIndex.collectPositions();
		// Sorting by start offset lets one pass find the gaps between neighbouring artifacts.
		sortedPositions.sort((sp1, sp2)->Long.compare(sp1._position, sp2._position));
		_estimateElementCount = sortedPositions.size();

		long currentPosition = 0;
		int freeBlockLength;
		for (StoragePosition storagePosition : sortedPositions) {
			// Example: positions (0,100) and (150,50) with file length 300 give the free blocks
			// (100,50) and, after the loop, (200,100). A gap of zero or less adds nothing.
			freeBlockLength = (int)(storagePosition._position - currentPosition);
					
			if (freeBlockLength > 0) {
				// This goes through the overridden addFreeBlock, so with time slices active the
				// gaps are parked, not freed.
				addFreeBlock(new StoragePosition(currentPosition, freeBlockLength));
			}
			currentPosition = storagePosition._position + storagePosition._length;
		}
		if (_currentFileLength > currentPosition) {
			addFreeBlock(new StoragePosition(currentPosition, (int)(_currentFileLength - currentPosition)));
		}
	}

	@Override
	public void initFromStream (DataInput input, int start, int batchSize) throws IOException {
		// Each record is a long position and an int length; the record count fixes the ID, so ID
		// start+k comes from record k.
		for(int artifactId = start; artifactId < start + batchSize; artifactId++) {
			long position = input.readLong();
			int length = input.readInt();

			// A length of zero means the ID has no stored artifact and is skipped.
			if (length != 0) {
				addStoragePosition(artifactId, new StoragePosition(position, length));
			}
		}
	}

  @Override
  public int getBucketSize() {
    // The same 256 per bucket that fromModelCacheIndex uses to split IDs.
    return 256;
  }

	@Override
	protected NavigableSet<ArtifactPosition> getUsedArtifactPositionsSorted() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getElementCount() {
		return _estimateElementCount;
	}

	@Override
	protected AbstractModelCacheIndex createModelCacheIndexForDefragmentation() throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	protected void changeToWorkingCopy() throws IOException {
		super.changeToWorkingCopy();
		// Re-sorting gives the order handler the working copy's positions.
		_orderHandler.sort();
	}

	@Override
	public synchronized Queue<StoragePosition> getFreeBlocksInDataFile() {
		PriorityQueue<StoragePosition> queue = getFreeBlocks();
		// Parked blocks are added as well, so the result counts all freed space, usable or not
		// yet.
		_pendingFreeBlocks.values().forEach(queue::addAll);
		return queue;
	}
	
	@Override
	public void close() {
		// Stops further release passes from disposed time slices.
		if (_timesliceListenerRegistration!=null) {
			_timesliceListenerRegistration.unregister();
		}
		super.close();
	}

	public static ModelCacheIndexTimeSlice fromModelCacheIndex(AbstractModelCacheIndex index, ModelCacheConfiguration modelCacheConfig, MDFOutermostPackageImpl outermost) {
		ArrayList<TimesliceBucket> buckets=new ArrayList<>();
		
		int maxArtifactId = index.getMaxArtifactId();
		// Example: maxArtifactId 600 gives 3 buckets, the last covering IDs 512 to 600.
		int bucketCount = maxArtifactId / 256 + 1;
		for (int bucketIndex=0; bucketIndex<bucketCount; bucketIndex++) {
			TimesliceBucket bucket=null;
			for (int i=0; i<256; i++) {
				int xmiid = bucketIndex*256+i;
				if (xmiid > maxArtifactId) {
					break;
				}
				StoragePosition position = index.getArtifactIndex(xmiid);
				if (position!=null) {
					if (bucket==null) {
						// A bucket is created only when one of its IDs has a position.
						bucket=new TimesliceBucket(256, null);
					}
					bucket.set(i, position);
				}
			}
			// Empty buckets are added as null so each list index equals its bucket index.
			buckets.add(bucket);
		}
		return new ModelCacheIndexTimeSlice(buckets, maxArtifactId, modelCacheConfig, outermost);
	}
	
	@Override
	public IntCollection getXMIIDsOfAllContainedArtifacts() {
		return _artifactIndex.getXMIIDsOfAllContainedArtifacts();
	}

	@Override
	protected AbstractWriteModelCacheIndexTransaction getWriteTransaction() {
		// Null when the calling thread has no open write transaction.
		return _writeTransactions.get();
	}

	/**
	 * Collects, per thread, the IDs whose sort slots changed, and passes them to the order handler
	 * only after the base commit.
	 */
	private class WriteModelCacheIndexTransaction extends AbstractModelCacheIndex.AbstractWriteModelCacheIndexTransaction {
		private IntCollection _invalidPositions = new IntCollection();
		private IntCollection _invalidPositionsToRemove = new IntCollection();
		
		public WriteModelCacheIndexTransaction() {
			super();
			// Binds the transaction to the creating thread, so it must be used and closed on that
			// thread.
			_writeTransactions.set(this);
		}
		
		@Override
		public void commit() {
			super.commit();
			// Runs after super.commit, so the handler sees the IDs only after the base commit
			// step.
			_orderHandler.changeInvalidPositions(_invalidPositions, _invalidPositionsToRemove);
		}

		public void addInvalidPosition(int xmiId) {
			_invalidPositions.add(xmiId);
		}

		public void removeInvalidPosition(int xmiId) {
			_invalidPositionsToRemove.add(xmiId);
		}

		@Override
		public void close() {
			// Unbinds the thread without passing the collected IDs to the handler; only commit
			// does that.
			_writeTransactions.remove();
		}
	}
}
