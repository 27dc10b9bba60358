package vellavex.mdf.scope;

/**
 * Configuration of a scope handler.
 */
public interface IMDFScopeConfiguration
{
	/**
	 * Switches the support of the scope definition mode on or off.
	 */
	void setScopeDefinitionMode(boolean supported);

	/**
	 * Tells whether the handler may enter the scope definition mode.
	 */
	boolean hasScopeDefinitionModeSupport();
}
