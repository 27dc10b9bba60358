/*
 * Model exception that carries just a message; handlers tell it apart by type.
 */
package com.elredor.generalStore.model;

public class MDFDuplicateInSameVersionObjectException extends MDFRuntimeException {

	private static final long serialVersionUID = 1L;

	public MDFDuplicateInSameVersionObjectException(String message) {
		super(message);
	}
}
