package com.elredor.generalStore.model;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * A reuse of an object was refused, e.g. because it would place the object inside its own
 * hierarchy or it is not a version object.
 */
public class GIllegalReuseException extends GIllegalModelAccessException
{
	/**
	 * Fixed value; changing it breaks reading instances serialized with the current one.
	 */
	private static final long serialVersionUID = 2890442186703351517L;

	/**
	 * @param message what was refused
	 * @param object the object whose reuse was refused
	 */
	public GIllegalReuseException(String message, MDFObject object)
	{
		super(message, object);
	}
}
