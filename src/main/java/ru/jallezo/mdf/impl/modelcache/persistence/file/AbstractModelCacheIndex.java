/*
 * Keeps a file-backed index of where artifacts lie in a data file, tracking the file length, the
 * highest artifact id and the free blocks that can be reused. init reads an existing index file,
 * has the subclass compute free blocks, then opens the index writer. Delta writes need an open
 * write transaction, and free blocks queued in it reach the shared free list only on commit.
 * Defragmentation copies the used ranges into a prefixed data file through memory-mapped buffers
 * and records their new positions in a separate index that the subclass creates. A usage counter
 * lets several owners share one instance, and the writer is closed only when the last owner
 * closes.
 */
package ru.jallezo.mdf.impl.modelcache.persistence.file;

import vellavex.log.Log;
import vellavex.utilities.ISafeAutoCloseable;
import vellavex.utilities.collections.IntCollection;

import com.elredor.generalStore.model.MDFIncompatibleModelCacheException;
import com.elredor.generalStore.model.MDFInconsistentModelCacheException;

import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NavigableSet;
import java.util.NoSuchElementException;
import java.util.PrimitiveIterator;
import java.util.PriorityQueue;

import ru.jallezo.mdf.ext.ISerializedModelInfoChecker;
import ru.jallezo.mdf.impl.MDFSerializedModelInfo;
import ru.jallezo.mdf.impl.modelcache.FileReader;
import ru.jallezo.mdf.impl.modelcache.FileWriter;
import ru.jallezo.mdf.impl.modelcache.StoragePosition;
import ru.jallezo.mdf.impl.modelcache.util.ArtifactPosition;
import ru.jallezo.mdf.impl.modelcache.util.ModelCacheFileUtil;

import vi.mdf.nodsl.modeling.internal.ModelCacheConfiguration;

public abstract class AbstractModelCacheIndex implements IModelCacheIndex, Closeable {


	/**
	 * Merges runs of positions where each starts exactly at the end of the one before, as long as
	 * the combined length stays below maxLength. For (0,10),(10,5),(20,3) with maxLength 100 it
	 * yields (0,15), covering the first two, then (20,3). One element of look-ahead is kept in
	 * _innerNext.
	 */
	private static class MergedPositionIterator implements Iterator<ArtifactPosition> {
		
		private final Iterator<ArtifactPosition> _inner;
		/**
		 * Element already taken from _inner that did not fit the previous merge; getInnerNext
		 * returns it before reading further.
		 */
		private ArtifactPosition _innerNext = null;
		private final int _maxLength;
		/**
		 * Replaced by a fresh list on each call to next, so callers must read it before advancing
		 * again.
		 */
		private List<ArtifactPosition> _collectedArtifactPositions;
		
		public MergedPositionIterator(Iterator<ArtifactPosition> inner, int maxLength) {
			_inner = inner;
			_maxLength = maxLength;
		}

		@Override
		public boolean hasNext() {
			if (!_inner.hasNext() && _innerNext == null) {
				return false;
			}
			return true;
		}

		@Override
		public ArtifactPosition next() {
			// The list is reset before the emptiness check, so after exhaustion it is empty rather
			// than stale.
			_collectedArtifactPositions = new ArrayList<>();
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			return getNext();
		}

		private ArtifactPosition getNext() {
			ArtifactPosition realNext = getInnerNext();
			if (realNext == null) {
				throw new NoSuchElementException();
			}
			_collectedArtifactPositions.add(realNext);
			// Copies the storage position because the loop below grows its length, and the inner
			// element's own object must not change.
			ArtifactPosition next = new ArtifactPosition(realNext.getXmiId(), 
					new StoragePosition(realNext.getStoragePosition()._position, realNext.getStoragePosition()._length));
			while (true) {
				ArtifactPosition innerNext = getInnerNext();
				if (innerNext == null) {
					break;
				}
				// Stops merging on a gap or when the sum would reach maxLength (equality also
				// stops it), and pushes the element back for the next call. A single element
				// longer than maxLength is still returned alone.
				if (next.getStoragePosition().endPosition() != innerNext.getStoragePosition()._position ||
					next.getStoragePosition()._length + innerNext.getStoragePosition()._length >= _maxLength) {
					_innerNext = innerNext;
					break;
				} else {
					_collectedArtifactPositions.add(innerNext);
					next.getStoragePosition()._length += innerNext.getStoragePosition()._length;
				}
			}
			return next;
		}

		private ArtifactPosition getInnerNext() {
			if (_innerNext == null) {
				if (!_inner.hasNext()) {
					return null;
				} else {
					return _inner.next();
				}
			} else {
				ArtifactPosition innerNext = _innerNext;
				_innerNext = null;
				return innerNext;
			}
		}
		
