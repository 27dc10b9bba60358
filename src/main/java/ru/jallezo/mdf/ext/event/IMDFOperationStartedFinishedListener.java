package ru.jallezo.mdf.ext.event;

/**
 * Listener on the outermost operations of an outermost package: called when the first
 * (not nested) operation starts and when it finishes.
 */
public interface IMDFOperationStartedFinishedListener
{
	void operationStarted();

	void operationFinished();
}
