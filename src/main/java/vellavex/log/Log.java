package vellavex.log;

import java.text.MessageFormat;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IStatus;

/**
 * Zentrale Protokollierung. Texte sind {@link MessageFormat}-Muster, die mit den Parametern
 * gefuellt werden; alles geht an den java.util.logging-Logger "vellavex".
 */
public final class Log {

	/**
	 * Every method logs through this one logger, so handlers and levels set on "vellavex" apply to
	 * all messages.
	 */
	private static final Logger LOGGER = Logger.getLogger("vellavex");

	private Log() {
	}

	/**
	 * Fills the pattern with the parameters ({@link MessageFormat}); without parameters the
	 * pattern is returned as it is.
	 */
	public static String formatString(String pattern, Object... parameters) {
		// A null pattern gives an empty message instead of an exception.
		if (pattern == null) {
			return "";
		}
		// Without parameters the pattern is not parsed, so its braces stay as written. Example:
		// ("{0} of {1}", 3, 5) gives "3 of 5", while "{0} of {1}" alone is returned unchanged.
		if (parameters == null || parameters.length == 0) {
			return pattern;
		}
		try {
			return MessageFormat.format(pattern, parameters);
		} catch (IllegalArgumentException e) {
			return pattern;
		}
	}

	public static void log(IStatus status) {
		Level level;
		// CANCEL is logged as SEVERE, like ERROR. OK, INFO and any other severity fall back to
		// INFO.
		switch (status.getSeverity()) {
		case IStatus.ERROR:
		case IStatus.CANCEL:
			level = Level.SEVERE;
			break;
		case IStatus.WARNING:
			level = Level.WARNING;
			break;
		default:
			level = Level.INFO;
		}
		LOGGER.log(level, status.getPlugin() + ": " + status.getMessage(), status.getException());
		// Children are logged recursively after their parent, each as a record of its own.
		for (IStatus child : status.getChildren()) {
			log(child);
		}
	}

	public static void errorMessage(String pattern, Object... parameters) {
		LOGGER.log(Level.SEVERE, formatString(pattern, parameters));
	}

	/** Logs an error; with {@code withStacktrace} the stack of the calling thread is added. */
	public static void errorMessageWithStacktrace(boolean withStacktrace, String pattern, Object... parameters) {
		if (withStacktrace) {
			// This Throwable is never thrown. It only records the calling thread's stack in the
			// log record.
			LOGGER.log(Level.SEVERE, formatString(pattern, parameters), new Throwable("Stacktrace of " + Thread.currentThread().getName()));
		} else {
			LOGGER.log(Level.SEVERE, formatString(pattern, parameters));
		}
	}

	public static void logException(String pattern, Throwable exception, Object... parameters) {
		LOGGER.log(Level.SEVERE, formatString(pattern, parameters), exception);
	}

	/** Logs an exception with level FINE only (no error shown to the user). */
	public static void logExceptionSilent(String pattern, Throwable exception, Object... parameters) {
		LOGGER.log(Level.FINE, formatString(pattern, parameters), exception);
	}

	public static void warning(String pattern, Object... parameters) {
		LOGGER.log(Level.WARNING, formatString(pattern, parameters));
	}

	public static void printInfoText(String pattern, Object... parameters) {
		LOGGER.log(Level.INFO, formatString(pattern, parameters));
	}

	public static void logInfoText(String pattern, Object... parameters) {
		LOGGER.log(Level.INFO, formatString(pattern, parameters));
	}

	public static void trace(String pattern, Object... parameters) {
		LOGGER.log(Level.FINER, formatString(pattern, parameters));
	}

	/** Writes the stacks of all living threads into the log. */
	public static void dumpThreads() {
		StringBuilder text = new StringBuilder("Thread dump:");
		// getAllStackTraces is a snapshot. Threads that start or end during the dump may be
		// missing or stale.
		for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
			Thread thread = entry.getKey();
			text.append("\n\"").append(thread.getName()).append("\" ").append(thread.getState());
			for (StackTraceElement element : entry.getValue()) {
				text.append("\n\tat ").append(element);
			}
		}
		LOGGER.log(Level.SEVERE, text.toString());
	}
}
