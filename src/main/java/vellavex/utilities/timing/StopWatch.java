package vellavex.utilities.timing;

/**
 * Measures time in milliseconds between {@link #startTimer()} and {@link #stopTimer()}.
 */
public class StopWatch {

	private final boolean _accumulate;
	/**
	 * -1 marks a timer that is not running; real start times are never negative.
	 */
	private long _startTime = -1;
	private long _completeTime = 0;

	/**
	 * @param start      whether the timer runs from construction on
	 * @param accumulate whether the times of several start/stop runs are added up (else each start
	 *                   begins at zero)
	 */
	public StopWatch(boolean start, boolean accumulate) {
		_accumulate = accumulate;
		if (start) {
			startTimer();
		}
	}

	public void startTimer() {
		// Without accumulation each start drops the earlier total. A start while running restarts
		// the current run and loses the time since the previous start.
		if (!_accumulate) {
			_completeTime = 0;
		}
		_startTime = System.currentTimeMillis();
	}

	/** Stops the timer; a timer that does not run is left as it is. */
	public void stopTimer() {
		if (_startTime >= 0) {
			// E.g. started at 1000 and stopped at 1250 adds 250; with accumulation a second run of
			// 100 then gives 350.
			_completeTime += System.currentTimeMillis() - _startTime;
			_startTime = -1;
		}
	}

	/** The measured time in milliseconds (including the current run if the timer runs). */
	public long getCompleteTime() {
		// Reading the time does not stop a running timer.
		return _startTime >= 0 ? _completeTime + System.currentTimeMillis() - _startTime : _completeTime;
	}
}
