package vellavex.mdf.scope;

/**
 * Service that keeps the scope definitions of the contexts.
 */
public interface IScopeDefinitionService
{
	/**
	 * @return the scope definition of the context, or <code>null</code>
	 */
	IScopeDefinition getScopeDefinition(String contextId);
}
