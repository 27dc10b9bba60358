package vi.mdf.nodsl.modeling.internal.serialization;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Gives object status flags that a serialization writer computes at writing time.
 */
public interface ISerializationObjectFlagProvider
{
	/** True if the object is to be written with the invisible-reuse flag set. */
	boolean getInvisibleReuseFlag(MDFObject mdfObject);
}
