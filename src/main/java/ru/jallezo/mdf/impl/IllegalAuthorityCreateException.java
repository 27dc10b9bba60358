package ru.jallezo.mdf.impl;

import java.text.MessageFormat;

import com.elredor.generalStore.model.GIllegalModelAccessAuthorityException;

/**
 * The user lacks the right to create (or reuse) an artifact of the given meta class. The message
 * may hold the pattern {0} for the meta class.
 */
public class IllegalAuthorityCreateException extends GIllegalModelAccessAuthorityException {

	private static final long serialVersionUID = 1L;

	public IllegalAuthorityCreateException(String message, Object metaClass) {
		// Formats only when the pattern occurs, so a message without {0} keeps its apostrophes and
		// braces as written instead of MessageFormat reading them as syntax.
		super(message.contains("{0}") ? MessageFormat.format(message, metaClass) : message, metaClass);
	}
}
