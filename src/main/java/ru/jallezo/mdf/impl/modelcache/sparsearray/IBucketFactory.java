/*
 * Creates a new, empty bucket holding bucketSize slots for the sparse array.
 */
package ru.jallezo.mdf.impl.modelcache.sparsearray;

public interface IBucketFactory
{
	AbstractArrayBucket createBucket(int bucketSize);
}
