package vi.mdf.nodsl.modeling.internal.modelcache;

/**
 * Hears of the result of a model cache sanity check.
 */
public interface ISanityCheckResultHandler
{
	/** The check failed; returns true to try a recovery by defragmentation, false to give up the cache. */
	boolean handleCheckFailed();

	/**
	 * Called when the check finds the cache sane, in place of handleCheckFailed.
	 */
	void handleCheckSuccessful();

	/** The recovery wrote a new cache with that succession number; the check can be repeated on it. */
	void revalidate(long successionNumber);
}
