package ru.jallezo.mdf.ext.event;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * A read of a feature was refused (no read right).
 */
public class MDFRefusedFeatureAccessAction extends MDFRefusedActionEvent
{
	public MDFRefusedFeatureAccessAction(MDFObject object, String featureName)
	{
		super(object, featureName);
	}
}
