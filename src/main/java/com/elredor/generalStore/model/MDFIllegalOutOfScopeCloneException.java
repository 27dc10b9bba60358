/*
 * Carries a message and nothing else; handlers distinguish it purely by its class.
 */
package com.elredor.generalStore.model;

public class MDFIllegalOutOfScopeCloneException extends MDFRuntimeException {

	private static final long serialVersionUID = 1L;

	public MDFIllegalOutOfScopeCloneException(String message) {
		super(message);
	}
}
