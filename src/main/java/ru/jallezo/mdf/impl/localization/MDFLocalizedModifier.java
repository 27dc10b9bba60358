/*
 * Computes the new stored value of an attribute when one locale's value is set or cleared. A plain
 * stored value is promoted to a localized container on demand. createNewValue normalizes the old
 * value through convert, which wraps a non-default plain value under the primary locale. It then
 * adds or removes the requested locale's entry and passes any non-null result through
 * postProcessValue, a hook subclasses may override. Subclasses supply createLocalized to build
 * their concrete container, and removeLocale offers the same removal for callers holding only the
 * outermost package.
 */
package ru.jallezo.mdf.impl.localization;

import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFAttributeInfo;
import ru.jallezo.mdf.impl.MDFFeaturedImpl;
import ru.jallezo.mdf.impl.MDFMarkerAttributeInfo;

import vi.mdf.nodsl.modeling.datatypes.IMDFLocalized;
import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.internal.localization.AbstractMDFLocalized;

public abstract class MDFLocalizedModifier<T> {
	
	protected abstract AbstractMDFLocalized<T> createLocalized(Locale primaryLocale, T newValue);
	
	/**
	 * Example: old plain "a" (not a default value), primary locale de, and "b" set for en. convert
	 * yields {de:"a"}, plus gives {de:"a", en:"b"}, and that goes through postProcessValue.
	 */
	public Object createNewValue(MDFObject mdfObject, MDFAttributeInfo attribute, Object oldValue, Locale locale, T newValue) {
		// Checked before the locale null check, so a call with nothing old and nothing new
		// succeeds even with a null locale.
		if ((oldValue == null) && (newValue == null)) {
			return null;
		}
		Objects.requireNonNull(locale, "locale");
		final boolean oldValueWasLocalized = oldValue instanceof IMDFLocalized<?>;
		// The placeholder stands for the primary locale; a plain old value on an attribute the
		// model does not localize stays plain and is simply replaced.
		if (!oldValueWasLocalized && (locale == MDFFeaturedImpl.PRIMARY_LOCALE_PLACEHOLDER) && !mdfObject.mdfGetClass().isLocalizableInModel(attribute)) {
			return newValue;
		}
		final IInternalMDFOutermostPackage outermostPackage = (IInternalMDFOutermostPackage) mdfObject.mdfGetOutermostPackage();
		Locale primaryLocale = outermostPackage.getPrimaryLocale();
		// Without a primary locale, placeholder writes stay plain, while an explicit locale is
		// adopted as the primary locale for wrapping the old value.
		if (primaryLocale == null) {
			if (locale == MDFFeaturedImpl.PRIMARY_LOCALE_PLACEHOLDER) {
				return newValue;
			} else {
				primaryLocale = locale;
			}
		}
		final Locale localeToSet = (locale == MDFFeaturedImpl.PRIMARY_LOCALE_PLACEHOLDER) ? primaryLocale : locale;
		final Optional<AbstractMDFLocalized<T>> converted = convert(mdfObject, attribute, primaryLocale, oldValue);
		final AbstractMDFLocalized<T> localizedValue;
		if (newValue == null) {
			// Clearing removes only this locale; the result is null when nothing was stored or
			// when no locale remains afterwards.
			localizedValue = converted.map(old -> without(old, localeToSet)).orElse(null);
		} else {
			// A missing or default old value starts a fresh container holding only the new entry.
			localizedValue = converted.map(old -> old.plus(localeToSet, newValue)).orElseGet(() -> createLocalized(localeToSet, newValue));
		}
		// A null result skips post-processing, so the attribute ends up unset.
		return (localizedValue == null) ? localizedValue : postProcessValue(mdfObject, attribute, primaryLocale, oldValue, localizedValue);
	}
	
	/**
	 * A localized value loses just that locale's entry. A plain value counts as primary-locale
	 * content and is cleared only when the locale equals the package's primary locale.
	 */
	public static Object removeLocale(MDFOutermostPackage outermost, Object value, Locale locale) {
		Objects.requireNonNull(locale, "locale");
		if (value == null) {
			return null;
		}
		if (value instanceof AbstractMDFLocalized<?>) {
			return without((AbstractMDFLocalized<?>) value, locale);
		} else {
			final boolean clearPrimary = locale.equals(outermost.getPrimaryLocale());
			return clearPrimary ? null : value;
		}
	}
	
	/**
	 * Collapses an emptied container to null, so callers never store a localized value with no
	 * locales.
	 */
	private static <T> AbstractMDFLocalized<T> without(AbstractMDFLocalized<T> localized, Locale locale) {
		final AbstractMDFLocalized<T> withoutLocale = localized.without(locale);
		return withoutLocale.containedLocales().isEmpty() ? null : withoutLocale;
	}
	
	/**
	 * Package-private hook that returns the value unchanged; it runs only on non-null results of
	 * createNewValue.
	 */
	IMDFLocalized<T> postProcessValue(MDFObject mdfObject, MDFAttributeInfo attribute, Locale primaryLocale, Object oldValue,
			IMDFLocalized<T> localizedValue) {
		return localizedValue;
	}
	
	protected final Optional<AbstractMDFLocalized<T>> convert(MDFObject mdfObject, MDFAttributeInfo attribute, Locale primaryLocale,
			Object oldValue) {
		if (oldValue instanceof AbstractMDFLocalized<?>) {
			@SuppressWarnings("unchecked")
			final AbstractMDFLocalized<T> typedLocalized = (AbstractMDFLocalized<T>) oldValue;
			return Optional.of(typedLocalized);
			
		}
		// Values counted as defaults are treated as absent, so they never become a primary-locale
		// entry.
		if ((oldValue != null) && !isDefaultValue(mdfObject, attribute, oldValue)) {
			@SuppressWarnings("unchecked")
			final T typedOldValue = (T) oldValue;
			return Optional.of(createLocalized(primaryLocale, typedOldValue));
		}
		return Optional.empty();
	}
	
	/**
	 * A "DefaultMarker" on the attribute decides via the object's marker value, but only if the
	 * package has any marker attribute tags. The first such marker returns, and otherwise the
	 * initial-value check applies.
	 */
	private static boolean isDefaultValue(MDFObject mdfObject, MDFAttributeInfo attribute, Object oldValue) {
		if (!mdfObject.mdfGetOutermostPackage().getMarkerAttributeTags().isEmpty()) {
			for (final MDFMarkerAttributeInfo markerAttributeInfo : attribute.getMarkerAttributes()) {
				if (markerAttributeInfo.getMarkerIdentifier().getMarker().equals("DefaultMarker")) {
					return mdfObject.mdfGetMarkerAttributeValue("DefaultMarker", attribute.getName());
				}
			}
		}
		return mdfObject.mdfIsInitialValue(attribute, oldValue);
	}
}
