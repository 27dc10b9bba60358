package ru.jallezo.mdf.ext.event;

import java.util.EventObject;

/**
 * A branch got another name.
 */
public class MDFBranchEvent extends EventObject
{
	private static final long serialVersionUID = -2243168770470939118L;

	private final String _branchName;
	private final String _branchUUID;
	private final String _previousBranchName;

	/**
	 * @param source the outermost package
	 * @param branchName the new name
	 * @param branchUUID the branch
	 * @param previousBranchName the name before
	 */
	public MDFBranchEvent(Object source, String branchName, String branchUUID, String previousBranchName)
	{
		super(source);
		_branchName = branchName;
		_branchUUID = branchUUID;
		_previousBranchName = previousBranchName;
	}

	public String getBranchName()
	{
		return _branchName;
	}

	public String getBranchUUID()
	{
		return _branchUUID;
	}

	public String getPreviousBranchName()
	{
		return _previousBranchName;
	}
}
