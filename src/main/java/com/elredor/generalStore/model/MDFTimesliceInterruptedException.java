/*
 * Unchecked model exception with neither message nor cause, so its type alone carries the meaning.
 */
package com.elredor.generalStore.model;

public class MDFTimesliceInterruptedException extends MDFRuntimeException {

	private static final long serialVersionUID = 1L;

	public MDFTimesliceInterruptedException() {
		super();
	}
}
