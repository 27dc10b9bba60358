package vi.mdf.nodsl.modeling.internal;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Framework-internal access to a model object: feature values by name, write access for a
 * relation target, and the container bookkeeping (composed UUIDs, local reuse sequence).
 */
public interface InternalMDFObject extends MDFObject
{
	/** The value of the attribute or reference of that name. */
	Object mdfGetValue(String feature);

	/** Sets the attribute or reference of that name to value. */
	void mdfSetValueObject(String feature, Object value);

	/** True if the relation of that name may be changed to or from target. */
	boolean hasWriteAccess(String relationName, Object target);

	/** Recomputes the composed UUID of this object from its container (after a container change). */
	void mdfUpdateUUIDForContainer();

	/** Sets the local reuse sequence of the container whose root this object is. */
	void mdfChangeLocalReuseSequence(int localReuseSequence);
}
