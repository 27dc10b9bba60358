package com.elredor.generalStore.model;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * A relation between two objects was refused because their nearest common parent is not
 * checked out.
 */
public class GCheckOutViolationOfCommonParentException extends GIllegalModelAccessException
{
	private static final long serialVersionUID = -4785904318213420172L;

	/**
	 * Transient, so these are null after the exception is deserialized.
	 */
	private final transient MDFObject _source;
	private final transient MDFObject _target;

	/**
	 * @param message what was refused
	 * @param commonParent the nearest common parent that is not checked out
	 * @param source the object whose relation was to change
	 * @param target the object at the other end
	 */
	public GCheckOutViolationOfCommonParentException(String message, MDFObject commonParent, MDFObject source,
			MDFObject target)
	{
		// The common parent becomes the artifact of the base exception, with no outermost package.
		super(message, commonParent);
		_source = source;
		_target = target;
	}

	public MDFObject getSource()
	{
		return _source;
	}

	public MDFObject getTarget()
	{
		return _target;
	}
}
