/*
 * An MDFRuntimeException built from a message and the cause it wraps; it keeps no state of its
 * own.
 */
package ru.jallezo.mdf.impl.timeslice.exception;

import com.elredor.generalStore.model.MDFRuntimeException;

public class MDFCommitTimeSliceException extends MDFRuntimeException {

	private static final long serialVersionUID = 1L;

	public MDFCommitTimeSliceException(String message, Throwable cause) {
		super(message, cause);
	}
}
