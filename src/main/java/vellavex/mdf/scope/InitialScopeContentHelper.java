package vellavex.mdf.scope;

import vellavex.log.Log;
import vellavex.utilities.service.OptionalOSGiServiceUse;

import java.util.Set;

import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

/**
 * Static helpers that consult the optional IDefaultScopeDefinitionProvider service; each call
 * acquires and releases the service on its own.
 */
public class InitialScopeContentHelper {

	/**
	 * Reads the default scope definitions from the optional
	 * {@link IDefaultScopeDefinitionProvider} service.
	 * 
	 * @return the default scope definitions, or null if the service is not
	 *         available or fails
	 */
	@SuppressWarnings("resource")
	public static Set<DefaultScopeDefinition> getInitialScopeXMIIDs() {
		// Stays null when no provider is registered or the call throws, so callers must handle
		// null as well as an empty set.
		Set<DefaultScopeDefinition> defaultScopeDefinitions = null;

		try(OptionalOSGiServiceUse<IDefaultScopeDefinitionProvider> service = new OptionalOSGiServiceUse<>(
				InitialScopeContentHelper.class, IDefaultScopeDefinitionProvider.class);) {
			IDefaultScopeDefinitionProvider serv = service.getService();

			if (serv != null) {
				defaultScopeDefinitions = serv.getDefaultScopeDefinition();
			}
		} catch (Exception e) {
			Log.logException("Failed to retrieve service IDefaultScopeDefinitionProvider", e);
		}

		return defaultScopeDefinitions;
	}

	/**
	 * Lets the optional {@link IDefaultScopeDefinitionProvider} service check
	 * the model for its scope.
	 * 
	 * @return the collected check status; empty if the service is not available
	 */
	@SuppressWarnings("resource")
	public static MultiStatus checkModelForScope() {
		// Built with OK severity, so with no provider or on failure the caller gets an empty
		// status that reads as OK.
		MultiStatus status = new MultiStatus("vellavex.mdf", Status.OK, "", null);

		try(OptionalOSGiServiceUse<IDefaultScopeDefinitionProvider> service = new OptionalOSGiServiceUse<>(
				InitialScopeContentHelper.class, IDefaultScopeDefinitionProvider.class);) {
			IDefaultScopeDefinitionProvider serv = service.getService();

			if (serv != null) {
				status.add(serv.checkModelForScope());
			}
		} catch (Exception e) {
			Log.logException("Failed to retrieve service IDefaultScopeDefinitionProvider", e);
		}

		return status;
	}
}
