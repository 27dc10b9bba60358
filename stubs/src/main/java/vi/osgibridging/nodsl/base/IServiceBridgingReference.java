/*
 * Stand-in for the maker's outside library vi.osgibridging (access to OSGi services from plain
 * objects); not the original code.
 */
package vi.osgibridging.nodsl.base;

/**
 * Reference to a service of the OSGi service registry, set into a field marked with
 * {@link vi.osgibridging.nodsl.base.annotations.BridgingReference} by
 * {@link vi.osgibridging.nodsl.base.facade.ServiceBridging#bind}.
 */
public interface IServiceBridgingReference<T>
{
    /**
     * @return the service registered now, or null if there is none (or no OSGi framework)
     */
    T get();
}
