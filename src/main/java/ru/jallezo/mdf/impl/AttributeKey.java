/*
 * Pairs an attribute name with an optional locale; equality and hash cover both parts, so keys
 * with the same name and locale match, while a null locale stands for the unlocalized value.
 */
package ru.jallezo.mdf.impl;

import java.util.Locale;
import java.util.Objects;

/**
 * An attribute together with the locale of its value (null for the unlocalized value).
 */
public final class AttributeKey {

	private final String _name;
	private final Locale _locale;

	public AttributeKey(String name, Locale locale) {
		_name = name;
		_locale = locale;
	}

	public String getName() {
		return _name;
	}

	public Locale getLocale() {
		return _locale;
	}

	@Override
	public boolean equals(Object obj) {
		// Objects.equals lets two null locales match; the name is dereferenced directly, so it
		// must be non-null.
		return obj instanceof AttributeKey && _name.equals(((AttributeKey) obj)._name)
				&& Objects.equals(_locale, ((AttributeKey) obj)._locale);
	}

	@Override
	public int hashCode() {
		return Objects.hash(_name, _locale);
	}

	@Override
	public String toString() {
		// For example, name "label" with Locale.GERMAN prints "label[de]".
		return _locale == null ? _name : _name + "[" + _locale + "]";
	}
}
