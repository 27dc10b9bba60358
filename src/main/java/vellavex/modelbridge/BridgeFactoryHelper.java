package vellavex.modelbridge;

import vellavex.mmregistry.IMetamodelIdentifier;

import com.elredor.generalStore.model.IModelBridge;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * Creates the bridge (and with it the outermost package) of a metamodel through the bridge
 * factory that the metamodel's bundle registers. A factory is registered as an OSGi service of
 * type {@link IBridgeFactory} with the service property {@link #METAMODEL_PROPERTY} naming the
 * metamodel id.
 */
public final class BridgeFactoryHelper
{
	/**
	 * Service property of a bridge factory that names the id of its metamodel.
	 */
	public static final String METAMODEL_PROPERTY = "metamodel";

	/**
	 * Creates bridges of one metamodel.
	 */
	public interface IBridgeFactory
	{
		/**
		 * @param identifier the metamodel (id and version) of the model
		 * @param createModel create the model's outermost package with its root
		 * @return the new bridge
		 */
		IModelBridge<?, ?, ?, ?> createBridge(IMetamodelIdentifier identifier, boolean createModel);
	}

	private BridgeFactoryHelper()
	{
	}

	/**
	 * @return the bridge created by the factory registered for the metamodel's id (compared
	 *         ignoring case), or <code>null</code> if no factory is registered for it
	 */
	public static IModelBridge<?, ?, ?, ?> createBridge(final BundleContext context, final IMetamodelIdentifier identifier,
			final boolean createModel)
	{
		// A null id matches no factory, so the result is then null.
		final ServiceReference<IBridgeFactory> reference = findFactory(context, identifier.getId());
		if (reference == null)
		{
			return null;
		}
		// getService can return null when the service was unregistered after findFactory found it.
		final IBridgeFactory factory = context.getService(reference);
		try
		{
			return factory != null ? factory.createBridge(identifier, createModel) : null;
		}
		finally
		{
			// The factory is released right after the call, also when createBridge throws.
			context.ungetService(reference);
		}
	}

	private static ServiceReference<IBridgeFactory> findFactory(final BundleContext context, final String metamodelId)
	{
		try
		{
			for (ServiceReference<IBridgeFactory> reference : context.getServiceReferences(IBridgeFactory.class, null))
			{
				final Object property = reference.getProperty(METAMODEL_PROPERTY);
				// Any property value is compared through toString(), ignoring case; the first
				// matching reference wins.
				if (property != null && metamodelId != null && metamodelId.equalsIgnoreCase(property.toString()))
				{
					return reference;
				}
			}
		}
		catch (InvalidSyntaxException e)
		{
			// no filter is given, so this cannot happen
			throw new IllegalStateException(e);
		}
		return null;
	}
}
