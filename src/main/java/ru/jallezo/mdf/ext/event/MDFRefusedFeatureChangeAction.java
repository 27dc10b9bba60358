package ru.jallezo.mdf.ext.event;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * A change of a feature was refused.
 */
public class MDFRefusedFeatureChangeAction extends MDFRefusedActionEvent
{
	public MDFRefusedFeatureChangeAction(MDFObject object, String featureName)
	{
		super(object, featureName);
	}
}
