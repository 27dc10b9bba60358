/*
 * Raised with no message at all, so catchers recognise it only by type.
 */
package com.elredor.generalStore.model;

public class MDFCancelReadSerializationException extends MDFRuntimeException {

	private static final long serialVersionUID = 1L;

	public MDFCancelReadSerializationException() {
		super();
	}
}
