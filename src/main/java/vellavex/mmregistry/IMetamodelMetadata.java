package vellavex.mmregistry;

/**
 * The metadata of a metamodel, registered as a service by the metamodel's bundle.
 */
public interface IMetamodelMetadata
{
	/**
	 * @return the id of the metamodel
	 */
	String getIdentifier();
}
