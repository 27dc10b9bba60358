/*
 * Another refused model access kept as message plus artifact, with no outermost package recorded.
 */
package com.elredor.generalStore.model;

public class GIllegalModelAccessAuthorityException extends GIllegalModelAccessException {

	private static final long serialVersionUID = 1L;

	public GIllegalModelAccessAuthorityException(String message, Object artifact) {
		super(message, artifact);
	}
}
