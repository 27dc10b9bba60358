package vellavex.utilities.service;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

/**
 * Short use of an OSGi service that may be missing: {@link #getService()} returns
 * <code>null</code> when no such service is registered (or when the caller runs outside OSGi).
 * 
 * @param <T> service type
 */
public class OptionalOSGiServiceUse<T> extends OSGiServiceUse<T> implements IShortTermedServiceUse<T>
{
	private final BundleContext _context;

	private final ServiceReference<T> _reference;

	private final T _service;

	/**
	 * Gets the service through the bundle of the calling class.
	 * 
	 * @param caller a class of the bundle that uses the service
	 * @param serviceClass the service interface
	 */
	public OptionalOSGiServiceUse(final Class<?> caller, final Class<T> serviceClass)
	{
		// Null when the caller class was not loaded by an OSGi bundle. Each following step turns a
		// null from the step before into a null service instead of throwing.
		final Bundle bundle = FrameworkUtil.getBundle(caller);
		// OSGi gives no context for a bundle that is not starting, active or stopping.
		_context = bundle != null ? bundle.getBundleContext() : null;
		_reference = _context != null ? _context.getServiceReference(serviceClass) : null;
		// This can still be null if the service was unregistered after the reference was taken.
		_service = _reference != null ? _context.getService(_reference) : null;
	}

	@Override
	public T getService()
	{
		return _service;
	}

	@Override
	public void close()
	{
		// Only a service that was actually got is released; with a null service there was no get
		// to balance.
		if (_service != null)
		{
			_context.ungetService(_reference);
		}
	}
}