		public List<ArtifactPosition> getCollectedArtifactPositions() {
			return _collectedArtifactPositions;
		}
	}


	/**
	 * Read from the system property RAMCMaxFreeBlockListSize, defaulting to 100000.
	 */
	public static final int MAX_FREE_BLOCK_LIST_SIZE = Integer.getInteger("RAMCMaxFreeBlockListSize", 100000);
	public static final String DEFRAGMENTATION_PREFIX = "defragmentationcopy_";
	/**
	 * 10 MiB (10 × 1024 × 1024), the bucket width used by findSplitPositions.
	 */
	public static final int SPLIT_LENGTH = 10_485_760;


	/**
	 * Holds blocks freed during a write transaction so that findFreePosition cannot hand them out
	 * until commit moves them into the outer index's free list.
	 */
	protected abstract class AbstractWriteModelCacheIndexTransaction implements ISafeAutoCloseable {

		private Collection<StoragePosition> _freeBlockList = new ArrayList<>();

		public void addFreeBlock(StoragePosition freeBlock) {
			_freeBlockList.add(freeBlock);
		}

		public void commit() {
			_freeBlockList.forEach(_freeBlocks::addFreeBlock);
		}
	}

	/**
	 * Resolves file names inside the cache folder. A null prefix gives the plain names, and the
	 * data file names ignore the stored prefix.
	 */
	static class PathInfo {

		private Path _path;
		private String _filePrefix;

		public PathInfo(Path path, String filePrefix) {
			_path = path;
			_filePrefix = filePrefix;
		}


		public void setPrefix(String filePrefix) {
			_filePrefix = filePrefix;
		}


		public Path getFreeBlocksFile() {
			return _path.resolve(_filePrefix != null ? _filePrefix + "freeBlocks.ser" : "freeBlocks.ser");
		}

		public Path getIndexFile() {
			return _path.resolve(_filePrefix != null ? _filePrefix + "index.ser" : "index.ser");
		}

		public Path getDataFileName(String prefix) {
			return _path.resolve(prefix + "ramc.ser");
		}

		public Path getDataFileName() {
			return _path.resolve("ramc.ser");
		}

		public Path getPath() {
			return _path;
		}

	}

	protected PathInfo _folder;
	protected long _currentFileLength = 0;
	protected int _maxArtifactId;
	final FreeBlockList _freeBlocks = new FreeBlockList();
	private boolean _needsDefragmentation;
	/**
	 * Starts at 1 for the creating owner; markShared raises it and close lowers it.
	 */
	private int _usageCounter = 1;
	private ModelCacheIndexPersistence _modelCacheIndexWriter;
	
	
	protected AbstractModelCacheIndex(ModelCacheConfiguration config, String filePrefix) {
		_folder = new PathInfo(config.getPath(), filePrefix);
	}

	/**
	 * On any failure the instance is closed once and the exception rethrown. threadCount is passed
	 * to IndexReader as its read count.
	 */
	public void init(int threadCount) {
		try {
			if (isIndexFileExisting()) {
				readIndexFile(threadCount);
				calculateFreeBlocks();
			}
			initIndexWriter();
		} catch (Exception e) {
			close();
			throw e;
		}
	}
	
	protected void initIndexWriter() {
		_modelCacheIndexWriter = new ModelCacheIndexPersistence(getIndexFile(), _maxArtifactId);
	}
	
	public synchronized StoragePosition findFreePosition(int length) {
		// null, wenn kein passender freier Block vorhanden ist: dann wird am Dateiende angehängt
		StoragePosition freePosition = _freeBlocks.findFreePosition(length);
		// The fallback length Integer.MAX_VALUE, not the requested length, marks the space past
		// the current end as unbounded.
		return freePosition != null?freePosition:new StoragePosition(_currentFileLength, Integer.MAX_VALUE);
	}

	/**
	 * While a transaction is open, the block is queued in it instead of becoming reusable at once.
	 */
	protected synchronized void addFreeBlock(StoragePosition value) {
		if (hasOpenIndexWriteTransaction()) {
			getWriteTransaction().addFreeBlock(value);
		} else {
			_freeBlocks.addFreeBlock(value);
		}
	}

	protected boolean isIndexFileExisting() {
		return getIndexFile().toFile().exists();
	}

	public final Path getIndexFile() {
		return _folder.getIndexFile();
	}
	
	protected Path getFreeBlocksFile() {
		return _folder.getFreeBlocksFile();
	}


