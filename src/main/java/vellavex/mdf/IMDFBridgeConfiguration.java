package vellavex.mdf;

import vellavex.mmregistry.IMetamodelIdentifier;
import vellavex.mmregistry.IMetamodelMetadata;

/**
 * Configuration of an outermost package for its metamodel.
 */
public interface IMDFBridgeConfiguration {

	/**
	 * Together with the metadata, this identifies the metamodel the outermost package follows.
	 */
	IMetamodelIdentifier getMetamodelIdentifier();

	IMetamodelMetadata getMetamodelMetadata();

	/** Whether the scope definition mode is used. */
	boolean hasScopeDefinitionMode();
}
