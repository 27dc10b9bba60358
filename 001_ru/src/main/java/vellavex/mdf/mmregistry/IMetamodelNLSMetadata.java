package vellavex.mdf.mmregistry;

public interface IMetamodelNLSMetadata {
}
