package vellavex.mdf.mmregistry;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

import vellavex.mmregistry.IMetamodelIdentifier;

/**
 * Finds the additional localized names of a metamodel, registered as {@link IMetamodelNLSMetadata}
 * services with the metamodel id in the property "metamodel".
 */
public final class MetamodelNLSMetadataServiceHelper {

	private MetamodelNLSMetadataServiceHelper() {
	}

	/** The names by key, or null if no such service is registered (or OSGi is not running). */
	public static Map<String, String> getAdditionalMetamodelNLSMetadata(IMetamodelIdentifier metamodelIdentifier) {
		// Outside OSGi this is null, and the result is then null, the same as when no service is
		// registered.
		Bundle bundle = FrameworkUtil.getBundle(MetamodelNLSMetadataServiceHelper.class);
		BundleContext context = bundle == null ? null : bundle.getBundleContext();
		if (context == null) {
			return null;
		}
		Collection<ServiceReference<IMetamodelNLSMetadata>> references;
		try {
			// With a null filter this does not throw InvalidSyntaxException, and it returns an
			// empty collection when there are no services.
			references = context.getServiceReferences(IMetamodelNLSMetadata.class, null);
		} catch (InvalidSyntaxException e) {
			throw new IllegalStateException(e);
		}
		for (ServiceReference<IMetamodelNLSMetadata> reference : references) {
			Object metamodel = reference.getProperty("metamodel");
			// Ids are matched ignoring case. The first matching reference ends the search, even if
			// it provides no bundle.
			if (metamodel instanceof String && ((String) metamodel).equalsIgnoreCase(metamodelIdentifier.getId())) {
				IMetamodelNLSMetadata metadata = context.getService(reference);
				try {
					ResourceBundle resourceBundle = metadata == null ? null : metadata.getResourceBundle();
					if (resourceBundle == null) {
						return null;
					}
					Map<String, String> names = new HashMap<>();
					// keySet also includes keys from parent bundles. All of them are copied into a
					// fresh map.
					for (String key : resourceBundle.keySet()) {
						names.put(key, resourceBundle.getString(key));
					}
					return names;
				} finally {
					// The service is released on every path, including the early null return.
					context.ungetService(reference);
				}
			}
		}
		return null;
	}
}
