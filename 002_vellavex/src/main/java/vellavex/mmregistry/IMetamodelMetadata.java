package vellavex.mmregistry;

/**
 * Die Metadaten eines Metamodells, wie sie als OSGi-Dienst registriert werden; die MDF-Sicht
 * darauf ist {@code IMDFMetamodelMetadata}.
 */
public interface IMetamodelMetadata {
}
