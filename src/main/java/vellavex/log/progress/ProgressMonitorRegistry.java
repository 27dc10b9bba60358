package vellavex.log.progress;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Progress monitors for callers that show no progress.
 */
public final class ProgressMonitorRegistry {

	/** A monitor that reports nothing and is never canceled. */
	public static final IProgressMonitor NULL_PROGRESS_MONITOR = new NullProgressMonitor();

	/**
	 * Holds only constants. The private constructor keeps the class from being instantiated.
	 */
	private ProgressMonitorRegistry() {
	}
}
