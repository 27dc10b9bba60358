package vi.mdf.nodsl.modeling.conditions;

/**
 * How serious the violation of a condition on an attribute value is.
 */
public enum MDFConditionSeverity
{
	/** The value is not valid. */
	ERROR,

	/** The value is allowed but should be checked. */
	WARNING
}
