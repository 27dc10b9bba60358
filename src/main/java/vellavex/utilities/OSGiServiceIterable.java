package vellavex.utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * Iterates over all OSGi services registered under a name, best ranked first (for equal ranking,
 * the one registered first). The services are got when the iterator is made.
 */
public class OSGiServiceIterable implements Iterable<Object>
{
	private final Class<?> _bundleClass;

	private final String _serviceName;

	/**
	 * @param bundleClass a class of the bundle through whose context the services are got
	 * @param serviceName the name the services are registered under
	 */
	public OSGiServiceIterable(final Class<?> bundleClass, final String serviceName)
	{
		_bundleClass = bundleClass;
		_serviceName = serviceName;
	}

	@Override
	public Iterator<Object> iterator()
	{
		final List<Object> services = new ArrayList<>();
		// Null when the class was not loaded by a bundle; the iterator is then empty.
		final Bundle bundle = FrameworkUtil.getBundle(_bundleClass);
		// A bundle that is not starting, active or stopping has no context, and then no services
		// are found.
		final BundleContext context = bundle != null ? bundle.getBundleContext() : null;
		if (context != null)
		{
			try
			{
				// A null filter matches every service under the name; with none registered the
				// result is null, not an empty array.
				final ServiceReference<?>[] references = context.getServiceReferences(_serviceName, null);
				if (references != null)
				{
					final List<ServiceReference<?>> sorted = new ArrayList<>(Arrays.asList(references));
					// A reference compares greater for a higher ranking and, for equal ranking,
					// for a lower service id. Reversed, this puts the best ranked first and, among
					// equals, the one registered first.
					Collections.sort(sorted, Collections.reverseOrder());
					for (ServiceReference<?> reference : sorted)
					{
						// Null if the service went away since its reference was got; such services
						// are skipped.
						final Object service = context.getService(reference);
						if (service != null)
						{
							services.add(service);
						}
					}
				}
			}
			catch (InvalidSyntaxException e)
			{
				// no filter is given, so this cannot happen
				throw new IllegalStateException(e);
			}
		}
		// The iterator runs over a list filled now, so services registered later are not seen.
		return services.iterator();
	}
}
