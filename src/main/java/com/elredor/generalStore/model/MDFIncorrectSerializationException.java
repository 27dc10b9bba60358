/*
 * Exception carrying a single message and no further state beyond its type.
 */
package com.elredor.generalStore.model;

public class MDFIncorrectSerializationException extends MDFRuntimeException {

	private static final long serialVersionUID = 1L;

	public MDFIncorrectSerializationException(String message) {
		super(message);
	}
}
