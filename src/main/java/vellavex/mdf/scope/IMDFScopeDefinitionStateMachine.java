package vellavex.mdf.scope;

/**
 * Switches the scope definition mode on and off.
 */
public interface IMDFScopeDefinitionStateMachine
{
	/**
	 * Callers leave the mode again with deactivateScopeDefinitionMode or dispose.
	 */
	void activateScopeDefinitionMode();

	void deactivateScopeDefinitionMode();

	/**
	 * Leaves the mode if it is on and releases what the state machine holds.
	 */
	void dispose();
}
