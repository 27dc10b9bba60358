package com.elredor.generalStore.model;

/**
 * An XMI id was set that another element of the outermost package already has.
 */
public class MDFDuplicateXMIIDException extends MDFRuntimeException
{
	private static final long serialVersionUID = -7006418123875621045L;

	/**
	 * The message is the only place that names the duplicate XMI id.
	 */
	public MDFDuplicateXMIIDException(String message)
	{
		super(message);
	}
}
