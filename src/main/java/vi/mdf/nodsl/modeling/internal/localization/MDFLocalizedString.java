package vi.mdf.nodsl.modeling.internal.localization;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import vi.mdf.nodsl.modeling.datatypes.IMDFLocalizedString;

/**
 * A string attribute value with one text per locale.
 */
public class MDFLocalizedString extends AbstractMDFLocalized<String> implements IMDFLocalizedString
{
	private static final long serialVersionUID = 1L;

	protected MDFLocalizedString(Map<Locale, String> values)
	{
		super(values);
	}

	public static MDFLocalizedString create(Locale locale, String value)
	{
		return new MDFLocalizedString(Collections.singletonMap(locale, value));
	}

	public static MDFLocalizedString create(Map<Locale, String> values)
	{
		return new MDFLocalizedString(values);
	}

	@Override
	protected MDFLocalizedString newInstance(Map<Locale, String> values)
	{
		// A plain localized string: plus and without on it never add an SVN locale.
		return new MDFLocalizedString(values);
	}

	/** The same texts, with svnLocale as the locale for version control. */
	public MDFLocalizedSVNString withSvnLocale(Locale svnLocale)
	{
		// The constructor copies the texts, so the two values share no map.
		return new MDFLocalizedSVNString(getValues(), svnLocale);
	}
}
