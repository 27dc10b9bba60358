/*
 * Unchecked exception whose four constructors pass message and cause straight to RuntimeException.
 * MDFOutOfMemoryException, MDFTimesliceInterruptedException and other exceptions of this package
 * extend it.
 */
package com.elredor.generalStore.model;

/**
 * Basis der ungeprueften Ausnahmen des Modell-Repositorys.
 */
public class MDFRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public MDFRuntimeException() {
		super();
	}

	public MDFRuntimeException(String message) {
		super(message);
	}

	/**
	 * Without its own message, the exception takes the cause's toString as its message.
	 */
	public MDFRuntimeException(Throwable cause) {
		super(cause);
	}

	public MDFRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
}
