package vellavex.utilities.lock;

import java.util.concurrent.locks.ReentrantLock;

/**
 * A reentrant lock for try-with-resources: {@link #open()} locks it and close unlocks it.
 */
public class CloseableReentrantLock extends ReentrantLock implements AutoCloseable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Locks and returns this lock, to be closed at the end of a try-with-resources block.
	 */
	public CloseableReentrantLock open()
	{
		lock();
		return this;
	}

	/**
	 * Unlocks. Throws nothing.
	 */
	@Override
	public void close()
	{
		// Must run on the thread that called open; ReentrantLock.unlock throws
		// IllegalMonitorStateException otherwise.
		unlock();
	}
}
