/*
 * Model access refusal holding message and artifact; getOutermostPackage returns null for it.
 */
package com.elredor.generalStore.model;

public class MDFArtifactNotChangeableException extends GIllegalModelAccessException {

	private static final long serialVersionUID = 1L;

	public MDFArtifactNotChangeableException(String message, Object artifact) {
		super(message, artifact);
	}
}
