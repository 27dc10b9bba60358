package vi.mdf.nodsl.modeling.internal.serialization;

/**
 * How a serialization writer writes the status flags of the objects.
 */
public interface ISerializationObjectStatusFlagConfiguration
{
	/** Bit mask of the status flags that are not written. */
	int getObjectFlagsToIgnore();

	/** The provider of flags computed at writing time, or null. */
	ISerializationObjectFlagProvider getSerializationObjectFlagProvider();

	/** True to write only the default status flags instead of the object's own. */
	boolean isSaveOnlyDefaultStatusFlags();
}
