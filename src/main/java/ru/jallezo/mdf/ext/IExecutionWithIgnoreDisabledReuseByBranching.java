package ru.jallezo.mdf.ext;

import java.util.Collection;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;

/**
 * An execution in which a reuse disabled by branching does not stop a change; the artifacts that
 * require a branch are collected. Closing it ends the execution.
 */
public interface IExecutionWithIgnoreDisabledReuseByBranching extends IIgnoreDisabledReuseByBranching, MDFAutoCloseable
{
	/**
	 * @return the artifacts that require a branch
	 */
	Collection<MDFObject> getArtifactsRequiringBranch();
}
