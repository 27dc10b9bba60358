package vellavex.mdf;

import java.util.ResourceBundle;

/**
 * Finds the resource bundle with the localized names of a metamodel.
 */
public interface INLSResolver {

	/** The bundle of the metamodel, or null if there is none. */
	ResourceBundle getResourceBundle(String metamodelName, String metamodelVersion);
}
