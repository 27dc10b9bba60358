package ru.jallezo.mdf.ext.event;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * A change was refused because the meta class of the object may not be changed.
 */
public class MDFRefusedMetaClassChangeAction extends MDFRefusedActionEvent
{
	public MDFRefusedMetaClassChangeAction(MDFObject object)
	{
		super(object);
	}
}
