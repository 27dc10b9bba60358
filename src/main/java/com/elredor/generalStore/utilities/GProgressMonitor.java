package com.elredor.generalStore.utilities;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Fortschrittsanzeige eines laengeren Vorgangs: ein Eclipse-Progress-Monitor, der Teilmonitore
 * fuer Teilaufgaben liefert.
 */
public interface GProgressMonitor extends IProgressMonitor {

	/** Starts the task without a name. */
	default void beginTask(int totalWork) {
		beginTask("", totalWork);
	}

	/** A monitor for a part of this task, worth the given work of it. */
	default GProgressMonitor createSubProgressMonitor(int work) {
		// The sub monitor reports to this monitor; finishing it counts as the given work of this
		// task.
		return new SubMonitor(this, work);
	}

	/** Sub monitor of a part of a task. */
	@SuppressWarnings("deprecation")
	class SubMonitor extends SubProgressMonitor implements GProgressMonitor {

		public SubMonitor(IProgressMonitor monitor, int work) {
			super(monitor, work);
		}
	}
}
