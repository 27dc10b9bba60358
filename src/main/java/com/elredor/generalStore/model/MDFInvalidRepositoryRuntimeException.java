package com.elredor.generalStore.model;

/**
 * The outermost package is in a state that does not allow the operation, e.g. it is invalid and cannot be serialized.
 */
public class MDFInvalidRepositoryRuntimeException extends MDFRuntimeException
{
	private static final long serialVersionUID = 8831046524198117301L;

	/**
	 * Holds only a message; the outermost package itself is not kept as an object.
	 */
	public MDFInvalidRepositoryRuntimeException(String message)
	{
		super(message);
	}
}
