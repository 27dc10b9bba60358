package ru.jallezo.mdf.ext.event;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Loading an object was refused because dynamic loading is switched off.
 */
public class MDFRefusedDisabledDynamicLoadAction extends MDFRefusedActionEvent
{
	public MDFRefusedDisabledDynamicLoadAction(MDFObject object)
	{
		super(object);
	}
}
