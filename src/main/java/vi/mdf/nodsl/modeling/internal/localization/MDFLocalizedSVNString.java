/*
 * Adds to a localized string the locale whose text version control uses. newInstance carries that
 * locale over, so plus and without keep it, and equality and hash code take it in along with the
 * texts.
 */
package vi.mdf.nodsl.modeling.internal.localization;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import vi.mdf.nodsl.modeling.datatypes.IMDFLocalizedSVNString;

/**
 * A localized string of a version-control relevant feature, with the locale whose text version
 * control uses.
 */
public class MDFLocalizedSVNString extends MDFLocalizedString implements IMDFLocalizedSVNString
{
	private static final long serialVersionUID = 1L;

	private final Locale _svnLocale;

	protected MDFLocalizedSVNString(Map<Locale, String> values, Locale svnLocale)
	{
		super(values);
		_svnLocale = svnLocale;
	}

	@Override
	public Locale getSvnLocale()
	{
		return _svnLocale;
	}

	@Override
	protected MDFLocalizedSVNString newInstance(Map<Locale, String> values)
	{
		return new MDFLocalizedSVNString(values, _svnLocale);
	}

	@Override
	public boolean equals(Object obj)
	{
		// super.equals has already checked that obj has exactly this class, so the cast holds; a
		// null svn locale equals only another null.
		return super.equals(obj) && Objects.equals(_svnLocale, ((MDFLocalizedSVNString) obj)._svnLocale);
	}

	@Override
	public int hashCode()
	{
		return 31 * super.hashCode() + Objects.hashCode(_svnLocale);
	}

	@Override
	public String toString()
	{
		return super.toString() + " (svn: " + _svnLocale + ")";
	}
}
