package com.elredor.generalStore.utilities;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.ProgressMonitorWrapper;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Fortschrittsanzeige ueber einen Eclipse-Monitor (ohne Monitor: einer, der nichts anzeigt), mit
 * Aufgaben ohne Namen und Teil-Monitoren fuer einen Teil der Arbeit.
 */
public class GProgressMonitor extends ProgressMonitorWrapper {

	public GProgressMonitor() {
		this(new NullProgressMonitor());
	}

	public GProgressMonitor(final IProgressMonitor monitor) {
		super(monitor);
	}

	/** Starts a task without a name. */
	public void beginTask(final int totalWork) {
		beginTask("", totalWork);
	}

	/** A monitor for a part of this task that counts as {@code ticks} units of its work. */
	@SuppressWarnings("deprecation")
	public GProgressMonitor createSubProgressMonitor(final int ticks) {
		return new GProgressMonitor(new SubProgressMonitor(this, ticks));
	}
}
