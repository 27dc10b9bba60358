package ru.jallezo.mdf.impl.timeslice.exception;

import com.elredor.generalStore.model.MDFRuntimeException;

/**
 * The model was read outside a time slice read (or write) transaction.
 */
public class MDFMissingTimeSliceReadTransactionException extends MDFRuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Kept apart from the message, so callers can tell which outermost package was accessed
	 * without parsing the text.
	 */
	private final String _outermostPackageIdentifier;

	public MDFMissingTimeSliceReadTransactionException(String outermostPackageIdentifier, String message) {
		super(message);
		_outermostPackageIdentifier = outermostPackageIdentifier;
	}

	/** Describes the outermost package (model and metamodel) that was accessed. */
	public String getOutermostPackageIdentifier() {
		return _outermostPackageIdentifier;
	}
}
