/*
 * Wraps a progress monitor so that it counts work itself and can turn a pattern into sub task
 * text. Every call is passed on to the wrapped monitor.
 */
package vellavex.log.progress;

import java.text.MessageFormat;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Helpers for progress monitors.
 */
public final class Progress {

	private Progress() {
	}

	/** A child progress on top of the monitor (which may be null). */
	public static IChildProgressMonitor convertToChildProgress(IProgressMonitor monitor) {
		// A null monitor is replaced by a NullProgressMonitor, so none of the delegating methods
		// needs a null check.
		IProgressMonitor target = monitor == null ? new NullProgressMonitor() : monitor;
		return new IChildProgressMonitor() {

			private String _pattern;
			private int _total;
			private int _done;

			@Override
			public void beginTask(String name, int totalWork) {
				// Each beginTask resets the count, so the sub task text starts again from zero.
				_total = totalWork;
				_done = 0;
				target.beginTask(name, totalWork);
			}

			@Override
			public void subTaskPattern(String pattern) {
				_pattern = pattern;
			}

			@Override
			public void worked(int work) {
				_done += work;
				target.worked(work);
				if (_pattern != null) {
					// With pattern "{0} of {1}", beginTask(..., 10) and then worked(3) gives "3 of
					// 10". Without a pattern, no sub task text is produced, and internalWorked
					// never adds to the count.
					target.subTask(MessageFormat.format(_pattern, _done, _total));
				}
			}

			@Override
			public void subTask(String name) {
				target.subTask(name);
			}

			@Override
			public void done() {
				target.done();
			}

			@Override
			public void internalWorked(double work) {
				target.internalWorked(work);
			}

			@Override
			public boolean isCanceled() {
				return target.isCanceled();
			}

			@Override
			public void setCanceled(boolean value) {
				target.setCanceled(value);
			}

			@Override
			public void setTaskName(String name) {
				target.setTaskName(name);
			}
		};
	}
}
