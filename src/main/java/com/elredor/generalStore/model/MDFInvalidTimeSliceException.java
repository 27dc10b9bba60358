package com.elredor.generalStore.model;

/**
 * A time slice operation was called in a state that does not allow it, e.g. outside time slice mode or nested.
 */
public class MDFInvalidTimeSliceException extends MDFRuntimeException
{
	private static final long serialVersionUID = 3141860402757236905L;

	/**
	 * Holds only a message; the time slice state is not kept.
	 */
	public MDFInvalidTimeSliceException(String message)
	{
		super(message);
	}
}
