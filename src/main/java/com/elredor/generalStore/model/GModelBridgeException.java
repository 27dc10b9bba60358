package com.elredor.generalStore.model;

/**
 * A model bridge could not map an element or a value between the model and its outer form.
 */
public class GModelBridgeException extends MDFRuntimeException
{
	private static final long serialVersionUID = 5517384079520011813L;

	/**
	 * Carries only a message, so the failing element or value has to be named in it.
	 */
	public GModelBridgeException(String message)
	{
		super(message);
	}
}
