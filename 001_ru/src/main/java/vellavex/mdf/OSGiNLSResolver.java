package vellavex.mdf;

import java.util.ResourceBundle;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

import vellavex.mdf.mmregistry.IMDFMetamodelMetadata;

/**
 * Nimmt die Texte aus dem Metamodell-Dienst, der unter der Eigenschaft "metamodel" den Namen des
 * Metamodells traegt (Gross-/Kleinschreibung egal) und, wenn er eine Eigenschaft "version" hat,
 * die verlangte Version.
 */
public class OSGiNLSResolver implements INLSResolver {

	@Override
	public ResourceBundle getResourceBundle(final String metamodelName, final String version) {
		final MDFActivator activator = MDFActivator.getDefault();
		if (activator == null) {
			return null;
		}
		final BundleContext context = activator.getBundle().getBundleContext();
		try {
			for (final ServiceReference<IMDFMetamodelMetadata> reference : context.getServiceReferences(IMDFMetamodelMetadata.class, null)) {
				final Object serviceVersion = reference.getProperty("version");
				if (metamodelName.equalsIgnoreCase((String) reference.getProperty("metamodel"))
						&& (version == null || serviceVersion == null || version.equals(serviceVersion))) {
					final IMDFMetamodelMetadata metadata = context.getService(reference);
					try {
						return metadata != null ? metadata.getResourceBundle() : null;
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
