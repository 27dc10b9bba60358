/*
 * Holds a single flag saying whether scope definition mode is supported; it starts true.
 */
package vellavex.mdf.scope;

public class MDFScopeConfiguration implements IMDFScopeConfiguration {

	private boolean scopeDefinitionModeSupport = true;

	@Override
	public void setScopeDefinitionMode(boolean supported) {
		this.scopeDefinitionModeSupport = supported;
	}

	@Override
	public boolean hasScopeDefinitionModeSupport() {
		return scopeDefinitionModeSupport;
	}

}
