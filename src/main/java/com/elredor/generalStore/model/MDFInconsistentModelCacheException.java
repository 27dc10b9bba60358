/*
 * Model exception that may be created with or without a message, through matching constructors.
 */
package com.elredor.generalStore.model;

public class MDFInconsistentModelCacheException extends MDFRuntimeException {

	private static final long serialVersionUID = 1L;

	public MDFInconsistentModelCacheException() {
		super();
	}

	public MDFInconsistentModelCacheException(String message) {
		super(message);
	}
}
