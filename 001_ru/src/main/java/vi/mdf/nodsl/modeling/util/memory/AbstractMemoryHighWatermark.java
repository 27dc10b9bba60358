package vi.mdf.nodsl.modeling.util.memory;

/**
 * Watches the free memory while artifacts are created during one operation. It keeps an estimate of
 * the free heap, takes the size of each new artifact off it, and reads the real free heap again
 * when the estimate falls below the watermark (a twentieth of the maximum heap); if the free heap
 * is still below it, {@link #handleOutOfMemory()} decides.
 */
public abstract class AbstractMemoryHighWatermark implements AutoCloseable
{
	private final long _watermark = Runtime.getRuntime().maxMemory() / 20;

	private long _estimatedFreeMemory;

	private boolean _closed;

	protected AbstractMemoryHighWatermark()
	{
		resetFreeMemoryFromSystem();
	}

	/**
	 * Takes artifactSize bytes off the free memory; below the watermark, the free memory is read
	 * again from the system (unless that is blocked) and {@link #handleOutOfMemory()} is called when
	 * it is still too low. Does nothing once closed.
	 */
	public void checkArtifactSizeAgainstWatermark(long artifactSize)
	{
		if (_closed)
		{
			return;
		}
		_estimatedFreeMemory -= artifactSize;
		if (_estimatedFreeMemory < _watermark)
		{
			if (!isBlockingResettingFreeMemoryFromSystem())
			{
				resetFreeMemoryFromSystem();
			}
			if (_estimatedFreeMemory < _watermark)
			{
				handleOutOfMemory();
			}
		}
	}

	/**
	 * True to keep the estimate instead of reading the free memory from the system again (for
	 * operations that keep everything they create reachable).
	 */
	public boolean isBlockingResettingFreeMemoryFromSystem()
	{
		return false;
	}

	/** Called when the free memory stays below the watermark. */
	protected abstract void handleOutOfMemory();

	private void resetFreeMemoryFromSystem()
	{
		Runtime runtime = Runtime.getRuntime();
		_estimatedFreeMemory = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
	}

	/** Ends the watch; later checks do nothing. */
	@Override
	public void close()
	{
		_closed = true;
	}
}
