package com.elredor.generalStore.model;

/**
 * Writing the model cache of a data store failed.
 */
public class MDFCacheWriteFailedException extends MDFRuntimeException {

	private static final long serialVersionUID = 1L;

	/** Why the write failed. */
	public enum Reason {
		/**
		 * The only reason at present, so callers cannot tell causes apart by reason.
		 */
		UNKNOWN
	}

	private final Reason _reason;
	private final String _datastoreName;

	public MDFCacheWriteFailedException(Reason reason, String datastoreName, Throwable cause) {
		// Example: reason UNKNOWN and store S give "Writing the model cache of S failed
		// (UNKNOWN)". A null name prints as "null".
		super("Writing the model cache of " + datastoreName + " failed (" + reason + ")", cause);
		_reason = reason;
		_datastoreName = datastoreName;
	}

	public Reason getReason() {
		return _reason;
	}

	public String getDatastoreName() {
		return _datastoreName;
	}
}
