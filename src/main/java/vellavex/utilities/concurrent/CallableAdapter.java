package vellavex.utilities.concurrent;

/**
 * {@link ICallable} that gets an input before it is called. The caller that runs the callable
 * sets the input ({@link #setInput(Object)}), then calls {@link #call()}, which reads it from
 * {@link #_input}; a walk may call it once per input.
 *
 * @param <T_Result> result type
 * @param <T_Input> input type
 * @param <T_Exception> exception that the work may throw
 */
public abstract class CallableAdapter<T_Result, T_Input, T_Exception extends Exception>
		implements ICallable<T_Result, T_Exception>
{
	/** The current input, set by the caller before each call. */
	protected T_Input _input;

	public void setInput(T_Input input)
	{
		// The field is plain and unsynchronized, so setInput and the following call must run on
		// the same thread, one input at a time.
		_input = input;
	}
}
