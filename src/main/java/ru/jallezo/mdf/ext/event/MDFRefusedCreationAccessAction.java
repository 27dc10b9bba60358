package ru.jallezo.mdf.ext.event;

import ru.jallezo.mdf.ext.MDFClass;

/**
 * Creating an object of a class was refused (no right to create objects of the class).
 */
public class MDFRefusedCreationAccessAction extends MDFRefusedActionEvent
{
	public MDFRefusedCreationAccessAction(MDFClass<?> mdfClass)
	{
		super(mdfClass);
	}
}
