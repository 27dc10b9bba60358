package vellavex.mdf.mmregistry;

import java.util.ResourceBundle;

/**
 * OSGi service with additional localized names of a metamodel (service property "metamodel").
 */
public interface IMetamodelNLSMetadata {

	/**
	 * The keys and values of this bundle are copied as the additional names. A null bundle yields
	 * no names.
	 */
	ResourceBundle getResourceBundle();
}
