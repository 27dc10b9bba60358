package vellavex.log.progress;

/**
 * Progress of a part of a task.
 */
public interface IChildProgressMonitor {

	void beginTask(String name, int totalWork);

	/**
	 * Sets the pattern of the sub task text; {0} is the work done, {1} the total work.
	 */
	void subTaskPattern(String pattern);

	void worked(int work);

	void subTask(String name);

	void done();
}
