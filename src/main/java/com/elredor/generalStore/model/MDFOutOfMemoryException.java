/*
 * Unchecked model exception that carries only a message and has no constructor for a cause.
 */
package com.elredor.generalStore.model;

public class MDFOutOfMemoryException extends MDFRuntimeException {

	private static final long serialVersionUID = 1L;

	public MDFOutOfMemoryException(String message) {
		super(message);
	}
}
