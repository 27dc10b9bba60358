package vellavex.log.time;

import vellavex.log.Log;

/**
 * Measures how long a step takes and writes it to the log: startTime names the step, endTime
 * logs the time it took.
 */
public class GTimeSupport
{
	private String _step;

	private long _start;

	public void startTime(final String step)
	{
		_step = step;
		// nanoTime measures elapsed time independently of changes to the wall clock.
		_start = System.nanoTime();
	}

	/**
	 * @return the time since startTime in milliseconds
	 */
	public long endTime()
	{
		// Integer division truncates. For example, 1_999_999 ns gives 1 ms.
		final long millis = (System.nanoTime() - _start) / 1_000_000L;
		Log.trace("{0} took {1} ms", new Object[] { _step, Long.valueOf(millis) });
		return millis;
	}
}
