package vellavex.mdf;

/**
 * Verwaltet Reservierungen von Modell-Sequenzen ueber eine Besitzer-Id.
 */
public interface ITimeSliceReservation {

	/** The model sequence number reserved for the owner id. */
	long getTimeSliceForReservationOwnerId(String reservationOwnerId);

	/** Releases all reservations of the owner id. */
	void removeReservationOwnerId(String reservationOwnerId);
}
