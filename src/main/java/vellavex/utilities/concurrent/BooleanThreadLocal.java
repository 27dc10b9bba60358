package vellavex.utilities.concurrent;

/**
 * A boolean per thread; a thread that has set no value sees the initial value.
 */
public class BooleanThreadLocal extends ThreadLocal<Boolean> {

	/**
	 * Volatile so that a value set by setInitialValue is seen by threads that read their first
	 * value afterwards.
	 */
	private volatile Boolean _initialValue;

	public BooleanThreadLocal(Boolean initialValue) {
		_initialValue = initialValue;
	}

	@Override
	protected Boolean initialValue() {
		return _initialValue;
	}

	/** Changes the value that threads without own value see from now on. */
	protected void setInitialValue(Boolean initialValue) {
		_initialValue = initialValue;
	}
}
