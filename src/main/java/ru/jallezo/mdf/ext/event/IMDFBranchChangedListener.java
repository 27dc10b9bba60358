package ru.jallezo.mdf.ext.event;

/**
 * Listener on the branch names of an outermost package (addMDFBranchChangedListener).
 */
public interface IMDFBranchChangedListener
{
	/**
	 * A branch got another name.
	 */
	void branchChanged(MDFBranchEvent event);
}
