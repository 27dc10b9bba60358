package vellavex.utilities.service;

import java.util.Collection;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * Looks up OSGi services.
 */
public final class OSGIServiceUtil
{
	private OSGIServiceUtil()
	{
	}

	/**
	 * @return the reference of the service of the given type whose property has the given value;
	 *         of several the one with the highest ranking; null if there is none
	 */
	public static <S> ServiceReference<S> getSingleServiceReference(BundleContext context, Class<S> serviceClass,
			String propertyName, String propertyValue)
	{
		Collection<ServiceReference<S>> references;
		try
		{
			// propertyValue is put into the filter unescaped, so it must not contain filter
			// characters such as '(' or '*'.
			references = context.getServiceReferences(serviceClass, "(" + propertyName + "=" + propertyValue + ")");
		}
		catch (InvalidSyntaxException e)
		{
			throw new IllegalArgumentException(e);
		}
		ServiceReference<S> result = null;
		for (ServiceReference<S> reference : references)
		{
			// ServiceReference.compareTo ranks higher ranking first, then lower service id; the
			// greatest reference is the one kept.
			if (result == null || reference.compareTo(result) > 0)
			{
				result = reference;
			}
		}
		return result;
	}
}
