package ru.jallezo.mdf.ext.event;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * A change of an object was refused (no write right or not checked out).
 */
public class MDFRefusedObjectChangeAction extends MDFRefusedActionEvent
{
	public MDFRefusedObjectChangeAction(MDFObject object)
	{
		super(object);
	}
}
