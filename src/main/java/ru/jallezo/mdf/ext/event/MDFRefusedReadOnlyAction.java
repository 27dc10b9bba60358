package ru.jallezo.mdf.ext.event;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * A change was refused because the model is read-only.
 */
public class MDFRefusedReadOnlyAction extends MDFRefusedActionEvent
{
	public MDFRefusedReadOnlyAction(MDFObject object)
	{
		super(object);
	}
}
