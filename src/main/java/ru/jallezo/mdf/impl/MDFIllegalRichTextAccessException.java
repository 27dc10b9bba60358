package ru.jallezo.mdf.impl;

import com.elredor.generalStore.model.MDFRuntimeException;

/**
 * Signals an access to a rich text in a context where such an access is not
 * allowed.
 */
public class MDFIllegalRichTextAccessException extends MDFRuntimeException {

	private static final long serialVersionUID = 8872605519212305316L;

	/**
	 * Takes only a message; no cause is chained.
	 */
	public MDFIllegalRichTextAccessException(String message) {
		super(message);
	}

}
