package ru.jallezo.mdf.ext.event;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Service of the user interface that holds back model events while the interface is busy with
 * an event of its own. An outermost package that finishes an operation in that time enqueues
 * itself and sends its events later.
 */
public interface IUIEventClamp
{
	/**
	 * @return true while the user interface processes an event
	 */
	boolean isProcessingEvent();

	/**
	 * Puts the outermost package in the queue; its events are sent when the current event is
	 * done.
	 */
	void enqueue(MDFOutermostPackage outermostPackage);
}
