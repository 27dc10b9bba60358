package vellavex.utilities.concurrent;

/**
 * A piece of work with a result that may throw an exception of a given type. Unlike
 * {@link java.util.concurrent.Callable} the exception type is a type parameter, so a caller
 * passing {@link RuntimeException} needs no try/catch.
 *
 * @param <T_Result> result type
 * @param <T_Exception> exception that the work may throw
 */
public interface ICallable<T_Result, T_Exception extends Exception>
{
	/**
	 * Only T_Exception may escape, so the work must wrap checked exceptions of any other type.
	 */
	T_Result call() throws T_Exception;
}
