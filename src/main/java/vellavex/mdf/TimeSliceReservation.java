package vellavex.mdf;

/**
 * Eine Reservierung einer Modell-Sequenz, optional fuer eine Besitzer-Id.
 */
public class TimeSliceReservation {

	private final long _sequenceNumber;
	/**
	 * The reservation is immutable; a null owner means a reservation without an owner id, and
	 * toString then shows "owner=null".
	 */
	private final String _reservationOwnerId;

	public TimeSliceReservation(long sequenceNumber, String reservationOwnerId) {
		_sequenceNumber = sequenceNumber;
		_reservationOwnerId = reservationOwnerId;
	}

	public long getSequenceNumber() {
		return _sequenceNumber;
	}

	/** May be null for a reservation without owner. */
	public String getReservationOwnerId() {
		return _reservationOwnerId;
	}

	@Override
	public String toString() {
		return "TimeSliceReservation[sequence=" + _sequenceNumber + ", owner=" + _reservationOwnerId + "]";
	}
}
