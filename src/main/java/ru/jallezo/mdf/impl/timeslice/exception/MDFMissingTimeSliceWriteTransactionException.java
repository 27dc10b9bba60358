/*
 * An MDFRuntimeException that carries only a message; it adds no fields or behaviour of its own.
 */
package ru.jallezo.mdf.impl.timeslice.exception;

import com.elredor.generalStore.model.MDFRuntimeException;

public class MDFMissingTimeSliceWriteTransactionException extends MDFRuntimeException {

	private static final long serialVersionUID = 1L;

	public MDFMissingTimeSliceWriteTransactionException(String message) {
		super(message);
	}
}
