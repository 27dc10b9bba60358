/*
 * Finds a metamodel's resource bundle by looking up its metadata as an OSGi service through this
 * class's own bundle context, and gives null whenever that lookup cannot run or yields no MDF
 * metadata.
 */
package vellavex.mdf;

import java.util.ResourceBundle;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

import vellavex.mdf.mmregistry.IMDFMetamodelMetadata;
import vellavex.mmregistry.IMetamodelMetadata;
import vellavex.mmregistry.MetamodelIdentifier;
import vellavex.mmregistry.MetamodelMetadataServiceHelper;

/**
 * Takes the resource bundle from the metamodel metadata registered as OSGi service.
 */
public class OSGiNLSResolver implements INLSResolver {

	@Override
	public ResourceBundle getResourceBundle(String metamodelName, String metamodelVersion) {
		Bundle bundle = FrameworkUtil.getBundle(OSGiNLSResolver.class);
		// A class loaded outside the framework has no bundle, and a bundle that is not active has
		// no context.
		if (bundle == null || bundle.getBundleContext() == null) {
			return null;
		}
		IMetamodelMetadata metadata = MetamodelMetadataServiceHelper.retrieveMetamodelMetadataService(bundle.getBundleContext(),
				new MetamodelIdentifier(metamodelName, metamodelVersion));
		// The instanceof check also turns a missing metadata service into null.
		return metadata instanceof IMDFMetamodelMetadata ? ((IMDFMetamodelMetadata) metadata).getResourceBundle() : null;
	}
}
