package vellavex.mmregistry;

/**
 * Names a metamodel by its id (e.g. its name) and version.
 */
public interface IMetamodelIdentifier
{
	/**
	 * @return the id of the metamodel
	 */
	String getId();

	/**
	 * @return the version of the metamodel, or null if any version is meant
	 */
	String getVersion();

	/** Whether the identifier names the default version of the metamodel (it has no version of its own). */
	boolean isDefault();
}
