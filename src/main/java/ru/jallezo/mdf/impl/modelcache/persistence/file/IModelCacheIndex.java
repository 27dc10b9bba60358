package ru.jallezo.mdf.impl.modelcache.persistence.file;

import java.io.DataInput;
import java.io.IOException;
import java.util.List;
import java.util.Queue;
import java.util.function.IntPredicate;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;
import ru.jallezo.mdf.impl.MDFSerializedModelInfo;
import ru.jallezo.mdf.impl.modelcache.OrderedArtifacts;
import ru.jallezo.mdf.impl.modelcache.StoragePosition;

import vi.mdf.nodsl.modeling.internal.modelcache.ModelChanges;

/**
 * Implementation should maintain an index of all artifacts which are stored in the data file.
 * This index (hash map) is used to find contained objects of an element.
 * <p>If a delta model file is added for a model, any subsequent write operation must
 * use the delta model file (concurrent read uses the full model file).
 *
 */
public interface IModelCacheIndex extends IStoragePositionProvider {

	/**
	 * Add the full mapping from ArtifactId to UUID to the index. The UUID must have a maximum length of 38.
	 *
	 * @param artifactId the artifactId
	 * @param position storage position
	 * @param uuidLength the length of the UUID
	 */
	void addArtifactIndex( int artifactId, StoragePosition position, final int uuidLength );

	/**
	 * Add a mapping from the artifactID to the storage position in the data file to the index.
	 * In comparison to {@link #addArtifactIndex(int, StoragePosition, int)} no mapping to the UUID is added.
	 * For better runtime performance {@link #addArtifactIndex(int, StoragePosition, int)} should be used
	 * if a UUID is known for the artifactId.
	 *
	 * @param artifactId the artifactId
	 * @param pos storage position
	 */
	void addStoragePosition( int artifactId, StoragePosition pos );

	/**
	 * @return the storage position in the origin data stream for an artifact ID
	 */
	StoragePosition getArtifactIndex( int artifactId );

	/**
	 * Retrieve the storage position for an given artifact id
	 * @param artifactId artifact id
	 * @param position storage position, which should be set to the matching position of the artifact
	 */
	void getArtifactIndex( int artifactId, StoragePosition position );

	/**
	 * Return the length of the currently used Bucket
	 *
	 * @return the length of the bucket
	 */
	int getBucketSize();

	/**
	 * Returns a queue of free blocks. This could be the complete list of the free blocks.
	 * @return queue of free blocks
	 */
	Queue<StoragePosition> getFreeBlocks();

	/**
	 * Get a list of all free blocks in the data file.
	 * @return list of free blocks
	 */
	Queue<StoragePosition> getFreeBlocksInDataFile();

	/**
	 * Retrieve the positions at which the data file can be split for reading
	 * @return List of split positions
	 */
	List<StoragePosition> findSplitPositions();

	/**
	 * Remove an artifact from the data set of the ModelCacheIndex
	 * @param uuid UUID of the artifact
	 */
	void removeArtifact( String uuid );


	/**
	 * Writes the full index, as opposed to the delta form of writeDeltaIndexFile.
	 */
	void writeIndexFile(final MDFSerializedModelInfo serializedModeInfo) throws IOException;


	/**
	 * Number of artifacts indexed; the reader uses it to presize maps and as the progress total.
	 */
	int getElementCount();

	/**
	 * Saves a delta to the ModelCacheIndexFile.
	 * The changes must definitely be saved in the delta format!
	 * @param modelChanges ModelChanges to be persisted in the delta format.
	 * @throws IOException If anything goes wrong.
	 */
	void writeDeltaIndexFile(ModelChanges modelChanges, MDFSerializedModelInfo serializedModeInfo) throws IOException;

	/**
	 * Highest artifact id, which can exceed the element count when ids have gaps; used to size
	 * per-id structures.
	 */
	int getMaxArtifactId();

	/**
	 * Retrieves the Artifacts ordered by the position within the ModelCache
	 *
	 * @param modelFilter A filter for the model elements
	 * @return ordered List of Tuples (modelElementId, position) ordered at position
	 */
	OrderedArtifacts getArtifactsOrderedByPosition(IntPredicate modelFilter);

	/**
	 * Reads a bucket from a delta or a full model
	 *
	 * @throws IOException
	 *            If reading fails.
	 * @param maxModelId
	 *            The maximum model id in used during writing.
	 */
	void initFromStream(DataInput stream, int uuidLength, int maxModelId) throws IOException;

	/**
	 * Ensures that the ModelCacheIndex holds an ArtifactId to StoragePosition mapping for at least elementCount artifacts.
	 * elementCount is defined by the highest artifact-id which is known in the model to be loaded.
	 *
	 * @param elementCount Number of elements which needs to be prepared
	 */
	void ensureIndexCapacity(int elementCount);

	/**
	 * Sets the current file length after e.g. a defragmentation to the index object {@link ModelCacheIndexTimeSlice}
	 * @param currentFileLength file length, which should be set to the ModelCache Index
	 */
	void setCurrentFileLength(long currentFileLength);

	/**
	 * Named the same as the maxModelId parameter of initFromStream and ensureIndexCapacity, and
	 * matches the value getMaxArtifactId returns.
	 */
	void setMaxArtifactId(int maxModelId);

	/**
	 * The reader reports this as the cache size after a full read.
	 */
	long getCurrentFileLength();

	/**
	 * Used to prevent the loading of data from the data channel while defragmentation is running.
	 * ATTENTION: The returned AutoCloseable is closed by the thread, which holds the lock on the refCount, not by
	 * the calling/creating thread.
	 * @return closeable which ends the reading
	 */
	MDFAutoCloseable execWithReading();

	/**
	 * Method is responsible for figuring out whether a defragmentation is necessary.
	 * @return true, if a defragmentation is necessary, otherwise false
	 */
	boolean needsDefragmentation();

	/**
	 * Sets the information about the necessity of defragmentation for this index
	 * @param needsDefragmentation Indicator of defragmentation
	 */
	void setNeedsDefragmentation(boolean needsDefragmentation);

}
