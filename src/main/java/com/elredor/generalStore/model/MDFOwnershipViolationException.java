package com.elredor.generalStore.model;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * A change was refused because this application does not have the ownership of the object.
 */
public class MDFOwnershipViolationException extends GIllegalModelAccessException
{
	private static final long serialVersionUID = -1806227420871930472L;

	/**
	 * @param message what was refused
	 * @param object the object without ownership
	 */
	public MDFOwnershipViolationException(String message, MDFObject object)
	{
		// The object without ownership goes to the base exception together with the message.
		super(message, object);
	}
}
