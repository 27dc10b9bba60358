package vellavex.utilities;

import java.lang.reflect.InvocationTargetException;

/**
 * Rethrowing of exceptions without wrapping them.
 */
public final class ExceptionUtils {

	private ExceptionUtils() {
	}

	/** Throws the cause of the invocation target exception (the exception of the invoked method). */
	public static void extractAndRethrowCauseOfInvocationTargetException(InvocationTargetException exception) {
		Throwable cause = exception.getCause();
		// Without a cause the wrapper itself is thrown, so this method never returns normally.
		throw ExceptionUtils.<RuntimeException>sneakyThrow(cause != null ? cause : exception);
	}

	/** Throws the exception as it is, also a checked one, without declaring it. */
	public static void rethrowAsUncheckedException(Exception exception) {
		throw ExceptionUtils.<RuntimeException>sneakyThrow(exception);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> T sneakyThrow(Throwable throwable) throws T {
		// T is inferred as RuntimeException, so the compiler asks no throws clause even for a
		// checked exception; the cast is unchecked and erased, so it never fails at run time.
		throw (T) throwable;
	}
}
