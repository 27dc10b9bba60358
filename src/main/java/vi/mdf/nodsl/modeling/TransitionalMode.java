package vi.mdf.nodsl.modeling;

/**
 * How an outermost package treats metamodel concepts that are not released yet.
 */
public enum TransitionalMode
{
	/** Using an unreleased metamodel concept is refused ({@link UnreleasedMetamodelConceptException}). */
	STRICT
}
