package vellavex.utilities;

/**
 * AutoCloseable, dessen close() keine geprueften Ausnahmen wirft.
 */
public interface ISafeAutoCloseable extends AutoCloseable {

	/** Closes nothing: for callers that need a closeable but have nothing to restore. */
	ISafeAutoCloseable NOOP = () -> {
		// nothing to restore
	};

	/**
	 * Redeclared without a throws clause, so try-with-resources needs no catch for Exception.
	 */
	@Override
	void close();
}
