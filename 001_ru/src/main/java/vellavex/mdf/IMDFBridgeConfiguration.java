package vellavex.mdf;

import vellavex.mdf.mmregistry.IMDFMetamodelMetadata;
import vellavex.mmregistry.IMetamodelIdentifier;

/**
 * Konfiguration, mit der eine Bruecke ein Outermost-Package einrichtet: Metamodell und ob Scopes
 * definiert werden.
 */
public interface IMDFBridgeConfiguration {

	IMetamodelIdentifier getMetamodelIdentifier();

	IMDFMetamodelMetadata getMetamodelMetadata();

	boolean hasScopeDefinitionMode();
}
