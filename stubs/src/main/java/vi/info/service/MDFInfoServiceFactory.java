/*
 * Stand-in for the maker's outside library vi.info (the information view service); not the
 * original code.
 */
package vi.info.service;

import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Finds the information view service and its model factory in the OSGi service registry. Both are
 * null while no bundle registers them, and outside an OSGi framework.
 */
public final class MDFInfoServiceFactory
{
    private static final Map<Class<?>, ServiceTracker<?, ?>> TRACKERS = new HashMap<>();

    private MDFInfoServiceFactory()
    {
    }

    public static IMDFInfoService getInfoService()
    {
        return getService(IMDFInfoService.class);
    }

    public static IMDFInfoModelFactory getInfoModelFactory()
    {
        return getService(IMDFInfoModelFactory.class);
    }

    private static synchronized <T> T getService(Class<T> serviceClass)
    {
        ServiceTracker<?, ?> tracker = TRACKERS.get(serviceClass);
        if (tracker == null)
        {
            Bundle bundle = FrameworkUtil.getBundle(MDFInfoServiceFactory.class);
            BundleContext context = bundle == null ? null : bundle.getBundleContext();
            if (context == null)
            {
                return null;
            }
            tracker = new ServiceTracker<T, T>(context, serviceClass, null);
            tracker.open();
            TRACKERS.put(serviceClass, tracker);
        }
        return serviceClass.cast(tracker.getService());
    }
}
