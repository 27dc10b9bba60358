/*
 * Stand-in for the maker's outside library vi.osgibridging (access to OSGi services from plain
 * objects); not the original code.
 */
package vi.osgibridging.nodsl.base.facade;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.util.tracker.ServiceTracker;

import vi.osgibridging.nodsl.base.IServiceBridgingReference;
import vi.osgibridging.nodsl.base.annotations.BridgingReference;

/**
 * Hands the fields marked with {@link BridgingReference} on to the OSGi service registry: bind sets
 * into each such field a reference that tracks the service of the field's type argument through
 * the bundle that loaded the class; unbind closes these references.
 */
public final class ServiceBridging
{
    private ServiceBridging()
    {
    }

    /**
     * Sets a service reference into each field of {@code declaringClass} marked with
     * {@link BridgingReference}.
     */
    public static void bind(Object instance, Class<?> declaringClass)
    {
        for (Field field : declaringClass.getDeclaredFields())
        {
            if (field.isAnnotationPresent(BridgingReference.class))
            {
                setField(field, instance, new BridgingServiceReference<>(declaringClass, serviceClassOf(field)));
            }
        }
    }

    /**
     * Closes the service references set by {@link #bind}; they give null from then on.
     */
    public static void unbind(Object instance, Class<?> declaringClass)
    {
        for (Field field : declaringClass.getDeclaredFields())
        {
            if (field.isAnnotationPresent(BridgingReference.class))
            {
                field.setAccessible(true);
                try
                {
                    Object reference = field.get(instance);
                    if (reference instanceof BridgingServiceReference)
                    {
                        ((BridgingServiceReference<?>) reference).close();
                    }
                }
                catch (IllegalAccessException e)
                {
                    throw new IllegalStateException("Cannot read field " + field, e);
                }
            }
        }
    }

    private static void setField(Field field, Object instance, Object value)
    {
        field.setAccessible(true);
        try
        {
            field.set(instance, value);
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalStateException("Cannot set field " + field, e);
        }
    }

    /** The service type is the type argument of IServiceBridgingReference&lt;T&gt;. */
    private static Class<?> serviceClassOf(Field field)
    {
        Type type = field.getGenericType();
        if (type instanceof ParameterizedType)
        {
            Type argument = ((ParameterizedType) type).getActualTypeArguments()[0];
            if (argument instanceof ParameterizedType)
            {
                argument = ((ParameterizedType) argument).getRawType();
            }
            if (argument instanceof Class)
            {
                return (Class<?>) argument;
            }
        }
        throw new IllegalArgumentException("No service type on field " + field);
    }

    /**
     * Tracks the service from the first get on; outside an OSGi framework, or while the bundle is
     * not active, get gives null.
     */
    private static final class BridgingServiceReference<T> implements IServiceBridgingReference<T>
    {
        private final Class<?> _owner;
        private final Class<T> _serviceClass;
        private ServiceTracker<T, T> _tracker;
        private boolean _closed = false;

        BridgingServiceReference(Class<?> owner, Class<T> serviceClass)
        {
            _owner = owner;
            _serviceClass = serviceClass;
        }

        @Override
        public synchronized T get()
        {
            if (_closed)
            {
                return null;
            }
            if (_tracker == null)
            {
                Bundle bundle = FrameworkUtil.getBundle(_owner);
                BundleContext context = bundle == null ? null : bundle.getBundleContext();
                if (context == null)
                {
                    return null;
                }
                _tracker = new ServiceTracker<>(context, _serviceClass, null);
                _tracker.open();
            }
            return _tracker.getService();
        }

        synchronized void close()
        {
            _closed = true;
            if (_tracker != null)
            {
                _tracker.close();
                _tracker = null;
            }
        }
    }
}
