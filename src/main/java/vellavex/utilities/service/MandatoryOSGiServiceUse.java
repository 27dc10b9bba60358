package vellavex.utilities.service;

/**
 * Short use of an OSGi service that must be there: creating the use fails with an
 * {@link IllegalStateException} when no such service is registered.
 * 
 * @param <T> service type
 */
public class MandatoryOSGiServiceUse<T> extends OptionalOSGiServiceUse<T>
{
	/**
	 * @param caller a class of the bundle that uses the service
	 * @param serviceClass the service interface
	 */
	public MandatoryOSGiServiceUse(final Class<?> caller, final Class<T> serviceClass)
	{
		super(caller, serviceClass);
		// Checked after the super constructor has looked the service up, so an instance never
		// exists without a service.
		if (getService() == null)
		{
			throw new IllegalStateException("mandatory service not available: " + serviceClass.getName());
		}
	}
}
