package ru.jallezo.mdf.ext.event;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * An action was refused because the object has no shared lock.
 */
public class MDFRefusedMissingSharedLockAction extends MDFRefusedActionEvent
{
	public MDFRefusedMissingSharedLockAction(MDFObject object)
	{
		super(object);
	}
}
