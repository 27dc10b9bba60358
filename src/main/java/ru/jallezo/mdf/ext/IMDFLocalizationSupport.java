package ru.jallezo.mdf.ext;

import java.util.Collection;

/**
 * Localization of attribute values in one outermost package: the languages in which values are
 * kept.
 */
public interface IMDFLocalizationSupport
{
	/**
	 * @return the languages available in the model
	 */
	Collection<MDFLocale> getAvailableLocales();

	/**
	 * @return the language whose values are the primary ones
	 */
	MDFLocale getPrimaryLocale();

	/**
	 * Reads which attributes are localizable from the model cache.
	 */
	void initializeLocalizableInModelCache();
}
