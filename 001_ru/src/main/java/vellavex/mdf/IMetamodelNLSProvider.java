package vellavex.mdf;

public interface IMetamodelNLSProvider {
}
