package vellavex.mdf.scope;

/**
 * The definition of the scope of a context, as the scope definition service keeps it.
 */
public interface IScopeDefinition
{
}
