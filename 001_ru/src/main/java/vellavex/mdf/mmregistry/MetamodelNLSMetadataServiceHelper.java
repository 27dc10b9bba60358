package vellavex.mdf.mmregistry;

import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

import vellavex.mdf.MDFActivator;
import vellavex.mmregistry.IMetamodelIdentifier;

/**
 * Sammelt die zusaetzlichen Texte aller {@link IMetamodelNLSMetadata}-Dienste eines Metamodells.
 */
public class MetamodelNLSMetadataServiceHelper {

	/**
	 * The texts of all NLS metadata services whose "metamodel" property names the metamodel
	 * (ignoring case), or null when there is none or the bundle is not started.
	 */
	public static Map<String, String> getAdditionalMetamodelNLSMetadata(final IMetamodelIdentifier metamodelIdentifier) {
		final MDFActivator activator = MDFActivator.getDefault();
		if (activator == null) {
			return null;
		}
		final BundleContext context = activator.getBundle().getBundleContext();
		Map<String, String> texts = null;
		try {
			for (final ServiceReference<IMetamodelNLSMetadata> reference : context.getServiceReferences(IMetamodelNLSMetadata.class, null)) {
				if (metamodelIdentifier.getId().equalsIgnoreCase((String) reference.getProperty("metamodel"))) {
					final IMetamodelNLSMetadata metadata = context.getService(reference);
					try {
						final ResourceBundle bundle = metadata != null ? metadata.getResourceBundle() : null;
						if (bundle != null) {
							if (texts == null) {
								texts = new HashMap<>();
							}
							for (final String key : bundle.keySet()) {
								texts.put(key, bundle.getString(key));
							}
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
		return texts;
	}
}
