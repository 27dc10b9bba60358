package vi.mdf.nodsl.modeling.internal;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFAttributeInfo;

/**
 * Framework-internal side of a meta class proxy: the cache of its attributes that are localizable
 * in the model (filled from the model's localization support).
 *
 * @param <T> the type of the instances of the class
 */
public interface InternalMDFClass<T extends MDFObject> extends MDFClass<T>
{
	/** Marks the attribute as localizable in the model. */
	void addLocalizableInModel(MDFAttributeInfo attributeInfo);

	/**
	 * Undoes addLocalizableInModel for this attribute only; other marked attributes stay marked.
	 */
	void removeLocalizableInModel(MDFAttributeInfo attributeInfo);

	/** Forgets all attributes marked as localizable in the model. */
	void removeAllLocalizableAttributes();
}
