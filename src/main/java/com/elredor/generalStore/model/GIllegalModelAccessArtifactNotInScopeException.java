/*
 * Refused model access keeping message and artifact; its outermost package is always left null.
 */
package com.elredor.generalStore.model;

public class GIllegalModelAccessArtifactNotInScopeException extends GIllegalModelAccessException {

	private static final long serialVersionUID = 1L;

	public GIllegalModelAccessArtifactNotInScopeException(String message, Object artifact) {
		super(message, artifact);
	}
}
