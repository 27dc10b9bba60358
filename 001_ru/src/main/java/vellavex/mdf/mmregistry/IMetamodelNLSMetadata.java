package vellavex.mdf.mmregistry;

import java.util.ResourceBundle;

/**
 * OSGi-Dienst mit zusaetzlichen Texten fuer ein Metamodell; die Dienst-Eigenschaft "metamodel"
 * nennt das Metamodell.
 */
public interface IMetamodelNLSMetadata {

	ResourceBundle getResourceBundle();
}
