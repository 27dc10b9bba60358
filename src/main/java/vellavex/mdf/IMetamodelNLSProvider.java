package vellavex.mdf;

/**
 * Localized names of metamodel elements.
 */
public interface IMetamodelNLSProvider {

	/** The localized name, or the fallback if there is none. */
	String getLocalizedName(String metamodelName, String metamodelVersion, String name, String fallback);
}
