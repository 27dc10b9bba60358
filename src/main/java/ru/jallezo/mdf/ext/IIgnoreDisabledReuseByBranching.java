package ru.jallezo.mdf.ext;

/**
 * Collects the artifacts that need a branch because their reuse was disabled by branching.
 */
public interface IIgnoreDisabledReuseByBranching
{
	/**
	 * Each call adds the object to the artifacts that need a branch.
	 */
	void putArtifactRequiringBranch(MDFObject mdfObject);
}
