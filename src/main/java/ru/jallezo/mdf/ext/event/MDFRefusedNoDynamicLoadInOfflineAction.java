package ru.jallezo.mdf.ext.event;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Loading an object was refused because the model works offline.
 */
public class MDFRefusedNoDynamicLoadInOfflineAction extends MDFRefusedActionEvent
{
	public MDFRefusedNoDynamicLoadInOfflineAction(MDFObject object)
	{
		super(object);
	}
}
