/*
 * Message-only model exception, passing the text straight to the MDFRuntimeException constructor.
 */
package com.elredor.generalStore.model;

public class MDFIllegalDuplicateListAttachmentException extends MDFRuntimeException {

	private static final long serialVersionUID = 1L;

	public MDFIllegalDuplicateListAttachmentException(String message) {
		super(message);
	}
}
