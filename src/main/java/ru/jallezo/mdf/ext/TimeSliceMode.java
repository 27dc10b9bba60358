package ru.jallezo.mdf.ext;

/**
 * Modes of time slice handling.
 */
public enum TimeSliceMode
{
	// Only sequential write is allowed.
	SEQUENTIAL_WRITE,
	// Parallel writes are allowed.
	PARALLEL_WRITE,
	// Parallel readers, but changes are written sequentially and not committed from a parallel
	// time slice.
	PARALLEL_NO_COMMIT_SEQUENTIAL_WRITE
}
