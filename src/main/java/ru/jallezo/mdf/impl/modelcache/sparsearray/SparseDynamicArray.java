/*
 * Splits one large index space into fixed-size buckets that are created on first write, so
 * untouched ranges cost only a null slot. set and remove go through getBucket, which grows the
 * bucket array and creates the bucket from the factory as needed. get goes through
 * getExistingBucket, which never allocates. Each index is split into a bucket number (index /
 * _bucketSize) and an offset inside it (index % _bucketSize), and collectors pass each bucket its
 * start index so it can rebuild global indices.
 */
package ru.jallezo.mdf.impl.modelcache.sparsearray;

import vellavex.log.Log;
import vellavex.utilities.collections.IntCollection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.NavigableSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import ru.jallezo.mdf.impl.modelcache.StoragePosition;
import ru.jallezo.mdf.impl.modelcache.util.ArtifactPosition;

/**
 * a dynamic array, divided into buckets. Bucket creation can be customized with "factory"
 */
public class SparseDynamicArray extends AbstractSparsePositionArray
{
	/**
	 * Slots stay null until a write reaches them; the array length times _bucketSize is the
	 * reported length.
	 */
	private AbstractArrayBucket[] _content;
	private IBucketFactory _factory;
	private int _bucketSize;

	public SparseDynamicArray(int initialCapacity, int bucketSize, IBucketFactory factory)
	{
		assertBucketSize(bucketSize);
		_bucketSize = bucketSize;
		_factory = factory;
		// Integer division rounds down, so initialCapacity 100 with bucketSize 64 gives one bucket
		// and length 64.
		int buckets = initialCapacity / bucketSize;
		_content = new AbstractArrayBucket[buckets];
	}

	public StoragePosition set(int index, StoragePosition pos)
	{
		// Creates the bucket and grows the array if needed; with bucketSize 64, index 130 lands in
		// bucket 2 at offset 2.
		AbstractArrayBucket bucket = getBucket(index);
		int posInBucket = getPositionInBucket(index);
		return bucket.set(posInBucket, pos);
	}

	@Override
	public StoragePosition get(int index)
	{
		// Reading never allocates: an index past the array or inside an unfilled bucket returns
		// null.
		AbstractArrayBucket bucket = getExistingBucket(index);
		if (bucket == null)
		{
			return null;
		}
		int posInBucket = getPositionInBucket(index);
		return bucket.get(posInBucket);
	}

	public StoragePosition remove(int index)
	{
		// Uses getBucket like set, so removing from an untouched range still creates that bucket
		// and may grow the array.
		AbstractArrayBucket bucket = getBucket(index);
		int posInBucket = getPositionInBucket(index);
		return bucket.remove(posInBucket);
	}

	@Override
	public int length()
	{
		return _content.length * _bucketSize;
	}

	public int countUsedPositions()
	{
		int count = 0;
		for (AbstractArrayBucket abstractArrayBucket : _content)
		{
			if (abstractArrayBucket != null)
			{
				count += abstractArrayBucket.countUsedPositions();
			}
		}
		return count;
	}

	public NavigableSet<ArtifactPosition> getSortedValues(Comparator<ArtifactPosition> comparator)
	{
		NavigableSet<ArtifactPosition> result = new ConcurrentSkipListSet<>(comparator);

		AtomicInteger bucketIndex = new AtomicInteger();
		final int length = _content.length;

		final int availableProcessors = Runtime.getRuntime().availableProcessors();
		// Three quarters of the processors, rounded down but at least one: 8 processors give 6
		// threads, 2 give 0 and therefore 1.
		int threads = Math.max(1, (availableProcessors / 4) * 3);
		ExecutorService executorService = Executors.newFixedThreadPool(threads);

		Collection<Callable<Void>> tasks = new ArrayList<>();
		for (int i = 0; i < threads; i++)
		{
			tasks.add(() ->
			{
				// Tasks share one counter, so each bucket index is claimed by exactly one task,
				// and a task stops once the counter passes the length snapshot.
				int currentIndex = bucketIndex.getAndIncrement();
				while (currentIndex < length)
				{
					AbstractArrayBucket bucket = _content[currentIndex];
					if (bucket != null)
					{
						// The bucket's global start index lets it turn its offsets into full
						// indices; the concurrent skip-list set takes inserts from all tasks and
						// keeps them ordered, dropping entries the comparator sees as equal.
						bucket.copyValues(result, (currentIndex * _bucketSize));
					}
					currentIndex = bucketIndex.getAndIncrement();
				}
				return null;
			});
		}
		try
		{
			// Blocks until every task has finished, so result is complete when returned.
			executorService.invokeAll(tasks);
			executorService.shutdown();
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			Log.logException("", e);
			throw new RuntimeException(e);
		}
		return result;
	}

	public synchronized void compress()
	{

	}

	private AbstractArrayBucket getExistingBucket(int index)
	{
		int bucketIndex = index / _bucketSize;
		if (bucketIndex >= _content.length)
		{
			return null;
		}
		return _content[bucketIndex];
	}

	private AbstractArrayBucket getBucket(int index)
	{
		int bucketIndex = index / _bucketSize;
		assureBucketIndex(bucketIndex);

		AbstractArrayBucket bucket = _content[bucketIndex];
		if (bucket == null)
		{
			bucket = _factory.createBucket(_bucketSize);
			_content[bucketIndex] = bucket;
		}
		return bucket;
	}

	private int getPositionInBucket(int index)
	{
		return index % _bucketSize;
	}

	private void assureBucketIndex(int bucketIndex)
	{
		if (_content.length <= bucketIndex)
		{
			// The size doubles from the requested index but grows to at least index + 1, capped at
			// Integer.MAX_VALUE: index 5 gives max(6, 10) = 10, index 0 gives 1.
			int newLength = (int) Math.min((long) Integer.MAX_VALUE, Math.max((long) bucketIndex + 1, (long) bucketIndex * 2));
			_content = Arrays.copyOf(_content, newLength);
		}
	}

	public void initBucketSize(int maxValue)
	{
		// Grows the bucket array so that index maxValue falls inside it, without creating any
		// buckets.
		int bucketIndex = maxValue / _bucketSize;
		assureBucketIndex(bucketIndex);
	}

	private static void assertBucketSize(int bucketSize)
	{
		if (bucketSize % 64 != 0)
		{
			throw new IllegalArgumentException("Bucket-Size must be multiple of 64");
		}
	}

	public int getBucketSize()
	{
		return _bucketSize;
	}

	@Override
	public IntCollection getXMIIDsOfAllContainedArtifacts()
	{
		// Each filled bucket adds its IDs offset by its start index i * _bucketSize.
		IntCollection allFilledPositions = new IntCollection(length());
		for (int i = 0; i < _content.length; i++)
		{
			if (_content[i] != null)
			{
				AbstractArrayBucket bucket = _content[i];
				bucket.collectFilledPositions(allFilledPositions, i * _bucketSize);
			}
		}
		return allFilledPositions;
	}
}
