/*
 * An MDFRuntimeException built either from a message or from a cause it wraps; it keeps no state
 * of its own.
 */
package ru.jallezo.mdf.impl.timeslice.exception;

import com.elredor.generalStore.model.MDFRuntimeException;

public class MDFTimeSliceRuntimeException extends MDFRuntimeException {

	private static final long serialVersionUID = 1L;

	public MDFTimeSliceRuntimeException(String message) {
		super(message);
	}

	public MDFTimeSliceRuntimeException(Throwable cause) {
		super(cause);
	}
}
