package vellavex.mdf.scope;

/**
 * Told about changes of the scopes of an outermost package.
 */
public interface IMDFScopeChangeListener
{
	/**
	 * The base handler keeps listeners in a set, so adding one twice leaves one entry.
	 */
	void scopeChanged(MDFScopeChangeEvent event);
}
