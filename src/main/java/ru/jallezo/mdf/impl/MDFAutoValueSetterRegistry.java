/*
 * Keeps the current set of IMDFAutoValueSetter services from the OSGi registry, with one registry
 * object per bundle context. A ServiceTracker with the inner customizer adds each service as it
 * appears and drops it when it goes. Each time it builds a new list and swaps it into a volatile
 * field, so readers get a snapshot without locking. getInstance builds a new registry when the
 * activator's bundle context has changed.
 */
package ru.jallezo.mdf.impl;

import vellavex.mdf.MDFActivator;

import java.util.ArrayList;
import java.util.Collection;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

import ru.jallezo.mdf.ext.IMDFAutoValueSetter;

final class MDFAutoValueSetterRegistry
{

  private final class MDFAutoValueSetterCustomizer implements
    ServiceTrackerCustomizer< IMDFAutoValueSetter, IMDFAutoValueSetter >
  {

    public IMDFAutoValueSetter addingService( final ServiceReference< IMDFAutoValueSetter > reference )
    {
      final BundleContext bundleContext = FrameworkUtil.getBundle( getClass() ).getBundleContext();
      final IMDFAutoValueSetter autoValueSetter = bundleContext.getService( reference );
      // Copy-on-write under the registry's lock: concurrent add and remove calls each copy the
      // latest list, and no reader sees a list while it is being changed.
      synchronized( MDFAutoValueSetterRegistry.this )
      {
        final Collection< IMDFAutoValueSetter > setters =
          new ArrayList< IMDFAutoValueSetter >( _autoValueSetters );
        setters.add( autoValueSetter );
        _autoValueSetters = setters;
      }
      // Returning the service tells the tracker to track it; removedService later receives this
      // same object.
      return autoValueSetter;
    }

    public void modifiedService( final ServiceReference< IMDFAutoValueSetter > reference,
      final IMDFAutoValueSetter service )
    {
      //do nothing
    }

    public void removedService( final ServiceReference< IMDFAutoValueSetter > reference,
      final IMDFAutoValueSetter service )
    {
      synchronized( MDFAutoValueSetterRegistry.this )
      {
        final Collection< IMDFAutoValueSetter > setters =
          new ArrayList< IMDFAutoValueSetter >( _autoValueSetters );
        setters.remove( service );
        _autoValueSetters = setters;
      }
    }
  }

  /**
   * Created at the first call in each start of the bundle (the constructor needs the activator's
   * bundle context): a bundle started again keeps its classes but gets a new context.
   */
  private static MDFAutoValueSetterRegistry INSTANCE;

  /**
   * Recorded so getInstance can tell that the bundle was restarted.
   */
  private final BundleContext _context = MDFActivator.getDefault().getBundle().getBundleContext();

  private final ServiceTracker< IMDFAutoValueSetter, IMDFAutoValueSetter > _autoValueSetterTracker;
  private volatile Collection< IMDFAutoValueSetter > _autoValueSetters;

  private MDFAutoValueSetterRegistry()
  {
    _autoValueSetterTracker = new ServiceTracker<IMDFAutoValueSetter, IMDFAutoValueSetter>(
      MDFActivator.getDefault().getBundle().getBundleContext(), IMDFAutoValueSetter.class,
      new MDFAutoValueSetterCustomizer()
    );

    // Must be set before open, because open calls addingService for services already registered,
    // and addingService copies this list.
    _autoValueSetters = new ArrayList< IMDFAutoValueSetter >();

    _autoValueSetterTracker.open();
  }

  public static synchronized MDFAutoValueSetterRegistry getInstance()
  {
    if( INSTANCE == null || INSTANCE._context != MDFActivator.getDefault().getBundle().getBundleContext() )
    {
      INSTANCE = new MDFAutoValueSetterRegistry();
    }
    return INSTANCE;
  }

  public Collection< IMDFAutoValueSetter > getAutoValueSetters()
  {
    return _autoValueSetters;
  }

}
