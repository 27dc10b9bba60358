package vellavex.modelbridge;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

import com.elredor.generalStore.model.IModelBridge;

import vellavex.mmregistry.IMetamodelIdentifier;

/**
 * Erzeugt Bruecken ueber den {@link IModelBridgeFactory}-Dienst des Metamodells.
 */
public final class BridgeFactoryHelper {

	private BridgeFactoryHelper() {
	}

	/**
	 * A new bridge of the metamodel from the factory service whose "metamodel" property names it
	 * (ignoring case), or null when no such service is registered.
	 */
	public static IModelBridge<?, ?, ?, ?> createBridge(final BundleContext context, final IMetamodelIdentifier metamodelIdentifier,
			final boolean initialize) {
		try {
			for (final ServiceReference<IModelBridgeFactory> reference : context.getServiceReferences(IModelBridgeFactory.class, null)) {
				if (metamodelIdentifier.getId().equalsIgnoreCase((String) reference.getProperty("metamodel"))) {
					final IModelBridgeFactory factory = context.getService(reference);
					try {
						if (factory != null) {
							return factory.createBridge(metamodelIdentifier, initialize);
						}
					} finally {
						context.ungetService(reference);
					}
				}
			}
		} catch (final InvalidSyntaxException e) {
			// a null filter is always valid
			throw new IllegalStateException(e);
		}
		return null;
	}
}
