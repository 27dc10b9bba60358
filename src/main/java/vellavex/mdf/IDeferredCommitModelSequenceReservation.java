package vellavex.mdf;

/**
 * Handle fuer eine reservierte kuenftige Modell-Sequenz, die erst spaeter (oder nie) committet wird.
 */
public interface IDeferredCommitModelSequenceReservation {

	/** Releases the reservation of the owner. */
	void releaseReservation();

	/** Drops the writable model sequence without committing it. */
	void disposeWritableModelSequence();
}
