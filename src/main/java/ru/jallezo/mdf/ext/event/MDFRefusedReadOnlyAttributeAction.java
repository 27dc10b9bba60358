package ru.jallezo.mdf.ext.event;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * A change of an attribute was refused because the attribute is read-only.
 */
public class MDFRefusedReadOnlyAttributeAction extends MDFRefusedActionEvent
{
	public MDFRefusedReadOnlyAttributeAction(MDFObject object, String featureName)
	{
		super(object, featureName);
	}
}
