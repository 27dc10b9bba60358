package vellavex.mdf.scope;

import java.util.Set;

import org.eclipse.core.runtime.IStatus;

/**
 * Supplies the default scope content and checks a model against it.
 */
public interface IDefaultScopeDefinitionProvider {

	/**
	 * Returns a set of DefaultScopeDefinition objects, which describe xmiids with their removable status.
	 */
	public Set<DefaultScopeDefinition> getDefaultScopeDefinition();
	
	/**
	 * Returns a status describing whether the model fits the scope requirements.
	 */
	public IStatus checkModelForScope();
}
