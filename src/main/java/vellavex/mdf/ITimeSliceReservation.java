package vellavex.mdf;

import java.util.Collection;
import java.util.Set;

import ru.jallezo.mdf.impl.timeslice.IModelSequence;

/**
 * Verwaltet Reservierungen von Modell-Sequenzen ueber eine Besitzer-Id.
 */
public interface ITimeSliceReservation {

	/** The model sequence number reserved for the owner id. */
	long getTimeSliceForReservationOwnerId(String reservationOwnerId);

	/** Releases all reservations of the owner id. */
	void removeReservationOwnerId(String reservationOwnerId);

	/** Switches time slices on, starting with the given model sequence number. */
	void enableTimeSliceMode(long firstModelSequenceNo);

	/** Reserves an existing model sequence for the owner id; true when the reservation was made. */
	boolean reserveExistingModelSequence(long modelSequenceNumber, String reservationOwnerId);

	/** Reserves an existing model sequence for the current thread. */
	void reserveExistingModelSequence(long modelSequenceNumber);

	/** The model sequences that are active (reserved or current). */
	Set<IModelSequence> getTimeSliceActiveModelSequences();

	/** The owner ids of all reservations. */
	Collection<String> getAllReservationOwnerIds();
}
