/*
 * Builds localized string containers and, for features MDFLocalizationUtil reports as
 * SVN-relevant, turns every post-processed result into an SVN-aware string carrying an SVN locale.
 * A stateless INSTANCE is shared, and changeSvnLocale reuses the inherited convert to retag an
 * existing value.
 */
package ru.jallezo.mdf.impl.localization;

import com.elredor.generalStore.utilities.localization.MDFLocalizationUtil;

import java.util.Locale;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFAttributeInfo;

import vi.mdf.nodsl.modeling.datatypes.IMDFLocalized;
import vi.mdf.nodsl.modeling.datatypes.IMDFLocalizedSVNString;
import vi.mdf.nodsl.modeling.internal.localization.AbstractMDFLocalized;
import vi.mdf.nodsl.modeling.internal.localization.MDFLocalizedSVNString;
import vi.mdf.nodsl.modeling.internal.localization.MDFLocalizedString;

public class MDFLocalizedStringModifier extends MDFLocalizedModifier<String> {
	
	public static final MDFLocalizedStringModifier INSTANCE = new MDFLocalizedStringModifier();
	
	/**
	 * Non-SVN features keep the plain localized string; SVN-relevant ones are rewrapped with an
	 * SVN locale by buildSVN.
	 */
	@Override
	protected IMDFLocalized<String> postProcessValue(MDFObject mdfObject, MDFAttributeInfo attribute, Locale primaryLocale, Object oldValue,
			IMDFLocalized<String> localizedValue) {
		if (!isSVNRelevant(mdfObject, attribute.getName())) {
			return localizedValue;
		} else {
			return buildSVN(oldValue, primaryLocale, (MDFLocalizedString) localizedValue);
		}
	}
	
	/**
	 * Wraps a plain non-default old value under the primary locale first. It returns null when the
	 * old value is null or a default, so there is nothing to retag.
	 */
	public IMDFLocalizedSVNString changeSvnLocale(MDFObject mdfObject, MDFAttributeInfo attribute, Object oldValue, Locale primaryLocale,
			Locale svnLocale) {
		return convert(mdfObject, attribute, primaryLocale, oldValue).map(old -> ((MDFLocalizedString) old).withSvnLocale(svnLocale))
				.orElse(null);
	}
	
	@Override
	protected AbstractMDFLocalized<String> createLocalized(Locale primaryLocale, String newValue) {
		return MDFLocalizedString.create(primaryLocale, newValue);
	}
	
	/**
	 * The SVN locale already on the old value wins. For example, an old value tagged fr with
	 * primary locale de stays fr, while a first SVN wrap uses de.
	 */
	private static MDFLocalizedSVNString buildSVN(Object oldValue, Locale primaryLocale, MDFLocalizedString localizedString) {
		Locale svnLocaleToSet = primaryLocale;
		if (oldValue instanceof MDFLocalizedSVNString) {
			svnLocaleToSet = ((MDFLocalizedSVNString) oldValue).getSvnLocale();
		}
		return localizedString.withSvnLocale(svnLocaleToSet);
	}
	
	public static boolean isSVNRelevant(MDFObject mdfObject, String feature) {
		return MDFLocalizationUtil.isSVNRelevant(mdfObject, feature);
	}
}
