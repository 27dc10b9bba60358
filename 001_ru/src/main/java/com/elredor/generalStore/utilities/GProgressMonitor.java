package com.elredor.generalStore.utilities;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Progress of a long operation, on top of an Eclipse progress monitor (which may be missing).
 */
@SuppressWarnings("deprecation")
public class GProgressMonitor {

	private final IProgressMonitor _monitor;

	public GProgressMonitor() {
		this(null);
	}

	public GProgressMonitor(IProgressMonitor monitor) {
		_monitor = monitor == null ? new NullProgressMonitor() : monitor;
	}

	public void beginTask(String name, int totalWork) {
		_monitor.beginTask(name, totalWork);
	}

	public void beginTask(int totalWork) {
		_monitor.beginTask("", totalWork);
	}

	public void worked(int work) {
		_monitor.worked(work);
	}

	public void done() {
		_monitor.done();
	}

	public boolean isCanceled() {
		return _monitor.isCanceled();
	}

	/** A monitor for a part of this task, worth the given work of it. */
	public GProgressMonitor createSubProgressMonitor(int work) {
		return new GProgressMonitor(new SubProgressMonitor(_monitor, work));
	}

	public IProgressMonitor getProgressMonitor() {
		return _monitor;
	}
}
