package com.elredor.generalStore.model;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * A relation change was refused because the object at the other end may not be changed (e.g.
 * it is not checked out).
 */
public class GIllegalOppositeObjectAccessException extends GIllegalModelAccessException
{
	private static final long serialVersionUID = -3319876151735880313L;

	/**
	 * @param message what was refused
	 * @param oppositeObject the object at the other end of the relation
	 */
	public GIllegalOppositeObjectAccessException(String message, MDFObject oppositeObject)
	{
		// The exception carries the opposite object, not the object whose relation was to change.
		super(message, oppositeObject);
	}
}
