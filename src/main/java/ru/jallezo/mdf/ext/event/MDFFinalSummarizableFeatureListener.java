package ru.jallezo.mdf.ext.event;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Ein zusammenfassender Listener, der am Ende einer Operation alle Ereignisse auf einmal erhaelt.
 * Es darf nur einer registriert sein.
 */
public interface MDFFinalSummarizableFeatureListener extends MDFSummarizableFeatureListener {

	/**
	 * @param events    all events of the operation
	 * @param contextId the context of the model
	 */
	void allEventsOccured(MDFFeatureEventCollection events, String contextId, IProgressMonitor monitor);
}
