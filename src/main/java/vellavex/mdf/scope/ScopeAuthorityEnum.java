package vellavex.mdf.scope;

/**
 * Whether the scope definition mode is on, in which the user defines a scope and its authority
 * rules apply.
 */
public enum ScopeAuthorityEnum
{
	/**
	 * Scope definition mode is on, and scope authority rules apply.
	 */
	SCOPE_DEFINITION_MODE_ACTIVE,
	SCOPE_DEFINITION_MODE_INACTIVE
}
