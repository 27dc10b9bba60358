package vi.mdf.nodsl.modeling;
// PLACEHOLDER
public class UnreleasedMetamodelConceptException extends RuntimeException {}
