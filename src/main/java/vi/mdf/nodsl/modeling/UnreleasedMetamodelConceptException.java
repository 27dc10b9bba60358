package vi.mdf.nodsl.modeling;

/**
 * A metamodel concept that is not released yet was used while the outermost package runs in
 * {@link TransitionalMode#STRICT} mode.
 */
public class UnreleasedMetamodelConceptException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public UnreleasedMetamodelConceptException()
	{
		// The message is fixed and names no concept; only the stack trace shows where the concept
		// was used.
		super("The metamodel concept is not released yet");
	}
}
