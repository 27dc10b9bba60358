/*
 * Builds localized rich-text containers for the generic locale set/clear logic, shared through a
 * single stateless INSTANCE.
 */
package ru.jallezo.mdf.impl.localization;

import java.util.Locale;

import ru.jallezo.mdf.impl.MDFRichText;

import vi.mdf.nodsl.modeling.internal.localization.AbstractMDFLocalized;
import vi.mdf.nodsl.modeling.internal.localization.MDFLocalizedRichText;

public class MDFLocalizedRichTextModifier extends MDFLocalizedModifier<MDFRichText> {
	
	public static final MDFLocalizedRichTextModifier INSTANCE = new MDFLocalizedRichTextModifier();
	
	/**
	 * Used for fresh containers and for wrapping a plain old rich-text value under the primary
	 * locale.
	 */
	@Override
	protected AbstractMDFLocalized<MDFRichText> createLocalized(Locale primaryLocale, MDFRichText newValue) {
		return MDFLocalizedRichText.create(primaryLocale, newValue);
	}
}
