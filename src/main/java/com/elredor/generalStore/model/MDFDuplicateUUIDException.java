/*
 * Model exception holding only a message text; its class alone identifies it.
 */
package com.elredor.generalStore.model;

public class MDFDuplicateUUIDException extends MDFRuntimeException {

	private static final long serialVersionUID = 1L;

	public MDFDuplicateUUIDException(String message) {
		super(message);
	}
}