	protected void readIndexFile(int indexReadCount) {
		try (IndexReader indexReader = new IndexReader(getIndexFile(), indexReadCount)) {
			indexReader.readModelCacheIndex(this);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public void writeIndexFile(MDFSerializedModelInfo modelInfos) throws IOException {
		_modelCacheIndexWriter.writeFullIndex(this, modelInfos);
	}
	
	/**
	 * The delta index is written before commit, so blocks freed in the transaction become reusable
	 * only after the delta is on disk.
	 */
	protected final void writeDeltaIndexFile(IntCollection dirtyArtifacts, MDFSerializedModelInfo modelInfos) {
		if (!hasOpenIndexWriteTransaction()) {
			throw new MissingModelCacheWriteTransaction();
		} else {
			_modelCacheIndexWriter.writeDeltaIndex(this, dirtyArtifacts, modelInfos);
			getWriteTransaction().commit();
		}
	}

	
	protected abstract void calculateFreeBlocks();

	@Override
	public long getCurrentFileLength() {
		return _currentFileLength;
	}

	@Override
	public void setCurrentFileLength(long dataFileSize) {
		_currentFileLength = dataFileSize;
	}

	protected void ensureMaxArtifactId(int position) {
		_maxArtifactId = Math.max(_maxArtifactId, position);
	}

	@Override
	public int getMaxArtifactId() {
		return _maxArtifactId;
	}

	@Override
	public void setMaxArtifactId(int maxArtifactId) {
		_maxArtifactId = maxArtifactId;
	}

	public MDFSerializedModelInfo getSerializationCompatibleModelInfo(
			ISerializedModelInfoChecker<?> serializedModelInfoChecker,
			long formatVersion, long serialVersion) throws MDFIncompatibleModelCacheException {
		MDFSerializedModelInfo serializedModelInfo;
		// Opens the reader with a read count of 0, checks the format and serial versions, clears
		// the delta id, then runs the caller's checker. A failed check raises the incompatibility
		// exception.
		try(IndexReader indexReader = new IndexReader(getIndexFile(), 0)) {
			indexReader.checkCompatibility(formatVersion, serialVersion);
			serializedModelInfo = indexReader.readModelInfos();
			serializedModelInfo.setDeltaId("");
			if (!serializedModelInfoChecker.checkAll(serializedModelInfo)) {
				throw new MDFIncompatibleModelCacheException("Model-Cache file is incompatible and will be removed!");
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return serializedModelInfo;
	}
	
	
	/**
	 * Builds the compacted copy under DEFRAGMENTATION_PREFIX and returns the new index that
	 * describes it. The current index and data file are left as they are.
	 */
	public AbstractModelCacheIndex defragmentFileAndProvideAssociatedModelCacheIndex() throws IOException {
		AbstractModelCacheIndex temporaryModelCacheIndex = createModelCacheIndexForDefragmentation();

		Iterator<ArtifactPosition> usedArtifactPositionsIterator = 
				getUsedArtifactPositionsSorted().iterator();
		
		Path dataFileOld = _folder.getDataFileName();
		Path dataFileNew = _folder.getDataFileName(DEFRAGMENTATION_PREFIX);
		try (FileReader fileReader = new FileReader(dataFileOld)) {
			try (FileWriter fileWriter = FileWriter.readWrite(dataFileNew)) {
				FileChannel fileChannel = fileReader.getFileChannel();
				FileChannel fileChannelWrite = fileWriter.getFileChannel();
				// Empties the target first, so leftovers from an earlier run cannot remain past
				// the new end.
				fileChannelWrite.truncate(0);
				
				final long maxReadPosition = fileChannel.size();
				// 100 MiB, which caps both the merged ranges and the mapped window size.
				final int mappingSize = 100 * 1024 * 1024;

				innerDefragment(temporaryModelCacheIndex, 
						usedArtifactPositionsIterator, fileChannel, 
						fileChannelWrite, maxReadPosition, mappingSize);
			}
		}
		return temporaryModelCacheIndex;
	}


	/**
	 * Walks the merged ranges in the order of the subclass's sorted set and copies each one to the
	 * next write offset, so the output has no gaps. A read mapping is reused only while it still
	 * contains the current range.
	 */
	private static void innerDefragment(AbstractModelCacheIndex temporaryModelCacheIndex,
			Iterator<ArtifactPosition> usedArtifactPositionsIterator, 
			FileChannel fileChannel, 
			FileChannel fileChannelWrite, 
			final long maxReadPosition, final int mappingSize) throws IOException {
		long writePosition = 0L;
		
		MergedPositionIterator iterator = new MergedPositionIterator(usedArtifactPositionsIterator,
				mappingSize);
		
		StoragePosition readMapping = new StoragePosition(0L, 0);
		StoragePosition writeMapping = new StoragePosition(0L, 0);
		
		ByteBuffer readBuffer = null;
		ByteBuffer writeBuffer = null;
		
		while (iterator.hasNext()) {
			StoragePosition current = iterator.next().getStoragePosition();
			List<ArtifactPosition> collectedStoragePositions = iterator.getCollectedArtifactPositions();
			if (readBuffer  == null ||
				!readMapping.contains(current)) {

				readMapping = new StoragePosition(current._position, current._length);
				if (readMapping.endPosition() > maxReadPosition) {
					// Clips the window so the read-only mapping never extends past the end of the
					// old file.
					readMapping._length = (int)(maxReadPosition - readMapping._position);
				}
				readBuffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, readMapping._position, readMapping._length);
			}
			if (writeBuffer == null ||
				!writeMapping.contains(writePosition, current._length)) {
				
				// The write window is sized like the read window. Mapping READ_WRITE past the
				// current size grows the file, which is why it is truncated at the end.
				writeMapping = new StoragePosition(writePosition, readMapping._length);
				writeBuffer = fileChannelWrite.map(FileChannel.MapMode.READ_WRITE, writeMapping._position, writeMapping._length);
				processNewPositions(temporaryModelCacheIndex, writePosition, collectedStoragePositions);
			}
			// Moves to the range's offset inside the mapping, then limits a duplicate so that
			// exactly current._length bytes are copied without changing readBuffer's own limit.
			// For a mapping at 1000 and a range at 1200 of length 50, the offset is 200 and the
			// limit 250.
			readBuffer.position((int)(current._position - readMapping._position));
			ByteBuffer temp = readBuffer.duplicate();
			temp.limit(readBuffer.position() + current._length);
			writeBuffer.put(temp);
			writePosition += current._length;
		}
		// Cuts off the unused tail of the last mapped write window.
		fileChannelWrite.truncate(writePosition);
	}


	/**
	 * Gives the collected artifacts consecutive new positions starting at writePosition. Lengths
	 * 10 and 5 at writePosition 100 become 100 and 110.
	 */
	private static void processNewPositions(AbstractModelCacheIndex temporaryModelCacheIndex, 
			long writePosition, Collection<ArtifactPosition> collectedStoragePositions) {
		long newPositionForStoragePosition = writePosition;
		for (ArtifactPosition artifactPosition : collectedStoragePositions) {
			temporaryModelCacheIndex.addStoragePosition(artifactPosition.getXmiId(), 
					new StoragePosition(newPositionForStoragePosition, 
							artifactPosition.getStoragePosition()._length) );
			newPositionForStoragePosition += artifactPosition.getStoragePosition()._length;
		}
	}


	@Override
	public PriorityQueue<StoragePosition> getFreeBlocks() {
		return _freeBlocks.getFreeBlocks();
	}
	
	
	public int getAmountOfFreeBlocks() {
		return _freeBlocks.getNumberOfFreeBlocks();
	}


	public int getTotalSizeOfFreeBlocks() {
		return _freeBlocks.getTotalSizeOfFreeBlocks();
	}


	@Override
	public List<StoragePosition> findSplitPositions() {
		long fileLength = _currentFileLength;
		int splitLength = SPLIT_LENGTH;
		// One bucket per started 10 MiB, plus one slot for the file end. For 36,000,000 bytes that
		// is 4 buckets and an array of 5.
		int splitCount = (int)(fileLength / splitLength) + 1;
		long[] foundPositions = new long[splitCount + 1]; 
		/*
		 * entry foundPositions[i] is the candidate split position for the
		 * bucket starting at i × splitLength. We iterate over the positions
		 * and fill out the buckets
		 */
		foundPositions[0] = 0L;
		foundPositions[splitCount] = fileLength;
		PrimitiveIterator.OfLong positionIterator = getPositionIterator();
		while (positionIterator.hasNext()) {
			long position = positionIterator.nextLong();
			int bucket = (int)(position / splitLength);
			if (bucket < 1) {
				// positions in the first bucket are no split candidates
				continue;
			}
			// where would a split in that bucket make sense?
			int targetValue = bucket * splitLength;
			// foundPositions[bucket] == 0: no position found yet in bucket
			long currentValue = foundPositions[bucket];
			// Keeps the smallest position seen in each bucket, since the comparison reduces to
			// position < currentValue. Of 11,000,000 and 10,600,000 in bucket 1, 10,600,000 is
			// kept.
			if (currentValue == 0L || 
					(currentValue - targetValue  > position - targetValue)) {
				
				foundPositions[bucket] = position;
			} else {
				continue;
			}
		}
		List<StoragePosition> result = new ArrayList<>();
		for (int i = 0; i < splitCount; i++) {
			long pos = foundPositions[i];
			long nextPos = foundPositions[i + 1];
			// Skips buckets with no candidate, so the range runs on to the next found position.
			// With bucket 1 empty, bucket 2 at 21,500,000, bucket 3 at 31,600,000 and length
			// 36,000,000, the result is (0,21,500,000), (21,500,000,10,100,000) and
			// (31,600,000,4,400,000).
			while (nextPos == 0L && i + 1 < splitCount) {
				i++;
				nextPos = foundPositions[i + 1];
			}
			int len = (int)(nextPos - pos);
			result.add(new StoragePosition(pos, len));
		}
		return result;
	}


	protected abstract PrimitiveIterator.OfLong getPositionIterator();
	
	/**
	 * Fails with IllegalStateException once the last owner has closed, because the writer holding
	 * the flag is gone by then.
	 */
	public void markInconsistent() {
		checkNotClosed();
		_modelCacheIndexWriter.setInconsistent(true);
	}

	public boolean isInconsistent() {
		checkNotClosed();
		return _modelCacheIndexWriter.isInconsistent();
	}

	@Override
	public boolean needsDefragmentation() {
		return _needsDefragmentation;
	}

	@Override
	public void setNeedsDefragmentation(boolean needsDefragmentation) {
		_needsDefragmentation = needsDefragmentation;
	}

	/**
	 * Each markShared needs a matching close. The writer closes when the count reaches zero, and a
	 * further close throws.
	 */
	@Override
	public void close() {
		checkNotClosed();
		_usageCounter--;
		if (_usageCounter == 0 && _modelCacheIndexWriter != null) {
			_modelCacheIndexWriter.close();
			_modelCacheIndexWriter = null;
		}
	}

	private void checkNotClosed() {
		if (_usageCounter <= 0) {
			throw new IllegalStateException("already closed");
		}
	}

	public void markShared() {
		checkNotClosed();
		_usageCounter++;
	}

	public boolean isShared() {
		if (_usageCounter > 1) {
			return true;
		} else {
			return false;
		}
	}

	public void checkForInconsistency() {
		if (isInconsistent()) {
			throw new MDFInconsistentModelCacheException();
		}
	}

	protected void clearMaps() {
		_freeBlocks.clear();
	}

	protected void setFilePrefix(String filePrefix) {
		_folder.setPrefix(filePrefix);
	}

	protected abstract NavigableSet<ArtifactPosition> getUsedArtifactPositionsSorted();

	protected abstract void disableOrderedArtifactsCache();

	@SuppressWarnings("resource")
	protected abstract AbstractModelCacheIndex createModelCacheIndexForDefragmentation()
			throws IOException;


	/**
	 * The prefix is cleared between the two getIndexFile calls, so the prefixed index replaces the
	 * plain one. If no prefixed file exists, the prefix stays set and the writer reopens on the
	 * prefixed path. The reopened writer is then marked consistent.
	 */
	protected void changeToWorkingCopy() throws IOException {
		if (getIndexFile().toFile().exists()) {
			Path prefixIndexFile = getIndexFile();
			_folder.setPrefix(null);
			Files.move(prefixIndexFile, getIndexFile(), StandardCopyOption.REPLACE_EXISTING);
		}
		if (_modelCacheIndexWriter != null) {
			_modelCacheIndexWriter.close();
		}
		initIndexWriter();
		_modelCacheIndexWriter.setInconsistent(false);
	}

	public void logFreeBlockState() {
		String readableCacheFileName = ModelCacheFileUtil.getReadableCacheFileInformation(_folder.getIndexFile());
		// Logs the count and total byte size of the free blocks, naming the cache file in readable
		// form.
		Log.printInfoText("Number of free blocks in the model cache file {0}: {1} ({2} Bytes)", 
				new Object[] {readableCacheFileName, _freeBlocks.getNumberOfFreeBlocks(), _freeBlocks.getTotalSizeOfFreeBlocks()});
	}
	
	public abstract ISafeAutoCloseable writeTransaction();

	/**
	 * A transaction counts as open exactly when the subclass returns a non-null one.
	 */
	public boolean hasOpenIndexWriteTransaction() {
		if (getWriteTransaction() != null) {
			return true;
		} else {
			return false;
		}
	}

	protected abstract AbstractWriteModelCacheIndexTransaction getWriteTransaction();

	public abstract IntCollection getXMIIDsOfAllContainedArtifacts();
}
