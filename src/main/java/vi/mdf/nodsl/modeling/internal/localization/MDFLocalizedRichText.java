/*
 * Holds one rich text per locale. The two create methods build it from one locale or from a map,
 * and the base class's plus and without go through newInstance, so they also return this type.
 */
package vi.mdf.nodsl.modeling.internal.localization;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import ru.jallezo.mdf.impl.MDFRichText;

/**
 * A rich text attribute value with one rich text per locale.
 */
public class MDFLocalizedRichText extends AbstractMDFLocalized<MDFRichText>
{
	private static final long serialVersionUID = 1L;

	protected MDFLocalizedRichText(Map<Locale, MDFRichText> values)
	{
		super(values);
	}

	public static MDFLocalizedRichText create(Locale locale, MDFRichText value)
	{
		// The base constructor copies this singleton map into its own ordered, unmodifiable map.
		return new MDFLocalizedRichText(Collections.singletonMap(locale, value));
	}

	public static MDFLocalizedRichText create(Map<Locale, MDFRichText> values)
	{
		return new MDFLocalizedRichText(values);
	}

	@Override
	protected MDFLocalizedRichText newInstance(Map<Locale, MDFRichText> values)
	{
		return new MDFLocalizedRichText(values);
	}
}
