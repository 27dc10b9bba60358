package ru.jallezo.mdf.ext;

/**
 * Service that knows whether a user operation is running on an outermost package.
 */
public interface IOperationService
{
	/**
	 * Tells whether a user operation is currently running on the given outermost package.
	 */
	boolean isOperationRunning(MDFOutermostPackage outermostPackage);
}
