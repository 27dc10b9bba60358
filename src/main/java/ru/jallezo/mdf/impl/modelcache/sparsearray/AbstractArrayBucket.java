package ru.jallezo.mdf.impl.modelcache.sparsearray;

import vellavex.utilities.collections.IntCollection;

import java.util.Collection;

import ru.jallezo.mdf.impl.modelcache.StoragePosition;
import ru.jallezo.mdf.impl.modelcache.util.ArtifactPosition;

/**
 * One fixed-size slice of a sparse array; positions passed in are relative to the bucket start, so
 * a bucket never knows its own offset.
 */
public abstract class AbstractArrayBucket
{
	/**
	 * @param relPos
	 *            relative position in the array
	 * @param pos
	 *            storage position to store
	 * @return previous storage position or null
	 */
	public abstract StoragePosition set(int relPos, StoragePosition pos);

	/**
	 * @param relPos
	 *            relative position in the array
	 * @return storage position or null
	 */
	public abstract StoragePosition get(int relPos);

	/**
	 * @param relPos
	 *            relative position in the array
	 * @return old storage position or null
	 */
	public abstract StoragePosition remove(int relPos);

	/**
	 * Adds every filled slot to result; startIndex is added to each relative slot so entries carry
	 * absolute array positions.
	 */
	protected abstract void copyValues(Collection<ArtifactPosition> result, int startIndex);

	/**
	 * @param allFilledArtifactIDs
	 *            list to which all IDs of contained artifacts are added
	 * @param bucketStartIndex
	 *            index of the first position of this bucket in the whole array
	 */
	public abstract void collectFilledPositions(IntCollection allFilledArtifactIDs, int bucketStartIndex);

	/**
	 * Number of non-null slots, summed across buckets by the owning array.
	 */
	protected abstract int countUsedPositions();

}
