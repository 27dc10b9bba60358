package vi.mdf.nodsl.modeling.datatypes;

import java.util.Locale;

/**
 * A localized string of a version-control relevant feature; it names the locale whose text is the
 * one that version control works with.
 */
public interface IMDFLocalizedSVNString extends IMDFLocalizedString
{
	Locale getSvnLocale();
}
