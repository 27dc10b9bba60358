package vi.mdf.nodsl.modeling.internal;

import java.util.Locale;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFAttributeInfo;
import ru.jallezo.mdf.impl.MDFFeatureInfo;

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

	/** Recomputes the composed UUID of this object from its container; updateType also renews the type part. */
	void mdfUpdateUUIDForContainer(boolean updateType);

	/** The objects contained in this object, as the object holds them. */
	Set<Object> mdfGetInternalElementContents();

	/** Detaches this object from its container. */
	void mdfDetach();

	/** Sets the value of the localizable attribute of that name for the locale. */
	void mdfSetValue(String feature, Object value, Locale locale);

	/** Sets the feature to value. */
	void mdfSetValueObject(MDFFeatureInfo feature, Object value);

	/** True if the attribute has a value set. */
	boolean mdfHasValueSet(MDFAttributeInfo attributeInfo);

	/** Sets the local reuse sequence of the container whose root this object is. */
	void mdfChangeLocalReuseSequence(int localReuseSequence);
}
