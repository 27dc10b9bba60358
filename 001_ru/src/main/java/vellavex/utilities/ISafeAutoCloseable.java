package vellavex.utilities;

/**
 * Ein AutoCloseable, dessen close keine geprueften Ausnahmen wirft.
 */
public interface ISafeAutoCloseable extends AutoCloseable {

	/** Closes nothing; for callers that have nothing to undo. */
	ISafeAutoCloseable NOOP = () -> {
		// nothing was opened
	};

	@Override
	void close();
}
