package com.elredor.generalStore.utilities.localization;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFAttributeInfo;

/**
 * Helpers for localized attribute values.
 */
public final class MDFLocalizationUtil {

	private MDFLocalizationUtil() {
	}

	/**
	 * Whether the localized value of the feature keeps a single value name (the locale whose value
	 * names the object): true for the name attribute of the object's class.
	 */
	public static boolean isSVNRelevant(MDFObject object, String feature) {
		MDFAttributeInfo nameAttribute = object.mdfGetClass().mdfGetNameAttribute();
		// A class without a name attribute has no relevant feature, and a null feature gives
		// false.
		return nameAttribute != null && nameAttribute.getName().equals(feature);
	}
}
