package com.elredor.generalStore.model;

import java.text.MessageFormat;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFRelationInfo;

/**
 * A change was refused because it would change a checked-in reuse unit.
 */
public class MDFReuseUnitConstraintViolationException extends MDFRuntimeException
{
	private static final long serialVersionUID = -1520637553811683493L;

	/**
	 * Both fields are transient, so they are null after deserialization; the formatted message
	 * survives.
	 */
	private final transient MDFObject _reuseUnit;
	private final transient MDFObject _object;

	/**
	 * @param reuseUnit the checked-in reuse unit
	 * @param object the object whose change was refused
	 * @param message what was refused
	 */
	public MDFReuseUnitConstraintViolationException(MDFObject reuseUnit, MDFObject object, String message)
	{
		super(message);
		_reuseUnit = reuseUnit;
		_object = object;
	}

	/**
	 * A relation change between two objects was refused.
	 *
	 * @param reuseUnit the nearest common reuse unit, which is checked in
	 * @param object the object whose relation was to change
	 * @param otherObject the object at the other end
	 * @param relationInfo the relation
	 */
	public MDFReuseUnitConstraintViolationException(MDFObject reuseUnit, MDFObject object, MDFObject otherObject,
			MDFRelationInfo relationInfo)
	{
		// relationInfo must not be null, since getName is called on it. The pattern has no single
		// quotes, which MessageFormat would treat as escapes.
		this(reuseUnit, object, MessageFormat.format(
				"Relation {0} between {1} and {2} not allowed to change, because it is part of checked in reuse unit {3}",
				relationInfo.getName(), object, otherObject, reuseUnit));
	}

	/**
	 * @return the checked-in reuse unit
	 */
	public MDFObject getReuseUnit()
	{
		return _reuseUnit;
	}

	/**
	 * @return the object whose change was refused
	 */
	public MDFObject getObject()
	{
		return _object;
	}
}
