package vellavex.mdf;

import java.util.ResourceBundle;

/**
 * Findet die Texte (NLS) eines Metamodells.
 */
public interface INLSResolver {

	/** The resource bundle of the metamodel in the version, or null if none is found. */
	ResourceBundle getResourceBundle(String metamodelName, String version);
}
