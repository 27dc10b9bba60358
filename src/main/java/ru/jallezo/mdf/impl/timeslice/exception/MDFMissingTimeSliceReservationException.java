package ru.jallezo.mdf.impl.timeslice.exception;

import com.elredor.generalStore.model.MDFRuntimeException;

/**
 * A time slice reservation that is no longer (or never was) known to the handler was used.
 */
public class MDFMissingTimeSliceReservationException extends MDFRuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * This field is transient, so it is not serialized and reads as null after deserialization.
	 */
	private final transient Object _reservation;

	public MDFMissingTimeSliceReservationException(Object reservation) {
		// A null reservation appears as "null" in the message.
		super("Time slice reservation is missing: " + reservation);
		_reservation = reservation;
	}

	public Object getReservation() {
		return _reservation;
	}
}
