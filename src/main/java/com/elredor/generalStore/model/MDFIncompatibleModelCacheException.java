/*
 * Message-only model exception; no artifact or package is attached to the refusal.
 */
package com.elredor.generalStore.model;

public class MDFIncompatibleModelCacheException extends MDFRuntimeException {

	private static final long serialVersionUID = 1L;

	public MDFIncompatibleModelCacheException(String message) {
		super(message);
	}
}
