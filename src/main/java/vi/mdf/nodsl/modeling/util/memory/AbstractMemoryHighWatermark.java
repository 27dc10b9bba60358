package vi.mdf.nodsl.modeling.util.memory;

/**
 * Schaetzt den freien Speicher waehrend einer Operation: jedes neue Artefakt zieht seine Groesse
 * ab. Faellt die Schaetzung unter die Marke (ein Anteil des maximalen Heaps), wird der freie
 * Speicher neu vom System gelesen (wenn das nicht gesperrt ist); reicht er dann immer noch nicht,
 * wird handleOutOfMemory gerufen. Nach close wird nichts mehr geprueft.
 */
public abstract class AbstractMemoryHighWatermark implements AutoCloseable {

	/** Share of the maximum heap that has to stay free. */
	private static final double FREE_SHARE = 0.05;

	/**
	 * For example, a 1000 MB maximum heap gives a 50 MB watermark.
	 */
	private final long _watermark;
	private long _estimatedFreeMemory;
	private boolean _closed;

	protected AbstractMemoryHighWatermark() {
		_watermark = (long) (Runtime.getRuntime().maxMemory() * FREE_SHARE);
		resetFreeMemoryFromSystem();
	}

	/** Called when an artifact of the given size cannot be created below the watermark. */
	protected abstract void handleOutOfMemory();

	/** Whether the estimate may only go down (it is not read again from the system). */
	public boolean isBlockingResettingFreeMemoryFromSystem() {
		return false;
	}

	public void checkArtifactSizeAgainstWatermark(final long artifactSize) {
		// After close, sizes are no longer subtracted either.
		if (_closed) {
			return;
		}
		_estimatedFreeMemory -= artifactSize;
		// The system is only read again once the estimate drops below the watermark, so most
		// checks cost one subtraction.
		if (_estimatedFreeMemory < _watermark) {
			if (!isBlockingResettingFreeMemoryFromSystem()) {
				resetFreeMemoryFromSystem();
			}
			if (_estimatedFreeMemory < _watermark) {
				handleOutOfMemory();
			}
		}
	}

	private void resetFreeMemoryFromSystem() {
		final Runtime runtime = Runtime.getRuntime();
		// Free memory is the maximum heap minus what is in use. For example, with max 1000, total
		// 400 and free 100 it is 700.
		_estimatedFreeMemory = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
	}

	@Override
	public void close() {
		_closed = true;
	}
}
