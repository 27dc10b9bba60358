package vellavex.mdf.mmregistry;

public class MetamodelNLSMetadataServiceHelper {
}
