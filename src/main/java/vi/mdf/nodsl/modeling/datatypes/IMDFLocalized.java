package vi.mdf.nodsl.modeling.datatypes;

import java.util.Collection;
import java.util.Locale;

/**
 * Attribute value with one value per locale.
 */
public interface IMDFLocalized<T>
{
	/** The value for locale, or null when there is none for it. */
	T getValue(Locale locale);

	/** The locales that have a value. */
	Collection<Locale> containedLocales();
}
