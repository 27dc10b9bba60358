package vellavex.mmregistry;

import java.util.Collection;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * Findet die als OSGi-Dienst registrierten Metamodell-Metadaten eines Metamodells. Die Dienste
 * tragen die Id ihres Metamodells in der Eigenschaft {@value #METAMODEL_PROPERTY}.
 */
public final class MetamodelMetadataServiceHelper {

	/** Service property with the id of the metamodel. */
	public static final String METAMODEL_PROPERTY = "metamodel";

	private MetamodelMetadataServiceHelper() {
	}

	/**
	 * @return the metadata of the metamodel (id compared ignoring case), or null if none is
	 *         registered
	 */
	public static IMetamodelMetadata retrieveMetamodelMetadataService(BundleContext context, IMetamodelIdentifier metamodelIdentifier) {
		Collection<ServiceReference<IMetamodelMetadata>> references;
		try {
			// A null filter returns every registered IMetamodelMetadata, so InvalidSyntaxException
			// is not expected.
			references = context.getServiceReferences(IMetamodelMetadata.class, null);
		} catch (InvalidSyntaxException e) {
			throw new IllegalStateException(e);
		}
		// If several services name the same metamodel, the first one in the returned collection is
		// used.
		for (ServiceReference<IMetamodelMetadata> reference : references) {
			Object metamodel = reference.getProperty(METAMODEL_PROPERTY);
			// Only String properties are compared; BridgeFactoryHelper compares the toString() of
			// any value instead.
			if (metamodel instanceof String && ((String) metamodel).equalsIgnoreCase(metamodelIdentifier.getId())) {
				return context.getService(reference);
			}
		}
		return null;
	}
}
