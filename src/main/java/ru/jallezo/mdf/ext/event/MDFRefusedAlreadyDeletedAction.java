package ru.jallezo.mdf.ext.event;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * An action was refused because the object is already deleted.
 */
public class MDFRefusedAlreadyDeletedAction extends MDFRefusedActionEvent
{
	public MDFRefusedAlreadyDeletedAction(MDFObject object)
	{
		super(object);
	}
}
