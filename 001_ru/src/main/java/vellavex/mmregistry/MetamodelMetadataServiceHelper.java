package vellavex.mmregistry;

public class MetamodelMetadataServiceHelper {
}
