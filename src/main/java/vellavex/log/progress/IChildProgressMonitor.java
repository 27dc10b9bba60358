package vellavex.log.progress;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Progress of a part of a task.
 */
public interface IChildProgressMonitor extends IProgressMonitor {

	/**
	 * Sets the pattern of the sub task text; {0} is the work done, {1} the total work.
	 */
	void subTaskPattern(String pattern);

}
