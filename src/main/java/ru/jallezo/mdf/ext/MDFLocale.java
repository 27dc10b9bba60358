package ru.jallezo.mdf.ext;

import java.util.Locale;

/**
 * A language in which localized attribute values are kept.
 */
@FunctionalInterface
public interface MDFLocale
{
	/**
	 * @return the Java locale of this language
	 */
	Locale mdfGetLanguage();
}
