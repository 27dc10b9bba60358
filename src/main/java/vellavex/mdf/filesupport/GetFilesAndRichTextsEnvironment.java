package vellavex.mdf.filesupport;

import java.util.Set;

/**
 * What a file manager is asked to fetch from the store: the resources (files and rich texts), and
 * how.
 */
public class GetFilesAndRichTextsEnvironment
{
	/**
	 * Whether the fetch runs as a background job or in the calling thread.
	 */
	public enum EXEC_AS
	{
		JOB,
		SYNC
	}

	private final Set<? extends IMDFResource> _resources;

	/**
	 * Defaults to JOB, so a fetch runs in the background unless SYNC is set.
	 */
	private EXEC_AS _execAs = EXEC_AS.JOB;

	/**
	 * Defaults to true, so the user is asked before many files are fetched unless this is turned
	 * off.
	 */
	private boolean _checkNumberOfFiles = true;

	/**
	 * Null, the default, means the current model version; the boxed type lets null express that.
	 */
	private Long _pvSuccNumberForFiles;

	public GetFilesAndRichTextsEnvironment(final Set<? extends IMDFResource> resources)
	{
		// The set is kept as passed, not copied, so later changes by the caller show through
		// getResources.
		_resources = resources;
	}

	public Set<? extends IMDFResource> getResources()
	{
		return _resources;
	}

	/**
	 * Returns the mode itself, JOB or SYNC.
	 */
	public EXEC_AS getExecAsJob()
	{
		return _execAs;
	}

	public void setExecAsJob(final EXEC_AS execAs)
	{
		_execAs = execAs;
	}

	/**
	 * @return true if the user is asked before fetching many files
	 */
	public boolean isCheckNumberOfFiles()
	{
		return _checkNumberOfFiles;
	}

	public void setCheckNumberOfFiles(final boolean checkNumberOfFiles)
	{
		_checkNumberOfFiles = checkNumberOfFiles;
	}

	/**
	 * @return the successor number of the model version whose files are fetched, or
	 *         <code>null</code> for the current one
	 */
	public Long getPvSuccNumberForFiles()
	{
		return _pvSuccNumberForFiles;
	}

	public void setPvSuccNumberForFiles(final Long pvSuccNumberForFiles)
	{
		_pvSuccNumberForFiles = pvSuccNumberForFiles;
	}
}
