package ru.jallezo.mdf.ext.event;

import ru.jallezo.mdf.ext.MDFFeatured;

/**
 * An access was refused because the meta class of the element may not be read.
 */
public class MDFRefusedMetaClassAccessAction extends MDFRefusedActionEvent
{
	public MDFRefusedMetaClassAccessAction(MDFFeatured element)
	{
		super(element);
	}
}
