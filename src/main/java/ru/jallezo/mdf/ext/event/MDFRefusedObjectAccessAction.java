package ru.jallezo.mdf.ext.event;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * A read of an object was refused (no read right).
 */
public class MDFRefusedObjectAccessAction extends MDFRefusedActionEvent
{
	public MDFRefusedObjectAccessAction(MDFObject object)
	{
		super(object);
	}
}
